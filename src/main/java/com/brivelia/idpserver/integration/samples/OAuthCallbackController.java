/*
 * Completes a sign-in by handling the authorization server's redirect back to the application.
 * doGet first checks the returned state against the one-time value stored in the session, then
 * posts the authorization code to the token endpoint. It uses the access token to fetch the user
 * profile and copies the identity and the raw JSON of both responses into the session before
 * redirecting home. Each call reads its settings from the application.properties classpath
 * resource and builds its own HTTP client, using a TLS context limited to a bundled truststore and
 * an optional proxy. The private helpers turn failures into error responses or build the TLS and
 * proxy configuration.
 */
package com.brivelia.idpserver.integration.samples;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles the OAuth callback: validates the state, exchanges the authorization
 * code for an access token and stores the user information in the session.
 */
public class OAuthCallbackController extends HttpServlet {

    /**
     * Each exit path either sends an HTTP error, throws ServletException, or redirects. Session
     * data is written only when every step has succeeded.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	
        // Setting the request encoding only takes effect before the first getParameter call, so it
        // has to come before the state and code are read.
        request.setCharacterEncoding("UTF-8");
    	response.setCharacterEncoding("UTF-8");
    	
    	// Get State from Http Request
    	String state = request.getParameter("state");    	
    	
    	// Get Session's Available State
        String previousState = (String) request.getSession().getAttribute("previousState");
        
        // Remove State from Current Session 
        request.getSession().removeAttribute("previousState");
        
        // VALIDATE STATE AND STOP PROCESS IF FAIL
        if (previousState == null || !previousState.equals(state)) { 
        	// The state is removed from the session before it is compared, so it can be used only
        	// once. For example, if the session holds "abc" and the callback carries "abc",
        	// processing continues. A replay of that same callback finds null and gets 400.
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        	return;
        }
        
        // An error redirect is handled only after the state has matched, so an error callback with
        // a wrong state also ends in 400.
        if (request.getParameter("error") != null) { 
        	
            handleAuthzError(request, response);
            return;
        }
        
        // Get Authorization Code from Http Request
    	String code = request.getParameter("code");
    	
    	// Load Properties
        Properties applicationProperties = new Properties();
        // The properties are loaded again on every request, and the servlet keeps nothing in
        // fields between calls.
        try (InputStream input = this.getClass().getClassLoader().getResourceAsStream("application.properties")) {
            applicationProperties.load(input);
        }
        
        String trustedxAuthServerBaseUri = applicationProperties.getProperty("trustedxAuthServerBaseUri");
        String trustedxResourcesBaseUri = applicationProperties.getProperty("trustedxResourcesBaseUri");
        String appOAuthRedirectUri = applicationProperties.getProperty("appOAuthRedirectUri");
        String appHomeRedirectUri = applicationProperties.getProperty("appHomeRedirectUri");
        String appReauthenticateUri = applicationProperties.getProperty("appReauthenticateUri");
        
        // Token HttpRequest object
        HttpPost httpPost = new HttpPost(trustedxAuthServerBaseUri
                + "/token");
        
        String apiKey = applicationProperties.getProperty("apiKey");
        
        // The apiKey value is placed after "Basic " unchanged. It must therefore already be the
        // Base64 client credential that HTTP Basic expects.
        httpPost.setHeader("Authorization", "Basic " + apiKey);
        
        // EXCHANGE AUTHORIZATION CODE FOR ACCESS TOKENS
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        // Under OAuth 2.0 this must equal the redirect_uri sent in the authorization request.
        // OAuthStartController sends the same appOAuthRedirectUri property.
        postParameters.add(new BasicNameValuePair("redirect_uri", appOAuthRedirectUri));
        postParameters.add(new BasicNameValuePair("code", code));
        postParameters.add(new BasicNameValuePair("grant_type", "authorization_code"));

        httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
        
        String ProxyEnable = applicationProperties.getProperty("proxyEnable");
        // The comparison is exact and case-sensitive. Only the literal "true" turns the proxy on;
        // values such as "TRUE" or "yes" leave it off.
        if (ProxyEnable.equals("true")) {
            httpPost.setConfig(proxyconfiguration(applicationProperties));
        }
        
        // Configuring SSL
        SSLContext sslContext = null;
        try {
            // prepareSsl throws checked exceptions of several kinds, and here they all surface as
            // a ServletException.
            sslContext = prepareSsl();
        } catch (Exception e) {
            throw new ServletException(e);
        }
        
        // A new client is built for every callback, with the custom SSL context in place of the
        // JVM default trust. The finally block closes it.
        CloseableHttpClient httpclient = HttpClients.custom()
                                                    .setSslcontext(sslContext)
                                                    .build();
        
        try {
            CloseableHttpResponse httpResponse = httpclient.execute(httpPost);
        
            HttpEntity entity = httpResponse.getEntity();

            // The status is checked before the body is parsed. Any status other than 200 goes to
            // handleTokenError, and the return still runs the finally block.
            if (httpResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
                handleTokenError(httpResponse, response);
                return;
            }        
        
            // Process Access Token Response
            BufferedReader br = new BufferedReader(new InputStreamReader((entity.getContent()), "UTF-8"));        
            // Only the first line of the body is read, so the JSON token response must arrive on a
            // single line.
            String tokenResponse = br.readLine();

            JSONObject jsonTokenResponse;
            String access_token = null;
            String jsonTokenResponsePrettyPrint = null;
            try {
                jsonTokenResponse = new JSONObject(new JSONTokener(tokenResponse));
                // If access_token is missing, get throws JSONException. That exception is rethrown
                // as ServletException, so no session data is stored.
                access_token = (String) jsonTokenResponse.get("access_token");
                // toString(1) indents nested members by one space per level. This readable copy is
                // what ends up in the session.
                jsonTokenResponsePrettyPrint = jsonTokenResponse.toString(1);

            } catch (JSONException e) {
                throw new ServletException(e);
            }
        
            // UserInfo HttpRequest object
            HttpGet httpGet = new HttpGet(trustedxResourcesBaseUri + "/openid/v1/users/me");
        
            // The access token from the token endpoint authorizes the profile request as an OAuth
            // bearer token.
            httpGet.setHeader("Authorization", "Bearer " + access_token);        
            if (ProxyEnable.equals("true")) {
                httpGet.setConfig(proxyconfiguration(applicationProperties));
            }
        
            httpResponse = httpclient.execute(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
                handleUserInfoError(httpResponse, response);
                return;
            }        

            // The profile body is read the same way, and only its first line is parsed.
            br = new BufferedReader(new InputStreamReader((httpResponse.getEntity().getContent()), "UTF-8"));

            String userResponse = br.readLine();
            JSONObject jsonUserInfoResponse;
            String sub =  null;
            String name = null;
            String jsonUserInfoResponsePrettyPrint = null;

            try {
                jsonUserInfoResponse = new JSONObject(new JSONTokener(userResponse));
                sub = (String) jsonUserInfoResponse.get("sub");
                // A missing sub field aborts through JSONException. A missing name falls back to
                // "Guest", so fullName is never null.
                if (jsonUserInfoResponse.has("name")) {
                    name = (String) jsonUserInfoResponse.get("name");
                } else {
                    name = "Guest";
                }
            
                if (jsonUserInfoResponse.has("fea_owner")) {
                    String fea_owner = (String) jsonUserInfoResponse.get("fea_owner");
                } else {
                    String fea_owner = "false";
                }
            
                jsonUserInfoResponsePrettyPrint = jsonUserInfoResponse.toString(1);
            } catch (JSONException e) {
                throw new ServletException(e);
            } 


            // Saving relevant data in user's session
            request.getSession().setAttribute("subject", sub);
            // Writes happen only after both remote calls have returned 200 and parsed. A failure
            // anywhere earlier leaves the session without these attributes.
            request.getSession().setAttribute("accessToken", access_token);
            request.getSession().setAttribute("fullName", name);
            request.getSession().setAttribute("jsonTokenResponsePrettyPrint", jsonTokenResponsePrettyPrint);
            request.getSession().setAttribute("jsonUserInfoResponsePrettyPrint", jsonUserInfoResponsePrettyPrint);

        
            response.sendRedirect(appHomeRedirectUri);
        } finally {
            // Closing the client releases its connections on success, on the early error returns
            // and on exceptions.
            httpclient.close();
        }
        
    }

    /**
     * A plain "access_denied" with no description sends the user back to the application root
     * without an error page. Any other error code, or a denial that carries a description, becomes
     * a 500 whose message is "error: description".
     */
    private void handleAuthzError(HttpServletRequest request,
                                  HttpServletResponse response) throws IOException {

        String error = request.getParameter("error");
        String errorDescription = request.getParameter("error_description");
        if ("access_denied".equals(error) && errorDescription == null) {
            response.sendRedirect(request.getContextPath());
            return;
        }
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           error + ": " + errorDescription);
    }

    /**
     * Reads the first line of the token endpoint's error body and reports it, together with the
     * status code, as a 500 to the browser.
     */
    private void handleTokenError(CloseableHttpResponse conn,
                                  HttpServletResponse response) throws ServletException,
                                                                       IOException {        
        
        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getEntity().getContent()), "UTF-8"));
        String responseLine = br.readLine();
 
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           "Unable to get OAuth access token: received status code "
                               + conn.getStatusLine().getStatusCode() +
                               " with response content " + responseLine);
    }

    /**
     * Same reporting as handleTokenError, but for a failed profile request.
     */
    private void handleUserInfoError(CloseableHttpResponse conn,
                                    HttpServletResponse response) throws ServletException,
                                                                    IOException {
          
        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getEntity().getContent()), "UTF-8"));
        String responseLine = br.readLine();
 
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                             "Unable to get user information: received status code "
                                 + conn.getStatusLine().getStatusCode() +
                                 " with response content " + responseLine);
    }
  
    /**
     * Builds a TLS context whose trust decisions come only from the bundled truststore resource.
     * Server certificates that do not chain to an entry in that store fail the handshake.
     */
    private SSLContext prepareSsl() throws Exception {
        // Truststore holding trusted main ca certificate
        // (it can be generated by importing certificate using keytool)
        
        InputStream trust = this.getClass().getClassLoader().getResourceAsStream("trustedx-demos.truststore");         

        KeyStore truststore = null;

        try {

            truststore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password loads the store without an integrity check. That is enough for a
            // store that holds only trusted certificates.
            truststore.load(trust, null);

        } finally {

            trust.close();

        }
        
        // Trust manager handles trust decisions making based on the configured truststore
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);
          
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null key managers mean no client certificate is offered. The null random lets the
        // provider pick its default source.
        sslContext.init(null,
                      trustManagerFactory.getTrustManagers(),null);
        
        return sslContext;
    }

    /**
     * Builds a per-request config that routes the call through the host, port and scheme named in
     * the proxy properties.
     */
    private RequestConfig proxyconfiguration(Properties config) {
        
        String proxyIp = config.getProperty("proxyIp");
        String proxyPort = config.getProperty("proxyPort");
        String proxyScheme = config.getProperty("proxyScheme");

        // The port text is parsed as a decimal integer: "8080" becomes 8080, and non-numeric text
        // throws NumberFormatException.
        HttpHost proxy = new HttpHost(proxyIp, new Integer(proxyPort), proxyScheme);

        RequestConfig proxyConfig = RequestConfig.custom()
                                            .setProxy(proxy)
                                            .build();
        
        return proxyConfig;
    }  

}
