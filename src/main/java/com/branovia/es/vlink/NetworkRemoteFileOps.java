package com.branovia.es.vlink;

import com.branovia.ExitCodeOutputMsg;
import com.branovia.RemoteFileOps;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.utilities.FileTransferTrackingInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbTransportDisconnectService;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkRemoteFileOps implements RemoteFileOps {

    static final Logger logger = LoggerFactory.getLogger(NetworkRemoteFileOps.class);

    private NtlmPasswordAuthentication auth;
    private String host;
    /**
     * Static and shared by all instances; close only tells it which host to disconnect.
     */
    static final SmbTransportDisconnectService SMB_TRANSPORT_DISCONNECT_SERVICE = new SmbTransportDisconnectService();

    /**
     * Creates a network file ops on an SMB protocol.
     *
     * @param host Host to access. FDQN or IP
     * @param auth Authentication data
     */
    public NetworkRemoteFileOps(String host, NtlmPasswordAuthentication auth) {
        this.host = host;
        this.auth = auth;
    }

    @Override
    public void close() {
        SMB_TRANSPORT_DISCONNECT_SERVICE.disconnect(host);
    }

    @Override
    public long runProgram(String guestProgramName, String commandLineArgs, boolean waitForIt) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExitCodeOutputMsg runProgramWithMsg(
            String guestProgramName,
            String commandLineArgs,
            boolean waitForIt) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyFileFromRemote(String remotePathName, String localPathName) throws IOException {
        File dst = new File(localPathName);
        // The stream is closed by try-with-resources even if the copy fails; only SmbException is
        // translated, and other IOExceptions propagate unchanged.
        try (InputStream src = getSmbFile(remotePathName).getInputStream()) {
            FileUtils.copyInputStreamToFile(src, dst);
        } catch (SmbException e) {
            throw CifsExceptionTranslator.translateException(e);
        }
    }

    @Override
    public void copyFileToRemote(String localPathName, String remotePathName) throws IOException {
        File src = new File(localPathName);
        try (OutputStream dst = getSmbFile(remotePathName).getOutputStream()) {
            // One start time feeds both the start and the finish log messages.
            long startTime = System.currentTimeMillis();
            // The guards avoid building the tracking messages when info logging is off.
            if (logger.isInfoEnabled()) {
                logger.info(FileTransferTrackingInfo.getStartInfo(localPathName, remotePathName, startTime));
            }
            FileUtils.copyFile(src, dst);
            if (logger.isInfoEnabled()) {
                logger.info(FileTransferTrackingInfo.getFinishInfo(localPathName, remotePathName, startTime));
            }
        } catch (SmbException e) {
            throw CifsExceptionTranslator.translateException(e);
        }
    }

    @Override
    public void renameRemoteFile(String oldName, String newName) {
        SmbFile oldFile = getSmbFile(oldName);
        SmbFile newFile = getSmbFile(newName);
        try {
            // Both names go through getSmbFile, so the new name is a full remote path on the same
            // host, not just a file name.
            oldFile.renameTo(newFile);
        } catch (SmbException e) {
            throw CifsExceptionTranslator.translateException(e);
        }
    }

    @Override
    public void createDirectory(String path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteRemoteFile(String remotePathName) {
        SmbFile file = getSmbFile(remotePathName);
        try {
            file.delete();
        } catch (SmbException e) {
            throw CifsExceptionTranslator.translateException(e);
        }
    }

    @Override
    public boolean fileExists(String remotePathName) {
        SmbFile file = getSmbFile(remotePathName);
        // A missing share reports false rather than throwing; see isSmbFileOfTypeSafeCheck.
        return isSmbFileOfTypeSafeCheck(file, ResourceType.FILE);
    }

    @Override
    public boolean dirExists(String remotePathName) {
        SmbFile file = getSmbFile(remotePathName);
        return isSmbFileOfTypeSafeCheck(file, ResourceType.DIRECTORY);
    }

    @Override
    public Collection<RemoteFileOps.FileRecord> listDirectory(String remotePathName) throws CommandFailedOnDriverException {
        // jcifs treats a URL as a directory only when it ends with a slash, so one is appended if
        // neither separator is present; getSmbFile later turns a backslash into a slash.
        if (!remotePathName.endsWith("/") && !remotePathName.endsWith("\\")) {
            remotePathName = remotePathName  + "/";
        }
        List<RemoteFileOps.FileRecord> l = new ArrayList<>();
        SmbFile smbDir = getSmbFile(remotePathName);
        try {
            for (SmbFile f : smbDir.listFiles()) {
                // The flag and name are read into final locals because the anonymous FileRecord
                // captures them.
                final boolean isDir = isSmbFileOfTypeSafeCheck(f, ResourceType.DIRECTORY);
                final String name = f.getName();
                l.add(new RemoteFileOps.FileRecord() {
                    public boolean isDirectory() {
                        return isDir;
                    }

                    @Override
                    public String getName() {
                        return name;
                    }
                });
            }
            return l;
        } catch (SmbException e) {
            throw CifsExceptionTranslator.translateException(e);
        }
    }

    public String createTempFile() throws IOException {
        throw new UnsupportedOperationException();
    }

    private SmbFile getSmbFile(String remotePathName) {
        String url = "smb://" + host + "/" + remotePathName.replace(":", "$").replace("\\", "/").replace("//", "/");
        if (logger.isDebugEnabled()) {
            logger.debug("Creating an SMB file by url: {}", url);
        }
        try {
            return new SmbFile(url, auth);
        } catch (MalformedURLException e) {
            // The checked MalformedURLException becomes an unchecked IllegalArgumentException
            // carrying the URL.
            throw new IllegalArgumentException("Invalid share " + url);
        }
    }

    /**
     * Returns the file or directory test result, and false when the server reports the
     * bad-network-name status; any other SMB error is translated and thrown.
     */
    private boolean isSmbFileOfTypeSafeCheck(SmbFile file, ResourceType type) {
        try {
            switch (type) {
                case FILE:
                    return file.isFile();
                case DIRECTORY:
                    return file.isDirectory();
                default:
                    throw new IllegalArgumentException("Resource type: '" + type + "' is not supported");
            }
        } catch (SmbException e) {
            switch (e.getNtStatus()) {
                case 0xC00000CC: // NT_STATUS_BAD_NETWORK_NAME
                    return false;
                default:
                    throw CifsExceptionTranslator.translateException(e);
            }
        }
    }

    /**
     * Selects which SmbFile test isSmbFileOfTypeSafeCheck runs.
     */
    private enum ResourceType {
        FILE,
        DIRECTORY
    }
}
