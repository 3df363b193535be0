package com.brivelia.idpserver.integration.samples;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This servlet controls the initialization of signature process.
 * Creates a signer_process request with the composed JSON and the pdf document.
 * It starts a new signature process so it retrieves the url of the pending task,
 * where the user can provide the required authentication.
 * Once user has been verified, it will be redirected to the location
 * {@code appPdfRedirectUri}, when the signature process will continue.
 *
 * @see DocumentSignatureEndControllerV2
 */
public class DocumentSignatureInitControllerV2 extends HttpServlet {

    protected static final String encode = "UTF-8";
    private Properties applicationProperties;
    private String pdfFileName;
    private byte[] pdfByteArray;
    private String jsonString;

    /**
     * The PDF bytes, its name and the process JSON are built once here and shared by every
     * request. A failure stops the servlet from starting.
     */
    public void init() throws ServletException {
        this.applicationProperties = new Properties();
        try {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("application.properties");
            applicationProperties.load(inputStream);
            inputStream.close();
            pdfFileName = applicationProperties.getProperty("pdfFileName");
            // The PDF is looked up two levels above the classpath root, in a pdf folder, under
            // pdfFileName.
            inputStream = this.getClass().getClassLoader().getResourceAsStream("../../pdf/" + pdfFileName);
            pdfByteArray = IOUtils.toByteArray(inputStream);
            inputStream.close();

            //gets the signature properties from signature.properties
            inputStream = this.getClass().getClassLoader().getResourceAsStream("signature.properties");
            // signature.properties must hold a JSON object, not key=value pairs.
            JSONObject jsonObj = new JSONObject(IOUtils.toString(inputStream));
            inputStream.close();
            // This overwrites any finish_callback_url already present in signature.properties.
            jsonObj.put("finish_callback_url", applicationProperties.getProperty("appPdfRedirectUri"));

            //Get the labels list
            String labels = applicationProperties.getProperty("labels");
            // The split is on commas with no trimming, so "a, b" yields "a" and " b".
            String[] labelArray = labels.split(",");
            List<String> labelList = Arrays.asList(labelArray);
            //Loads the labels
            JSONArray labelsGroup = new JSONArray();
            // The labels field is an array of groups, and here there is one group. For example,
            // "a,b" becomes [["a","b"]].
            labelsGroup.put(new JSONArray(labelList));
            jsonObj.put("labels", labelsGroup);

            jsonString = jsonObj.toString();
        } catch (IOException e) {
            throw new ServletException(e);
        } catch (JSONException e) {
            throw new ServletException(e);
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        request.setCharacterEncoding(encode);
        response.setCharacterEncoding(encode);

        // Scopes come from appSignScopes, not from the appClientScopes used by
        // DocumentSignatureTokenController.
        String clientScopes = applicationProperties.getProperty("appSignScopes");
        System.out.println(clientScopes);
        String trustedxSignServerBaseUri = applicationProperties.getProperty("trustedxSignServerBaseUri");


        //Create the http call to get the token
        HttpPost httpPost = new HttpPost(trustedxSignServerBaseUri + "/token");

        String apiKey = applicationProperties.getProperty("apiKey");
        // The Basic scheme expects base64-encoded credentials. Nothing is encoded here, so apiKey
        // must already hold that form.
        httpPost.setHeader("Authorization", "Basic " + apiKey);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));
        params.add(new BasicNameValuePair("scope", clientScopes));
        httpPost.setEntity(new UrlEncodedFormEntity(params));

        //Http proxy, if enabled
        String proxyEnable = applicationProperties.getProperty("proxyEnable");
        if (proxyEnable.equals("true"))
            httpPost.setConfig(proxyconfiguration(applicationProperties));

        SSLContext sslContext = null;
        try {
            sslContext = prepareSsl();
        } catch (Exception e) {
            throw new ServletException(e);
        }

        CloseableHttpClient httpclient = HttpClients.custom().setSslcontext(sslContext).build();

        try {
            CloseableHttpResponse httpResponse = null;
            httpResponse = httpclient.execute(httpPost);

            HttpEntity entity = httpResponse.getEntity();

            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Fail in the OAUTH HTTP token retrieval
                handleUserInfoError(httpResponse, response);
                return;
            }

            // Read token response as JSON
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), encode));
            // Only the first line is parsed, so the token reply must be JSON on a single line.
            String tokenResponse = reader.readLine();
            String applicationAccessToken;

            try {
                JSONObject tokenJson = new JSONObject(new JSONTokener(tokenResponse));
                // The cast requires access_token to be a JSON string.
                applicationAccessToken = (String) tokenJson.get("access_token");
            } catch (JSONException e) {
                // Rethrow as ServletException since it's unrecoverable
                throw new ServletException(e);
            }

            String trustedxResourcesBaseUri = applicationProperties.getProperty("trustedxResourcesBaseUri");

            // next HTTP POST call
            httpPost = new HttpPost(trustedxResourcesBaseUri + "/esignsp/v2/signer_processes");
            httpPost.setHeader("Authorization", "Bearer " + applicationAccessToken);

            MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
            // RFC6532 mode lets part headers, such as the PDF file name, carry UTF-8.
            multipartBuilder.setMode(HttpMultipartMode.RFC6532);
            multipartBuilder.addTextBody("process", jsonString,
                    ContentType.APPLICATION_JSON);
            multipartBuilder.addBinaryBody("document", pdfByteArray,
                    ContentType.create("application/pdf", Consts.UTF_8), pdfFileName);
            httpPost.setEntity(multipartBuilder.build());
            httpResponse = httpclient.execute(httpPost);

            // A new signer process answers 201 Created; any other code ends the request with a 500.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                handleUserInfoError(httpResponse, response);
                return;
            }
            // Read http request response from signer_process
            reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), encode));
            tokenResponse = reader.readLine();
            String urlSignatureProcess;

            //Gets the urlUserRedirectAuthorization to receive the redirection after user authentication
            String urlUserRedirectAuthorization;

            //Gets the urlSignedDocument to receive the signed document
            String urlSignedDocument;

            //Parse the signer_process response
            try {
                // The three values parsed here and the token are stored in the session and read by
                // DocumentSignatureEndControllerV2 when the user returns. They must be stored before
                // the redirect.
                JSONObject obJson = new JSONObject(new JSONTokener(tokenResponse));
                urlSignatureProcess = obJson.getString("self");
                // Only the first pending task and the first document are used, so at least one of each
                // must exist. For example, a document url X gives X/content as the download address.
                urlUserRedirectAuthorization = obJson.getJSONObject("tasks").getJSONArray("pending").getJSONObject(0).getString("url");
                urlSignedDocument = obJson.getJSONArray("documents").getJSONObject(0).get("url").toString() + "/content";

            } catch (JSONException e) {
                // Rethrow as ServletException since it's unrecoverable
                throw new ServletException(e);
            }
            // Store token in session
            request.getSession().setAttribute("applicationAccessToken", applicationAccessToken);
            // Store signature process url in session
            request.getSession().setAttribute("urlSignatureProcess", urlSignatureProcess);
            // Store urlSignedDocument in session
            request.getSession().setAttribute("urlSignedDocument", urlSignedDocument);
            // redirect the user to the pending task
            response.sendRedirect(urlUserRedirectAuthorization);
        } finally {
            httpclient.close();
        }
    }

    private void handleUserInfoError(CloseableHttpResponse connection, HttpServletResponse response) throws ServletException, IOException {
        // Read the error response to include it in the error message
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getEntity().getContent()));
        // No charset is given, so the platform default decodes the error body.
        String errorResponse = reader.readLine();
        response.sendError(HttpStatus.SC_INTERNAL_SERVER_ERROR,
                "Unable to get user information: received status code " + connection.getStatusLine().getStatusCode() + " with response content " + errorResponse);
    }

    private SSLContext prepareSsl() throws Exception {
        InputStream trustStoreInput = this.getClass().getClassLoader().getResourceAsStream("trustedx-demos.truststore");
        KeyStore trustStore;

        try {
            // Load the correct truststore. "trustedx-demos.truststore" is the trusted CA configuration.
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(trustStoreInput, null);
        } finally {
            trustStoreInput.close();
        }
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);

        factory.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);

        return context;
    }

    private RequestConfig proxyconfiguration(Properties applicationProperties) {
        String proxyIp = applicationProperties.getProperty("proxyIp");
        String proxyPort = applicationProperties.getProperty("proxyPort");
        String proxyScheme = applicationProperties.getProperty("proxyScheme");
        // proxyPort must be a decimal integer, or a NumberFormatException is thrown.
        HttpHost proxy = new HttpHost(proxyIp, new Integer(proxyPort), proxyScheme);
        RequestConfig proxyConfig = RequestConfig.custom().setProxy(proxy).build();
        return proxyConfig;
    }
}
