/*
 * Moves files through a remote folder tree through a RemoteFileOps handle. The tree has one
 * subfolder per data type under a base folder. Uploads are written under a "_"-prefixed name and
 * then renamed, so a half-written file never carries its final name. Downloads list the type
 * folder and pick the matching file with the highest numeric second "_" token. When a known
 * version is passed and matches the version in the name, nothing is copied. A stream download goes
 * through a temp file and retries once when the chosen remote file has vanished.
 */
package com.branovia.es.connector.channel;

import com.google.common.base.Optional;
import com.branovia.RemoteFileOps;
import com.branovia.es.exceptions.RemoteFileNotFoundException;
import com.branovia.utils.KeyedComparable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSessionChannel implements Channel {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Marks files still being uploaded. A name starting with "_" is not matched by receiveInternal
     * unless the requested name also starts with "_".
     */
    private static char IN_PROGRESS_PREFIX = '_';
    private RemoteFileOps remoteFileOps;
    private String remoteBaseFolder;
    private char dirSeparator;


    public FileSessionChannel(RemoteFileOps remoteFileOps, String remoteBaseFolder, char dirSeparator) {
        this.remoteFileOps = remoteFileOps;
        this.remoteBaseFolder = remoteBaseFolder;
        this.dirSeparator = dirSeparator;
    }


    @Override
    public String send(File localFile, DataType dataType, Optional<String> dataName) throws IOException {
        String remoteName = getRemoteName(dataName);
        String remoteResourceName = IN_PROGRESS_PREFIX + remoteName;
        String remoteAbsPath = getRemoteResourcePath(dataType, remoteResourceName);

        logger.trace("Before copyFileToRemote");
        remoteFileOps.copyFileToRemote(localFile.getAbsolutePath(), remoteAbsPath);
        logger.trace("After copyFileToRemote");
        String finalRemoteAbsPath = getRemoteResourcePath(dataType, remoteName);

        logger.trace("Before renameRemoteFile");
        remoteFileOps.renameRemoteFile(remoteAbsPath, finalRemoteAbsPath);
        logger.trace("After renameRemoteFile");

        return remoteName;
    }

    protected String getRemoteName(Optional<String> dataName) {
        String remoteName;
        if (dataName.isPresent()) {
            remoteName =  dataName.get();
        } else {
            // Used when no name is given, so two sends in the same millisecond get the same name.
            remoteName = "cmd_" + System.currentTimeMillis();
        }
        return remoteName;
    }

    private String getRemoteResourcePath(DataType dataType, String remoteResourceName) {
        String baseDir = getRemoteBaseDir(dataType);
        return baseDir + remoteResourceName;
    }

    /**
     * For a base "/base", separator '/' and a type string "t", this gives "/base/t/", with a
     * trailing separator that callers append names to.
     */
    private String getRemoteBaseDir(DataType dataType) {
        return remoteBaseFolder + dirSeparator + dataType.getDataType() + dirSeparator;
    }

    @Override
    public String receive(DataType dataType, String dataName, OutputStream out, Long fileVersion) throws IOException {
        // The download lands in a temp file and is then copied to the stream. If the version
        // matched, the empty temp file is copied, so the stream receives zero bytes. The finally
        // block deletes the temp file even on failure.
        File tmp = File.createTempFile("receiveTmp",".dat");
        try {
            String fileName = receive(dataType, dataName, tmp, fileVersion);
            FileUtils.copyFile(tmp,out);
            return fileName;
        } finally {
            tmp.delete();
        }
    }

    /**
     * Retries exactly once after RemoteFileNotFoundException, which covers a file replaced between
     * listing and copying. A second failure propagates to the caller.
     */
    private String receive(DataType dataType, final String dataName, File out, Long fileVersion) throws IOException {
        try {
            return receiveInternal(dataType, dataName, out, fileVersion);
        } catch (RemoteFileNotFoundException e) {
            logger.debug("Failed to find a {} file, but trying again", dataName);
        }
        return receiveInternal(dataType, dataName, out, fileVersion);
    }

    /**
     * Tokens come from StringUtils.split on "_", which drops empty tokens, so the key and version
     * are read correctly only when dataName itself contains no "_".
     */
    private String receiveInternal(DataType dataType, final String dataName, File out, Long currentFileVersion)
            throws IOException {
        Collection<? extends RemoteFileOps.FileRecord> files = remoteFileOps.listDirectory(getRemoteBaseDir(dataType));
        List<KeyedComparable<RemoteFileOps.FileRecord, BigDecimal>> validFiles = new ArrayList<>();
        for (RemoteFileOps.FileRecord f : files) {
            // A name matches when it equals dataName or continues with "_", so "status.bin" also
            // matches "status.bin_12_3".
            if (f.getName().equals(dataName) || f.getName().startsWith(dataName + "_")) {
                try {
                    validFiles.add(new KeyedComparable<RemoteFileOps.FileRecord, BigDecimal>(f) {
                        @Override
                        protected BigDecimal getKey() {
                            BigDecimal ret = BigDecimal.ZERO;
                            if (this.getObj().getName().length() > dataName.length() + 1) {
                                String[] split = FileSessionChannel.this.split(obj.getName());
                                ret = new BigDecimal(split[1]);
                            }
                            return ret;
                        }
                    });
                } catch (NumberFormatException ignored) {
                    // File name is not well formatted, ignore
                }
            }
        }
        // No file equals dataName or starts with dataName followed by "_".
        if (validFiles.size() == 0) {
            throw new RemoteResourceNotFoundException(dataName);
        }
        // Takes the highest key, so "status.bin_12_3" wins over "status.bin_9_5".
        RemoteFileOps.FileRecord latest = Collections.max(validFiles).getObj();
        String latestFileName = latest.getName();
        String[] split = split(latestFileName);
        // Only a three-token name carries a version, such as 3 in "status.bin_12_3". Without a
        // known version the file is always copied.
        if (currentFileVersion != null && split.length == 3) {
            Long remoteFileVersion = Long.parseLong(split[2]);
            if (currentFileVersion.equals(remoteFileVersion)) {
                // Same version as the caller already has, so the copy is skipped and out is left
                // untouched.
                return latestFileName;
            } else if (currentFileVersion > remoteFileVersion) {
                // A remote version older than the known one is only logged, and the file is still
                // copied below.
                logger.warn("Last retrieved version of status file is bigger then the current one {} > {}"
                        , currentFileVersion, remoteFileVersion);
            }
        }

        String remoteResource = getRemoteResourcePath(dataType, latestFileName);
        try {
            remoteFileOps.copyFileFromRemote(remoteResource, out.getAbsolutePath());
            return latestFileName;
        } catch (RemoteFileNotFoundException e) {
            // Re-lists the folder only to log what exists right now; the original exception is
            // then rethrown for the retry in receive.
            files = remoteFileOps.listDirectory(getRemoteBaseDir(dataType));
            logger.debug("Couldn't find file {} - the updated files list for this moment is {}"
                    , remoteResource, files);
            throw e;
        }
    }

    private String[] split(String name) {
        return StringUtils.split(name, "_");
    }

    @Override
    public void close() throws IOException {
        try {
            remoteFileOps.close();
        } catch (IOException ex) {
            logger.error("Failed to close remoteFileOps", ex);
            throw ex;
        }
    }

}
