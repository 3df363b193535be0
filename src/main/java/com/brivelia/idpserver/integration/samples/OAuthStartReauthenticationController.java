/*
 * Starts an OAuth authorization-code sign-in for re-authentication. On each GET it loads client
 * settings from application.properties on the classpath, stores a new random state value in the
 * HTTP session, builds the authorization URI from those settings with Spanish as the UI locale,
 * and redirects the browser there.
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

public class OAuthStartReauthenticationController extends HttpServlet {
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {		
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		
		Properties appProperties = new Properties();
		try (InputStream input =  this.getClass().getClassLoader().getResourceAsStream("application.properties")) {
			appProperties.load(input);
		}
		
		String authServerBaseUri = appProperties.getProperty("trustedxAuthServerBaseUri");
		String redirectUri = appProperties.getProperty("appReauthenticateRedirectUri");
		String clientId = appProperties.getProperty("appOAuthClientId");
		String scopes = appProperties.getProperty("appOAuthScopes");
		String flowSelection = appProperties.getProperty("appOAuthFlowFeaStepup");
		
		String previousState = generateRandom();
		// Each call overwrites this session attribute, so only the state of the most recently
		// started request is kept for a later request in the same session to compare.
		request.getSession().setAttribute("previousState", previousState);
				
		String oauthUri = "";
		try {
			// setParameter replaces any parameter of the same name already present in the
			// configured base URI, and the builder encodes each value for the query string.
			oauthUri = new URIBuilder(authServerBaseUri)
					.setParameter("redirect_uri", redirectUri)
					.setParameter("client_id", clientId)
					.setParameter("response_type", "code")
					.setParameter("state",previousState)
					.setParameter("scope",scopes)
					.setParameter("acr_values",flowSelection)
					.setParameter("ui_locales","es")
					.build().toASCIIString();		
		} catch (Exception e) {
			// A malformed base URI surfaces here as a ServletException.
			throw new ServletException(e);
		}

		response.sendRedirect(oauthUri);
		
	}
	
	/**
	 * Sixteen random bytes encode to 24 Base64 characters, the last two being "=" padding.
	 */
	private String generateRandom() {		
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return Base64.encodeBase64String(bytes);
	}
}
