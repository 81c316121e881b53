/*
 * Stand-in for the TELUS entitlement server, which cannot be had here: a small HTTP server on a
 * loopback port whose paths lie under url() (the URL_SES_TLS setting points the app at it).
 *   GET/POST entitlements/<imsi>   with an access token it issued: 200 and the service states;
 *                                  without: 302 to eap-aka/dialog
 *   GET eap-aka/dialog             200 {"eapChallengeResponse": EAP-Request/AKA-Challenge} and a
 *                                  session cookie
 *   POST eap-aka/dialog            a well-formed answer to that session's challenge: 302 with
 *                                  access_token in the Location's query; otherwise 403
 *   GET servicePolicies/<imsi>     200 the service policies and the management (web sheet) URL
 *   GET websheet?page=P            the web sheet; with accept=1 the page's policy is fulfilled and
 *                                  the page closes itself
 * It speaks plain HTTP/1.1 on its own socket, one request a connection, so that header names go
 * out as written (Set-Cookie). Knobs: vowifiStatus (the VOWIFI state), servicePolicies and
 * tokenInFragment (the access token goes in the Location's fragment instead of its query).
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelusEntitlementServer {
    public volatile String vowifiStatus = "ENABLED";
    public volatile boolean tokenInFragment = false;
    public final List<String> servicePolicies =
            new CopyOnWriteArrayList<>(Arrays.asList("E911_ADDR_NOT_REQD", "TNC_USR_ACPT_NOT_REQD"));

    private final EapAkaChallenges mChallenges = new EapAkaChallenges();
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private ServerSocket mServer;

    /** One request: its method, URI, Cookie header and body; the reply's status, headers, body. */
    private static class Exchange {
        String method;
        URI uri;
        String cookie;
        byte[] body = new byte[0];
        int status = 200;
        final StringBuilder headers = new StringBuilder();
        byte[] reply = new byte[0];
    }

    public TelusEntitlementServer start() throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!mServer.isClosed()) {
                try (Socket socket = mServer.accept()) {
                    serve(socket);
                } catch (IOException | RuntimeException e) {
                    // a failed connection ends only that request
                }
            }
        }, "TelusEntitlementServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        mServer.close();
    }

    public String url() {
        return "http://" + mServer.getInetAddress().getHostAddress() + ":" + mServer.getLocalPort() + "/ses/";
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        String[] requestLine = reader.readLine().split(" ");
        Exchange exchange = new Exchange();
        exchange.method = requestLine[0];
        exchange.uri = URI.create(requestLine[1]);
        int length = 0;
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
            String name = line.substring(0, line.indexOf(':')).trim();
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            } else if (name.equalsIgnoreCase("Cookie")) {
                exchange.cookie = value;
            }
        }
        char[] body = new char[length];
        for (int read = 0; read < length; ) {
            read += reader.read(body, read, length - read);
        }
        exchange.body = new String(body).getBytes(StandardCharsets.ISO_8859_1);
        onRequest(exchange);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + exchange.status + " Status\r\n" + exchange.headers + "Content-Length: "
                + exchange.reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(exchange.reply);
        out.flush();
    }

    private static String query(Exchange exchange, String name) {
        String query = exchange.uri.getRawQuery();
        for (String field : query == null ? new String[0] : query.split("&")) {
            if (field.startsWith(name + "=")) {
                return field.substring(name.length() + 1);
            }
        }
        return "";
    }

    private void onRequest(Exchange exchange) {
        String path = exchange.uri.getPath().substring("/ses/".length());
        boolean post = "POST".equals(exchange.method);
        byte[] body = exchange.body;
        boolean authorized = mTokens.contains(query(exchange, "access_token"));
        try {
            if (path.startsWith("entitlements/")) {
                if (!authorized) {
                    exchange.headers.append("Location: " + url() + "eap-aka/dialog\r\n");
                    exchange.status = 302;
                    return;
                }
                reply(exchange, 200, new JSONArray().put(
                        new JSONObject().put("type", "VOWIFI").put("status", vowifiStatus)).toString());
            } else if (path.equals("eap-aka/dialog") && !post) {
                String session = UUID.randomUUID().toString();
                exchange.headers.append("Set-Cookie: session=" + session + "\r\n");
                reply(exchange, 200, new JSONObject()
                        .put("eapChallengeResponse", mChallenges.issue(session)).toString());
            } else if (path.equals("eap-aka/dialog")) {
                String cookie = exchange.cookie;
                String session = cookie == null ? "" : cookie.replaceFirst(".*session=([^;]*).*", "$1");
                String answer = new JSONObject(new String(body, StandardCharsets.UTF_8))
                        .optString("eapChallengeResponse", null);
                if (!mChallenges.accept(session, answer)) {
                    exchange.status = 403;
                    return;
                }
                String token = UUID.randomUUID().toString();
                mTokens.add(token);
                exchange.headers.append("Location: " + url() + "authorized" + (tokenInFragment ? "#" : "?")
                        + "access_token=" + token + "\r\n");
                exchange.status = 302;
            } else if (path.startsWith("servicePolicies/") && authorized) {
                JSONArray policies = new JSONArray(servicePolicies);
                reply(exchange, 200, new JSONObject().put("servicePolicies", policies)
                        .put("managementUrl", new JSONObject().put("url", url() + "websheet")
                                .put("access_token", query(exchange, "access_token"))
                                .put("servicePolicies", policies)).toString());
            } else if (path.equals("websheet") && authorized) {
                String page = query(exchange, "page");
                if ("1".equals(query(exchange, "accept"))) {
                    String missing = page.equals("tnc") ? "NO_TNC_USR_ACPT" : "NO_USR_DEF_N911_ADDR";
                    String fulfilled = page.equals("tnc") ? "TNC_USR_ACPT_NOT_REQD" : "E911_ADDR_NOT_REQD";
                    servicePolicies.replaceAll(p -> p.equals(missing) ? fulfilled : p);
                    html(exchange, "<script>window.close();</script>");
                } else {
                    html(exchange, "<form><input type=\"hidden\" name=\"page\" value=\"" + page + "\">"
                            + "<input type=\"hidden\" name=\"access_token\" value=\""
                            + query(exchange, "access_token") + "\"><input type=\"hidden\" name=\"accept\""
                            + " value=\"1\"><button>Accept</button></form>");
                }
            } else {
                exchange.status = authorized ? 404 : 401;
            }
        } catch (JSONException e) {
            exchange.status = 400;
        }
    }

    private static void reply(Exchange exchange, int code, String json) {
        exchange.status = code;
        exchange.headers.append("Content-Type: application/json\r\n");
        exchange.reply = json.getBytes(StandardCharsets.UTF_8);
    }

    private static void html(Exchange exchange, String body) {
        exchange.headers.append("Content-Type: text/html\r\n");
        exchange.reply = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
