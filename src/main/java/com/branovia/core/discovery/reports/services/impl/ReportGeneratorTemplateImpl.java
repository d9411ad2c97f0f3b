/*
 * Renders a discovery report fully in memory. It obtains a formatter for the requested media type
 * over a StringWriter, writes a fixed 13-column title row, then writes one row per entry pulled
 * from the data provider and returns the text as a byte stream. Yes/No columns are derived from
 * Boolean and enum fields, and I/O failures surface as an unchecked exception.
 */
package com.branovia.core.discovery.reports.services.impl;

import com.google.common.net.MediaType;
import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;
import com.branovia.core.discovery.reports.formatters.FormatterLocator;
import com.branovia.core.discovery.reports.formatters.ReportFormatter;
import com.branovia.core.discovery.reports.services.ReportGeneratorTemplate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReportGeneratorTemplateImpl implements ReportGeneratorTemplate {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FormatterLocator reportFormatterLocator;

    @Override
    public InputStream generateReport(MediaType format, DataProvider dataProvider) {
        try {
            try (StringWriter writer = new StringWriter(); 
                    ReportFormatter formatter = reportFormatterLocator.get(format, writer);) {

                // titles
                writeTitles(formatter);

                // entries
                int lineCounter = 0;
                // Iterating drives the provider, which may fetch further pages from the service as
                // earlier ones run out.
                for (BackendDiscoveryEntry entry : dataProvider) {
                    writeEntry(formatter, entry);
                    // Counts data rows only: for three entries the log says 3, while the output
                    // holds four rows including the titles.
                    lineCounter++;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Report is ready, contains {} lines", lineCounter);
                }

                // compose an input stream
                writer.flush(); // sanity
                // getBytes uses the platform default charset, not necessarily the UTF-8 named by
                // the media type.
                return new ByteArrayInputStream(writer.toString().getBytes());
            }
        } catch (IOException ex) { // closing a string writer can throw
            // Closing the formatter is declared to throw IOException; it is wrapped so that
            // callers deal only with unchecked exceptions.
            throw new IllegalStateException("Failed to generate report", ex);
        }
    }

    private void writeTitles(ReportFormatter formatter) {
        formatter.addTitles("Server Name", "Server Hostname", "Server IP", "Management Tool", "Deployed?",
                "Console Name", "Console Hostname/Address", "Policy Group(s)", "Agent version", "Is agent virtual?",
                "Connected to console?", "Ok?", "What's not ok?");
    }

    private void writeEntry(ReportFormatter formatter, BackendDiscoveryEntry reportEntry) {
        // Values must stay in the same order as the titles in writeTitles, one per column.
        formatter.addEntry(
                /* "Server Name" */reportEntry.getEndpointName(),
                /* "Server Hostname" */reportEntry.getEndpointHost(),
                /* "Server IP" */reportEntry.getEndpointIp(),
                /* "Management Tool" */reportEntry.getToolName(),
                /* "Deployed?" */toYesNo(reportEntry.isDeployed()),
                /* "Console Name" */reportEntry.getBackendName(),
                /* "Console Hostname/Address" */reportEntry.getBackendHost(),
                /* "Policy Group(s)" */reportEntry.getPolicyGroups(),
                /* "Agent version" */reportEntry.getAgentVersion(),
                /* "Is agent virtual?" */toYesNo(reportEntry.getAgentVirtualLevel()),
                /* "Connected to console?" */toYesNo(reportEntry.isConnectedToBackend()),
                /* "Ok?" */toYesNo(reportEntry.isAgentOk()),
                /* "What's not ok?" */reportEntry.getAgentStatusReason());
    }

    private String toYesNo(Boolean value) {
        if (value == null) {
            // Null means unknown and is passed through rather than turned into "No".
            return null;
        }

        return value ? "Yes" : "No";
    }

    private String toYesNo(BackendDiscoveryEntry.AgentVirtualLevel value) {
        if (value == null) {
            return null;
        }

        switch (value) {
        case MANAGED:
            return "Yes";
        case UNMANAGED:
            return "No";
        default:
            // Any other level yields an empty string, unlike null input, which yields null.
            return "";
        }
    }

}
