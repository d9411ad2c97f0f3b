/*
 * Builds discovery reports either for one discovery or for a set of backends by handing the report
 * template a data provider whose page reads call the discovery service. Both entry points validate
 * their input, run in a read-only transaction, sort rows by endpoint name, and log and then
 * rethrow any runtime failure.
 */
package com.branovia.core.discovery.reports.services;

import com.google.common.net.MediaType;
import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;
import com.branovia.core.discovery.backend.services.BackendDiscoveryService;

import java.io.InputStream;
import java.util.Arrays;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class DiscoveryReportServiceImpl implements DiscoveryReportService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BackendDiscoveryService discoveryService;

    @Autowired
    private ReportGeneratorTemplate reportGeneratorTemplate;

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public InputStream readByDiscoveryId(MediaType format, final Long discoveryId) {
        // These checks run before the try block, so invalid arguments are thrown without reaching
        // the error log.
        Validate.notNull(discoveryId, "Discovery ID is null");
        Validate.notNull(format, "Discovery format is null");

        if (logger.isDebugEnabled()) {
            logger.debug("Generate discovery report by ID: {} ({})", discoveryId, format);
        }

        try {
            // A page size of Integer.MAX_VALUE asks for all matching rows in the first page, which
            // the provider reads as soon as it is constructed.
            return reportGeneratorTemplate.generateReport(format, new ReportGeneratorTemplate.DataProvider(Integer.MAX_VALUE,
                    getDefaultSort()) {
                @Override
                protected Page<BackendDiscoveryEntry> readPage(Pageable pageable) {
                    return discoveryService.readByDiscoveryId(discoveryId, pageable);
                }
            });
        } catch (RuntimeException ex) {
            // This also catches the IllegalStateException the template throws for I/O failures and
            // the IllegalArgumentException raised for an unsupported format.
            logger.error("Failed to generate report by discovery ID " + discoveryId, ex);
            throw ex;
        }
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public InputStream readByBackendIds(MediaType format, final Long... backendIds) {
        Validate.notNull(format, "Discovery format is null");
        Validate.notEmpty(backendIds, "Backend ID array is null or empty");
        Validate.noNullElements(backendIds, "Backend ID array contains null elements");

        if (logger.isDebugEnabled()) {
            logger.debug("Generate discovery report by ID: {} ({})", Arrays.toString(backendIds), format);
        }

        try {

            return reportGeneratorTemplate.generateReport(format, new ReportGeneratorTemplate.DataProvider(Integer.MAX_VALUE,
                    getDefaultSort()) {
                @Override
                protected Page<BackendDiscoveryEntry> readPage(Pageable pageable) {
                    // The ID list is rebuilt for each page request from the varargs array captured
                    // by the anonymous provider, so that array must not change during generation.
                    return discoveryService.readByBackendIds(Arrays.asList(backendIds), pageable);
                }
            });
        } catch (RuntimeException ex) {
            logger.error("Failed to generate report by backend IDs " + Arrays.toString(backendIds), ex);
            throw ex;
        }
    }

    private Sort getDefaultSort() {
        // Sorted ascending by endpoint name, so rows come out in the order of the first report
        // column.
        return Sort.by(new Sort.Order(Sort.Direction.ASC, "endpointName"));
    }

}
