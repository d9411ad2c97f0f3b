/*
 * Spring component with helpers for installation files: an async clean-up of old entries under a
 * directory, a filename check and a SHA-256 digest of a file. cleanUp wraps a directory delete in
 * a consumer and passes it to runOperationOnFilesOverNumberAndOld, which picks which entries
 * receive it. The injected TimeService supplies the current time for the age check, and the
 * injected StringUtils turns digests into hex.
 */
package com.branovia.installations.utils;

import com.branovia.core.time.services.TimeService;
import com.branovia.utils.Pair;
import com.branovia.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class InstallationUtil {

    private static final long MILLIS_IN_DAY = 24L * 60 * 60 * 1000;

    @Autowired
    private StringUtils stringUtils;
    @Autowired
    private TimeService timeService;

    /**
     * Runs on a separate thread, so the caller gets no result, and any failure is only logged.
     */
    @Async
    public void cleanUp(final String logPath, final int numberToStay, final float olderThenDays, Logger log) {
        try {
            Consumer<Path> deleteOperation = (Path path) -> {
                try {
                    // A failed delete is logged per entry and the remaining entries are still
                    // processed.
                    FileUtils.deleteDirectory(path.toFile());
                } catch (IOException e) {
                    log.error("Cannot remove file: " + path.getFileName(), e);
                }
            };

            runOperationOnFilesOverNumberAndOld(logPath, numberToStay, olderThenDays, log, deleteOperation);

        } catch (Exception e) {
            log.error("Installation logs clean up failed", e);
        }

    }

    /**
     * Example: numberToStay 3, olderThenDays 1.5 gives a threshold of 129,600,000 ms; of five
     * entries, the two oldest get the operation only if created more than that long before now.
     */
    void runOperationOnFilesOverNumberAndOld(final String logPath, final int numberToStay, final float olderThenDays, Logger log, Consumer<Path> operation) throws IOException {
        // Now is read once, so every entry is compared against the same instant.
        final long nowMillis = timeService.readCurrentDate().getTime();

        ToLongFunction<Pair<Path, FileTime>> fileTimeAsLong = (pair) -> pair.getSec().toMillis();

        // Newest entries first; the first numberToStay are kept, the rest get the operation once old enough
        try (Stream<Path> files = Files.list(Paths.get(logPath))) {
        files.map(f -> {
            try {
                return new Pair<>(f, (FileTime)Files.getAttribute(f, "creationTime"));
            } catch (IOException e) {
                // Entries with unreadable creation time are dropped before the skip, so they
                // neither count toward numberToStay nor get the operation.
                log.error("Cannot get creation time for file: " + f.getFileName(), e);
                return null;
            }
        })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(fileTimeAsLong).reversed())
                .skip(numberToStay)
                .filter(pathFileTimePair -> (nowMillis - pathFileTimePair.getSec().toMillis()) > olderThenDays * MILLIS_IN_DAY)
                .forEach((f) -> operation.accept(f.getFirst()));
        }
    }

    public boolean inputFilenameIsSane(final String fileName, Logger log) {
        // Any substring "..", even in "a..b", is rejected; a null fileName throws
        // NullPointerException.
        if (fileName.contains("..")) {
            log.warn("Possibly malicious filename requested: " + fileName);
            return false;
        }
        return true;
    }

    public String calculateSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The whole file is loaded into memory before hashing.
        byte[] fileAsBytes = FileUtils.readFileToByteArray(file);
        byte[] digestAsBytes = digest.digest(fileAsBytes);
        return stringUtils.bytesToHex(digestAsBytes);
    }
}
