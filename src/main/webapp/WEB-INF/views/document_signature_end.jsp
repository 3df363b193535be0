<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>PDF signed</title></head>
<body>
<h1>The PDF is signed</h1>
<p><a href="pdf/signed_${pdfFileName}">Signed PDF</a></p>
<p><a href="${appHomeRedirectUri}">Home</a></p>
</body>
</html>
