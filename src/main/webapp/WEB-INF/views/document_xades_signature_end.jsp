<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>XML signed</title></head>
<body>
<h1>The XML document is signed</h1>
<p><a href="xml/signed_${xmlFileName}">Signed XML</a></p>
<p><a href="${appHomeRedirectUri}">Home</a></p>
</body>
</html>
