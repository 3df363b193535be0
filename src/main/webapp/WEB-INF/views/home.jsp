<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Identity and e-signature samples</title></head>
<body>
<h1>Identity and e-signature samples</h1>
<ul>
    <li><a href="oauthStart">Log in</a></li>
    <li><a href="reauthenticate">Reauthenticate</a></li>
    <li><a href="documentSignatureToken">Sign the PDF</a></li>
    <li><a href="documentXadesSignatureInit">Sign the XML</a></li>
    <li><a href="${authPortalUri}">Auth portal</a></li>
    <li><a href="${sessionScope.logoutUri}">Log out</a></li>
</ul>
<% if (session.getAttribute("subject") != null) { %>
<h2>Welcome, ${sessionScope.fullName}</h2>
<p>Subject: ${sessionScope.subject}</p>
<h3>Token</h3>
<pre>${sessionScope.jsonTokenResponsePrettyPrint}</pre>
<h3>User information</h3>
<pre>${sessionScope.jsonUserInfoResponsePrettyPrint}</pre>
<% } %>
</body>
</html>
