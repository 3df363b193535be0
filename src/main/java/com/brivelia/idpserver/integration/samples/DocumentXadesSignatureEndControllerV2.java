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
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

//Servlet that handles the asynchronous endpoint defined in the redirect_uri parameter of the app home page.
//Is invoked when a new signature process is initialized and the user has successfully performs the login
//
//The idp-server will return a parameter in the query of this URL:
//- status: The result of the signature: 'finished' or 'rejected'
//
//The expected result of this call is to perform the signature and get the final document.
//To do so, it is necessary to perform a new GET request to the endpoint defined on the
//'urlSignedDocument' attribute of the session, as Bearer token the 'applicationAccessToken'
//attribute of the session should be used. Then, save the file on the tomcat location. The
//'xml' folder in the application root folder should be used.
//
//Once all the previous steps are performed, a DELETE request should be performed in order to
//delete the backend resources (like the original document). This can be done sending a DELETE
//request to 'urlSignatureProcess' using the same Bearer token used in the previous request.

public class DocumentXadesSignatureEndControllerV2 extends HttpServlet {
    protected static final String encode = "UTF-8";
    private Properties applicationProperties;
    
    @Override
    public void init() {
    	applicationProperties = new Properties();
        try {           	
        	InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("application.properties");
        	applicationProperties.load(inputStream);
        	inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	request.setCharacterEncoding(encode);
        response.setCharacterEncoding(encode);
        HttpGet httpGet = null;
        	      
        //Retrieve applicationAccessToken from the session
        String applicationAccessToken = (String)request.getSession().getAttribute("applicationAccessToken");
        
        //Retrieve signature status from the query
        String status = request.getParameter("status").toString();
        
        if (!status.equals("finished")) {
        	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to sign document: received status " + status);
        	return;
		}
        
	    //Retrieve signed document and save it to the server
        httpGet = new HttpGet(request.getSession().getAttribute("urlSignedDocument").toString());
        httpGet.setHeader("Authorization", "Bearer " + applicationAccessToken);
        
        // If proxy is enable sets proxy configuration
        String proxyEnable = applicationProperties.getProperty("proxyEnable");
        
        if (proxyEnable.equals("true")) {
        	httpGet.setConfig(proxyconfiguration(applicationProperties));
        }
        
        SSLContext sslContext;
        
        try {
			sslContext = prepareSsl();
		} catch (Exception e) {
			throw new ServletException(e);
		}
        
        CloseableHttpClient httpclient = HttpClients.custom().setSslcontext(sslContext).build();
        try {
            CloseableHttpResponse httpResponse;
            httpResponse = httpclient.execute(httpGet);
        
            if (httpResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
    	        handleUserInfoError(httpResponse, response);
    	        return;
    	    }
    	    String xmlFileName = applicationProperties.getProperty("xmlFileName");
    	    //Create OutputStream to write byte array.
    	    OutputStream xmlOutputStream = new FileOutputStream(request.getSession().getServletContext().getRealPath("/")+"/xml/signed_"+xmlFileName);
    	    //Save file
    	    try {
    	        IOUtils.copy(httpResponse.getEntity().getContent(), xmlOutputStream);
    	    } finally {
    	        xmlOutputStream.close();
    	    }

          
            //Delete the signature process
            HttpDelete httpDelete = new HttpDelete(request.getSession().getAttribute("urlSignatureProcess").toString());
            httpDelete.setHeader("Authorization", "Bearer " + applicationAccessToken);
            
            httpResponse = httpclient.execute(httpDelete);    
        
            if (httpResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_NO_CONTENT) {
    	        handleUserInfoError(httpResponse, response);
    	        return;
    	    }
          
    		String appHomeRedirectUri = applicationProperties.getProperty("appHomeRedirectUri");
    	    request.setAttribute("appHomeRedirectUri", appHomeRedirectUri);
    	    request.setAttribute("xmlFileName", xmlFileName);
    	 	request.getRequestDispatcher("/WEB-INF/views/document_xades_signature_end.jsp").forward(request, response);
        } finally {
            httpclient.close();
        }
          	
    }


	@SuppressWarnings("resource")
	private void handleUserInfoError(CloseableHttpResponse connection, HttpServletResponse response)
			throws ServletException, IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getEntity().getContent(), "UTF-8"));
				
		String errorResponse = reader.readLine();
		
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				 "Unable to get user information: received status code " + connection.getStatusLine().getStatusCode() + " with response content " + errorResponse);
	}
	
	private SSLContext prepareSsl() throws Exception {
    	
	    // use our own truststore
		InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("trustedx-demos.truststore");
		KeyStore truststore; 
		
		try {
			truststore = KeyStore.getInstance(KeyStore.getDefaultType());
			truststore.load(inputStream, null);
		} finally {
			inputStream.close();
		}
		
	    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    trustManagerFactory.init(truststore);
	    
	    SSLContext sslContext = SSLContext.getInstance("TLS");
	    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
	   
	    return sslContext;
    }
    
	private RequestConfig proxyconfiguration(Properties applicationProperties) {
		HttpHost proxy;
		String proxyIp = applicationProperties.getProperty("proxyIp");
		String proxyPort = applicationProperties.getProperty("proxyPort");
		String proxyScheme  = applicationProperties.getProperty("proxyScheme");
		proxy = new HttpHost(proxyIp, new Integer(proxyPort), proxyScheme); 
		RequestConfig proxyConfig = RequestConfig.custom().setProxy(proxy).build();
		return proxyConfig;
	}	      
}
