/*
 * Completes a document signing flow when the browser returns from the signing service. It checks
 * the status query parameter, downloads the signed PDF with the bearer token kept in the session,
 * and writes it under the web application's pdf directory. It then sends a DELETE for the remote
 * signature process and forwards to a JSP. It relies on the session attributes
 * applicationAccessToken, urlSignedDocument and urlSignatureProcess, which
 * DocumentSignatureInitControllerV2 stores before redirecting the user. Each request builds its
 * own HTTP client, using a TLS context from the bundled truststore and an optional proxy, and
 * closes it when done.
 */
package com.brivelia.idpserver.integration.samples;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * This servlet controls the finalization of signature process started
 * in {@link DocumentSignatureInitControllerV2}.
 * It recovers the generated signature, by checking the signer_process result
 * status and downloading the signed content, once signature process has ended.
 */
public class DocumentSignatureEndControllerV2 extends HttpServlet {

    /**
     * Charset applied to the request and response and used to decode error bodies from the remote
     * service.
     */
    protected static final String encode = "UTF-8";

    /**
     * Filled once by init and only read afterwards, so concurrent requests share it without
     * writing to it.
     */
    private Properties applicationProperties;

    public void init() {
        this.applicationProperties = new Properties();
        try {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("application.properties");
            applicationProperties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // A load failure is only printed, so the servlet still starts with whatever properties
            // were read.
            e.printStackTrace();
        }

    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The request encoding must be set before any parameter is read, or getParameter decodes
        // with the container's default charset.
        request.setCharacterEncoding(encode);
        response.setCharacterEncoding(encode);

        //Get application access token
        String applicationAccessToken = (String) request.getSession().getAttribute("applicationAccessToken");

        //Get redirection status
        String status = request.getParameter("status").toString();
        // Any value other than exactly "finished" (case-sensitive) ends the request with a 500;
        // for example "cancelled" yields "Unable to sign document: received status cancelled".
        if (!status.equals("finished")) {
            response.sendError(HttpStatus.SC_INTERNAL_SERVER_ERROR,
                    "Unable to sign document: received status " + status);
            return;
        }

        //Using urlSignedDocument, get the signed document
        HttpGet httpGet = new HttpGet(request.getSession().getAttribute("urlSignedDocument").toString());
        httpGet.setHeader("Authorization", "Bearer " + applicationAccessToken);

        //Http proxy, if enabled
        String proxyEnable = applicationProperties.getProperty("proxyEnable");
        // Only the exact string "true" routes the call through the proxy; values such as "TRUE" or
        // "yes" leave it direct.
        if (proxyEnable.equals("true"))
            httpGet.setConfig(proxyconfiguration(applicationProperties));

        SSLContext sslContext = null;
        try {
            // Truststore or TLS setup failures are wrapped in a ServletException before any
            // network call is made.
            sslContext = prepareSsl();
        } catch (Exception e) {
            throw new ServletException(e);
        }

        CloseableHttpClient httpclient = HttpClients.custom().setSslcontext(sslContext).build();

        try {
            CloseableHttpResponse httpResponse = null;
            httpResponse = httpclient.execute(httpGet);
            // Only 200 counts as success; any other status sends that response's body to the error
            // handler and stops before a file is written.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Fail in the signed document retrieval
                handleUserInfoError(httpResponse, response);
                return;
            }

            //Save the pdf file
            String pdfFileName = applicationProperties.getProperty("pdfFileName");
            // The target is <webapp root>/pdf/signed_<pdfFileName>, so "contract.pdf" becomes
            // .../pdf/signed_contract.pdf. Every request writes this same path and truncates any
            // earlier file there.
            OutputStream pdfOutputStream = new FileOutputStream((request.getSession().getServletContext().getRealPath("/")) + "/pdf/" + "signed_" + pdfFileName);
            try {
                IOUtils.copy(httpResponse.getEntity().getContent(), pdfOutputStream);
            } finally {
                // Closing in finally releases the file handle even when the copy throws.
                pdfOutputStream.close();
            }

            //End http call using a DELETE to the URL signature process
            HttpDelete httpDelete = new HttpDelete(request.getSession().getAttribute("urlSignatureProcess").toString());
            httpDelete.setHeader("Authorization", "Bearer " + applicationAccessToken);
            // The DELETE is sent only after the PDF has been saved, and it reuses the same client
            // and token.
            httpResponse = httpclient.execute(httpDelete);

            //Check response status
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                // Fail in the signature process deletion
                handleUserInfoError(httpResponse, response);
                return;
            }
            else{
                // Reached only on a 204 reply. The home URI and the file name are passed to the
                // JSP as request attributes.
                String appHomeRedirectUri = applicationProperties.getProperty("appHomeRedirectUri");
                request.setAttribute("appHomeRedirectUri",appHomeRedirectUri);
                request.setAttribute("pdfFileName",pdfFileName);
                request.getRequestDispatcher("/WEB-INF/views/document_signature_end.jsp").forward(request, response);
            }
        } finally {
            // Runs on every path, including the early returns, so the client's connections are
            // always released.
            httpclient.close();
        }
    }

    /**
     * Only the first line of the error body is read, decoded as UTF-8, and added to the 500
     * message.
     */
    private void handleUserInfoError(CloseableHttpResponse connection, HttpServletResponse response) throws ServletException, IOException {
        // Read the error response to include it in the error message
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getEntity().getContent(), encode));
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
            // A null password loads the store without an integrity check.
            trustStore.load(trustStoreInput, null);
        } finally {
            trustStoreInput.close();
        }
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);

        factory.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        context.init(null, factory.getTrustManagers(), null);

        return context;
    }

    //Proxy configuration
    private RequestConfig proxyconfiguration(Properties applicationProperties) {
        String proxyIp = applicationProperties.getProperty("proxyIp");
        String proxyPort = applicationProperties.getProperty("proxyPort");
        String proxyScheme = applicationProperties.getProperty("proxyScheme");
        // proxyPort must parse as an integer or a NumberFormatException is thrown. For example,
        // port "8080" with scheme "http" builds a proxy at proxyIp:8080 over plain HTTP.
        HttpHost proxy = new HttpHost(proxyIp, new Integer(proxyPort), proxyScheme);
        RequestConfig proxyConfig = RequestConfig.custom().setProxy(proxy).build();
        return proxyConfig;
    }
}
