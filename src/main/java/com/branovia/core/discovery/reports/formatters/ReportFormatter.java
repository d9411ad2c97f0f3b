package com.branovia.core.discovery.reports.formatters;

import java.io.Closeable;

/**
 * Chained writer for tabular reports. The generator writes titles once, then entries, and closing
 * releases the underlying writer.
 */
public interface ReportFormatter extends Closeable {

    ReportFormatter addTitles(String... titles);

    ReportFormatter addEntry(String... values);

}
