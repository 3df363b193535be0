/*
 * Renders the home page. On each GET it rereads the application properties and puts the auth
 * portal URI on the request. It builds an IdP logout URL, keeps it in the session and forwards to
 * `home.jsp`.
 */
package com.brivelia.idpserver.integration.samples;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HomeController extends HttpServlet {
	
     
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        Properties applicationProperties = new Properties();
    
        // Properties are loaded per request rather than cached, and try-with-resources closes the
        // stream even if loading fails.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("application.properties")) {
            applicationProperties.load(inputStream);
        }
        String authPortalUri = applicationProperties.getProperty("trustedxAuthPortalUri");
        String idpServerBaseUri = applicationProperties.getProperty("trustedxIdpServerBaseUri");
        String appLogoutRedirectUri = applicationProperties.getProperty("appLogoutRedirectUri");
        // The return address is URL-encoded as a query value, so a redirect URI containing "a b&c"
        // is sent as `a+b%26c`.
        String logoutUri = idpServerBaseUri + "/logout?redirect_uri=" + URLEncoder.encode(appLogoutRedirectUri, "UTF-8");
        request.setAttribute("authPortalUri", authPortalUri);
        // The logout URL goes in the session so that it outlives this request, while the portal
        // URI is only a request attribute for this page.
        request.getSession().setAttribute("logoutUri", logoutUri);
        request.getRequestDispatcher("/WEB-INF/views/home.jsp").forward(request, response);

        
    }
    
}
