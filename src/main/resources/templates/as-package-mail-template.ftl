<html>
<body>
<p>An agent installed as a package was found on ${endpointName!} (${endpointIP!}) on ${reportDate!}.</p>
<table>
<tr><td>Package</td><td>${packageName!}</td></tr>
<tr><td>Tool</td><td>${toolName!} ${toolVersion!}</td></tr>
<tr><td>Servers</td><td>${serversCount!}</td></tr>
<tr><td>Tools</td><td>${toolsCount!}</td></tr>
<tr><td>Deployments</td><td>${deployCount!}</td></tr>
<tr><td>Agents installed as a package</td><td>${asPackCount!}</td></tr>
</table>
<p>The connector logs are attached. Server: <a href="${coreServerUrl!}">${coreServerUrl!}</a></p>
</body>
</html>
