package com.branovia.core.endpoints.services;

import java.io.InputStream;

/**
 * Imports tags from a CSV stream onto the servers the rows match.
 */
public interface TagImporterService {

    /**
     * Reads tags from CSV and applies them to matching servers
     * @param csv CSV formatted stream
     */
    void importCsv(InputStream csv);

}
