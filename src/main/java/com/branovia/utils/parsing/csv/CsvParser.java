package com.branovia.utils.parsing.csv;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CsvParser is used to parse CSV streams into specific java objects that follow
 * the domain model of a problem domain.
 *
 * The parser iterates over the stream records parsing each one individually. Each parsed
 * record is then converted into a custom object to add to the parsers result using a
 * provided CsvRecordParser instance.
 *
 * @param <T> The type of object to be parsed.
 */
public class CsvParser<T> {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Parses a supplied CSV stream using the supplied CsvRecordParser to convert each
     * parsed record into a specific object.
     * @param csv the stream of csv data to parse into a list of records
     * @param recordParser the parser used to parse individual records into objects.
     * @return the parsed objects, one per record
     */
    public List<T> parse(InputStream csv, CsvRecordParser<T> recordParser) {

        if(csv == null) {
            throw new IllegalArgumentException("Cannot parse the CSV since it was not provided");
        }

        if(recordParser == null) {
            throw new IllegalArgumentException("Cannot parse the CSV since a CSV record " +
                    "parser was not provided");
        }

        List<T> result = new LinkedList<>();

        // Closing the reader also closes the supplied stream, and the bytes are decoded with the
        // platform default charset.
        try(CSVReader reader = new CSVReader(new InputStreamReader(csv))) {
            String[] record;
            while ((record = reader.readNext()) != null) {
                // Results keep stream order; runtime exceptions from the record parser propagate.
                result.add(recordParser.parse(record));
            }
        } catch (IOException ex) {
            // Any IOException from reading or closing ends up here and is logged and rethrown
            // unchecked, so the caller never receives a partial list.
            logger.warn("Failed to close CSVReader", ex);
            throw new UncheckedIOException("Failed to parse the CSV stream", ex);
        }
        return result;
    }

}
