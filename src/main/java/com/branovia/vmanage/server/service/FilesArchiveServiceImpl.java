/*
 * Builds a temporary zip from a list of files and folders. archiveFiles gets the target file from
 * TempFileCreatorService and writes entries through createZipFileFromFiles. It deletes
 * filesToDelete in a finally block, so they are removed whether or not zipping succeeds. Folders
 * are walked recursively, and every entry name is built by joinZipPath from the parent entry's
 * name.
 */
package com.branovia.vmanage.server.service;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesArchiveServiceImpl implements FilesArchiveService {

    private static final Logger log = LoggerFactory.getLogger(FilesArchiveServiceImpl.class);

    @Autowired
    private TempFileCreatorService tempFileCreatorService;

    @Override
    public File archiveFiles(List<File> filesToArchive, final boolean flatten, final List<File> filesToDelete, final String prefix) throws IOException {
        // Thrown before a zip is created, so filesToDelete are not deleted in this case.
        if (filesToArchive.isEmpty()) {
            throw new RuntimeException("Files to archive was empty");
        }
        File zipFile;
        try {
            zipFile = tempFileCreatorService.createTempZipFile(prefix);
            log.info("Archiving the following " + filesToArchive);
            createZipFileFromFiles(filesToArchive, zipFile, flatten);
        } finally {
            // Runs even when creating or writing the zip throws; in that case the exception
            // propagates and no zip is returned.
            delete(filesToDelete);
        }
        return zipFile;
    }

    private void delete(List<File> filesToArchive) {
        for (File file : filesToArchive) {
            FileUtils.deleteQuietly(file);
        }
    }

    private ZipOutputStream getZipOutputStream(File zipFile) throws FileNotFoundException {
        FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        return new ZipOutputStream(bufferedOutputStream);
    }

    /**
     * With flatten, a plain file becomes a top-level entry with its own name. Without it, the
     * entry goes under "nginx/" when the absolute path contains "nginx", else under "files/". For
     * example, /var/log/nginx/access.log becomes "nginx/access.log". A folder "logs" holding a.txt
     * yields "logs/a.txt".
     */
    private void createZipFileFromFiles(List<File> files, File zipFile, boolean flatten) throws IOException {
        ZipEntry zipEntry;
        try (ZipOutputStream zipOutputStream = getZipOutputStream(zipFile)) {
            for (File file : files) {
                if (file.isFile()) {
                    if (flatten) {
                        zipEntry = new ZipEntry(file.getName());
                    } else {
                        if (file.getAbsolutePath().contains("nginx")) {
                            zipEntry = new ZipEntry("nginx");
                        } else {
                            zipEntry = new ZipEntry("files");
                        }
                    }
                    writeFileIntoZip(zipOutputStream, zipEntry, file, flatten);
                } else {
                    zipEntry = new ZipEntry(file.getName() + "/");
                    addFolderToZip(file, zipOutputStream, zipEntry);
                }
            }
            // The stream is closed by try-with-resources right after this, which writes the zip's
            // central directory.
            zipOutputStream.flush();
        }
    }

    /**
     * list() returns null for a non-directory or an I/O error; that folder is then skipped
     * silently.
     */
    private void addFolderToZip(File inFolder, ZipOutputStream out, ZipEntry zipEntry) throws IOException {
        String[] files = inFolder.list();
        if (files == null) {
            return;
        }
        for (String fileName : files) {

            File file = new File(inFolder.getPath() + "/" + fileName);
            if (file.isFile()) {
                writeFileIntoZip(out, zipEntry, file, false);
            } else {
                addEntryToZipAndInvokeAddFolderToZip(out, zipEntry, file);
            }
        }
    }

    /**
     * The explicit directory entry keeps empty subfolders in the archive. The next putNextEntry
     * call made during the recursion implicitly closes it.
     */
    private void addEntryToZipAndInvokeAddFolderToZip(ZipOutputStream out, ZipEntry zipEntry, File file) throws IOException {
        //maintain folder entry in zip
        ZipEntry zipEntryForFolder = new ZipEntry(joinZipPath(zipEntry, file) + "/");
        out.putNextEntry(zipEntryForFolder);
        addFolderToZip(file, out, zipEntryForFolder);
        out.closeEntry();
    }

    /**
     * With flatten, the given entry name is used as is; otherwise the file name is appended to it.
     * The entry is closed in finally so the stream can accept the next entry.
     */
    private void writeFileIntoZip(ZipOutputStream out, ZipEntry zipEntry, File file, boolean flatten) throws IOException {

        if (!file.isFile()) {
            log.warn("Failed adding " + file.getAbsolutePath() + " to zip since it's not a file, ignoring");
            return;
        }

        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), 1000)) {
            out.putNextEntry(flatten ? zipEntry : joinZipPath(zipEntry, file));
            ByteStreams.copy(in, out);
        } finally {
            out.closeEntry();
        }
    }

    /**
     * Adds a slash only when needed. For example, "logs/" with a.txt gives "logs/a.txt", and
     * "files" with b.log gives "files/b.log".
     */
    private ZipEntry joinZipPath(ZipEntry zipEntry, File file) {
        StringBuilder entry = new StringBuilder();
        entry.append(zipEntry.getName());
        if (!zipEntry.getName().endsWith("/")) {
            entry.append("/");
        }
        entry.append(file.getName());
        return new ZipEntry(entry.toString());
    }

}
