package com.branovia.reports.pdf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

/**
 * Builds a PDF report from data, parameters and a template.
 */
public interface ReportPdfBuilder {
    void buildToFile(Collection<?> dataCollection, Map<String, Object> parameters, InputStream template, File outputDir);
    /**
     * Takes the same inputs as buildToFile, but writes to the given stream instead of a directory.
     */
    void buildToOutputStream(Collection<?> dataCollection, Map<String, Object> parameters, InputStream template, OutputStream stream);
}
