/*
 * Performs install-time file operations inside one temporary directory on a Unix host through a
 * RemoteFileOps. Every remote path is formed as the directory, a slash and the file name. Running
 * and cleaning up programs is delegated to a UnixSharedInstallUtils built with this object and the
 * resolved directory. The constructor falls back to a fixed default directory when the requested
 * one is not found, and does not check that the default exists.
 */
package com.branovia.es.vlink;

import com.branovia.RemoteFileOps;
import com.branovia.TempDirFileOps;
import com.branovia.es.data.Credentials;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.DirMissingException;
import com.branovia.os.OsFamily;

import java.io.File;
import java.io.IOException;

public class RemoteTempOpsSsh implements TempDirFileOps {

    private static final String DEFAULT_DIR = "/var/jetpatch-temp";

    private RemoteFileOps fileOps;
    private String tempDir;
    private char dirSeparator;
    private Credentials credentials;
    private UnixSharedInstallUtils unixSharedInstallUtils;

    public RemoteTempOpsSsh(Credentials credentials, RemoteFileOps fileOps, String tempDir) {
        // fileOps must be assigned before the next line, since existsOrFallbackToDefault queries
        // it.
        this.fileOps = fileOps;
        this.tempDir = existsOrFallbackToDefault(tempDir);
        this.dirSeparator = '/';

        this.credentials = credentials;

        // Built after tempDir is resolved, so the helper sees the same directory as
        // remoteFilePath.
        unixSharedInstallUtils = new UnixSharedInstallUtils(fileOps, this, this.tempDir);
    }

    @Override
    public long runInTempDir(File localExe, String remoteName, String[] cmdLine, boolean waitFor) throws IOException {
        return unixSharedInstallUtils.runInTempDir(credentials, localExe, remoteName, cmdLine, waitFor);
    }

    @Override
    public void copyFileFromRemoteTempDir(String remoteFileName, File localPathName) throws IOException {
        // With tempDir "/tmp/x" and name "a.sh" the remote path is "/tmp/x/a.sh".
        String remoteFile = remoteFilePath(remoteFileName);
        fileOps.copyFileFromRemote(remoteFile, localPathName.getAbsolutePath());
    }

    @Override
    public String copyFileToRemoteTempDir(String remoteFileName, File localPathName) throws IOException {
        String remoteFile = remoteFilePath(remoteFileName);
        fileOps.copyFileToRemote(localPathName.getAbsolutePath(), remoteFile);
        return remoteFile;
    }

    @Override
    public boolean fileExitsInTempDir(String remoteFileName) throws IOException {
        String remoteFile = remoteFilePath(remoteFileName);
        return fileOps.fileExists(remoteFile);
    }

    @Override
    public void deleteFile(String remoteFileName) throws IOException {
        String remoteFile = remoteFilePath(remoteFileName);
        fileOps.deleteRemoteFile(remoteFile);
    }

    @Override
    public void close() {
        // Only drops the reference; the wrapped RemoteFileOps is not closed, and any later call
        // that uses fileOps throws NullPointerException.
        fileOps = null;
    }

    @Override
    public void cleanRunInTempDir(String remoteFileName) throws IOException {
        unixSharedInstallUtils.cleanRunInTempDir(remoteFileName);

        // A name ending in a dot, such as "setup.sh.", also cleans "setup.sh" when that file
        // exists in the temp directory.
        if (remoteFileName.endsWith(".")) {
            String fileName = remoteFileName.substring(0, remoteFileName.length() - 1);
            if (fileOps.fileExists(remoteFilePath(fileName))) {
                unixSharedInstallUtils.cleanRunInTempDir(fileName);
            }
        }
    }

    public RemoteFileOps getFileOps() {
        return fileOps;
    }

    /**
     * Does nothing in this implementation.
     */
    @Override
    public void closeIfNotReusing() {

    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public RemoteTempOpsSsh setOsFamily(OsFamily osFamily) {
        unixSharedInstallUtils.setOsFamily(osFamily);
        return this;
    }

    private String remoteFilePath(String remoteName) {
        return tempDir + dirSeparator + remoteName;
    }

    /**
     * An IOException from the check is wrapped in DirMissingException; the constructor declares no
     * checked exception, so this failure propagates unchecked out of construction.
     */
    private String existsOrFallbackToDefault(String tempDir) throws CommandExecutionException {
        try {
            if (!fileOps.dirExists(tempDir)) {
                return DEFAULT_DIR;
            }
        } catch (IOException e) {
            throw new DirMissingException(e);
        }
        return tempDir;
    }
}
