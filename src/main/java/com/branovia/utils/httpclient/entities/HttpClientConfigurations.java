package com.branovia.utils.httpclient.entities;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;

/**
 * This object contains all different configurations to build a working client used to consume http endpoints.<br/>
 * Please utilize this {@link com.branovia.utils.httpclient.AbstractHttpClient} implementation only if third-party
 * packages to handle http calls are irrelevant, and in case you are only using available implementation of this library.
 */
public final class HttpClientConfigurations {

    private Charset encoding = Consts.UTF_8;
    private HttpClientAuthentication authentication = new HttpClientAuthentication();
    private ConnectionConfigurations connectionConfigurations = new ConnectionConfigurations();
    private Map<String, String> requestHeaders = Collections.emptyMap();
    private HttpProxyConfigurations proxyConfigurations = new HttpProxyConfigurations();

    /**
     * Getter for the {@link HttpClientAuthentication} object.
     * @return the authentication object associated with this object
     */
    public HttpClientAuthentication getAuthentication() {
        return authentication;
    }

    /**
     * Setter for the {@link HttpClientAuthentication} object.
     * @param authentication the authentication object to associate with this object
     * @return this builder (for calls chaining)
     */
    public HttpClientConfigurations setAuthentication(HttpClientAuthentication authentication) {
        this.authentication = authentication;
        return this;
    }

    /**
     * Retrieves the headers to be sent with each request.
     * @return headers mapped by name-value pairs that are sent along with requests
     */
    public Map<String, String> getRequestHeaders() {
        return new HashMap<>(requestHeaders);
    }

    /**
     * Setter for the headers mapped by name-value pairs which are to be sent along with requests
     * @param requestHeaders the headers to be sent along with the request. It is possible to overwrite any
     *                       default header, and it is also possible to introduce your own custom headers.
     * @return this builder (for calls chaining)
     */
    public HttpClientConfigurations setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = new HashMap<>(requestHeaders);
        return this;
    }

    /**
     * Getter for the {@link ConnectionConfigurations} object
     * @return the connection configurations object that contains all definitions used for the connection to the server
     */
    public ConnectionConfigurations getConnectionConfigurations() {
        return connectionConfigurations;
    }

    /**
     * Setter for the {@link ConnectionConfigurations} to be used for this client
     * @param connectionConfigurations connection configurations that are considering timeouts, retries mechanism and more
     * @return this builder (for calls chaining)
     */
    public HttpClientConfigurations setConnectionConfigurations(ConnectionConfigurations connectionConfigurations) {
        this.connectionConfigurations = connectionConfigurations;
        return this;
    }

    /**
     * Getter for the character encoding used with the objects to be send.
     * @return the encoding set at the time this method is called
     */
    public Charset getEncoding() {
        return encoding;
    }

    /**
     * Setter of the encoding to be used by the http client for handling with encoding options (encoding body, decoding body, etc)
     * @param encoding the desired encoding to be used
     */
    public void setEncoding(Charset encoding) {
        this.encoding = encoding;
    }

    //---------------------------------------------------- proxy related ----------------------------------------------------

    /**
     * Getter for the {@link HttpProxyConfigurations} object containing all proxy related configurations
     * @return the proxy configurations object which contains all data related to the proxy
     */
    public HttpProxyConfigurations getProxyConfigurations() {
        return proxyConfigurations;
    }

    /**
     * Setter for the {@link HttpProxyConfigurations} object containing all proxy related configurations
     * @param proxyConfigurations specifying the hostname, authentication when needed, etc.
     * @return this builder (for calls chaining)
     */
    public HttpClientConfigurations setProxyConfigurations(HttpProxyConfigurations proxyConfigurations) {
        this.proxyConfigurations = proxyConfigurations;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HttpClientConfigurations{");
        sb.append("encoding=").append(encoding);
        sb.append(", authentication=").append(authentication);
        sb.append(", requestHeaders=").append(requestHeaders);
        sb.append(", proxyConfiguration=").append(proxyConfigurations.isEmpty() ? "No proxy" : proxyConfigurations);
        sb.append('}');
        return sb.toString();
    }
}
