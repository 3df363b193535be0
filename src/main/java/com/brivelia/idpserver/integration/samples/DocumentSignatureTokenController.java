/*
 * Obtains an application access token through an OAuth client-credentials request, stores it in
 * the session and redirects the browser to the configured appPdfUri. Each GET posts grant_type and
 * the configured scopes to the authorization server's token endpoint, using a Basic header built
 * from apiKey. It reads access_token from the JSON reply and saves it as the session attribute
 * applicationAccessToken. Settings come from application.properties, loaded once in init. Each
 * request creates its own client with a TLS context from the bundled truststore and an optional
 * proxy, and closes it afterwards. A non-200 reply becomes a 500 carrying the first line of the
 * body.
 */
package com.brivelia.idpserver.integration.samples;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This servlet controls the initialization of signature process.
 * Obtain an application token and store it in the session,
 * then redirect to the {@code appPdfUri} location.
 */

public class DocumentSignatureTokenController extends HttpServlet {

    /**
     * Charset set on the request and response and used to decode the token reply.
     */
    protected static final String encode = "UTF-8";

    /**
     * Written only in init and read by every request.
     */
    private Properties properties;

    public void init() {
        properties = new Properties();
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("application.properties");
        try {
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // A load failure is only printed, and the servlet still starts.
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Must precede any parameter access to take effect for request decoding.
        request.setCharacterEncoding(encode);
        response.setCharacterEncoding(encode);

        String clientScopes = properties.getProperty("appClientScopes");
        String trustedxAuthServerBaseUri = properties.getProperty("trustedxAuthServerBaseUri");

        //Get the token
        HttpPost httpPost = new HttpPost(trustedxAuthServerBaseUri + "/oauth/esignsp/token");

        String apiKey = properties.getProperty("apiKey");
        // The property is appended after "Basic " unchanged, so it must already hold the encoded
        // credential string.
        httpPost.setHeader("Authorization", "Basic " + apiKey);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));
        params.add(new BasicNameValuePair("scope", clientScopes));
        // This produces a form body such as grant_type=client_credentials&scope=a+b for the scopes
        // "a b".
        httpPost.setEntity(new UrlEncodedFormEntity(params));

        //Http proxy, if enabled
        String proxyEnable = properties.getProperty("proxyEnable");
        // Only the exact string "true" enables the proxy.
        if (proxyEnable.equals("true"))
            httpPost.setConfig(proxyconfiguration(properties));

        SSLContext sslContext = null;
        try {
            // A failure to build the TLS context becomes a ServletException before the token call.
            sslContext = prepareSsl();
        } catch (Exception e) {
            throw new ServletException(e);
        }

        // A new client per request; it is closed in the finally block below.
        CloseableHttpClient httpclient = HttpClients.custom().setSslcontext(sslContext).build();

        try {
            CloseableHttpResponse httpResponse = null;
            httpResponse = httpclient.execute(httpPost);

            HttpEntity entity = httpResponse.getEntity();

            // Any status other than 200 is reported through the error handler, and no token is
            // stored.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Fail in the OAUTH HTTP token retrieval
                handleUserInfoError(httpResponse, response);
                return;
            }

            // Read token response as JSON
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), encode));
            // Only the first line is parsed, so the token JSON must arrive on a single line.
            String tokenResponse = reader.readLine();
            String applicationAccessToken;
            try {
                JSONObject tokenJson = new JSONObject(new JSONTokener(tokenResponse));
                // The cast requires access_token to be a JSON string. A missing key raises
                // JSONException, which is rethrown as a ServletException.
                applicationAccessToken = (String) tokenJson.get("access_token");
            } catch (JSONException e) {
                // Rethrow as ServletException since it's unrecoverable
                throw new ServletException(e);
            }
            // Store token in session
            request.getSession().setAttribute("applicationAccessToken", applicationAccessToken);

            // redirect the user to the appPdfUri location
            String redirectUrl = properties.getProperty("appPdfUri");
            // Runs only after the token is in the session, so the target page can read it.
            response.sendRedirect(redirectUrl);
        } finally {
            // Always runs, including after the early error return.
            httpclient.close();
        }
    }

    /**
     * The body is decoded with the platform default charset, and only its first line is included
     * in the 500 message.
     */
    private void handleUserInfoError(CloseableHttpResponse connection, HttpServletResponse response) throws ServletException, IOException {
        // Read the error response to include it in the error message
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getEntity().getContent()));
        String errorResponse = reader.readLine();
        response.sendError(HttpStatus.SC_INTERNAL_SERVER_ERROR,
                "Unable to get user information: received status code " + connection.getStatusLine().getStatusCode() + " with response content " + errorResponse);
    }

    private SSLContext prepareSsl() throws Exception{
        InputStream trustStoreInput = this.getClass().getClassLoader().getResourceAsStream("trustedx-demos.truststore");
        KeyStore trustStore;

        try {
            // Load the correct truststore. "trustedx-demos.truststore" is the trusted CA configuration.
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password loads the store without an integrity check.
            trustStore.load(trustStoreInput, null);
        }finally {
            trustStoreInput.close();
        }
        String algorithm= TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);

        factory.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");
        // Trust comes only from the bundled store. No key managers are given, so no client
        // certificate is sent.
        context.init(null, factory.getTrustManagers(), null);

        return context;
    }

    private RequestConfig proxyconfiguration (Properties applicationProperties){
        String proxyIp = applicationProperties.getProperty("proxyIp");
        String proxyPort = applicationProperties.getProperty("proxyPort");
        String proxyScheme = applicationProperties.getProperty("proxyScheme");
        // proxyPort must be numeric; for example "3128" yields a proxy on port 3128 using
        // proxyScheme.
        HttpHost proxy = new HttpHost(proxyIp, new Integer(proxyPort), proxyScheme);
        RequestConfig proxyConfig = RequestConfig.custom().setProxy(proxy).build();
        return proxyConfig;
    }

}
