/*
 * Writes each prediction data object as a JSON file under a configured local directory. Each file
 * goes into a subfolder named by the current date in UTC. Disk use is kept under a size limit.
 * When the formatted date changes, save first packs every existing subfolder into a .tar.gz file
 * beside it and deletes the folder, then creates the new folder and writes the file. Every 10000th
 * save, starting with the first, runs cleanUp, which deletes the oldest files beyond the limit and
 * then removes empty subfolders other than the current one.
 */
package com.branovia.pg.prediction.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.time.services.TimeService;
import com.branovia.pg.prediction.data.dtos.CoreServerIdAware;
import com.branovia.pg.prediction.data.dtos.ReadinessPredictionDataDto;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class PredictionDataLocalStorageUtil {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String EXT = ".tar.gz";

    private static final int MB_TO_BYTE_FACTOR = 1048576; // 1MB;

    /**
     * Cleanup runs when the old counter value is a multiple of this, so on saves 1, 10001, 20001
     * and so on.
     */
    private static final int CLEAN_UP_ON_RECORDS = 10000;

    /**
     * Root directory for all output; when blank, save returns without writing anything.
     */
    private String localPath = null;

    /**
     * Null until the first save, so the first save always sees a changed name and archives any
     * subfolders left in the root.
     */
    private String currentFolder = null;

    /**
     * Stays null when no pattern is configured; the folder name is then empty and files land
     * directly in the root directory.
     */
    private SimpleDateFormat dateFormat = null;

    private final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Sequence in each file name, so two saves for the same server in the same millisecond still
     * get distinct names.
     */
    private final AtomicInteger idx = new AtomicInteger(1);

    private final AtomicInteger cleanUpCounter = new AtomicInteger(0);

    /**
     * Zero or below turns off size-based cleanup entirely.
     */
    private float sizeLimitMb;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private TimeService timeService;

    @PostConstruct
    public void init() {
        // A failure while reading the properties is only logged, so the bean still starts with
        // whatever fields were set before it.
        try {
            this.localPath = this.branoviaProperties.getPredictionDataCollectionLocalPath();
            this.sizeLimitMb = this.branoviaProperties.getPredictionDataCollectionSizeLimitMb();
            String dateFormatString = this.branoviaProperties.getPredictionDataFileDateFormat();
            if (StringUtils.isNotBlank(dateFormatString)) {
                this.dateFormat = new SimpleDateFormat(this.branoviaProperties.getPredictionDataFileDateFormat());
                // Formatting in UTC keeps folder names independent of the host's time zone.
                this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
        } catch (Exception e) {
            log.error("Failed to initialize", e);
        }
    }

    @Override
    protected void finalize() throws IOException {
        // Packs all remaining subfolders, the current one included, when the object is finalized.
        archiveFolders();
    }

    public synchronized void save(CoreServerIdAware dataDto) {
        if (StringUtils.isBlank(this.localPath)) {
            log.debug("Prediction data local path is not set");
            return;
        }

        String prefix = dataDto instanceof ReadinessPredictionDataDto ? "rdy-" : "";

        try {
            createOutputFolderIfChanged();
            // For example, a readiness object from server 42 at time 5000 with sequence 3 becomes
            // "rdy-42-5000-3.json".
            String entryName = prefix + dataDto.getCoreServerId() + "-" + this.timeService.readCurrentTimeMs() + "-"
                    + this.idx.getAndIncrement() + ".json";
            byte[] dataAsBytes = jsonMapper.writeValueAsBytes(dataDto);
            Files.write(Paths.get(this.localPath, this.currentFolder, entryName), dataAsBytes);
        } catch (IOException e) {
            log.error("Cannot save prediction data", e);
        } finally {
            // This sits in finally, so the counter advances and cleanup can trigger even when the
            // write failed. getAndIncrement returns the old value, so the first save (counter 0)
            // triggers cleanup.
            if (this.sizeLimitMb > 0 && this.cleanUpCounter.getAndIncrement() % CLEAN_UP_ON_RECORDS == 0) {
                cleanUp();
            }
        }
    }

    private void createOutputFolderIfChanged() throws IOException {
        String dateAsString = getDateAsString();
        // A new folder is used only when the formatted date differs from the last one; with a day
        // pattern such as yyyy-MM-dd, that happens once per day.
        if (!Objects.equals(dateAsString, this.currentFolder)) {
            // Every subfolder present, the previous day's included, is packed before the new
            // folder is created, so the folder about to be written to is not archived.
            archiveFolders();
            createFolder(dateAsString);
        }
    }

    private void createFolder(String dateAsString) throws IOException {
        this.currentFolder = dateAsString;
        Path currentFolderPath = Paths.get(localPath, dateAsString);

        if (!Files.exists(currentFolderPath)) {
            Files.createDirectory(currentFolderPath);
        }
    }

    private String getDateAsString() {
        if (this.dateFormat == null) {
            return "";
        }

        return dateFormat.format(this.timeService.readCurrentDate());
    }

    @Async
    public void cleanUp() {
        try {
            Consumer<Path> deleteOperation = (path) -> {
                try {
                    log.info("Cleaning-up file: {}", path.getFileName());
                    path.toFile().delete();
                } catch (Exception e) {
                    log.error("Cannot remove file: " + path.getFileName(), e);
                }
            };

            // Old files are deleted first, then the folders those deletions left empty. The
            // current folder is excluded because writes still go there.
            runOperationOnFilesOverSize(this.localPath, this.sizeLimitMb, this.log, deleteOperation);
            cleanEmptyDirs(this.localPath, this.currentFolder);
        } catch (Exception e) {
            log.error("Installation logs clean up failed", e);
        }
    }

    /**
     * Looks only one level below path. A directory whose name equals exclude, ignoring case, is
     * kept even when empty.
     */
    void cleanEmptyDirs(String path, String exclude) throws IOException {
        try (Stream<Path> entries = Files.list(Paths.get(path))) {
            entries
                .filter(entry -> Files.isDirectory(entry))
                .filter(p -> !p.getFileName().toString().equalsIgnoreCase(exclude))
                .filter(this::dirIsEmpty)
                .forEach(emptyDir -> emptyDir.toFile().delete());
        }
    }

    /**
     * Keeps the newest files up to 90% of the limit and passes every older file to operation. For
     * example, with 100 MB the limit is 104857600 minus 10%, which is 94371840 bytes. Files of 50,
     * 40 and 30 MB, newest first, give running totals of 52428800, 94371840 and 125829120. Only
     * the oldest, 30 MB file exceeds the limit, so only it is passed on.
     */
    void runOperationOnFilesOverSize(String logPath, float sizeToStayMb, Logger log, Consumer<Path> operation) {
        ToLongFunction<Pair<Path, FileTime>> fileTimeAsLong = pair -> pair.getSec().toMillis();
        long sizeToStayBytesDef = (long) (sizeToStayMb * MB_TO_BYTE_FACTOR);
        long sizeToStayBytes = sizeToStayBytesDef - (sizeToStayBytesDef / 10); // convert to bytes and reduce by 10% as buffer
        // A one-element array lets the filter lambda add to the total. The running sum is
        // meaningful only because the stream is already sorted when it reaches that filter.
        long[] cumulativeSize = {0};
        try (Stream<Path> files = getRecursiveFileStream(Paths.get(logPath))) {
            files
                .map((f) -> {
                    try {
                        return new Pair<>(f, (FileTime)Files.getAttribute(f, "creationTime"));
                    } catch (IOException e) {
                        log.error("Cannot get creation time for file: " + f.getFileName(), e);
                        // Files whose creation time cannot be read are dropped here, so they are
                        // never passed to the operation.
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(fileTimeAsLong).reversed()) //most recently created files first
                .filter(pathFileTimePair -> {
                    try {
                        cumulativeSize[0] += Files.size(pathFileTimePair.getFirst());
                        // The file that first pushes the total over the limit is itself passed on,
                        // as is every file after it.
                        return cumulativeSize[0] > sizeToStayBytes;
                    } catch (Exception e) {
                        log.error("Cannot get size for file: " + pathFileTimePair.getFirst().getFileName(), e);
                        // A file whose size cannot be read counts as over the limit and is passed
                        // on.
                        return true;
                    }
                })
                .forEach(f -> operation.accept(f.getFirst()));
        }
    }

    /**
     * Descends into subdirectories and yields only non-directory entries. A directory that cannot
     * be listed contributes nothing instead of failing the whole stream.
     */
    private Stream<Path> getRecursiveFileStream(Path path) {
        try {
            return Files.list(path).flatMap(p -> Files.isDirectory(p) ?
                    getRecursiveFileStream(p) : Stream.of(p));
        } catch (IOException e) {
            log.error("Failed to get file list", e);
        }

        return Stream.of();
    }

    /**
     * Each subdirectory of the root is packed into a .tar.gz file in the root and deleted only if
     * packing returns true. An error on one directory is logged so the rest are still processed.
     */
    private void archiveFolders() throws IOException {
        try (Stream<Path> entries = Files.list(Paths.get(localPath))) {
            entries
                .filter(entry -> Files.isDirectory(entry))
                .forEach( dir -> {
                    try {
                        Path dirPath = Paths.get(localPath, dir.getFileName().toString());
                        if (createTarGzipFromFolder(dirPath)) {
                            FileUtils.deleteDirectory(dirPath.toFile());
                        }
                    } catch(Exception e) {
                        log.error("Failed to compress folder: " + dir.toString(), e);
                    }
                });
        }
    }

    /**
     * Returns false without writing anything when source is not a directory; otherwise returns
     * true once the archive is finished.
     */
    private boolean createTarGzipFromFolder(Path source) throws IOException {
        if (!Files.isDirectory(source)) {
            log.warn("Path has to be a directory: {}", source);
            return false;
        }

        String tarFileName = source.getFileName().toString() + EXT;
        if (Files.exists(Paths.get(source.getParent().toString(), tarFileName))) {
            tarFileName = source.getFileName().toString() + "-" + this.timeService.readCurrentTimeMs() + EXT;
        }
        // An existing archive with the same name is kept, and the new one gets a time suffix. The
        // streams close in reverse order: tar first, then gzip, then the file.
        try (
                OutputStream fOut = Files.newOutputStream(Paths.get(source.getParent().toString(), tarFileName));
                BufferedOutputStream buffOut = new BufferedOutputStream(fOut);
                GzipCompressorOutputStream gzOut = new GzipCompressorOutputStream(buffOut);
                TarArchiveOutputStream tOut = new TarArchiveOutputStream(gzOut)
        ) {

            // Entry names are relative to source, so the archive holds the files without the
            // folder name as a leading path.
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    // only copy files, no symbolic links
                    if (attributes.isSymbolicLink()) {
                        return FileVisitResult.CONTINUE;
                    }

                    // get filename
                    Path targetFile = source.relativize(file);

                    try {
                        TarArchiveEntry tarEntry = new TarArchiveEntry(file.toFile(), targetFile.toString());
                        tOut.putArchiveEntry(tarEntry);

                        // copy file to TarArchiveOutputStream
                        Files.copy(file, tOut);

                        tOut.closeArchiveEntry();
                    } catch (IOException e) {
                        // A file that fails is logged and skipped. The archive continues, and the
                        // method still returns true, so the folder is deleted afterwards.
                        log.error("Unable to tar.gz : " + file, e);
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    log.error("Unable to tar.gz : " + file, e);
                    return FileVisitResult.CONTINUE;
                }
            });

            // finish writes the tar end-of-archive records before the try block closes the
            // streams.
            tOut.finish();
        }

        return true;
    }

    /**
     * Returns false for non-directories and for directories that cannot be opened, so neither is
     * ever deleted as empty.
     */
    private boolean dirIsEmpty(Path path) {
        if (Files.isDirectory(path)) {
            try (DirectoryStream<Path> directory = Files.newDirectoryStream(path)) {
                return !directory.iterator().hasNext();
            } catch (Exception e) {
                log.error("Failed to open directory: " + path, e);
            }
        }

        return false;
    }
}
