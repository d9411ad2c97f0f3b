/*
 * Holds proxy and timeout settings fixed at construction and turns them into a fresh Apache
 * HttpClient on each build call. The shorter constructors chain to the full one, filling in null
 * proxy details and 10-second timeouts. A null proxy URL leaves all proxy fields null, so the
 * client connects directly. A proxy URL with a null username yields a proxy but no proxy
 * authentication.
 */
package com.branovia.azure.deviceauth;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;

public class ProxyHttpClientBuilder {

    /**
     * Used for both timeouts when a constructor without timeout arguments is chosen; 10000 ms is
     * 10 seconds.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS  = 10000;
    private static final int DEFAULT_REQUEST_TIMEOUT_MILLIS = 10000;

    private final HttpHost proxyHost;
    private final AuthenticationStrategy proxyAuthStrategy;
    /**
     * Non-null exactly when proxyAuthStrategy is non-null, since both depend only on a proxy URL
     * and a username being given.
     */
    private final CredentialsProvider proxyCredsProvider;
    private final RequestConfig requestConfig;

    public ProxyHttpClientBuilder() {
        // No proxy, default timeouts.
        this(null);
    }

    public ProxyHttpClientBuilder(String proxyUrl) {
        this(proxyUrl, null, null);
    }

    public ProxyHttpClientBuilder(String proxyUrl, String proxyUsername, String proxyPassword) {
        this(DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_REQUEST_TIMEOUT_MILLIS, proxyUrl, proxyUsername, proxyPassword);
    }

    public ProxyHttpClientBuilder(
            int connectTimeoutMillis,
            int requestTimeoutMillis,
            String proxyUrl,
            String proxyUsername,
            String proxyPassword) {
        // The username and password are ignored when no proxy URL is given.
        if (proxyUrl != null) {
            this.proxyHost = toProxyHost(proxyUrl);
            this.proxyAuthStrategy = toProxyAuthStrategy(proxyUsername);
            this.proxyCredsProvider = toCredsProvider(proxyHost, proxyUsername, proxyPassword);
        } else {
            this.proxyHost = null;
            this.proxyAuthStrategy = null;
            this.proxyCredsProvider = null;
        }
        // Timeouts apply with or without a proxy.
        this.requestConfig = toRequestConfig(connectTimeoutMillis, requestTimeoutMillis);
    }

    /**
     * Each call creates a new client that the caller is responsible for closing; the builder keeps
     * no reference to it.
     */
    public CloseableHttpClient build() {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (proxyHost != null) {
            builder.setProxy(proxyHost);
        }
        if (proxyAuthStrategy != null) {
            builder.setProxyAuthenticationStrategy(proxyAuthStrategy);
            // The provider is set in the same branch as the strategy because the constructor makes
            // it non-null exactly when the strategy is.
            builder.setDefaultCredentialsProvider(proxyCredsProvider);
        }
        builder.setDefaultRequestConfig(requestConfig);
        return builder.build();
    }

    private static AuthenticationStrategy toProxyAuthStrategy(String proxyUsername) {
        return proxyUsername != null ? new ProxyAuthenticationStrategy() : null;
    }

    private static HttpHost toProxyHost(String proxyUrl) {
        final String trimmedUrl = proxyUrl.replaceAll("/$", "");
        return proxyUrl != null ? HttpHost.create(trimmedUrl) : null;
    }

    private static CredentialsProvider toCredsProvider(
            HttpHost proxyHost,
            String proxyUsername,
            String proxyPassword) {
        if (proxyUsername == null) {
            return null;
        }
        CredentialsProvider provider = new BasicCredentialsProvider();
        // Credentials are scoped to the proxy's host and port; if the URL had no port, getPort
        // returns -1, which AuthScope treats as any port.
        AuthScope authScope = new AuthScope(proxyHost.getHostName(), proxyHost.getPort());
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                proxyUsername, proxyPassword );
        provider.setCredentials(authScope, credentials);
        return provider;
    }

    private RequestConfig toRequestConfig(
            int connectTimeoutMillis,
            int requestTimeoutMillis) {
        RequestConfig.Builder builder = RequestConfig.custom();
        // The connect timeout bounds opening the TCP connection, while the connection request
        // timeout bounds waiting for a pooled connection; no socket read timeout is set here, so
        // the library default applies.
        builder
                .setConnectTimeout(connectTimeoutMillis)
                .setConnectionRequestTimeout(requestTimeoutMillis);
        return builder.build();
    }
}
