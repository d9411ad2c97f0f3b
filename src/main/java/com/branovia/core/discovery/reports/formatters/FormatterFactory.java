/*
 * Contract for one report output format, keyed by the media type it reports.
 */
package com.branovia.core.discovery.reports.formatters;

import com.google.common.net.MediaType;

import java.io.Writer;

public interface FormatterFactory {

    MediaType supportedFormat();

    ReportFormatter createFormatter(Writer writer);

}
