/*
 * Integration tests drive the web app through a cookie-keeping HTTP client that does not follow
 * redirects, then check both the app's answers and the calls it made to the recording fake. start
 * builds everything once per class: the recording handler shared by the plain and HTTPS fakes, the
 * web-root copy, the key pair and truststore entry, then Tomcat, and last the settings file. reset
 * runs before each test to make a fresh browser, clear recorded calls and install the default
 * canned replies. Tests find calls by method and path through call, and may override a reply with
 * reply before the step that uses it. All fake state is static and shared, so each test relies on
 * reset having run first.
 */
package com.brivelia.idpserver.integration.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs the web app in an embedded Tomcat, from a copy of its web root under target/ with its own
 * web.xml, views and classes, and answers its calls to the server with a fake that records them. The
 * fake speaks HTTPS, with a certificate for localhost imported into the copy's truststore; plain HTTP
 * is left for the proxy.
 */
public class SamplesTest {

    /**
     * Expected verbatim as the Authorization header of the token calls that the app makes with its
     * client credentials.
     */
    static final String API_KEY = "Basic c2FtcGxlcy1hcHA6c2FtcGxlcy1zZWNyZXQ=";
    /**
     * Rebuilt from scratch in start; tests read the signed files that the app writes under it, in
     * pdf/ and xml/.
     */
    static final Path WEB_ROOT = Paths.get("target/test-webapp");

    /**
     * One request as the fake saw it; uri is the request URI as sent, which is an absolute URL
     * when the app goes through the fake as proxy, as the proxy test checks.
     */
    static class Call {
        String method, uri, authorization, body;
    }

    /**
     * status, the Location header (null when absent) and the body of one app response.
     */
    static class Reply {
        int status;
        String location, body;
    }

    /**
     * Written from the fake servers' handler thread and read by the test thread, hence the
     * concurrent collections here and for replies.
     */
    static final List<Call> calls = new CopyOnWriteArrayList<>();
    /**
     * Key is "METHOD path", with the path taken without query; value is {Integer status, String
     * body}. A request with no entry gets 404 with "{}".
     */
    static final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    static HttpServer fake;
    static HttpsServer secureFake;
    static Tomcat tomcat;
    static String server, plainServer, app;
    /**
     * Made anew in reset, so the app's session cookie, and the login state stored in it, never
     * carries from one test to the next.
     */
    CloseableHttpClient browser;

    @BeforeClass
    public static void start() throws Exception {
        // The same handler serves both fakes, so a call recorded over HTTPS or through the proxy
        // differs only in its uri.
        HttpHandler record = ex -> {
            Call call = new Call();
            call.method = ex.getRequestMethod();
            call.uri = ex.getRequestURI().toString();
            call.authorization = ex.getRequestHeaders().getFirst("Authorization");
            // ISO-8859-1 maps every byte to one char, so multipart bodies holding binary PDF bytes
            // survive for contains checks such as "%PDF-1.4".
            call.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            calls.add(call);
            // Matching on path alone means a query string never changes the reply; e.g. a DELETE
            // on /resources/esignsp/v2/signer_processes/7 finds the 204 reply set in reset.
            Object[] reply = replies.getOrDefault(call.method + " " + ex.getRequestURI().getPath(), new Object[] {404, "{}"});
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // For this server a length of -1 means no body, while 0 would mean chunked; an empty
            // canned body (the 204 reply) must take -1.
            ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        };
        // Port 0 lets the system pick a free port, read back from getAddress below.
        fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        fake.createContext("/", record);
        fake.start();
        // Used only when the settings point the app at the fake as its proxy.
        plainServer = "http://localhost:" + fake.getAddress().getPort();

        // The old copy is deleted first so that a signed file left by an earlier run cannot
        // satisfy the file checks in the signature tests.
        FileUtils.deleteDirectory(WEB_ROOT.toFile());
        FileUtils.copyDirectory(new File("src/main/webapp"), WEB_ROOT.toFile());
        // The compiled classes go into WEB-INF/classes so the copy runs the current build; the
        // truststore and properties edited below are these copies, never the files in
        // target/classes.
        FileUtils.copyDirectory(new File("target/classes"), WEB_ROOT.resolve("WEB-INF/classes").toFile());
        // keytool -genkeypair refuses an alias that already exists, so the old store is removed
        // first.
        Files.deleteIfExists(Paths.get("target/fake.p12"));
        keytool("-genkeypair", "-keystore", "target/fake.p12", "-alias", "fake", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2");
        keytool("-exportcert", "-keystore", "target/fake.p12", "-alias", "fake", "-file", "target/fake.cer");
        // -importcert also refuses an existing alias; the fresh copy above has no "fake" entry
        // unless the built truststore already carries one. The -storepass added by keytool means
        // this truststore's password must be changeit.
        keytool("-importcert", "-noprompt", "-keystore", WEB_ROOT.resolve("WEB-INF/classes/trustedx-demos.truststore").toString(),
                "-alias", "fake", "-file", "target/fake.cer");
        // Same password that keytool gave the store; in PKCS12 the key shares it, so the key
        // manager opens the key with it too.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("target/fake.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are needed: the fake authenticates itself and never asks the client
        // for a certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        secureFake = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        secureFake.setHttpsConfigurator(new HttpsConfigurator(tls));
        secureFake.createContext("/", record);
        secureFake.start();
        server = "https://localhost:" + secureFake.getAddress().getPort();

        tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        // Port 0 again; the bound port is known only after start and is read from the connector.
        tomcat.setPort(0);
        // Creates the default HTTP connector; without this call Tomcat would start with none to
        // listen on.
        tomcat.getConnector();
        Context context = tomcat.addWebapp("/samples", WEB_ROOT.toAbsolutePath().toString());
        tomcat.start();
        // Turns off the web-resource cache so that files rewritten under the copy during the run,
        // such as application.properties in the proxy test, are read afresh.
        context.getResources().setCachingAllowed(false);
        app = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/samples";
        // Written after start because the app's own URL, with its port, is part of the settings.
        writeSettings(false);
    }

    static void keytool(String... args) throws Exception {
        // Runs the keytool of the JDK running the tests; inheritIO shows its output in the test
        // log.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        // Every keytool call gets the same store password, including the import into the app's
        // truststore.
        command.addAll(List.of("-storepass", "changeit"));
        // A non-zero exit fails start at once, so no test runs on a half-built key setup.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** The shipped settings, pointed at this Tomcat and at the fake, over HTTPS, or over HTTP through the fake as proxy. */
    static void writeSettings(boolean proxy) throws Exception {
        String settings = Files.readString(Paths.get("target/classes/application.properties"))
                .replace("http://localhost:9090", proxy ? plainServer : server).replace("http://localhost:8080/samples", app);
        if (proxy) {
            // The proxy port is the plain fake's own port, so the fake also plays the proxy and
            // receives absolute-URL requests for plainServer.
            settings = settings.replace("proxyEnable=false", "proxyEnable=true")
                    .replace("proxyPort=3128", "proxyPort=" + fake.getAddress().getPort());
        }
        // Only the copy is overwritten; target/classes stays the unchanged source for every later
        // rewrite.
        Files.writeString(WEB_ROOT.resolve("WEB-INF/classes/application.properties"), settings);
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        fake.stop(0);
        secureFake.stop(0);
    }

    @Before
    public void reset() {
        // With redirects off, tests see the 302 and its Location; the fresh cookie store starts an
        // empty session.
        browser = HttpClients.custom().disableRedirectHandling().setDefaultCookieStore(new BasicCookieStore()).build();
        calls.clear();
        replies.clear();
        reply("POST /authserver/token", 200, "{\"access_token\":\"user-token\"}");
        reply("GET /resources/openid/v1/users/me", 200, "{\"sub\":\"alice\",\"name\":\"Alice Smith\"}");
        reply("POST /authserver/oauth/esignsp/token", 200, "{\"access_token\":\"client-token\"}");
        reply("POST /signserver/token", 200, "{\"access_token\":\"app-token\"}");
        // The created process, its task and its document all carry id 7 on the HTTPS fake,
        // matching the content and DELETE replies below; the app is expected to fetch the document
        // URL plus /content and to DELETE the self URL.
        String process = server + "/resources/esignsp/v2/signer_processes/7";
        reply("POST /resources/esignsp/v2/signer_processes", 201, "{\"self\":\"" + process + "\",\"tasks\":{\"pending\":[{\"url\":\""
                + server + "/task/7\"}]},\"documents\":[{\"url\":\"" + server + "/documents/7\"}]}");
        reply("GET /documents/7/content", 200, "signed document");
        reply("DELETE /resources/esignsp/v2/signer_processes/7", 204, "");
    }

    static void reply(String request, int status, String body) {
        replies.put(request, new Object[] {status, body});
    }

    /**
     * Returns the first recorded call matching method and path; getPath works on both "/x" and an
     * absolute proxied URI, so both match. Throws AssertionError with the call count when none
     * matches.
     */
    static Call call(String request) {
        return calls.stream().filter(c -> request.equals(c.method + " " + URI.create(c.uri).getPath())).findFirst()
                .orElseThrow(() -> new AssertionError("no call " + request + " in " + calls.size()));
    }

    Reply get(String path) throws Exception {
        // Each call goes through the shared browser, so the session from earlier requests in the
        // same test applies.
        HttpResponse response = browser.execute(new HttpGet(app + path));
        Reply reply = new Reply();
        reply.status = response.getStatusLine().getStatusCode();
        reply.location = response.containsHeader("Location") ? response.getFirstHeader("Location").getValue() : null;
        // Reading the whole entity also frees the connection for the next request.
        reply.body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        return reply;
    }

    /**
     * Decodes the query of url and returns the first value of name; e.g. "...?state=a%2Bb" gives
     * "a+b". A missing parameter throws NoSuchElementException.
     */
    static String param(String url, String name) {
        return URLEncodedUtils.parse(URI.create(url), StandardCharsets.UTF_8).stream()
                .filter(p -> p.getName().equals(name)).findFirst().get().getValue();
    }

    static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** Starts a login and comes back to the callback with the state that the start stored. */
    Reply logIn(String start, String callback, String answer) throws Exception {
        Reply redirect = get(start);
        assertEquals(302, redirect.status);
        // The state is encoded again because param decoded it; answer is appended as given,
        // already encoded.
        return get(callback + "?state=" + encode(param(redirect.location, "state")) + "&" + answer);
    }

    @Test
    public void homePageLinksToEveryJob() throws Exception {
        Reply home = get("/");
        assertEquals(200, home.status);
        for (String link : new String[] {"oauthStart", "reauthenticate", "documentSignatureToken",
                "documentXadesSignatureInit", server + "/portal"}) {
            assertTrue(link, home.body.contains("href=\"" + link + "\""));
        }
    }

    @Test
    public void logInExchangesTheCodeAndShowsTheUser() throws Exception {
        Reply start = get("/oauthStart");
        assertTrue(start.location.startsWith(server + "/authserver?"));
        assertEquals(app + "/oauthCallback", param(start.location, "redirect_uri"));
        assertEquals("password", param(start.location, "acr_values"));
        // The same browser carries the session in which the start stored its state, so this state
        // is accepted.
        Reply callback = get("/oauthCallback?code=abc&state=" + encode(param(start.location, "state")));
        assertEquals(302, callback.status);
        assertEquals(app + "/home", callback.location);
        Call token = call("POST /authserver/token");
        assertEquals(API_KEY, token.authorization);
        // The parameter order in the token request body is checked exactly.
        assertTrue(token.body, token.body.contains("redirect_uri=" + encode(app + "/oauthCallback") + "&code=abc&grant_type=authorization_code"));
        assertEquals("Bearer user-token", call("GET /resources/openid/v1/users/me").authorization);
        Reply home = get("/home");
        assertTrue(home.body.contains("Alice Smith"));
        // The user's JSON is expected on the page pretty-printed, with a space after each colon.
        assertTrue(home.body.contains("\"sub\": \"alice\""));
    }

    @Test
    public void reauthenticationAsksForTheStepUpFlow() throws Exception {
        Reply start = get("/reauthenticate");
        assertEquals("fea-stepup", param(start.location, "acr_values"));
        assertEquals(app + "/reauthenticateCallback", param(start.location, "redirect_uri"));
        Reply callback = get("/reauthenticateCallback?code=xyz&state=" + encode(param(start.location, "state")));
        assertEquals(app + "/home", callback.location);
        assertTrue(call("POST /authserver/token").body.contains("redirect_uri=" + encode(app + "/reauthenticateCallback")));
    }

    @Test
    public void applicationTokenLeadsToThePdfSignature() throws Exception {
        Reply reply = get("/documentSignatureToken");
        assertEquals(app + "/documentSignatureInit", reply.location);
        Call token = call("POST /authserver/oauth/esignsp/token");
        assertEquals(API_KEY, token.authorization);
        // The whole body is compared, so any extra parameter would fail the test.
        assertEquals("grant_type=client_credentials&scope=esignsp", token.body);
    }

    @Test
    public void pdfIsSentForSignatureAndTheSignedCopySaved() throws Exception {
        Reply init = get("/documentSignatureInit");
        assertEquals(server + "/task/7", init.location);
        assertEquals("grant_type=client_credentials&scope=esignsp", call("POST /signserver/token").body);
        Call create = call("POST /resources/esignsp/v2/signer_processes");
        assertEquals("Bearer app-token", create.authorization);
        assertTrue(create.body.contains("\"finish_callback_url\":\"" + app + "/documentSignatureEnd\""));
        assertTrue(create.body.contains("\"labels\":[[\"samples\",\"demo\"]]"));
        assertTrue(create.body.contains("filename=\"sample.pdf\""));
        // The PDF is expected as a multipart part named sample.pdf, its raw bytes visible thanks
        // to the ISO-8859-1 decoding of bodies.
        assertTrue(create.body.contains("%PDF-1.4"));

        // Called within the same test, so the process created by the init above is still in the
        // session.
        Reply end = get("/documentSignatureEnd?status=finished");
        assertEquals(200, end.status);
        assertTrue(end.body.contains("href=\"pdf/signed_sample.pdf\""));
        assertEquals("signed document", Files.readString(WEB_ROOT.resolve("pdf/signed_sample.pdf")));
        assertEquals("Bearer app-token", call("GET /documents/7/content").authorization);
        assertEquals("Bearer app-token", call("DELETE /resources/esignsp/v2/signer_processes/7").authorization);
    }

    @Test
    public void xmlIsSentForSignatureAndTheSignedCopySaved() throws Exception {
        assertEquals(server + "/task/7", get("/documentXadesSignatureInit").location);
        Call create = call("POST /resources/esignsp/v2/signer_processes");
        assertTrue(create.body.contains("\"finish_callback_url\":\"" + app + "/documentXadesSignatureEnd\""));
        assertTrue(create.body.contains("<invoice"));
        Reply end = get("/documentXadesSignatureEnd?status=finished");
        assertTrue(end.body.contains("href=\"xml/signed_sample.xml\""));
        assertEquals("signed document", Files.readString(WEB_ROOT.resolve("xml/signed_sample.xml")));
        // call throws when there is no match, so this line asserts that the DELETE was made.
        call("DELETE /resources/esignsp/v2/signer_processes/7");
    }

    @Test
    public void logOutLinkReturnsToHomeThroughTheIdp() throws Exception {
        String logout = server + "/idp/logout?redirect_uri=" + encode(app + "/home");
        // The logout URL is built with the same encoding as the app's, so any difference in
        // encoding fails the check.
        assertTrue(get("/home").body.contains("href=\"" + logout + "\""));
    }

    @Test
    public void authorizationErrors() throws Exception {
        get("/oauthStart");
        assertEquals(400, get("/oauthCallback?code=abc&state=forged").status);
        Reply denied = logIn("/oauthStart", "/oauthCallback", "error=access_denied");
        // A denied login sends the browser back to the app's context root.
        assertEquals("/samples", denied.location);
        Reply failed = logIn("/reauthenticate", "/reauthenticateCallback", "error=invalid_scope&error_description=bad+scope");
        assertEquals(500, failed.status);
        assertTrue(failed.body.contains("invalid_scope: bad scope"));
        // None of these error paths may reach the fake: no token call and no user lookup.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void refusedTokenAndNamelessUser() throws Exception {
        // The reply has a second line; the check below expects only the first, HTML-escaped,
        // followed straight by markup.
        reply("POST /authserver/token", 401, "{\"error\":\"invalid_client\"}\nsecond line");
        Reply refused = logIn("/oauthStart", "/oauthCallback", "code=abc");
        assertEquals(500, refused.status);
        assertTrue(refused.body.contains("received status code 401 with response content {&quot;error&quot;:&quot;invalid_client&quot;}<"));

        reply("POST /authserver/token", 200, "{\"access_token\":\"user-token\"}");
        reply("GET /resources/openid/v1/users/me", 200, "{\"sub\":\"bob\"}");
        logIn("/oauthStart", "/oauthCallback", "code=abc");
        // A user without a name is greeted as Guest.
        assertTrue(get("/home").body.contains("Welcome, Guest"));
    }

    @Test
    public void signatureErrors() throws Exception {
        // No process was created, yet a status other than finished must fail with that status in
        // the message.
        Reply rejected = get("/documentSignatureEnd?status=rejected");
        assertEquals(500, rejected.status);
        assertTrue(rejected.body.contains("Unable to sign document: received status rejected"));

        reply("POST /resources/esignsp/v2/signer_processes", 400, "{\"error\":\"invalid_request\"}");
        Reply notCreated = get("/documentSignatureInit");
        assertEquals(500, notCreated.status);
        assertTrue(notCreated.body.contains("received status code 400"));

        // Restores the default replies, clears the calls and opens a new session mid-test, so the
        // XML flow starts clean.
        reset();
        reply("DELETE /resources/esignsp/v2/signer_processes/7", 404, "{\"error\":\"not_found\"}");
        get("/documentXadesSignatureInit");
        Reply notDeleted = get("/documentXadesSignatureEnd?status=finished");
        assertEquals(500, notDeleted.status);
        assertTrue(notDeleted.body.contains("received status code 404"));
    }

    @Test
    public void proxySettingSendsTheCallsThroughTheProxy() throws Exception {
        // The settings file is shared by all tests, so finally restores the HTTPS settings even
        // when the login throws.
        writeSettings(true);
        try {
            logIn("/oauthStart", "/oauthCallback", "code=abc");
        } finally {
            writeSettings(false);
        }
        // Through the proxy the app requests absolute URLs on the plain fake, and uri keeps them
        // whole.
        assertEquals(plainServer + "/authserver/token", call("POST /authserver/token").uri);
        assertEquals(plainServer + "/resources/openid/v1/users/me", call("GET /resources/openid/v1/users/me").uri);
    }
}
