/*
 * Each test starts its own transaction server on a free port, writes that server's configuration
 * into a fresh temporary directory and has the server issue a token, whose serial number and
 * activation code are then registered through the plugin's createIdentity. Plugin calls go through
 * WebLayer and the call helper, which fails the test on any rejected call, so outcomes such as a
 * refused registration or a missing transaction show up in the resolved data. Queued transactions
 * are fetched with unlockTransaction and answered with completeTransaction; two more tests check a
 * bare 400 reply at the provider level and how the launch intent decides wasOpenFromNotification.
 */
package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobile.sdk.DefaultCommCallback;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import transactionserver.TransactionServer;

/**
 * The soft-token plugin through MainActivity and the bridge, against the transaction server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EntrustPluginTest {

    /**
     * Shared by setup, helpers and teardown; the server is recreated before every test and stopped
     * after it.
     */
    private TransactionServer server;
    /**
     * Passed as the second WebLayer argument, so the plugin reads the configuration this server
     * wrote.
     */
    private String configDir;
    /**
     * The token the server issued in setup; its serialNumber and activationCode feed
     * createIdentity and queue.
     */
    private JSONObject token;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the server's url field then carries the chosen
        // one.
        server = TransactionServer.start(0);
        File dir = Files.createTempDirectory("config").toFile();
        server.writeConfig(dir);
        configDir = dir.getPath();
        token = TransactionServer.post(server.url, "cmd", "issue");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Asserts the reply's success flag is true and returns its data object, or null when the reply
     * has none; tests use that null to mean nothing was found.
     */
    private JSONObject call(WebLayer web, String method, JSONObject options) throws Exception {
        JSONObject reply = web.call("Entrust", method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    /**
     * The deviceId sent here is echoed back in the identity, as the first test checks.
     */
    private JSONObject createIdentity(WebLayer web, String serialNumber, String activationCode) throws Exception {
        return call(web, "createIdentity", new JSONObject().put("serialNumber", serialNumber)
                .put("activationCode", activationCode).put("deviceId", "push-token-1"));
    }

    /**
     * Queues a transaction for the issued serial number with two details and returns the server's
     * transactionId; the first detail's value is what later tests read and tamper with.
     */
    private String queue() throws Exception {
        return TransactionServer.post(server.url, "cmd", "queue", "serial", token.getString("serialNumber"), "summary", "Transfer",
                "details", "[{\"detail\":\"Amount\",\"value\":\"120.00 EUR\"},{\"detail\":\"To\",\"value\":\"Savings\"}]")
                .getString("transactionId");
    }

    /**
     * A response of true confirms; the test below shows any other value is taken as a concern.
     */
    private JSONObject complete(WebLayer web, JSONObject identity, JSONObject transaction, Object response) throws Exception {
        return call(web, "completeTransaction", new JSONObject().put("identity", identity).put("transaction", transaction)
                .put("response", response));
    }

    @Test
    public void createIdentityFetchAndConfirmATransaction() throws Exception {
        // No launch intent, and the configuration directory written in setup.
        WebLayer web = new WebLayer(null, configDir);
        JSONObject identity = createIdentity(web, token.getString("serialNumber"), token.getString("activationCode"));
        assertTrue(identity.toString(), identity.getBoolean("registeredForTransactions"));
        // A registered identity's data carries no registrationCode field.
        assertFalse(identity.has("registrationCode"));
        assertEquals("push-token-1", identity.getString("deviceId"));

        String transactionId = queue();
        // The identity returned by createIdentity is passed back unchanged as the key for the
        // fetch.
        JSONObject transaction = call(web, "unlockTransaction", new JSONObject().put("transactionId", transactionId).put("identity", identity));
        assertEquals(transactionId, transaction.getString("transactionId"));
        assertEquals("ONLINE", transaction.getString("mode"));
        assertEquals("120.00 EUR", transaction.getJSONArray("details").getJSONObject(0).getString("value"));

        // Confirming the unchanged transaction with the right identity succeeds.
        assertTrue(complete(web, identity, transaction, true).getBoolean("result"));
    }

    @Test
    public void aConcernIsAcceptedAndATamperedTransactionOrCodeIsRefused() throws Exception {
        WebLayer web = new WebLayer(null, configDir);
        JSONObject identity = createIdentity(web, token.getString("serialNumber"), token.getString("activationCode"));
        // The same fetch options are reused throughout; the later unlocks and the final successful
        // completion show that refused completions leave the transaction queued.
        JSONObject fetch = new JSONObject().put("transactionId", queue()).put("identity", identity);

        JSONObject tampered = call(web, "unlockTransaction", fetch);
        // Changing the shown amount from 120.00 to 9120.00 EUR after unlocking makes the
        // completion fail.
        tampered.getJSONArray("details").getJSONObject(0).put("value", "9120.00 EUR");
        assertFalse(complete(web, identity, tampered, true).getBoolean("result"));

        // A copy made through toString, so the original identity keeps its own seed for the last
        // completion.
        JSONObject otherSeed = new JSONObject(identity.toString()).put("seed", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertFalse(complete(web, otherSeed, call(web, "unlockTransaction", fetch), true).getBoolean("result"));

        // anything but true is a concern, which the server accepts for a right code
        assertTrue(complete(web, identity, call(web, "unlockTransaction", fetch), "yes").getBoolean("result"));
        // answered: no longer there to fetch
        assertNull(call(web, "unlockTransaction", fetch));
    }

    @Test
    public void badCodesAndARefusedRegistrationGiveNoIdentity() throws Exception {
        WebLayer web = new WebLayer(null, configDir);
        String serialNumber = token.getString("serialNumber");
        String activationCode = token.getString("activationCode");
        // The exact data string expected from every refused registration.
        String failed = "{\"status\":\"identity_registration_failed\"}";

        // Keeps the first ten characters and replaces the eleventh, which must be a digit, with
        // the next digit, wrapping 9 to 0: a '7' there becomes '8' and a '9' becomes '0'. Anything
        // after it is dropped.
        String badSerial = serialNumber.substring(0, 10) + (char) ('0' + (serialNumber.charAt(10) - '0' + 1) % 10);
        assertEquals(failed, createIdentity(web, badSerial, activationCode).toString());
        // The right activation code without its first character.
        assertEquals(failed, createIdentity(web, serialNumber, activationCode.substring(1)).toString());
        // valid codes, but not the ones the server issued for this serial number
        assertEquals(failed, createIdentity(web, serialNumber, "0123-4567-8901-2347").toString());
        // no transaction for an identity that did not register
        JSONObject unregistered = new JSONObject().put("serialNumber", serialNumber).put("identityId", "x").put("otpLength", 6);
        // With a made-up identityId the fetch resolves, but with no data.
        assertNull(call(web, "unlockTransaction", new JSONObject().put("transactionId", queue()).put("identity", unregistered)));
    }

    @Test
    public void a400WithoutABodyReachesTheCallerAsABadAnswerNotAFailedConnection() throws Exception {
        // A local server on a free port whose /api/mobile handler drains the request and replies
        // 400 with length -1, which sends no body.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/api/mobile", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        refusing.start();
        try {
            // The identity is built straight from JSON, without the plugin, so only the provider's
            // handling of the reply is tested.
            Identity identity = new Identity(new JSONObject().put("serialNumber", "12345-67897").put("identityId", "x"));
            TransactionProvider provider = new TransactionProvider("http://127.0.0.1:" + refusing.getAddress().getPort() + "/api/mobile");
            assertThrows(BadServerResponseException.class, () -> provider.fetchTransaction(
                    DefaultCommCallback.getInstance(RuntimeEnvironment.getApplication()), identity, "T1"));
        } finally {
            // stop(0) closes at once; finally runs even when the assertion fails, so the port is
            // released.
            refusing.stop(0);
        }
    }

    @Test
    public void wasOpenFromNotificationOnlyAfterATapOnAKnownIdentitysTransaction() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stores one known identity, id-1, in the CapacitorStorage preferences; commit writes
        // synchronously, before any activity reads it.
        context.getSharedPreferences("CapacitorStorage", 0).edit()
                .putString("identities", "[{\"id\":\"id-1\",\"contractNumber\":\"C-1\"}]").commit();
        // Both intents carry a transaction id; only the first names the stored identity.
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("txnid", "T1").putExtra("instanceid", "id-1");
        Intent otherIdentity = new Intent(Intent.ACTION_MAIN).putExtra("txnid", "T1").putExtra("instanceid", "id-2");

        assertTrue(call(new WebLayer(tap, null), "wasOpenFromNotification", new JSONObject()).getBoolean("result"));
        assertFalse(call(new WebLayer(otherIdentity, null), "wasOpenFromNotification", new JSONObject()).getBoolean("result"));
        // With no intent extras the result is false.
        assertFalse(call(new WebLayer(), "wasOpenFromNotification", new JSONObject()).getBoolean("result"));
    }
}
