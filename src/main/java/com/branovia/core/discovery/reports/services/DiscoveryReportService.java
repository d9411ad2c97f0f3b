/*
 * Declares reading discovery reports as byte streams in a chosen media type, by discovery or
 * backend ids.
 */
package com.branovia.core.discovery.reports.services;

import com.google.common.net.MediaType;

import java.io.InputStream;

public interface DiscoveryReportService {
    InputStream readByDiscoveryId(MediaType mediaType, Long discoveryId);
    /**
     * Varargs accepts any number of backend ids, even none.
     */
    InputStream readByBackendIds(MediaType mediaType, Long... backendIds);
}
