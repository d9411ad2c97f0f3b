package com.branovia.utils.parsing.csv;

/**
 * Parses a single CSV record into a specific object type.
 *
 * @param <T> The type of object to be parsed.
 */
public interface CsvRecordParser<T> {

    /**
     * Parses a single CSV record (a line in a typical CSV file) into a specific
     * object based on this implementations specific logic.
     * @param record the fields of the record
     * @return the parsed object
     */
    T parse(String[] record);

}
