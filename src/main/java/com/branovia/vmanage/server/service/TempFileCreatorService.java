/*
 * Creates temporary files in the JVM's temp directory and marks each one for deletion when the JVM
 * exits. Zip archives get a readable name built from a prefix and the current UTC time taken from
 * TimeService.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.time.services.TimeService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TempFileCreatorService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private TimeService timeService;

    public File getTempFolderPath() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    public File createTempZipFile(String prefix) throws IOException {
        // A null or empty prefix becomes "Archive-"; otherwise a dash is appended, so prefix logs
        // gives a name of the form logs-<timestamp>-UTC.zip.
        if (prefix != null && !prefix.isEmpty()) {
            prefix = prefix + "-";
        } else {
            prefix = "Archive-";
        }
        // Hyphens stand in for colons so that the name stays valid on file systems that reject
        // colons; milliseconds make two archives within the same second get different names.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss-SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = formatter.format(timeService.readCurrentDate());
        String archiveFilename = prefix + timestamp + "-UTC.zip";
        File zipFile = new File(getTempFolderPath(), archiveFilename);
        // Fall back to a system-assigned name if the timestamped file cannot be created
        if (!zipFile.createNewFile()) {
            logger.warn("Failed to create temporary log package file {}, reverting to use system-assigned temp file name", zipFile);
            // createNewFile returns false when the name is already taken; the fallback keeps the
            // prefix and lets File.createTempFile add its own unique part before .zip.
            zipFile = File.createTempFile(prefix, ".zip");
        }
        zipFile.deleteOnExit();
        return zipFile;
    }

    public File createTempFile(String prefix) throws IOException {
        File tempFile = File.createTempFile(prefix, ".tmp");
        tempFile.deleteOnExit();
        return tempFile;
    }
}
