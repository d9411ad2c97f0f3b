package com.branovia.utils.httpclient.entities;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.impl.DefaultConnectionReuseStrategy;

/**
 * This object contains connection configuration data used when preparing and connecting to http endpoints.
 * It is <b>strongly</b> recommended that you set these configurations according to your personal infra-structure requirements.
 */
@SuppressWarnings("unused")
public final class ConnectionConfigurations {

    private int connectionTimeoutMs = -1;
    private int connectionRequestTimeoutMs = -1;
    private int socketTimeoutMs = 10000;
    private int retries = 3;
    private ConnectionReuseStrategy connectionReuseStrategy = DefaultConnectionReuseStrategy.INSTANCE;
    private int maxConnTotal = 20;
    private int maxConnPerRoute = 2;

    /**
     * Getter of the connection timeout. The desired value will be used as a timeout to retrieve connection from the connection manager.
     * This value is the maximum time an http request spends waiting for a connection to become free.
     * It is recommended to always set this value to a none-negative value, even if just 1.
     * This is way in case of a broken connection being returned by a connection manager, the request won't hang forever and will timeout.<br/>
     * <b>Default value: </b>-1 (which means no timeout is configured for this parameter)
     * @return a positive value defines timeout in milliseconds. Any other value will be translated as infinite timeout.
     */
    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    /**
     * Setter of the connection timeout. The desired value will be used as a timeout to retrieve connection from the connection manager.
     * This value is the maximum time an http request spends waiting for a connection to become free.
     * It is <b>strongly</b> recommended to always set this value to a none-negative value, even if just 1.
     * This is way in case of a broken connection being returned by a connection manager, the request won't hang forever and instead timeout.<br/>
     * @param connectionTimeoutMs the desired connection timeout in milliseconds (any negative value means infinite timeout)
     * @return this builder (for calls chaining)
     */
    public ConnectionConfigurations setConnectionTimeoutMs(int connectionTimeoutMs) {
        this.connectionTimeoutMs = connectionTimeoutMs;
        return this;
    }

    /**
     * Getter of the socket IO timeout. The desired value will be used as a timeout to receive any data from the remote server once a connection is established (later referred as socket).
     * This value is the maximum time an http request spends waiting for data to arrive on the socket.
     * It is recommended to always set this value to a none-negative value, even if just 1.
     * This is way in case of a socket hanging without receiving data, the request won't hang forever and instead timeout.<br/>
     * <b>Default value: </b>10000 (= 10 seconds)
     * @return Socket IO timeout in milliseconds
     */
    public int getSocketTimeoutMs() {
        return socketTimeoutMs;
    }

    /**
     * Setter of the socket IO timeout. The desired value will be used as a timeout to receive any data from the remote server once a connection is established  to it (later referred as socket).
     * This value is the maximum time an http request spend waiting for data to arrive on a socket once the socket has been established.
     * It is <b>strongly</b> recommended to always set this value to a none-negative value, even if just 1.
     * If you need to handle long-polling, it is best to set this value to such high value as additional hardening to the application.
     * This is way in case of a socket hanging without receiving data, the request won't hang forever and instead timeout.<br/>
     * @param socketTimeoutMs the desired connection timeout in milliseconds (any negative value means infinite timeout)
     * @return this builder (for calls chaining)
     */
    public ConnectionConfigurations setSocketTimeoutMs(int socketTimeoutMs) {
        this.socketTimeoutMs = socketTimeoutMs;
        return this;
    }

    /**
     * Getter of the retry mechanism utilized by the connection manager
     * In case of connection fails (e.g. on socket timeout), an additional attempt will be done from scratch on the connection
     * if the retries count is positive. In case the retries count is negative, a single attempt will be made on the url.<br/>
     * Please bear in mind that if your application is targeted to one address and all requests are being sent to the same url
     * you may elect to another refusal mechanism (such as a circuit-breaker) to make sure each unessecary action which can bring
     * down your endpoint is not triggered.<br/>
     * <b>Default value: </b>3 (retries)
     * @return retries count. negative value means no retries are to be made but the request will fail immediately once the first attempt is a failure
     */
    public int getRetries() {
        return retries;
    }

    /**
     * In case of connection fails (e.g. on socket timeout), an additional attempt will be done from scratch on the connection
     * if the retries count is positive. In case the retries count is negative, a single attempt will be made on the url.<br/>
     * Please bear in mind that if your application is targeted to one address and all requests are being sent to the same url
     * you may elect to another refusal mechanism (such as a circuit-breaker) to make sure each unessecary action which can bring
     * down your endpoint is not triggered.<br/>
     *
     * @param retries retries value. negative value means no retries are to be made but the request will fail immediately once the first attempt is a failure
     * @return this builder (for calls chaining)
     */
    public ConnectionConfigurations setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    /**
     * Getter of the reuse mechanism of connections by the connection manager.
     * Some connection managers are configured to reuse connection (especially when doing HTTP KeepAlive) and to do that a strategy should be defined.
     *
     * Unless you have a very good reason to choose otherwise, use {@link org.apache.http.impl.DefaultConnectionReuseStrategy#INSTANCE} option.
     *
     * @return the connection reuse strategy
     */
    public ConnectionReuseStrategy getConnectionReuseStrategy() {
        return connectionReuseStrategy;
    }

    /**
     * Setter of the reuse mechanism of connections by the connection manager
     * Some connection managers are configured to reuse connection (especially when doing HTTP KeepAlive) and to do that a strategy should be defined.
     *
     * Unless you have a very good reason to choose otherwise, use {@link org.apache.http.impl.DefaultConnectionReuseStrategy#INSTANCE} option.
     *
     * @param connectionReuseStrategy The connection reuse strategy to be used
     * @return this builder (for calls chaining)
     */
    public ConnectionConfigurations setConnectionReuseStrategy(ConnectionReuseStrategy connectionReuseStrategy) {
        this.connectionReuseStrategy = connectionReuseStrategy;
        return this;
    }

    /**
     * Getter of the maximum time allowed to wait between a connection is requested and the time it was actually used by an http request
     * This configurable is what allows preventing a potential hang in case a connection which is already in use is returned by the connection manager,
     * leading to a limited time to hang to an http request.
     * Please note that once the connection is acquired, other timeouts will be applied.
     *
     * <b>Default value: </b>-1 (no timeout)
     *
     * @return non-negative value is the maximum allowed time to wait for acquiring a connection, in milliseconds
     */
    public int getConnectionRequestTimeoutMs() {
        return connectionRequestTimeoutMs;
    }

    /**
     * Setter of the maximum time allowed to wait between a connection is requested and the time it was actually used by an http request
     * This configurable is set to allow prevention of potential hang in case a connection which is already in use is returned by the connection manager,
     * leading to a limited time to hang to an http request.
     * It is <b>strongly</b> recommended to always set this value to a positive value!
     * Please note that once the connection is acquired, other timeouts will be applied.
     *
     * @param connectionRequestTimeoutMs non-negative value is the maximum allowed time to wait for acquiring a connection, in milliseconds
     * @return this builder (for calls chaining)
     */
    public ConnectionConfigurations setConnectionRequestTimeoutMs(int connectionRequestTimeoutMs) {
        this.connectionRequestTimeoutMs = connectionRequestTimeoutMs;
        return this;
    }

    /**
     * Getter of the max allowed connections to a single target URL
     *
     * It is recommended that in conjunction with this configurable, you use a Keep-Alive mechanism on the server side,
     * preventing connections to be destroyed in order to improve performance.
     *
     * Please note that considering a change for this value may require adjust of the OS in order to accept more sockets in some cases
     * (also as to the limitations and firewall configuration of the destination server itself).
     *
     * Please make sure you are having your OS configured to allow the max value you set here on any machine running applications which require
     * a lot of connections.
     *
     * <b>Default value:</b> 2
     *
     * @return non-negative max amount of connections allowed per single URL
     */
    public int getMaxConnPerRoute() {
        return maxConnPerRoute;
    }


    /**
     * Setter of the max allowed connections to a single target URL
     *
     * It is recommended that in conjunction with this configurable, you use a Keep-Alive mechanism on the server side,
     * preventing connections to be destroyed in order to improve performance.
     *
     * Please note that considering a change for this value may require adjust of the OS in order to accept more sockets in some cases
     * (also as to the limitations and firewall configuration of the destination server itself).
     *
     * Please make sure you are having your OS configured to allow the max value you set here on any machine running applications which require
     * a lot of connections.
     *
     * Any positive value may be set here. It is recommended to set this value according to Little's theorem, which assert that if we divide the max number of requests this component is consuming by the amount of requests per seconds that can be served by a single connection (which is precisely mapped to a socket by the OS),
     * we can find out what is the required value.
     *
     * @param maxConnPerRoute non-negative max amount of connections allowed per single URL
     * @return this builder (for chaining calls)
     */
    public ConnectionConfigurations setMaxConnPerRoute(int maxConnPerRoute) {
        this.maxConnPerRoute = maxConnPerRoute;
        return this;
    }

    /**
     * State the maximum allowed amount of connections by all routes in total.
     *
     * It is recommended that in conjunction with this configurable, you use a Keep-Alive mechanism on the server side,
     * preventing connections to be destroyed in order to improve performance.
     *
     * Please note that considering a change for this value may require adjust of the OS in order to accept more sockets in some cases
     * (also as to the limitations and firewall configuration of the destination server itself).
     *
     * Please make sure you are having your OS configured to allow the max value you set here on any machine running applications which require
     * a lot of connections.
     *
     * Any positive value may be set here. It is recommended to set this value according to Little's theorem, which assert that if we divide the max number of requests this component is consuming by the amount of requests per seconds that can be served by a single connection (which is precisely mapped to a socket by the OS),
     * we can find out what is the required value.
     *
     * <b>Default value:</b> 20
     *
     * @return non-negative value specifies the maximum amount of connections allowed in total
     */
    public int getMaxConnTotal() {
        return maxConnTotal;
    }

    /**
     * State the maximum allowed amount of connections by all routes in total.
     *
     * It is recommended that in conjunction with this configurable, you use a Keep-Alive mechanism on the server side,
     * preventing connections to be destroyed in order to improve performance.
     *
     * Please note that considering a change for this value may require adjust of the OS in order to accept more sockets in some cases
     * (also as to the limitations and firewall configuration of the destination server itself).
     *
     * Please make sure you are having your OS configured to allow the max value you set here on any machine running applications which require
     * a lot of connections.
     *
     * Any positive value may be set here. It is recommended to set this value according to Little's theorem, which assert that if we divide the max number of requests this component is consuming by the amount of requests per seconds that can be served by a single connection (which is precisely mapped to a socket by the OS),
     * we can find out what is the required value.
     *
     * @param maxConnTotal non-negative value specifies the maximum amount of connections allowed in total
     * @return this builder (for calls chaining)
     */
    public ConnectionConfigurations setMaxConnTotal(int maxConnTotal) {
        this.maxConnTotal = maxConnTotal;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConnectionConfigurations{");
        sb.append("connectionTimeoutMs=").append(connectionTimeoutMs);
        sb.append(", socketTimeoutMs=").append(socketTimeoutMs);
        sb.append(", connectionRequestTimeoutMs=").append(connectionRequestTimeoutMs);
        sb.append(", retries=").append(retries);
        sb.append('}');
        return sb.toString();
    }
}
