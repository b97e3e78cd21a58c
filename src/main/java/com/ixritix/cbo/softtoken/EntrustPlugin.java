/*
 * Bridges a soft-token SDK to JavaScript through Capacitor. load picks a provider URL from the
 * package name or plugin config, builds one EntrustService with it, and initializes the SDK's
 * platform delegate. createIdentity registers an online identity and returns its JSON.
 * unlockTransaction and completeTransaction rebuild an Identity, and for completion a Transaction,
 * from JSON the caller passes back, so the JavaScript side keeps that state between calls.
 * Failures never reject: they resolve with an error object or with null.
 */
package com.ixritix.cbo.softtoken;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixritix.cbo.softtoken.helpers.JSONHelper;
import com.ixritix.cbo.softtoken.services.EntrustService;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionResponse;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "Entrust")
public class EntrustPlugin extends Plugin {
    private static final String TAG = "CBO";
    /**
     * Created in load and used by every method except wasOpenFromNotification, so those methods
     * depend on load having run first.
     */
    private EntrustService entrustService;
    
    /**
     * Public and static so it can be set from outside; this class only reads it.
     */
    public static boolean appOpenedFromNotification = false;

    @Override
    public void load() {
        Context context = getBridge().getContext();
        String providerUrl;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A NameNotFoundException on the app's own package is rethrown unchecked, which aborts
            // load.
            providerUrl = providerUrl(pInfo.packageName);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // plugins.Entrust.providerUrl in capacitor.config.json, when present, points the plugin at another server.
        providerUrl = getConfig().getString("providerUrl", providerUrl);

        Log.e(TAG, "ProviderUrl: " + providerUrl);


        entrustService = new EntrustService(providerUrl, context);
        // The application id, version and scheme are all set before PlatformDelegate.initialize is
        // called with the context.
        PlatformDelegate.setApplicationId(context.getPackageName());
        try {
            PlatformDelegate.setApplicationVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        PlatformDelegate.setApplicationScheme("IxritixBancaOnline");
        PlatformDelegate.initialize(context);
        ThirdPartyTokenManagerFactory.setContext(context);

        // The superclass load runs only after the service and SDK setup succeed.
        super.load();
    }

    /**
     * Matching is a case-sensitive substring test, and the integration check runs last, so it
     * wins. For example, a name containing both "development" and "integration" gets the int URL,
     * and a name with neither gets the production URL. packageName must be non-null.
     */
    static String providerUrl(String packageName) {
        String providerUrl;
        if (packageName.contains("development")) {
            providerUrl = "https://dev.softtoken.example/api/mobile";
        } else {
            providerUrl = "https://softtoken.example/api/mobile";
        }

        if (packageName.contains("integration")) {
            providerUrl = "https://int.softtoken.example/api/mobile";
        }
        return providerUrl;
    }

    @PluginMethod
    public void createIdentity(PluginCall call) {
        String serialNumber = call.getString("serialNumber");
        String activationCode = call.getString("activationCode");
        // The push token is read from the "deviceId" key.
        String pushToken = call.getString("deviceId");

        Identity identity = entrustService.createOnlineIdentity(serialNumber, activationCode, pushToken);

        // A null result from the service counts as a registration failure and resolves with an
        // error object rather than rejecting.
        if (identity == null) {
            Log.e(TAG, "Error registering online identity");
            call.resolve(JSONHelper.getErrorJsObject("identity_registration_failed"));
            return;
        }

        try {
            call.resolve(JSONHelper.getJsObjectFromJsonObject(identity.toJSON()));
        }
        catch (Exception e) {
            Log.e(TAG, "Error generating JSON object of new identity");
            call.resolve(JSONHelper.getErrorJsObject("identity_registration_failed"));
        }
    }

    @PluginMethod
    public void unlockTransaction(PluginCall call) {
        String transactionId = call.getString("transactionId");
        JSObject identityJs = call.getObject("identity");

        Identity identity;
        try {
            JSONObject identityJson = JSONHelper.getJsonObjectFromJsObject(identityJs);
            identity = new Identity(identityJson);
            Log.i(TAG, "Identity loaded");
        }
        catch (Exception e) {
            Log.e(TAG, "Error with provided identity");
            // Identity JSON that cannot be parsed resolves with null, so callers must check for
            // null instead of catching a rejection.
            call.resolve(null);
            return;
        }

        try {
            Transaction transaction = entrustService.unlockTransaction(identity, transactionId);
            // The transaction is serialized twice, once for the log and once for the result.
            Log.i(TAG, transaction.toJSON().toString());
            call.resolve(JSONHelper.getJsObjectFromJsonObject(transaction.toJSON()));
        }
        catch (Exception e) {
            Log.e(TAG, "Error unlocking transaction");
            call.resolve(null);
        }
    }

    @PluginMethod
    public void completeTransaction(PluginCall call) {
        JSObject identityJs = call.getObject("identity");
        JSObject transactionJs = call.getObject("transaction");
        Boolean response = call.getBoolean("response");
        // Defaults to CONCERN: only an explicit true confirms, so a missing, null or false
        // response reports concern.
        TransactionResponse transactionResponse = TransactionResponse.CONCERN;

        if (Boolean.TRUE.equals(response)) {
            transactionResponse = TransactionResponse.CONFIRM;
        }

        Identity identity;
        Transaction transaction;

        try {
            identity = new Identity(JSONHelper.getJsonObjectFromJsObject(identityJs));
            transaction = Transaction.fromJSON(JSONHelper.getJsonObjectFromJsObject(transactionJs));
        }
        catch (Exception e) {
            Log.e(TAG, "Error with provided identity or transaction");
            call.resolve(null);
            return;
        }

        try {
            // Only IdentityGuardMobileException is caught here. Other runtime exceptions propagate
            // out of the method.
            call.resolve(JSONHelper.getBooleanJsObject(entrustService.completeTransaction(identity, transaction, transactionResponse)));
        }
        catch (IdentityGuardMobileException e) {
            call.resolve(null);
            Log.e(TAG, "Error completing transaction");
        }
    }

    @PluginMethod
    public void wasOpenFromNotification(PluginCall call) {
        // Returns the current static flag wrapped as a boolean result object.
        call.resolve(JSONHelper.getBooleanJsObject(appOpenedFromNotification));
    }


}
