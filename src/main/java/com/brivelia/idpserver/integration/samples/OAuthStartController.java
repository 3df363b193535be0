/*
 * Begins sign-in by sending the browser to the authorization server with an authorization-code
 * request. It stores a random state value in the session under "previousState", which the callback
 * servlets compare with the returned state and then remove. The remaining request parameters come
 * from the application.properties classpath resource.
 */
package com.brivelia.idpserver.integration.samples;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.utils.URIBuilder;

/**
 * Starts the OAuth authorization flow by redirecting to the authorization server.
 */
public class OAuthStartController extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	
    	request.setCharacterEncoding("UTF-8");
    	response.setCharacterEncoding("UTF-8");
    	
    	// Load Properties
        Properties applicationProperties = new Properties();
        try (InputStream input = this.getClass().getClassLoader().getResourceAsStream("application.properties")) {
            applicationProperties.load(input);
        }
    	
        String trustedxAuthServerBaseUri = applicationProperties.getProperty("trustedxAuthServerBaseUri");
        String appOAuthRedirectUri = applicationProperties.getProperty("appOAuthRedirectUri");
        String appOAuthClientId = applicationProperties.getProperty("appOAuthClientId");
        String appOAuthScopes = applicationProperties.getProperty("appOAuthScopes");
        // This value is passed as acr_values to ask the authorization server for a particular
        // authentication flow.
        String appOAuthFlowSelection = applicationProperties.getProperty("appOAuthFlowSelection");

        // Generating string state for oauth process
        String state = generateRandom();
        
        // Storing generated state into recently created user's session
        request.getSession().setAttribute("previousState", state);
        
        String oAuthUri = "";
    	
        try {
            // The parameters are added to the configured base URI itself, with no path appended.
            // prompt=login forces a fresh login and ui_locales=es requests Spanish screens.
            oAuthUri = new URIBuilder(trustedxAuthServerBaseUri)
                                    .setParameter("redirect_uri", appOAuthRedirectUri)
                                    .setParameter("client_id", appOAuthClientId)
                                    .setParameter("response_type", "code")
                                    .setParameter("state", state )
                                    .setParameter("scope", appOAuthScopes)
                                    .setParameter("acr_values", appOAuthFlowSelection)
                                    .setParameter("prompt", "login")
                                    .setParameter("ui_locales", "es")
                                    .build().toASCIIString();
        } catch (Exception e) {
            // A malformed base URI causes a URISyntaxException, which is rethrown here.
            throw new ServletException (e);
        }
        
        response.sendRedirect(oAuthUri);
        
    }
    
    
    /**
     * Draws 16 bytes from SecureRandom and returns them as standard Base64. 16 bytes encode to 24
     * characters ending in "==". Any '+', '/' or '=' in the value is percent-encoded by URIBuilder
     * in the redirect URL.
     */
    private String generateRandom(){
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte [16]; 
        random.nextBytes(bytes);
    	
        return Base64.encodeBase64String(bytes);
    }
    
}
