/*
 * Package helpers for byte and JSON handling: gunzipping bytes to text, checking JSON keys for a
 * non-null value, building TransactionDetail arrays, and grouping serial numbers.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    static String decompressGzip(byte[] gz_signing_bytes)
            throws IdentityGuardMobileException{
        String s;
        try {

            // Unzip the compressed gz_signing_bytes
            InputStream inStream;
            GZIPInputStream gzInputStream = null;
            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;

            inStream = new ByteArrayInputStream(gz_signing_bytes);
            // The whole stream is read into memory in 256-byte chunks. toString decodes with the
            // platform default charset. An IOException, such as one from a bad gzip header,
            // becomes IdentityGuardMobileException.
            gzInputStream = new GZIPInputStream(inStream);

            while ((n = gzInputStream.read(buffer)) != -1) {
                outBuffer.write(buffer, 0, n);
            }

            gzInputStream.close();

            s = outBuffer.toString();

        } catch (IOException e) {
            throw new IdentityGuardMobileException(
                    "Error unzipping transaction details:  " + e.getMessage());
        }

        return s;
    }

    static boolean hasValue(JSONObject json, String key) {
        // Returns false both for a missing key and for a key holding JSON null.
        return json.has(key) && !json.isNull(key);
    }

    static TransactionDetail[] parseDetails(JSONArray detailsArray) throws JSONException {
        TransactionDetail[] result = new TransactionDetail[detailsArray.length()];

        for (int i = 0; i < result.length; i++) {
            JSONObject detailObject = detailsArray.getJSONObject(i);
            // Every element must be an object, or getJSONObject throws. TransactionDetail.fromJSON
            // reads the short keys n and v, while Transaction.parseDetails reads detail and value.
            result[i] = TransactionDetail.fromJSON(detailObject);
        }

        return result;

    }

	/**
	 * Groups the serial number with '-' every 5 characters, unless it already contains a '-'.
	 */

    public static String getSerialNumber(String serialNumber) {
        if (!serialNumber.contains("-")) {
            serialNumber = IdentityProvider.formatCode(serialNumber, 5, '-');
        }
        return serialNumber;
    }

}
