/*
 * STAND-IN for the identity and e-signature server that the samples web app calls. It is not that
 * server: it serves only the URLs that the servlets build from application.properties, keeps its
 * state in memory and forgets it on exit. Sign-in is a plain form that trusts the name typed in;
 * signer processes really sign (see Signer).
 *
 * Settings (system properties): port (9090), clientId (samples-app), clientSecret (samples-secret).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    static final String PROCESSES = "/resources/esignsp/v2/signer_processes";

    /** What a sign-in grants: bound to an authorization code, then to the user's access token. */
    static class Grant {
        String user, name, acr, redirectUri;
    }

    static class Process {
        String format, callback, fileName;
        byte[] document, signed;
    }

    static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    static final Map<String, Grant> userTokens = new ConcurrentHashMap<>();
    static final Set<String> applicationTokens = ConcurrentHashMap.newKeySet();
    static final Map<String, Process> processes = new ConcurrentHashMap<>();
    static String basicCredentials;
    static Signer signer;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("port", "9090"));
        String client = System.getProperty("clientId", "samples-app") + ":" + System.getProperty("clientSecret", "samples-secret");
        basicCredentials = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8));
        signer = new Signer();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/authserver", handle(StandInServer::authorize));
        server.createContext("/authserver/token", handle(StandInServer::token));
        server.createContext("/authserver/oauth/esignsp/token", handle(StandInServer::token));
        server.createContext("/signserver/token", handle(StandInServer::token));
        server.createContext("/resources/openid/v1/users/me", handle(StandInServer::userInfo));
        server.createContext(PROCESSES, handle(StandInServer::signerProcesses));
        server.createContext("/idp/logout", handle(ex -> redirect(ex, query(ex).get("redirect_uri"))));
        server.createContext("/portal", handle(ex -> html(ex, 200, "<h1>Auth portal</h1><p>This is the portal of the "
                + "e-signature server stand-in. It has nothing to manage.</p>")));
        server.start();
        System.out.println("Stand-in for the identity and e-signature server on http://localhost:" + port);
    }

    /** GET shows the sign-in form; its POST redirects back to the app with a code or access_denied. */
    static void authorize(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            Map<String, String> q = query(ex);
            // client_id is only shown on the page and redirect_uri is not checked against any
            // registered client, checks that an OAuth 2.0 authorization server makes.
            html(ex, 200, "<h1>Sign in</h1><p>Stand-in sign-in for client " + escape(q.get("client_id"))
                    + " (acr " + escape(q.get("acr_values")) + ")</p><form method=\"post\">"
                    + hidden("redirect_uri", q.get("redirect_uri")) + hidden("state", q.get("state"))
                    + hidden("acr_values", q.get("acr_values"))
                    + "<p>User name <input name=\"user\" required></p>"
                    + "<p>Full name (optional) <input name=\"name\"></p>"
                    + "<button name=\"decision\" value=\"allow\">Allow</button> "
                    + "<button name=\"decision\" value=\"deny\" formnovalidate>Deny</button></form>");
            return;
        }
        Map<String, String> form = form(ex);
        String state = "&state=" + encode(form.get("state"));
        if (!"allow".equals(form.get("decision"))) {
            redirect(ex, withQuery(form.get("redirect_uri"), "error=access_denied" + state));
            return;
        }
        Grant grant = new Grant();
        grant.user = form.get("user");
        grant.name = form.getOrDefault("name", "").isEmpty() ? null : form.get("name");
        grant.acr = form.get("acr_values");
        grant.redirectUri = form.get("redirect_uri");
        String code = UUID.randomUUID().toString();
        // Codes stay valid until redeemed, with no expiry, while OAuth 2.0 has authorization codes
        // expire shortly after issue.
        codes.put(code, grant);
        redirect(ex, withQuery(form.get("redirect_uri"), "code=" + code + state));
    }

    /** Authorization code and client credentials grants, for a client that shows the right Basic credentials. */
    static void token(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        // Only HTTP Basic credentials are accepted; a client sending its id and secret in the form
        // body, which OAuth 2.0 also permits, gets invalid_client here.
        if (!basicCredentials.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            json(ex, 401, error("invalid_client"));
            return;
        }
        String token = UUID.randomUUID().toString();
        // expires_in says 3600, yet nothing here times a token out: it stays valid until the
        // process exits.
        JSONObject reply = new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
        if ("client_credentials".equals(form.get("grant_type"))) {
            applicationTokens.add(token);
            // Any requested scope is granted and echoed back unchecked.
            reply.put("scope", form.get("scope"));
        } else if ("authorization_code".equals(form.get("grant_type"))) {
            Grant grant = codes.remove(form.getOrDefault("code", ""));
            if (grant == null || !grant.redirectUri.equals(form.get("redirect_uri"))) {
                json(ex, 400, error("invalid_grant"));
                return;
            }
            userTokens.put(token, grant);
        } else {
            json(ex, 400, error("unsupported_grant_type"));
            return;
        }
        json(ex, 200, reply);
    }

    static void userInfo(HttpExchange ex) throws IOException {
        Grant grant = userTokens.get(bearer(ex));
        if (grant == null) {
            json(ex, 401, error("invalid_token"));
            return;
        }
        JSONObject user = new JSONObject().put("sub", grant.user).put("acr", grant.acr);
        if (grant.name != null) {
            user.put("name", grant.name);
        }
        json(ex, 200, user);
    }

    /**
     * POST on the collection creates a process; under it: {id} (DELETE), {id}/task (the signer's page)
     * and {id}/documents/0/content (the signed document).
     */
    static void signerProcesses(HttpExchange ex) throws Exception {
        String[] path = ex.getRequestURI().getPath().substring(PROCESSES.length()).split("/");
        String method = ex.getRequestMethod();
        Process process = path.length > 1 ? processes.get(path[1]) : null;
        boolean task = path.length == 3 && "task".equals(path[2]);
        // Any application token opens every process, whatever its scope, and the task page needs
        // no token at all.
        if (!task && !applicationTokens.contains(bearer(ex))) {
            json(ex, 401, error("invalid_token"));
        } else if (path.length <= 1 && "POST".equals(method)) {
            create(ex);
        } else if (process == null) {
            json(ex, 404, error("not_found"));
        } else if (task && "GET".equals(method)) {
            html(ex, 200, "<h1>Signature task</h1><p>Document: " + escape(process.fileName) + " (" + process.format
                    + ")</p><form method=\"post\"><p>Signer name <input name=\"signer\" required></p>"
                    + "<button name=\"decision\" value=\"sign\">Sign</button> "
                    + "<button name=\"decision\" value=\"reject\" formnovalidate>Reject</button></form>");
        } else if (task && "POST".equals(method)) {
            Map<String, String> form = form(ex);
            String status = "rejected";
            if ("sign".equals(form.get("decision"))) {
                process.signed = "pades".equals(process.format)
                        ? signer.pades(process.document, form.get("signer")) : signer.xades(process.document);
                status = "finished";
            }
            redirect(ex, withQuery(process.callback, "status=" + status));
        } else if ("DELETE".equals(method) && path.length == 2) {
            processes.remove(path[1]);
            send(ex, 204, null, null);
        } else if ("GET".equals(method) && path.length == 5 && "content".equals(path[4]) && process.signed != null) {
            send(ex, 200, "pades".equals(process.format) ? "application/pdf" : "text/xml", process.signed);
        } else {
            json(ex, 404, error("not_found"));
        }
    }

    static void create(HttpExchange ex) throws Exception {
        Map<String, List<FileItem>> parts = new FileUpload(new DiskFileItemFactory()).parseParameterMap(upload(ex));
        JSONObject settings = parts.containsKey("process") ? new JSONObject(parts.get("process").get(0).getString("UTF-8")) : null;
        Process process = new Process();
        if (parts.containsKey("document")) {
            process.document = parts.get("document").get(0).get();
            process.fileName = parts.get("document").get(0).getName();
        }
        if (settings == null || process.document == null
                || !List.of("pades", "xades").contains(settings.optString("format"))) {
            json(ex, 400, error("invalid_request"));
            return;
        }
        process.format = settings.getString("format");
        process.callback = settings.getString("finish_callback_url");
        String id = UUID.randomUUID().toString();
        processes.put(id, process);
        String self = "http://" + ex.getRequestHeaders().getFirst("Host") + PROCESSES + "/" + id;
        json(ex, 201, new JSONObject().put("self", self)
                .put("tasks", new JSONObject().put("pending", new JSONArray().put(new JSONObject().put("url", self + "/task"))))
                .put("documents", new JSONArray().put(new JSONObject().put("url", self + "/documents/0").put("name", process.fileName)))
                .put("labels", settings.opt("labels")));
    }

    // ---- HTTP helpers ----

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Any failure answers 500 with its message, so the app shows it. */
    static HttpHandler handle(Handler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                // The 500 body carries the exception text as its error value.
                json(ex, 500, error(String.valueOf(e)));
            } finally {
                ex.close();
            }
        };
    }

    static RequestContext upload(HttpExchange ex) {
        return new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return ex.getRequestHeaders().getFirst("Content-Type");
            }

            public int getContentLength() {
                String length = ex.getRequestHeaders().getFirst("Content-Length");
                return length == null ? -1 : Integer.parseInt(length);
            }

            public InputStream getInputStream() {
                return ex.getRequestBody();
            }
        };
    }

    static String bearer(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    static Map<String, String> query(HttpExchange ex) {
        return parse(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        return parse(body.toString(StandardCharsets.UTF_8));
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** The app's return address with the answer added to any query it already has. */
    static String withQuery(String url, String query) {
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
    }

    static JSONObject error(String error) {
        return new JSONObject().put("error", error);
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, null, null);
    }

    static void html(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><title>E-signature server stand-in</title>"
                + "</head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** JSON replies are on one line: the servlets read only the first. */
    static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
