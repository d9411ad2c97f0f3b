/*
 * Holds a proxy's hostname, port, scheme and credentials as a chainable builder whose setters each
 * return the same instance. isEmpty decides whether a proxy is configured at all, and
 * HttpClientConfigurations.toString prints "No proxy" in its place when it is.
 */
package com.branovia.utils.httpclient.entities;

import org.apache.commons.lang3.StringUtils;

public class HttpProxyConfigurations {

    private String hostname;
    /**
     * The default -1 leaves the proxy unset until a port is given, since isEmpty treats any
     * negative port as missing.
     */
    private int port = -1;
    private String scheme = "http";

    private HttpClientAuthentication proxyAuthentication = new HttpClientAuthentication();

    public String getHostname() {
        return hostname;
    }

    public HttpProxyConfigurations setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public int getPort() {
        return port;
    }

    public HttpProxyConfigurations setPort(int port) {
        this.port = port;
        return this;
    }

    public String getScheme() {
        return scheme;
    }

    public HttpProxyConfigurations setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public HttpClientAuthentication getProxyAuthentication() {
        return proxyAuthentication;
    }

    public HttpProxyConfigurations setProxyAuthentication(HttpClientAuthentication proxyAuthentication) {
        this.proxyAuthentication = proxyAuthentication;
        return this;
    }

    public boolean isEmpty() {
        // A proxy counts only with both a non-negative port and a non-blank hostname: port 8080
        // with hostname "  " is still empty, as is a hostname with port -1.
        return port < 0 || StringUtils.isBlank(hostname);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HttpProxyConfigurations{");
        sb.append("hostname='").append(hostname).append('\'');
        sb.append(", port='").append(port).append('\'');
        sb.append(", scheme='").append(scheme).append('\'');
        sb.append(", proxyAuthentication=").append(proxyAuthentication);
        sb.append('}');
        return sb.toString();
    }
}
