package com.solrator.identityGuard.mobile.sdk;

import encoding.ByteCodec;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the information about a Transaction that is needed
 * to compute the Transaction's OCRA response.
 */
public class Transaction implements Serializable {

    private static final String logTag = Transaction.class.getSimpleName();

    /**
     * If the encoded signing data is longer than this many bytes, it is replaced by its 32-byte
     * SHA-256 hash.
     */
    public static final int OCRA_MAX_DATA_SIZE = 128;

    /**
     * One instance is shared by all transactions. MessageDigest keeps internal state, so every use
     * must synchronize on it.
     */
    private static final MessageDigest sha256Digest;

    static {
        try {
            // Every Java platform is required to provide SHA-256, so this failure is not expected
            // at class load.
            sha256Digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * The Identity ID for which this transaction was generated.
	 * Optional.
	 */
    private String identityId;
	
	/**
	 * The transaction ID
	 */
    private String transactionId;
	
	/**
	 * Date of the transaction.
	 */
    private Date date = new Date();
	
	/**
	 * Priority of the transaction.
	 */
    private int priority = 9;
	
	/**
	 * Lifetime of the transaction.
	 */
    private int lifetime = 0;
	
	/**
	 * Whether the transaction was queued.
	 */
    private boolean queueFlag = false;
	
	/**
	 * Contains the type of transaction: Online, Offline or Classic
	 */
    private TransactionMode transactionMode = TransactionMode.CLASSIC;
	
	/**
	 *  Content of transaction
	 */
    private String summary;
	
	/**
	 * Name of application sending the transaction
	 */
    private String appName;
	
	/**
	 * The user for which this transaction was issued.
	 */
    private String userId;
	
	/**
	 * The transaction response: Confirm, Cancel or Concern, or null if not set.
	 */
    private TransactionResponse transactionResponse;
	
	/**
	 * This is the detail information associated with the transaction that is used to compute the Transaction's OCRA response
	 */
    private TransactionDetail[] details;
	
	/**
	 * mutualAuthChallenge and its corresponding mutualAuthChoices will be null if there's no mutual authentication
	 */
	private String mutualAuthChallenge;
	
	private String mutualAuthChoices; // the JSON array's text, as JSONArray is not Serializable

    /**
     * Each value is followed by ':' as a terminator. Backslashes must be escaped before colons; in
     * the reverse order, the backslash added for each colon would be doubled. Example: "a:b\c"
     * becomes "a\:b\\c:". A null s throws NullPointerException.
     */
    private static void appendEscaped(String s, StringBuffer sb) {
        // escape backslashes as \\
        // escape colons as \:

        s = s.replace("\\", "\\\\"); // replace \ with \\
        s = s.replace(":", "\\:"); // replace : with \:

        sb.append(s).append(':');
    }

    /**
     * A null array gives an empty array. Each element must have "detail" and "value" keys, or
     * JSONException is thrown. This differs from Utils.parseDetails, which reads the "n"/"v" keys.
     */
    static TransactionDetail[] parseDetails(JSONArray detailsArray) throws JSONException {
        // JSON array of JSON objects with detail and value properties
        if (detailsArray == null) return new TransactionDetail[0];
        TransactionDetail[] result = new TransactionDetail[detailsArray.length()];
        for (int i = 0; i < detailsArray.length(); i++) {
            JSONObject detailObject = detailsArray.getJSONObject(i);
            TransactionDetail detail = new TransactionDetail();
            detail.setDetail(detailObject.getString("detail"));
            detail.setValue(detailObject.getString("value"));

            result[i] = detail;
        }

        return result;

    }

    /**
     * Create a Transaction from a JSON object.
     *
     * @param jsonTransaction JSONObject containing serialized Transaction data.
     * @return Transaction
     * @throws org.json.JSONException
     */
    public static Transaction fromJSON(JSONObject jsonTransaction) throws JSONException {
        // Each field is read from its camelCase key first and its lowercase key second, so
        // camelCase wins when both are present. Absent or JSON-null keys leave the defaults.
        Transaction transaction = new Transaction();
        if (Utils.hasValue(jsonTransaction, "identityId")) {
            transaction.setIdentityId(jsonTransaction.getString("identityId"));
        }

        if (Utils.hasValue(jsonTransaction, "transactionId")) {
            transaction.setTransactionId(jsonTransaction.getString("transactionId"));
        } else if (Utils.hasValue(jsonTransaction, "txnid")) {
            transaction.setTransactionId(jsonTransaction.getString("txnid"));
        }

        if (Utils.hasValue(jsonTransaction, "date")) {
            long dateValue = jsonTransaction.getLong("date");
            // A 13-digit value is taken as milliseconds. Any other length is taken as seconds and
            // multiplied by 1000, so a 10-digit value is scaled.
            Date dateConvert = Long.toString(dateValue).length() == 13 ? new Date(dateValue) : new Date(dateValue * 1000);
            transaction.setDate(dateConvert);
        }
        if (Utils.hasValue(jsonTransaction, "queued")) {
            transaction.setQueueFlag(jsonTransaction.optBoolean("queued"));
        }
        if (Utils.hasValue(jsonTransaction, "lifetime")) {
            transaction.setLifetime(jsonTransaction.optInt("lifetime"));
        }
        if (Utils.hasValue(jsonTransaction, "priority")) {
            int priority = jsonTransaction.optInt("priority", 9);
            transaction.setPriority(priority);
        }

        // "mode" takes precedence over "transactionmode". valueOf matches case-sensitively, so
        // "online" is rejected and the mode falls back to CLASSIC with a warning.
        try {
            TransactionMode type = null;
            String typeStr;
            if (Utils.hasValue(jsonTransaction, "mode")) {
                typeStr = jsonTransaction.optString("mode", TransactionMode.CLASSIC.toString());
                type = TransactionMode.valueOf(typeStr);
                transaction.setTransactionMode(type);
            } else if (Utils.hasValue(jsonTransaction, "transactionmode")) {
                typeStr = jsonTransaction.optString("transactionmode", TransactionMode.CLASSIC.toString());
                type = TransactionMode.valueOf(typeStr);
                transaction.setTransactionMode(type);
            }
        } catch (IllegalArgumentException iae) {

            Logger.warn(logTag, "Error converting TransactionMode from JSON: {}. Defaulting to {}", iae.getMessage(), TransactionMode.CLASSIC);

            // Default to classic
            transaction.setTransactionMode(TransactionMode.CLASSIC);
        }

        if (Utils.hasValue(jsonTransaction, "summary")) {
            transaction.setSummary(jsonTransaction.getString("summary"));
        }
        if (Utils.hasValue(jsonTransaction, "appName")) {
            transaction.setAppName(jsonTransaction.getString("appName"));
        } else if (Utils.hasValue(jsonTransaction, "appname")) {
            transaction.setAppName(jsonTransaction.getString("appname"));
        }

        TransactionResponse response = null;
        // handle user's response explicitly.
        if (!jsonTransaction.isNull("response")) {
            try {
                response = TransactionResponse.valueOf(jsonTransaction.getString("response"));
                transaction.setTransactionResponse(response);
            } catch (IllegalArgumentException iae) {
                Logger.warn(logTag, "Error converting TransactionResponse from JSON: {}. Defaulting to {}", iae.getMessage(), response);
                // Default to undefined
                transaction.setTransactionResponse(response);
            }
        }

        if (Utils.hasValue(jsonTransaction, "userId")) {
            transaction.setUserId(jsonTransaction.getString("userId"));
        } else if (Utils.hasValue(jsonTransaction, "userid")) {
            transaction.setUserId(jsonTransaction.getString("userid"));
        }

        JSONArray jsonDetails = null;

        // "details" is preferred over "transactioninfo". A non-array value throws JSONException.
        // When neither key is present, details stays null rather than becoming an empty array.
        if (Utils.hasValue(jsonTransaction, "details") || Utils.hasValue(jsonTransaction, "transactioninfo")) {
            // Either field may be present but null
            if (!jsonTransaction.isNull("details")) {
                jsonDetails = jsonTransaction.getJSONArray("details");
            } else if (!jsonTransaction.isNull("transactioninfo")) {
                jsonDetails = jsonTransaction.getJSONArray("transactioninfo");
            }
            if (jsonDetails != null) {
                transaction.setDetails(parseDetails(jsonDetails));
            }
        }
        if (Utils.hasValue(jsonTransaction, "mutualAuthChallenge")) {
            transaction.setMutualAuthChallenge(jsonTransaction.getString("mutualAuthChallenge"));
        }
        if (Utils.hasValue(jsonTransaction, "mutualAuthChoices")) {
            transaction.setMutualAuthChoices(jsonTransaction.getJSONArray("mutualAuthChoices"));
        }
        return transaction;
    }

    /**
     * Returns a byte array used to calculate the response to this transaction.  This method is
     * used internally.
     * <p>
     * If the encoded data exceeds OCRA_MAX_DATA_SIZE (128) bytes, its SHA-256 hash is returned instead.
     *
     * @return byte array
     */
    byte[] toSigningBytes() {
        // Layout: "transactionId:", then "response:" only for ONLINE with a response, then
        // "detail:value:" for each pair. Example: id T1, ONLINE, CONFIRM, one pair (Amt, 5) gives
        // "T1:CONFIRM:Amt:5:". transactionId, the mode and every detail key and value must be
        // non-null here.
        StringBuffer sb = new StringBuffer();

        appendEscaped(transactionId, sb);

        String response = null;
        if (getTransactionResponse() != null)
            response = getTransactionResponse().toString();

        String mode = getTransactionMode().toString();
        
        // Modes and responses are compared by name, ignoring case, rather than by reference.
        if (TransactionMode.ONLINE.test(mode) && response != null) {
            appendEscaped(response, sb);
        }

        // If the details list is present, then append the details to the signed blob
        // for classic and offline transactions, or when the response is CONFIRM.
        if (details != null && (TransactionMode.CLASSIC.test(mode) || TransactionMode.OFFLINE.test(mode) || TransactionResponse.CONFIRM.test(response))) {
            for (TransactionDetail d : details) {
                appendEscaped(d.getDetail(), sb);
                appendEscaped(d.getValue(), sb);
            }
        }

        byte[] b = ByteCodec.toBytes(sb.toString());

        // The check counts encoded bytes, not characters. Data of exactly 128 bytes is returned
        // unhashed.
        if (b.length > OCRA_MAX_DATA_SIZE) {
            synchronized (sha256Digest) {
                return sha256Digest.digest(b);
            }
        } else
            return b;
    }

    public String getAppName() {
        return appName;
    }

	/**
     * The date and time of the Transaction.
     *
     * @return Date
     */
    public Date getDate() {
        return date;
    }

    /**
     * Transaction details. Transaction details are key-value pairs; they are also part of the
     * data used to calculate the response.
     *
     * @return TransactionDetail[]
     */
    public TransactionDetail[] getDetails() {
        return details;
    }

    /**
     * The Identity ID for which this transaction was generated.
     *
     * @return identityId or null
     */
    public String getIdentityId() {
        return identityId;
    }

    public int getLifetime() {
        return lifetime;
    }
    
    /***
     * Return the mutual authentication challenge.
     * @return
     */
    public String getMutualAuthChallenge() {
		return mutualAuthChallenge;
	}

    /***
     * Return the Choices used for mutual authentication.
     *
     * @return
     */
	public JSONArray getMutualAuthChoices() throws JSONException {
		return mutualAuthChoices != null ? new JSONArray(mutualAuthChoices) : null;
	}
	
    public int getPriority() {
        return priority;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * The Transaction ID.
     *
     * @return transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }

    public TransactionMode getTransactionMode() {
        return transactionMode;
    }

    public TransactionResponse getTransactionResponse() {
        return transactionResponse;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isQueueFlag() {
        return queueFlag;
    }

    public void setAppName(String appName) {
        // appName, summary and userId are trimmed on set. transactionId and the details are stored
        // as given, since they feed the signing bytes.
        this.appName = appName != null ? appName.trim() : null;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDetails(TransactionDetail[] details) {
        this.details = details;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    /***
     * Sets the mutual authentication challenge.
     *
     * @param mutualAuthChallenge
     */
    public void setMutualAuthChallenge(String mutualAuthChallenge) {
		this.mutualAuthChallenge = mutualAuthChallenge;
	}

    /***
     * Sets the mutual authentication choices.
     *
     * @param mutualAuthChoices
     */
	public void setMutualAuthChoices(JSONArray mutualAuthChoices) throws JSONException {
		this.mutualAuthChoices = mutualAuthChoices != null ? mutualAuthChoices.toString() : null;
	}


    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setQueueFlag(boolean queueFlag) {
        this.queueFlag = queueFlag;
    }

    public void setSummary(String summary) {
        this.summary = summary != null ? summary.trim() : null;
    }

    /**
     * The Transaction ID
     *
     * @param transactionId Transaction ID
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setTransactionMode(TransactionMode transactionMode) {
        this.transactionMode = transactionMode;
    }

    public void setTransactionResponse(TransactionResponse transactionResponse) {
        this.transactionResponse = transactionResponse;
    }

    public void setUserId(String userId) {
        this.userId = userId != null ? userId.trim() : null;
    }

    /**
     * Writes only the camelCase keys, which fromJSON checks first. Null fields are omitted, and
     * fromJSON leaves them at their defaults.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject result = new JSONObject();
        if (getIdentityId() != null)
            result.put("identityId", getIdentityId());
        if (getTransactionId() != null)
            result.put("transactionId", getTransactionId());
        if (getDate() != null)
            result.put("date", getDate().getTime());
        result.put("queued", isQueueFlag());
        result.put("lifetime", getLifetime());
        result.put("priority", getPriority());
        if (getTransactionMode() != null)
            result.put("mode", getTransactionMode().toString());
        if (getSummary() != null)
            result.put("summary", getSummary());
        if (getAppName() != null)
            result.put("appName", getAppName());
        if (getTransactionResponse() != null)
            result.put("response", getTransactionResponse().toString());
        if (getUserId() != null) {
            result.put("userId", getUserId());
        }
        if (getDetails() != null) {
            JSONArray ja = new JSONArray();
            for (TransactionDetail td : getDetails()) {
                JSONObject jo = new JSONObject();
                jo.put("detail", td.getDetail());
                jo.put("value", td.getValue());
                ja.put(jo);
            }
            result.put("details", ja);
        }

        if (getMutualAuthChallenge() != null) {
            result.put("mutualAuthChallenge", getMutualAuthChallenge());
        }

        if (getMutualAuthChoices() != null) {
            result.put("mutualAuthChoices", getMutualAuthChoices());
        }

        return result;
    }

    /**
     * Returns "" instead of throwing when serialization fails.
     */
    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (Exception e) {
            Logger.error(e, logTag, "Error serializing transaction to string");
            return "";
        }
    }

}
