/*
 * Wraps the Identity Guard mobile SDK for the soft token, with each call building a new
 * TransactionProvider from the stored provider URL. createOnlineIdentity validates the serial
 * number and activation code, generates an Identity and registers it for transactions, returning
 * null on any failure. unlockTransaction then fetches a Transaction for that identity by its ID.
 * completeTransaction takes that Transaction, records the approve or deny response, derives a
 * confirmation code and sends it for authentication.
 */
package com.ixritix.cbo.softtoken.services;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.TransactionResponse;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.getcapacitor.Logger;

public class EntrustService {

    private final String providerUrl;
    private final Context context;

    public EntrustService(final String providerUrl, final Context context) {
        this.providerUrl = providerUrl;
        this.context = context;
    }

    /**
     * Validation runs before generation, so generate is only reached once both inputs pass; each
     * failure is logged and turned into a null return instead of an exception.
     */
    private Identity createIdentity(String serialNumber, String activationCode, String identityName) {
        try {
            IdentityProvider.validateSerialNumber(serialNumber);
        } catch (Exception e) {
            Logger.error("Invalid serialNumber: " + serialNumber);
            return null;
        }

        try {
            IdentityProvider.validateActivationCode(activationCode);
        } catch (Exception e) {
            Logger.error("Invalid activationCode: " + activationCode);
            return null;
        }

        Identity result;
        try {
            // Any exception from generate is caught and logged without detail, so callers only
            // ever see null.
            result = IdentityProvider.generate(identityName, serialNumber, activationCode);
        } catch (Exception e) {
            Logger.error("Identity generation error");
            result = null;
        }

        return result;
    }

    /**
     * A null result covers three cases: identity creation failed, register threw (this case is not
     * logged), or register returned without the identity being marked as registered.
     */
    public Identity createOnlineIdentity(String serialNumber, String activationCode, String identityName) {
        Identity identity = createIdentity(serialNumber, activationCode, identityName);
        if (identity == null) {
            return null;
        }

        TransactionProvider transactionProvider = new TransactionProvider(this.providerUrl);
        // Both flags are set on the identity before it is passed to register.
        identity.setAllowUnsecuredDevice(true);
        identity.setPINRequired(true);

        try {
            // The communication callback comes from PlatformDelegate, as in the other two network
            // calls in this class.
            transactionProvider.register(PlatformDelegate.getCommCallback(), identityName, true, true, true, true,
                    identity);
        } catch (Exception e) {
            return null;
        }

        // Register can return normally without leaving the identity registered, so the flag is
        // checked separately from the exception path.
        if (!identity.isRegisteredForTransactions()) {
            Logger.error("Identity registration failed");
            return null;

        }
        Logger.info("Identity successfully registered");
        return identity;
    }

    /**
     * Fetch and return a signing service transaction object
     *
     * @param identity identity object
     * @param txId transaction ID
     * @return a signing service transaction object
     */
    public Transaction unlockTransaction(Identity identity, String txId) throws IdentityGuardMobileException {
        // A fresh provider is built per call, so the only state shared between calls is
        // providerUrl; SDK exceptions propagate to the caller instead of becoming null.
        TransactionProvider transactionProvider = new TransactionProvider(this.providerUrl);

        return transactionProvider.fetchTransaction(PlatformDelegate.getCommCallback(), identity, txId);
    }

    /**
     * Complete the transaction by generating and returning the confirmation code
     * to the signing service. Returns true if successfully authenticated.
     *
     * @param identity       the identity object
     * @param transaction transaction object
     * @param txResponse     whether to approve/deny
     * @return true if successfully authenticated
     */
    public boolean completeTransaction(Identity identity, Transaction transaction,
                                       TransactionResponse txResponse) throws IdentityGuardMobileException {

        // The response is set before getConfirmationCode, which receives this same transaction
        // object.
        transaction.setTransactionResponse(txResponse); // Approve or reject
        String confCode =
                TransactionProvider.getConfirmationCode(identity, transaction);

        TransactionProvider transactionProvider =
                new TransactionProvider(this.providerUrl);

        // The boolean result reports whether authentication succeeded; SDK errors are thrown as
        // IdentityGuardMobileException rather than returning false.
        return transactionProvider.authenticateTransaction(PlatformDelegate.getCommCallback(), identity, transaction, confCode);
    }
}
