package com.branovia.utils.httpclient.strategies;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 * The retry interval is instance state written by retryRequest and read by getRetryInterval, so it
 * reflects the last 429 this instance handled.
 */
public final class ServiceUnavailableRetryStrategyImpl implements ServiceUnavailableRetryStrategy {
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final int DEFAULT_RETRY_INTERVAL_MS = 1000;
    private static final int TOO_MANY_REQUESTS_HTTP_CODE = 429;
    private static final String RETRY_AFTER_HEADER_NAME = "Retry-After";

    private int maxRetries = 1;
    private long retryIntervalMs = DEFAULT_RETRY_INTERVAL_MS;

    /**
     * Instantiates a new Service unavailable retry strategy with a default maximum number of retries set to 3 and
     * retry interval set to 1000 ms.
     */
    public ServiceUnavailableRetryStrategyImpl() {
        this(DEFAULT_MAX_RETRIES, DEFAULT_RETRY_INTERVAL_MS);
    }

    /**
     * Instantiates a new Service unavailable retry strategy.
     *
     * @param maxRetries    Service unavailable retry max count
     * @param retryInterval Service unavailable retry interval in milliseconds
     */
    public ServiceUnavailableRetryStrategyImpl(final int maxRetries, final int retryInterval) {
        // Zero or negative values throw IllegalArgumentException.
        Args.positive(maxRetries, "Max retries");
        Args.positive(retryInterval, "Retry interval");

        this.maxRetries = maxRetries;
        this.retryIntervalMs = retryInterval;
    }

    @Override
    public boolean retryRequest(final HttpResponse response, final int executionCount, final HttpContext context) {
        boolean shouldRetry = false;

        // With maxRetries 3, executions 1 to 3 may be retried, so a request runs at most four
        // times.
        if (executionCount <= maxRetries) {
            //http status codes that should cause a retry
            switch (response.getStatusLine().getStatusCode()) {
                //based on server response we might try to change the interval
                case TOO_MANY_REQUESTS_HTTP_CODE: {
                    // Each 429 resets the interval to 1000 ms (not the constructor's interval)
                    // before reading Retry-After. A 503 leaves the interval unchanged.
                    updateRetryInterval(response);
                    shouldRetry = true;
                    break;
                }
                case HttpStatus.SC_SERVICE_UNAVAILABLE: {
                    shouldRetry = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        return shouldRetry;
    }

    @Override
    public long getRetryInterval() {
        return retryIntervalMs;
    }

    private void updateRetryInterval(final HttpResponse response) {

        //make sure we set to default value before trying to update
        retryIntervalMs = DEFAULT_RETRY_INTERVAL_MS;

        Header[] retryAfterHeadersValues = response.getHeaders(RETRY_AFTER_HEADER_NAME);

        //"Retry-After" header might have been sent by server with the 503,429 response code
        //for example: [Retry-After: 10]
        //Note: the "Retry-After" response header can contain either a date indicating when you can retry, or a delta-seconds value.
        if (ArrayUtils.isNotEmpty(retryAfterHeadersValues)) {
            try {
                // Only the first Retry-After header counts, read as delta-seconds: "Retry-After:
                // 10" gives 10000 ms. A date value fails parsing and leaves 1000 ms.
                retryIntervalMs = Integer.parseInt(retryAfterHeadersValues[0].getValue()) * 1000;
            } catch (NumberFormatException e) {
                //not a delta-seconds value, keep the default interval
            }
        }
    }


}
