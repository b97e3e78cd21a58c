package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks with the transaction server at providerUrl: form POSTs to one endpoint, which dispatches on "cmd" and
 * answers a JSON object with a "status". Each request names the identity by "serial" and "instanceid" (its ID).
 * <ul>
 * <li>register: "deviceid" (push token), "regcode" (the registration code, or the OTP once that is used), and the
 * flags "transactions", "notifications", "online", "offline";</li>
 * <li>fetch: "txnid"; answers the transaction's fields (see Transaction.fromJSON);</li>
 * <li>authenticate: "txnid", "response" and "otp", the confirmation code.</li>
 * </ul>
 */
public class TransactionProvider {

    private final String providerUrl;

    public TransactionProvider(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    /**
     * Once the server accepts the registration, sets the identity's flags and clears its registration code.
     */
    public void register(CommCallback commCallback, String deviceId, boolean transactions, boolean notifications,
                         boolean onlineTransactions, boolean offlineTransactions, Identity identity)
            throws IdentityGuardMobileException {
        Hashtable parameters = params("register", identity,
                new String[] {"deviceid", deviceId},
                new String[] {"regcode", identity.getRegistrationCodeOrOTP(OtpGenerator.generateOtp(identity))},
                new String[] {"transactions", CommUtils.booleanToFlag(transactions)},
                new String[] {"notifications", CommUtils.booleanToFlag(notifications)},
                new String[] {"online", CommUtils.booleanToFlag(onlineTransactions)},
                new String[] {"offline", CommUtils.booleanToFlag(offlineTransactions)});
        CommUtils.putAppScheme(parameters);
        if (CommUtils.isOk(post(commCallback, parameters).optString("status"))) {
            identity.setRegisteredForTransactions(transactions);
            identity.setRegisteredForNotifications(notifications);
            identity.setRegisteredForOnlineTransactions(onlineTransactions);
            identity.setRegisteredForOfflineTransactions(offlineTransactions);
            identity.clearRegistrationCode();
        }
    }

    public Transaction fetchTransaction(CommCallback commCallback, Identity identity, String transactionId)
            throws IdentityGuardMobileException {
        JSONObject response = post(commCallback, params("fetch", identity, new String[] {"txnid", transactionId}));
        if (!CommUtils.isOk(response.optString("status"))) {
            throw new IdentityGuardMobileException("Transaction " + transactionId + " not available: " + response.optString("status"));
        }
        try {
            return Transaction.fromJSON(response);
        } catch (JSONException e) {
            throw new BadServerResponseException("Malformed transaction: " + e.getMessage());
        }
    }

    /**
     * The transaction's OCRA (OCRA-1:HOTP-SHA256-{OTP length}:QA08) over its signing bytes, keyed with the seed.
     */
    public static String getConfirmationCode(Identity identity, Transaction transaction) {
        OcraSpec spec = OcraSpec.parse(OcraSpec.defaultSuite(identity.getOTPLength()));
        return OneTimePasswordAlgorithm.computeOcra(spec, identity.getSeed(), transaction.toSigningBytes(), null);
    }

    /**
     * @return true if the server accepts the confirmation code for the transaction and its response
     */
    public boolean authenticateTransaction(CommCallback commCallback, Identity identity, Transaction transaction,
                                           String confirmationCode) throws IdentityGuardMobileException {
        return CommUtils.isOk(post(commCallback, params("authenticate", identity,
                new String[] {"txnid", transaction.getTransactionId()},
                new String[] {"response", transaction.getTransactionResponse().toString()},
                new String[] {"otp", confirmationCode})).optString("status"));
    }

    private static Hashtable params(String cmd, Identity identity, String[]... params) {
        return CommUtils.addParams(CommUtils.newParams(cmd, params),
                new String[] {"serial", identity.getSerialNumber()}, new String[] {"instanceid", identity.getIdentityId()});
    }

    private JSONObject post(CommCallback commCallback, Hashtable parameters) throws IdentityGuardMobileException {
        JSONObject response = CommUtils.parseJson(CommUtils.post(commCallback, providerUrl, parameters), true);
        if (CommUtils.isFailure(response.optString("status"))) {
            throw new IdentityGuardMobileException("The server refused " + parameters.get("cmd") + ": " + response.optString("status"));
        }
        return response;
    }
}
