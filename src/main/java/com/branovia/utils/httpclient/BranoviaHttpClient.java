/*
 * Wraps an Apache HttpClient 4 client behind simple verb methods that each return a status code
 * and a typed body. Public GET, HEAD, POST, PUT, PATCH and DELETE helpers pass into private
 * request overloads, which build an HttpUriRequest and hand it to execute to be run and read.
 * setup rebuilds the client from configuration: headers, preemptive Basic auth, proxy, timeouts,
 * retries, pool limits, TLS and credentials. It also sets the charset for query strings, request
 * bodies and string responses. A body comes back as a String, as a Jackson-parsed JSON or XML
 * object, or as an InputStream that stays open on the calling thread until
 * closeInputStreamResponse.
 */
package com.branovia.utils.httpclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.branovia.utils.httpclient.entities.ConnectionConfigurations;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpMethod;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpHeaderResponse;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;
import com.branovia.utils.httpclient.interceptors.HeadersInterceptor;
import com.branovia.utils.httpclient.interceptors.PreemptiveBasicAuthenticationInterceptor;
import com.branovia.utils.httpclient.security.SecuredConnectionSocketFactory;
import com.branovia.utils.httpclient.strategies.ServiceUnavailableRetryStrategyImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one underlying client is held at a time; closing this wrapper, for example through
 * try-with-resources, closes that client.
 */
public class BranoviaHttpClient implements AutoCloseable {
    /**
     * Starts as a library-default client and is replaced by every setup call, which is why it is
     * not final.
     */
    private CloseableHttpClient httpClient;
    /**
     * Created for getClass(), so a subclass logs under its own class name.
     */
    private final Logger logger;
    private final ObjectMapper jsonParser;
    private final ObjectMapper xmlParser;
    /**
     * Stays null until setup runs; it is used to format query strings, encode string bodies and
     * decode string responses.
     */
    private Charset encoding;
    /**
     * Keeps the open response behind an InputStream body, one slot per thread, so the connection
     * is released only when closeInputStreamResponse is called on that same thread.
     */
    private final ThreadLocal<CloseableHttpResponse> inputStreamConnectionResponseTL;

    /**
     * The instance can send requests straight away using library defaults, but encoding and all
     * configured behaviour come only from a later setup call.
     */
    public BranoviaHttpClient() {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.httpClient = HttpClients.createDefault();
        this.jsonParser = new ObjectMapper();
        this.xmlParser = new XmlMapper();
        this.inputStreamConnectionResponseTL = new ThreadLocal<>();
    }

    /**
     * Can be called again; each call builds a fresh client and closes the one it replaces.
     */
    public void setup(HttpClientConfigurations clientConfigurations) {
        this.initClient(clientConfigurations);
    }

    public BranoviaHttpResponse<String> get(String url, NameValuePair... nameValuePairs) throws IOException {
        return this.get(String.class, url, nameValuePairs);
    }

    /**
     * The Accept header asks the server for XML, and execute also reads it to parse the body with
     * the XML mapper instead of the JSON one.
     */
    public <T> BranoviaHttpResponse<T> getXml(Class<T> returnType, String url) throws IOException {
        Header acceptXmlHeader = new BasicHeader("Accept", "application/xml");
        return this.request(returnType, HttpMethod.GET, url, null, acceptXmlHeader);
    }

    /**
     * Without pairs the URL is used unchanged and no "?" is added.
     */
    public <T> BranoviaHttpResponse<T> get(Class<T> returnType, String url, NameValuePair... nameValuePairs) throws IOException {
        if (ArrayUtils.isNotEmpty(nameValuePairs)) {
            // Pairs are form-encoded and joined with "&"; for example, (a,1) and (b,"x y") append
            // "?a=1&b=x+y".
            url = url + "?" + URLEncodedUtils.format(Arrays.asList(nameValuePairs), this.getEncoding());
        }

        return this.request(returnType, HttpMethod.GET, url);
    }

    /**
     * Sends a HEAD request directly through the client rather than through execute, so no debug
     * log is written and no body is read.
     */
    public BranoviaHttpHeaderResponse getAllHeaders(String url) throws IOException {
        CloseableHttpResponse response = this.httpClient.execute(new HttpHead(url));

        // This try/finally does the work of try-with-resources: the response is always closed, and
        // if reading the headers failed, a failure while closing is attached to that first error
        // as suppressed instead of replacing it.
        Throwable e = null;
        BranoviaHttpHeaderResponse headerResponse;
        try {
            headerResponse = new BranoviaHttpHeaderResponse(response.getAllHeaders(), response.getStatusLine().getStatusCode());
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (response != null) {
                if (e != null) {
                    try {
                        response.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    response.close();
                }
            }

        }

        return headerResponse;
    }

    /**
     * The file is sent as a multipart part named "file".
     */
    public BranoviaHttpResponse<String> post(String url, File file) throws IOException {
        return this.post(url, file, "file");
    }

    public BranoviaHttpResponse<String> post(String url, File file, String filePartName) throws IOException {
        return this.request(HttpMethod.POST, url, file, filePartName);
    }

    public BranoviaHttpResponse<String> post(String url, String body) throws IOException {
        return this.request(HttpMethod.POST, url, body);
    }

    public BranoviaHttpResponse<String> post(String url, Map<String, String> body) throws IOException {
        return this.request(HttpMethod.POST, url, body);
    }

    public BranoviaHttpResponse<String> put(String url, String body) throws IOException {
        return this.request(HttpMethod.PUT, url, body);
    }

    public BranoviaHttpResponse<String> put(String url, Map<String, String> body) throws IOException {
        return this.request(HttpMethod.PUT, url, body);
    }

    public BranoviaHttpResponse<String> patch(String url, String body) throws IOException {
        return this.request(HttpMethod.PATCH, url, body);
    }

    public BranoviaHttpResponse<String> patch(String url, Map<String, String> body) throws IOException {
        return this.request(HttpMethod.PATCH, url, body);
    }

    public BranoviaHttpResponse<String> delete(String url) throws IOException {
        return this.request(HttpMethod.DELETE, url);
    }

    /**
     * Passes a null body, which the GET and DELETE branches ignore.
     */
    private <T> BranoviaHttpResponse<T> request(Class<T> returnType, HttpMethod method, String url) throws IOException {
        return this.request(returnType, method, url, null);
    }

    private BranoviaHttpResponse<String> request(HttpMethod method, String url) throws IOException {
        // The cast picks the String-body overload; a bare null would fit both the String and the
        // Map overloads.
        return this.request(method, url, (String) null);
    }

    private BranoviaHttpResponse<String> request(HttpMethod method, String url, String body) throws IOException {
        return this.request(String.class, method, url, body);
    }

    /**
     * Central builder for string-bodied requests: GET and DELETE ignore body, and POST, PUT and
     * PATCH attach it only when it is not blank.
     */
    private <T> BranoviaHttpResponse<T> request(Class<T> returnType, HttpMethod method, String url, String body, Header... headers) throws IOException {
        HttpUriRequest request;
        switch (method) {
            case GET:
                request = new HttpGet(url);
                break;
            case DELETE:
                request = new HttpDelete(url);
                break;
            case POST:
                request = this.setBody(new HttpPost(url), body);
                break;
            case PUT:
                request = this.setBody(new HttpPut(url), body);
                break;
            case PATCH:
                request = this.setBody(new HttpPatch(url), body);
                break;
            default:
                // Any other HttpMethod constant, HEAD included, ends here; HEAD is served only by
                // getAllHeaders.
                throw new UnsupportedOperationException("Encountered an unsupported HTTP method type " + method + ".  Enhance your infrastructure");
        }

        // These headers apply to this request alone, for example the Accept header from getXml;
        // client-wide headers come from the interceptor set up in initClient.
        if (ArrayUtils.isNotEmpty(headers)) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }


        return this.execute(returnType, request);
    }

    /**
     * Map bodies are turned into JSON by setBody, so only methods that carry an entity are
     * accepted.
     */
    private BranoviaHttpResponse<String> request(HttpMethod method, String url, Map<String, String> body) throws IOException {
        HttpUriRequest result;
        switch (method) {
            case POST:
                result = this.setBody(new HttpPost(url), body);
                break;
            case PUT:
                result = this.setBody(new HttpPut(url), body);
                break;
            case PATCH:
                result = this.setBody(new HttpPatch(url), body);
                break;
            default:
                throw new UnsupportedOperationException("Encountered an unsupported HTTP method type " + method + ".  Enhance your infrastructure");
        }

        return this.execute(result);
    }

    /**
     * Builds a single-part multipart upload; every method other than POST is rejected before any
     * request is sent.
     */
    private BranoviaHttpResponse<String> request(HttpMethod method, String url, File file, String filePartName) throws IOException {
        HttpUriRequest result;
        if (method == HttpMethod.POST) {
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            // Browser-compatible mode writes only the part's name and filename in its headers, in
            // the form browsers use.
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addPart(filePartName, new FileBody(file));
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(multipartEntityBuilder.build());
            result = httpPost;
        } else {
            throw new UnsupportedOperationException("Encountered an unsupported HTTP method type " + method + " for multipart entity.  Enhance your infrastructure");
        }

        return this.execute(result);
    }

    /**
     * A null, empty or whitespace-only body leaves the request without an entity, so a POST of "
     * " goes out with no body.
     */
    private HttpUriRequest setBody(HttpEntityEnclosingRequest request, String body) {
        if (StringUtils.isNotBlank(body)) {
            request.setEntity(new StringEntity(body, this.getEncoding()));
        }

        // The cast holds because every caller passes an HttpPost, HttpPut or HttpPatch, and each
        // is both an entity-enclosing request and an HttpUriRequest.
        return (HttpUriRequest) request;
    }

    private Charset getEncoding() {
        return this.encoding;
    }

    /**
     * A null or empty map sends no entity; otherwise Jackson writes it as JSON, for example
     * {"id":"7"}, and the String overload attaches it with the configured charset.
     */
    private HttpUriRequest setBody(HttpEntityEnclosingRequest request, Map<String, String> body) {
        if (body != null && !body.isEmpty()) {
            try {
                this.setBody(request, this.jsonParser.writeValueAsString(body));
            } catch (JsonProcessingException e) {
                // Only the map's text goes into the message; the Jackson exception is not kept as
                // the cause.
                throw new IllegalStateException("Failed to parse the provided has map " + body);
            }
        }

        return (HttpUriRequest) request;
    }

    /**
     * Builds the new client fully before swapping it in, so requests go through the old client
     * until the field is reassigned. The configuration's request headers and proxy settings must
     * not be null, because their isEmpty methods are called directly.
     */
    private void initClient(HttpClientConfigurations clientConfigurations) {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Initializing HTTP client");
        }

        this.encoding = clientConfigurations.getEncoding();
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        this.addHeadersInterceptor(clientBuilder, clientConfigurations.getRequestHeaders());
        // isProxy is false, so the preemptive Basic header targets the origin server, not the
        // proxy.
        this.addAuthenticationInterceptor(clientBuilder, clientConfigurations.getAuthentication(), false);
        HttpHost proxy = null;
        HttpProxyConfigurations proxyConfigurations = clientConfigurations.getProxyConfigurations();
        // An empty proxy configuration leaves proxy null, which the request config treats as a
        // direct connection.
        if (!proxyConfigurations.isEmpty()) {
            proxy = new HttpHost(proxyConfigurations.getHostname(), proxyConfigurations.getPort(), proxyConfigurations.getScheme());
        }

        ConnectionConfigurations connectionConfigurations = clientConfigurations.getConnectionConfigurations();
        // The three timeouts are all in milliseconds: connect, socket read, and waiting for a
        // pooled connection.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(connectionConfigurations.getConnectionTimeoutMs()).setSocketTimeout(connectionConfigurations.getSocketTimeoutMs()).setConnectionRequestTimeout(connectionConfigurations.getConnectionRequestTimeoutMs()).setProxy(proxy).build();
        // A 503-style retry strategy plus an I/O retry handler with the configured retry count;
        // the false flag stops retries of requests that were already fully sent.
        clientBuilder.setDefaultRequestConfig(config).setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategyImpl()).setRetryHandler(new DefaultHttpRequestRetryHandler(connectionConfigurations.getRetries(), false)).setConnectionReuseStrategy(connectionConfigurations.getConnectionReuseStrategy()).setMaxConnPerRoute(connectionConfigurations.getMaxConnPerRoute()).setMaxConnTotal(connectionConfigurations.getMaxConnTotal());
        this.initSecurity(clientConfigurations.getAuthentication(), proxyConfigurations, clientBuilder);
        // Closing the old client shuts its connection pool, so any InputStream response still open
        // from it should be finished first; a close failure is only logged at debug level.
        CloseableHttpClient previousClient = this.httpClient;
        this.httpClient = clientBuilder.build();
        if (previousClient != null) {
            try {
                previousClient.close();
            } catch (IOException e) {
                this.logger.debug("Failed to close the previous HTTP client", e);
            }
        }
    }

    /**
     * Registers credentials and the TLS socket factory on the builder; target and proxy
     * credentials share one provider when both exist.
     */
    private void initSecurity(HttpClientAuthentication clientAuthentication, HttpProxyConfigurations proxyConfigurations, HttpClientBuilder clientBuilder) {
        CredentialsProvider credentialsProvider = null;
        if (StringUtils.isNotBlank(clientAuthentication.getUserName())) {
            // AuthScope.ANY offers these credentials to any host that challenges, not only the
            // target server.
            credentialsProvider = this.createCredentialsProvider(clientAuthentication.getUserName(), clientAuthentication.getPassword(), AuthScope.ANY);
            clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }

        if (clientAuthentication.isSecuredConnection()) {
            // The choice between the two factories depends only on the trust-all flag, and only
            // applies when a secured connection is requested.
            if (clientAuthentication.isTrustAllCertificates()) {
                clientBuilder.setSSLSocketFactory(SecuredConnectionSocketFactory.getInstance().createSelfSignedSocketFactory());
            } else {
                clientBuilder.setSSLSocketFactory(SecuredConnectionSocketFactory.getInstance().createSignedSocketFactory());
            }
        }

        if (!proxyConfigurations.isEmpty() && StringUtils.isNotBlank(proxyConfigurations.getProxyAuthentication().getUserName())) {
            HttpClientAuthentication proxyAuthentication = proxyConfigurations.getProxyAuthentication();
            // Scoped to the proxy's host and port, so this entry outranks the AuthScope.ANY entry
            // when the proxy itself challenges.
            AuthScope authScope = new AuthScope(proxyConfigurations.getHostname(), proxyConfigurations.getPort());
            if (credentialsProvider == null) {
                credentialsProvider = this.createCredentialsProvider(proxyAuthentication.getUserName(), proxyAuthentication.getPassword(), authScope);
                clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            } else {
                credentialsProvider.setCredentials(authScope, new UsernamePasswordCredentials(proxyAuthentication.getUserName(), proxyAuthentication.getPassword()));
            }

            clientBuilder.setProxyAuthenticationStrategy(ProxyAuthenticationStrategy.INSTANCE);
        }
    }

    private CredentialsProvider createCredentialsProvider(String userName, String password, AuthScope authScope) {
        CredentialsProvider result = new BasicCredentialsProvider();
        result.setCredentials(authScope, new UsernamePasswordCredentials(userName, password));
        return result;
    }

    private void addHeadersInterceptor(HttpClientBuilder clientBuilder, Map<String, String> headers) {
        if (!headers.isEmpty()) {
            clientBuilder.addInterceptorLast(new HeadersInterceptor(headers));
        }

    }

    /**
     * Only PREEMPTIVE_BASIC adds an interceptor; ANY and NONE add nothing, and any other scheme
     * stops setup with an exception.
     */
    private void addAuthenticationInterceptor(HttpClientBuilder clientBuilder, HttpClientAuthentication authentication, boolean isProxy) {
        switch (authentication.getScheme()) {
            case PREEMPTIVE_BASIC:
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Adding preemptive Basic Authentication interceptor with user " + authentication.getUserName());
                }

                // No break is needed here: control falls through to the shared break below.
                clientBuilder.addInterceptorLast(new PreemptiveBasicAuthenticationInterceptor(authentication.getUserName(), authentication.getPassword(), isProxy));
            case ANY:
            case NONE:
                break;
            default:
                throw new UnsupportedOperationException(authentication.getScheme() + " authentication is not supported.  Enhance your client.");
        }

    }

    /**
     * Returns the body as a String.
     */
    private BranoviaHttpResponse<String> execute(HttpUriRequest request) throws IOException {
        return this.execute(String.class, request);
    }

    /**
     * The InputStream branch leaves the response open for the caller; every other branch reads the
     * whole body and closes the response before returning.
     */
    private <T> BranoviaHttpResponse<T> execute(Class<T> returnType, HttpUriRequest request) throws IOException {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(request.getMethod() + " " + request.getURI());
        }

        Object body = null;
        int statusCode;
        if (InputStream.class == returnType) {
            boolean shouldBeConsumed = false;
            CloseableHttpResponse response = null;

            try {
                response = this.httpClient.execute(request);
                statusCode = response.getStatusLine().getStatusCode();
                // A missing entity or a 204 status leaves body null, and the response is closed
                // just below.
                if (response.getEntity() != null && statusCode != 204) {
                    body = response.getEntity().getContent();
                    shouldBeConsumed = true;
                    // Only one response fits per thread, so closeInputStreamResponse should run
                    // before the same thread streams another body.
                    this.inputStreamConnectionResponseTL.set(response);
                }
            } catch (IOException e) {
                // If getting the content fails after the response arrived, the response is closed
                // before the error is rethrown; if execute itself fails, response is still null.
                if (response != null) {
                    response.close();
                }

                throw e;
            }

            if (!shouldBeConsumed) {
                response.close();
            }
        } else {
            CloseableHttpResponse response = this.httpClient.execute(request);

            Throwable e = null;
            try {
                statusCode = response.getStatusLine().getStatusCode();
                // The full entity is decoded with the configured charset, then consumed so its
                // connection can go back to the pool.
                if (String.class == returnType && response.getEntity() != null && statusCode != 204) {
                    body = IOUtils.toString(response.getEntity().getContent(), this.getEncoding());
                    EntityUtils.consumeQuietly(response.getEntity());
                } else if (response.getEntity() != null && statusCode != 204) {
                    // Other types are read from the body, as XML where the request asked for it (getXml), else as JSON
                    Header accept = request.getFirstHeader("Accept");
                    // Example: getXml sends "application/xml", which ends with "/xml", so
                    // XmlMapper is used; get(Foo.class, url) sets no Accept header, so the JSON
                    // mapper is used.
                    body = (accept != null && accept.getValue().endsWith("/xml") ? this.xmlParser : this.jsonParser).readValue(response.getEntity().getContent(), returnType);
                    EntityUtils.consumeQuietly(response.getEntity());
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (response != null) {
                    if (e != null) {
                        try {
                            response.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        response.close();
                    }
                }

            }
        }

        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Status: " + this.prettyStatusCode(statusCode) + " Body: " + this.prettyBody(body));
        }

        // When body stayed null, cast returns null, so callers see a null body for 204 or
        // entity-less responses.
        return new BranoviaHttpResponse<>(returnType.cast(body), statusCode);
    }

    /**
     * Example: 404 becomes "404 (Not Found)".
     */
    private String prettyStatusCode(int code) {
        return code + " (" + EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.ENGLISH) + ")";
    }

    /**
     * Text bodies that do not look like JSON log a placeholder message, and any non-String body
     * logs "<binary body>"; a null body is not a String, so it logs that way too.
     */
    private String prettyBody(Object body) {
        String result = "No json body was returned.";
        if (body instanceof String) {
            String stringBody = (String) body;
            if (StringUtils.isNotBlank(stringBody) && this.isJson(stringBody)) { // log only json responses
                // Removes each lone backslash but keeps pairs, so x\"y logs as x"y while a \\ pair
                // stays as written.
                result = stringBody.replaceAll("(?<!\\\\)\\\\(?!\\\\)", "");
            }
        } else {
            result = "<binary body>";
        }

        return result;
    }

    /**
     * A cheap check on the first character only, with no trimming: a body with leading whitespace
     * counts as not JSON.
     */
    private boolean isJson(String str) {
        return str.startsWith("[") || str.startsWith("{");
    }

    /**
     * Closes only the client; a response still held in the thread-local slot is not closed here.
     */
    @Override
    public void close() throws Exception {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Closing Branovia HTTP client");
        }

        this.httpClient.close();
    }

    /**
     * Returns true if this thread had a pending stream response and it was closed, and false if
     * there was nothing to close.
     */
    public boolean closeInputStreamResponse() throws IOException {
        CloseableHttpResponse closeableHttpResponse = this.inputStreamConnectionResponseTL.get();
        if (closeableHttpResponse != null) {
            // The slot is cleared before close, so it is emptied even when closing throws.
            this.inputStreamConnectionResponseTL.remove();
            closeableHttpResponse.close();
            return true;
        } else {
            return false;
        }
    }
}
