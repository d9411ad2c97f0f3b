/*
 * Supplies the CSV implementation of the report formatter contract: the factory advertises
 * text/csv with UTF-8 as its format and wraps each caller's Writer in a fresh OpenCSV writer, so
 * each formatter is bound to one output and one report.
 */
package com.branovia.core.discovery.reports.formatters;

import com.google.common.net.MediaType;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

/**
 * A CSV formatter factory. Produces CSV using the default OpenCSV writer settings.
 */
@Component
class CsvFormatterFactory implements FormatterFactory {

    @Override
    public MediaType supportedFormat() {
        return MediaType.CSV_UTF_8;
    }

    @Override
    public ReportFormatter createFormatter(Writer writer) {
        Validate.notNull(writer, "Writer is null");

        return new CsvFormatter(writer);
    }

    class CsvFormatter implements ReportFormatter {

        /**
         * Set to null on close so that a second close does nothing.
         */
        private CSVWriter writer;

        public CsvFormatter(Writer writer) {
            this.writer = new CSVWriter(writer);
        }

        @Override
        public ReportFormatter addTitles(String... titles) {
            writer.writeNext(titles);
            return this;
        }

        @Override
        public ReportFormatter addEntry(String... values) {
            // Each call writes one record, and the values must follow the order of the titles
            // written earlier.
            writer.writeNext(values);
            return this;
        }

        @Override
        public void close() throws IOException {
            if(writer != null) {
                writer.close();
                writer = null;
            }
        }
    }

}
