/*
 * Stand-in for the AT&T service entitlement server, which cannot be had here: a small HTTP server
 * on a loopback port. POST <url()> takes the gzip JSON array that att.PostConnectionClient sends
 * and answers a gzip JSON array with one object per request object, in the same order, each with
 * its message-id and response-code. 3gppAuthentication passes with a token this server issued or
 * a well-formed answer to its last AKA challenge (1000 and a new aka-token), otherwise it answers
 * 1003 with a new challenge; the other request objects are answered only after it passed. The web
 * sheet page at <base>/websheet takes the POST of server-data and records that device's location
 * and terms. Knobs: vowifiStatus (entitlement-status), locationAndTermsOnFile (for every device),
 * answerCode (when not 0, every request object is answered with that response-code), gzipReplies
 * (when false, the reply goes out uncompressed).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttEntitlementServer {
    public volatile int vowifiStatus = 1000;
    public volatile boolean locationAndTermsOnFile = false;
    public volatile int answerCode = 0;
    public volatile boolean gzipReplies = true;
    public volatile String msisdn = "14045550100";

    private final EapAkaChallenges mChallenges = new EapAkaChallenges();
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> mSubmitted = ConcurrentHashMap.newKeySet();
    /** Push tokens registered by device id. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private HttpServer mServer;

    public AttEntitlementServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/ses", this::onSes);
        mServer.createContext("/websheet", this::onWebSheet);
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    private String base() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort();
    }

    public String url() {
        return base() + "/ses";
    }

    private void onSes(HttpExchange exchange) throws IOException {
        try {
            JSONArray request = new JSONArray(new String(
                    readAll(new GZIPInputStream(exchange.getRequestBody())), StandardCharsets.UTF_8));
            JSONArray reply = new JSONArray();
            boolean authenticated = false;
            for (int i = 0; i < request.length(); i++) {
                JSONObject object = request.getJSONObject(i);
                JSONObject answer = new JSONObject().put("message-id", object.getInt("message-id"));
                if (answerCode != 0) {
                    answer.put("response-code", answerCode);
                } else if (object.getInt("message-id") == 1) {
                    authenticated = authenticate(object, answer);
                } else if (authenticated) {
                    serve(object, answer);
                } else {
                    answer.put("response-code", 1003);
                }
                reply.put(answer);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            if (!gzipReplies) {
                send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                gzip.write(reply.toString().getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            send(exchange, 200, body.toByteArray());
        } catch (JSONException | IOException e) {
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean authenticate(JSONObject request, JSONObject answer) throws JSONException {
        String imsiEap = request.optString("imsi-eap");
        if (mTokens.contains(request.optString("aka-token"))
                || mChallenges.accept(imsiEap, request.optString("aka-challenge-rsp", null))) {
            String token = UUID.randomUUID().toString();
            mTokens.add(token);
            answer.put("response-code", 1000).put("aka-token", token);
            return true;
        }
        answer.put("response-code", 1003).put("aka-challenge", mChallenges.issue(imsiEap));
        return false;
    }

    private void serve(JSONObject request, JSONObject answer) throws JSONException {
        String device = request.optString("device-id");
        answer.put("response-code", 1000);
        switch (request.getInt("message-id")) {
            case 3:
                if (request.optInt("operation") == 0) {
                    pushTokens.put(device, request.optString("push-token"));
                } else {
                    pushTokens.remove(device);
                }
                break;
            case 4:
                answer.put("service-entitlement", new JSONArray().put(new JSONObject()
                        .put("service-name", "vowifi").put("entitlement-status", vowifiStatus)));
                break;
            case 5:
                answer.put("msisdn", msisdn).put("service-fingerprint", Base64.getEncoder()
                        .encodeToString((msisdn + ":" + device).getBytes(StandardCharsets.UTF_8)));
                break;
            case 6:
                boolean onFile = locationAndTermsOnFile || mSubmitted.contains(device);
                answer.put("location-status", onFile).put("tc-status", onFile)
                        .put("server-url", base() + "/websheet")
                        .put("server-data", "device-id=" + URLEncoder.encode(device, StandardCharsets.UTF_8))
                        .put("address-id", "AID-" + Integer.toHexString(device.hashCode()))
                        .put("aid-expiration", LocalDate.now().plusYears(1).toString());
                break;
            default:
                break;
        }
    }

    private void onWebSheet(HttpExchange exchange) throws IOException {
        String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            if (field.startsWith("device-id=")) {
                mSubmitted.add(URLDecoder.decode(field.substring(10), StandardCharsets.UTF_8));
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "text/html");
        send(exchange, 200, ("<html><body><p>Address and terms are on file.</p><button onclick="
                + "\"WiFiCallingWebViewController.phoneServicesAccountStatusChanged(true)\">Done</button>"
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
