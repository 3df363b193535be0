/*
 * Starts a signature of an XML document against a remote signing service. `init` runs once and
 * prepares the shared inputs: the properties, the document bytes and the JSON process
 * configuration, with the callback URL and labels filled in. Each GET then makes two calls with
 * one HTTP client. It first gets an application access token with client credentials, then creates
 * a signer process in a multipart POST. From the reply it saves the token and the process and
 * document URLs in the session, and sends the user's browser to the first pending task.
 * `DocumentXadesSignatureEndControllerV2` reads those session attributes later, so this servlet
 * must run first in the same session.
 */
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

public class DocumentXadesSignatureInitControllerV2 extends HttpServlet {
    protected static final String encode = "UTF-8";
    private Properties applicationProperties;
    /**
     * Read once from the `xmlFileName` property and used as the multipart file name; the end
     * controller reads the same key to name the saved signed copy.
     */
    private String xmlFileName;
    /**
     * Document bytes read once in `init` and posted unchanged on every request.
     */
    private byte[] xmlByteArray;
	/**
	 * Process configuration serialized once; every signer process created by this servlet gets the
	 * same JSON.
	 */
	private String jsonString;

    @Override
    public void init() throws ServletException {
        applicationProperties = new Properties();
        try {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("application.properties");
            applicationProperties.load(inputStream);
            inputStream.close();
            this.xmlFileName = applicationProperties.getProperty("xmlFileName");
            inputStream = this.getClass().getClassLoader().getResourceAsStream("../../xml/" + this.xmlFileName);
        	// read bytes from InputStream
            this.xmlByteArray = IOUtils.toByteArray(inputStream);
            inputStream.close();
            // Get JSON signature configuration
            inputStream = this.getClass().getClassLoader().getResourceAsStream("signatureXades.properties");
            // The `signatureXades.properties` resource is parsed as a JSON object, not as a
            // Properties file; `IOUtils.toString` reads the whole stream.
            JSONObject jsonobj = new JSONObject(IOUtils.toString(inputStream));
            inputStream.close();
            // Overwrites any `finish_callback_url` in the resource, so the `appXmlRedirectUri`
            // property decides where the user returns after signing.
            jsonobj.put("finish_callback_url", applicationProperties.getProperty("appXmlRedirectUri"));
            // Sets labels on signature process, if there aren't, empty string
            String labels = applicationProperties.getProperty("labels");
            // Split on commas without trimming: "a, b" gives "a" and " b", and an empty value
            // gives one empty label.
            String[] labelArray = labels.split(",");
			List<String> labelList = Arrays.asList(labelArray);
            JSONArray labelsGroup = new JSONArray();
			// Labels are nested as a single group, so "a,b" becomes [["a","b"]] under the `labels`
			// key.
			labelsGroup.put(new JSONArray(labelList));
			jsonobj.put("labels", labelsGroup);
			this.jsonString = jsonobj.toString();
        } catch (IOException e) {
            // I/O and JSON failures both become a `ServletException`, so the servlet does not
            // start.
            throw new ServletException(e);
		} 
		catch (JSONException e) {
			throw new ServletException(e);
		}
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	request.setCharacterEncoding(encode);
        response.setCharacterEncoding(encode);
        HttpPost httpPost = null;
       
        //Perform client credentials token request to obtain an access token with the application scopes.
        //A POST request to the url {trustedxSignServerBaseUri}/token should be performed, with the header
        //'Authorization' set as 'Basic {apiKey}' and the body being encoded as 'application/x-www-form-urlencoded',
        //with the parameters 'grant_type' set as 'client_credentials' and 'scope' the scopes being requested.

		String clientScopes = applicationProperties.getProperty("appSignScopes");
		// Echoes the requested scopes to standard output on every request.
		System.out.println(clientScopes);
        String trustedxSignServerBaseUri = applicationProperties.getProperty("trustedxSignServerBaseUri");
        
        httpPost = new HttpPost(trustedxSignServerBaseUri + "/token") ;
        String apiKey = applicationProperties.getProperty("apiKey");
        // The key is put after "Basic " as it stands, so the property must hold the
        // already-encoded credential.
        httpPost.setHeader("Authorization", "Basic " + apiKey);
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("grant_type", "client_credentials"));
	    params.add(new BasicNameValuePair("scope", clientScopes));
	    // `UrlEncodedFormEntity` sets the `application/x-www-form-urlencoded` content type
	    // required by the token endpoint.
	    httpPost.setEntity(new UrlEncodedFormEntity(params));
        
        // If proxy is enable sets proxy configuration
        String proxyEnable = applicationProperties.getProperty("proxyEnable");
        
        // Only the exact string "true" turns the proxy on. The config goes on this token request
        // object only; the signer-process POST built later gets none.
        if (proxyEnable.equals("true")) {
        	httpPost.setConfig(proxyconfiguration(applicationProperties));
        }
                
        SSLContext sslContext;
        
        try {
			// A new TLS context is built from the bundled truststore on each request, and any
			// failure to load it becomes a `ServletException`.
			sslContext = prepareSsl();
		} catch (Exception e) {
			throw new ServletException(e);
		}
        
        // One client serves both POSTs, and the `finally` block closes it on every path, including
        // the early error returns.
        CloseableHttpClient httpclient = HttpClients.custom().setSslcontext(sslContext).build();
        try {
            CloseableHttpResponse httpResponse = httpclient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
        
            // Only 200 counts as success. Otherwise the error is sent to the browser and the
            // method returns without creating a process.
            if (httpResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
            	handleUserInfoError(httpResponse, response);
            	return;
            }
        
            // Only the first line of the body is read and parsed as the token JSON.
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
            String tokenResponse = reader.readLine();
        
            String applicationAccessToken = null;
        
            try {	
            	JSONObject tokenJson = new JSONObject(new JSONTokener(tokenResponse));
            	// `get` throws `JSONException` if `access_token` is absent, which surfaces as a
            	// `ServletException`.
            	applicationAccessToken = (String) tokenJson.get("access_token");          
            } catch (JSONException e) {
                throw new ServletException(e);
    		}           
        
            //Perform signer_processes creation request
            //With the obtained applicationAccessToken, a new POST request should be performed to the
            //url {trustedxResourcesBaseUri}/esignsp/v2/signer_processes. This request must contain a multipart body
            //with the signature configuration and the document itself.

            String trustedxResourcesBaseUri = applicationProperties.getProperty("trustedxResourcesBaseUri");
            httpPost = new HttpPost(trustedxResourcesBaseUri + "/esignsp/v2/signer_processes");

            httpPost.setHeader("Authorization", "Bearer " + applicationAccessToken);
        
            MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
            // RFC6532 mode lets part headers, such as the document file name, carry UTF-8 text.
            multipartBuilder.setMode(HttpMultipartMode.RFC6532);
            multipartBuilder.addTextBody("process", this.jsonString, ContentType.APPLICATION_JSON);
            // The document goes as the `document` part with type `text/xml`, charset UTF-8, and
            // the configured file name; the `process` part above carries the JSON.
            multipartBuilder.addBinaryBody("document", this.xmlByteArray, ContentType.create("text/xml", Consts.UTF_8), this.xmlFileName);
            httpPost.setEntity(multipartBuilder.build());
                
       
            httpResponse = httpclient.execute(httpPost);
            // Process creation must answer 201 Created; any other status is reported as an error.
            if (httpResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_CREATED) {
    	         handleUserInfoError(httpResponse, response);
    	         return;
    	    }
        
            reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
            tokenResponse = reader.readLine();
        
            String urlSignedDocument = null;
            String urlSignatureProcess = null;
            String urlUserRedirectAuthorization = null;
        
            try {
                JSONObject obJson = new JSONObject(new JSONTokener(tokenResponse));
    	    	urlSignatureProcess =  obJson.getString("self");
    	    	// Only the first pending task and the first document are used; a document URL
    	    	// ending in `/documents/d1` yields a download URL ending in
    	    	// `/documents/d1/content`.
    	    	urlUserRedirectAuthorization = obJson.getJSONObject("tasks").getJSONArray("pending").getJSONObject(0).getString("url");
    	    	urlSignedDocument = obJson.getJSONArray("documents").getJSONObject(0).get("url").toString()+"/content";  
            } catch (JSONException e) {
            	throw new ServletException(e);
            }
        
            // The end controller reuses this token as the Bearer credential for both its GET of
            // the signed document and its DELETE of the process.
            request.getSession().setAttribute("applicationAccessToken", applicationAccessToken);
        
        
            //Save signer_processes-related urls to the HTTP session
            //To sign the document, the user will have to perform the OAuth2 Authorization Code flow.
            //To do so, the user must be redirected to the 'urlUserRedirectAuthorization'. The response
            //will contain a JSON document with all the urls of the signature process. Those that are
            //required to be saved are:
            //- urlUserRedirectAuthorization: tasks / pending / 0 / url
            //- urlSignedDocument: documents / 0 / url + /content
            //- urlSignatureProcess: self

            request.getSession().setAttribute("urlSignatureProcess", urlSignatureProcess);
            // Both URLs must be in the session before the redirect, because the user's return from
            // the redirect is handled by code that reads them.
            request.getSession().setAttribute("urlSignedDocument", urlSignedDocument);

            // Redirect to IdP Server to perform the OAuth2 Authorization Code flow
            response.sendRedirect(urlUserRedirectAuthorization);
        } finally {
            httpclient.close();
        }
    }

    @SuppressWarnings("resource")
	private void handleUserInfoError(CloseableHttpResponse connection, HttpServletResponse response)
			throws ServletException, IOException {
		// No charset is given, so the body is decoded with the platform default. Only its first
		// line goes into the message.
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getEntity().getContent()));
				
		String errorResponse = reader.readLine();
		
		// The browser always gets 500, whatever status came back; the upstream code and body
		// appear only in the message.
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				 "Unable to get user information: received status code " + connection.getStatusLine().getStatusCode() + " with response content " + errorResponse);
	}
    
    private SSLContext prepareSsl() throws Exception {
    	
	    // use our own truststore
		InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("trustedx-demos.truststore");
		KeyStore truststore;
		
		try {
			truststore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The keystore is loaded in the default type with a null password, so its integrity is
			// not checked; the stream is closed even if loading fails.
			truststore.load(inputStream, null);
		} finally {
			inputStream.close();
		}
		
	    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    trustManagerFactory.init(truststore);
	    
	    SSLContext sslContext = SSLContext.getInstance("TLS");
	    // Null key managers mean no client certificate is sent. Server certificates are checked
	    // only against the bundled truststore, not the platform default one.
	    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
	   
	    return sslContext;
    }
    
    private RequestConfig proxyconfiguration(Properties applicationProperties) {
		HttpHost proxy;
		String proxyIp = applicationProperties.getProperty("proxyIp");
		String proxyPort = applicationProperties.getProperty("proxyPort");
		String proxyScheme  = applicationProperties.getProperty("proxyScheme");
		// `proxyPort` must be numeric, or `new Integer` throws `NumberFormatException`; the scheme
		// is passed through as given, for example "http".
		proxy = new HttpHost(proxyIp, new Integer(proxyPort), proxyScheme); 
		RequestConfig proxyConfig = RequestConfig.custom().setProxy(proxy).build();
		return proxyConfig;
	}
}
