package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetail implements Serializable {

    /**
     * The transaction detail key.  This value is part of the data used to generate the OCRA signature.
     */
    private String detail;
    /**
     * The transaction value.  This value is part of the data used to generate the OCRA signature.
     */
    private String value;

    /**
     * Uses the short keys "n" and "v", unlike Transaction.parseDetails. A missing key leaves that
     * field null, and a null field makes Transaction.toSigningBytes throw.
     */
    public static TransactionDetail fromJSON(JSONObject jsonData) throws JSONException {

        TransactionDetail result = new TransactionDetail();

        if (jsonData.has("n"))
            result.setDetail(jsonData.getString("n"));

        if (jsonData.has("v"))
            result.setValue(jsonData.getString("v"));

        return result;
    }

    public String getDetail() {
        return detail;
    }

    public String getValue() {
        return value;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * putOpt omits null fields, so fromJSON restores them as null.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject result = new JSONObject();

        result.putOpt("n", this.detail);
        result.putOpt("v", this.value);

        return result;
    }

}
