package transactionserver;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionDetail;
import com.solrator.identityGuard.mobile.sdk.TransactionMode;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.TransactionResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the soft-token transaction server, which is outside this project and can't be had: an HTTP server
 * on 127.0.0.1 that speaks what TransactionProvider sends (form POSTs to /api/mobile, dispatched on "cmd", answered
 * with a JSON object and its "status"). Its own admin requests issue tokens ("issue": a serial number and an
 * activation code) and queue a transaction for a token ("queue": serial, summary, details as a JSON array of
 * {detail, value}). "register" checks the registration code that it derives from the token by the app's own rules
 * (IdentityProvider), "fetch" gives a queued transaction to the token's registered identity and "authenticate"
 * verifies the OCRA confirmation code with the seed derived the same way; a wrong code answers "INVALID_CODE".
 * Run on its own (stubs/transaction-server.sh): issues a token, queues a transaction for it, prints both and writes
 * a capacitor.config.json whose plugins.Entrust.providerUrl points the app at it.
 */
public class TransactionServer {

    private static final SecureRandom random = new SecureRandom();

    public final String url;
    private final HttpServer http;
    private final Map<String, String> activationCodes = new ConcurrentHashMap<>();     // serial digits -> code
    private final Map<String, Identity> registered = new ConcurrentHashMap<>();        // serial digits -> identity
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();   // txnid -> transaction
    private final Map<String, String> transactionSerials = new ConcurrentHashMap<>();  // txnid -> serial digits

    private TransactionServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/mobile", this::exchange);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/mobile";
    }

    /** Starts the server on port (0: any free port). */
    public static TransactionServer start(int port) throws IOException {
        return new TransactionServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    /** Writes dir/capacitor.config.json: the app's config with plugins.Entrust.providerUrl set to this server. */
    public void writeConfig(File dir) throws IOException, JSONException {
        JSONObject config = new JSONObject(Files.readString(new File("src/main/assets/capacitor.config.json").toPath()));
        config.put("plugins", new JSONObject().put("Entrust", new JSONObject().put("providerUrl", url)));
        dir.mkdirs();
        Files.writeString(new File(dir, "capacitor.config.json").toPath(), config.toString(2));
    }

    /** Sends a request (name, value, name, value...) as the app does and returns the JSON answer. */
    public static JSONObject post(String url, String... nameValues) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        JSONObject answer;
        try {
            answer = answer(params);
        } catch (Exception e) {
            answer = status("INVALID_COMMAND");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(Map<String, String> params) throws Exception {
        String serial = params.containsKey("serial") ? params.get("serial").replace("-", "") : null;
        switch (params.get("cmd")) {
            case "issue":
                String serialNumber = issueCode("", 10, IdentityProvider::validateSerialNumber);
                String activationCode = issueCode("1", 16, IdentityProvider::validateActivationCode);
                activationCodes.put(serialNumber, activationCode);
                return status("OK").put("serialNumber", IdentityProvider.formatCode(serialNumber, 5, '-'))
                        .put("activationCode", IdentityProvider.formatCode(activationCode, 4, '-'));
            case "queue":
                if (!activationCodes.containsKey(serial)) {
                    return status("UNKNOWN_TOKEN");
                }
                Transaction queued = new Transaction();
                queued.setTransactionId("T" + digits(8));
                queued.setTransactionMode(TransactionMode.ONLINE);
                queued.setSummary(params.get("summary"));
                queued.setLifetime(300);
                JSONArray details = new JSONArray(params.getOrDefault("details", "[]"));
                TransactionDetail[] transactionDetails = new TransactionDetail[details.length()];
                for (int i = 0; i < details.length(); i++) {
                    transactionDetails[i] = new TransactionDetail();
                    transactionDetails[i].setDetail(details.getJSONObject(i).getString("detail"));
                    transactionDetails[i].setValue(details.getJSONObject(i).getString("value"));
                }
                queued.setDetails(transactionDetails);
                transactions.put(queued.getTransactionId(), queued);
                transactionSerials.put(queued.getTransactionId(), serial);
                return status("OK").put("transactionId", queued.getTransactionId());
            case "register":
                if (!activationCodes.containsKey(serial)) {
                    return status("UNKNOWN_TOKEN");
                }
                Identity identity = IdentityProvider.generate(params.get("deviceid"), serial, activationCodes.get(serial));
                if (!identity.getRegistrationCode().equals(params.get("regcode"))) {
                    return status("INVALID_REGISTRATION_CODE");
                }
                identity.setIdentityId(params.get("instanceid"));
                registered.put(serial, identity);
                return status("OK");
            case "fetch":
            case "authenticate":
                Identity owner = registered.get(serial);
                Transaction transaction = transactions.get(params.get("txnid"));
                if (owner == null || !owner.getIdentityId().equals(params.get("instanceid")) || transaction == null
                        || !serial.equals(transactionSerials.get(transaction.getTransactionId()))) {
                    return status("UNKNOWN_TRANSACTION");
                }
                transaction.setIdentityId(owner.getIdentityId());
                if (params.get("cmd").equals("fetch")) {
                    return transaction.toJSON().put("status", "OK");
                }
                transaction.setTransactionResponse(TransactionResponse.valueOf(params.get("response")));
                if (!TransactionProvider.getConfirmationCode(owner, transaction).equals(params.get("otp"))) {
                    return status("INVALID_CODE");
                }
                transactions.remove(transaction.getTransactionId());
                return status("OK");
            default:
                return status("INVALID_COMMAND");
        }
    }

    /** Random digits after prefix until the app's own rule (check digit) accepts them. */
    private static String issueCode(String prefix, int length, Consumer<String> check) {
        while (true) {
            String code = prefix + digits(length - prefix.length());
            try {
                check.accept(code);
                return code;
            } catch (IllegalArgumentException wrongCheckDigit) {
                // draw again
            }
        }
    }

    private static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static JSONObject status(String status) {
        return new JSONObject(Map.of("status", status));
    }

    /** -Dtransactionserver.port (default 8099), -Dtransactionserver.config: folder for capacitor.config.json. */
    public static void main(String[] args) throws Exception {
        TransactionServer server = start(Integer.getInteger("transactionserver.port", 8099));
        File configDir = new File(System.getProperty("transactionserver.config", "target-server"));
        server.writeConfig(configDir);
        JSONObject token = post(server.url, "cmd", "issue");
        JSONObject queued = post(server.url, "cmd", "queue", "serial", token.getString("serialNumber"),
                "summary", "Transfer to savings", "details", "[{\"detail\":\"Amount\",\"value\":\"120.00 EUR\"}]");
        System.out.println("Transaction server on " + server.url + "; config: " + new File(configDir, "capacitor.config.json"));
        System.out.println("serialNumber=" + token.getString("serialNumber") + " activationCode="
                + token.getString("activationCode") + " transactionId=" + queued.getString("transactionId"));
    }
}
