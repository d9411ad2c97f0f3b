/*
 * Performs file operations on a Windows host over SMB with the SMBJ client: copying in both
 * directions, renaming, deleting, existence checks and directory listing. Each operation first
 * calls getDiskShare. That call lazily opens one connection and one authenticated session, kept in
 * fields and reused until close. It then parses the full path into an administrative share and an
 * in-share path stored in pathInfo, which the caller reads right away. Failures become
 * CommandExecutionException types through SmbExceptionTranslator, while running programs and
 * creating directories or temp files are unsupported.
 */
package com.branovia.es.vlink;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBApiException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.io.InputStreamByteChunkProvider;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.branovia.ExitCodeOutputMsg;
import com.branovia.RemoteFileOps;
import com.branovia.es.utilities.FileTransferTrackingInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create remote operations based on SMBJ
 */
public class SmbRemoteFileOps implements RemoteFileOps {
  /**
   * 2 * 60 * 1000 = 120000 ms, used as the socket timeout in the SMB client config.
   */
  private static final int SOCKET_TIMEOUT_MILLIS = 2 * 60 * 1000;
  private final SmbExceptionTranslator exceptionTranslator;

  static {
    // Registers BouncyCastle under the name "BC" unless a provider with that name is already
    // installed.
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
  }

  final static Logger logger = LoggerFactory.getLogger(SmbRemoteFileOps.class);

  private final String host;
  private final AuthenticationContext authContext;
  private class ShareAndPath {
    String share;
    String path;

    ShareAndPath(String fullPath) {
      parse(fullPath);
    }

    // Splits "C:\dir\file" or "C$\dir\file" into the administrative share "C$" and the path within it
    ShareAndPath parse(String fullPath) {
      // A colon takes precedence over a dollar sign. For "C:\dir\f.txt" the colon is at index 1,
      // so share is "C$" and path starts at index 3, giving "dir\f.txt". The +2 skips the marker
      // and the separator after it.
      int shareEndPosition = fullPath.indexOf(":");
      if (shareEndPosition == -1) {
        shareEndPosition = fullPath.indexOf("$");
      }
      if (shareEndPosition == -1) {
        throw new IllegalArgumentException("Remote path has to include share name");
      }
      share = fullPath.substring(0, shareEndPosition) + "$";
      path = fullPath.substring(shareEndPosition+2);
      return this;
    }
  }

  /**
   * Opened lazily by getConnection and shared by every operation until close resets them to null.
   */
  Connection connection = null;
  Session session = null;
  ShareAndPath pathInfo;

  public SmbRemoteFileOps(String host, AuthenticationContext auth) {
    this.host = host;
    authContext = auth;
    exceptionTranslator = new SmbExceptionTranslator();
  }

  @Override
  public void close() {
    // The session is closed before its connection. Each field is reset to null only after its
    // close succeeds, so the next operation reconnects and reauthenticates. Close failures are
    // logged, not thrown.
    if (session != null) {
      try {
        session.close();
        session = null;
      } catch (Exception e) {
        logger.warn("Exception occured while closing WinRm/SMB session", e);
      }
    }
    if (connection != null) {
      try {
        connection.close();
        connection = null;
      } catch (Exception e) {
        logger.warn("Exception occured while closing WinRm/SMB connection", e);
      }
    }
  }

  @Override
  public long runProgram(String guestProgramName, String commandLineArgs, boolean waitForIt) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public ExitCodeOutputMsg runProgramWithMsg(String guestProgramName, String commandLineArgs, boolean waitForIt) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copyFileFromRemote(String remotePathName, String localPathName) throws IOException {
    // The local output file is opened before the remote read starts, and try-with-resources closes
    // it before the share.
    try (DiskShare share = getDiskShare(remotePathName);
         OutputStream os = new FileOutputStream(localPathName))
    {
      read(share, pathInfo.path, os);
    }
  }

  @Override
  public void copyFileToRemote(String localPathName, String remotePathName) throws IOException {
    try (DiskShare share = getDiskShare(remotePathName)) {
      long startTime = System.currentTimeMillis();
      if (logger.isInfoEnabled()) {
        logger.info(FileTransferTrackingInfo.getStartInfo(localPathName, remotePathName, startTime));
      }
      write(share, pathInfo.path, localPathName);
      if (logger.isInfoEnabled()) {
        logger.info(FileTransferTrackingInfo.getFinishInfo(localPathName, remotePathName, startTime));
      }
    }
  }

  @Override
  public void renameRemoteFile(String oldName, String newName) {
    try (DiskShare share = getDiskShare(oldName)) {
      // A separate ShareAndPath is built, so pathInfo still holds the old name's share and path,
      // which the comparison and the rename rely on.
      ShareAndPath newPathData = new ShareAndPath(newName);
      if (!pathInfo.share.equals(newPathData.share)) {
        throw new IllegalArgumentException("Files have to be on the same share (" + pathInfo.share + " != " + newPathData.share + ")");
      }
      rename(share, pathInfo.path, newPathData);
    } catch (IOException e) {
      // translateException always throws. An IOException from closing the share therefore surfaces
      // as a translated unchecked exception.
      exceptionTranslator.translateException(e);
    }
  }

  @Override
  public void createDirectory(String path) throws IOException {
    throw new UnsupportedOperationException();
  }

  private void rename(DiskShare share, String path, ShareAndPath newPathData) {
    // SMB requires DELETE access to rename an open file. FILE_OPEN_REPARSE_POINT opens a link
    // itself rather than its target, and FILE_OPEN fails if the file does not exist.
    Set<AccessMask> accessMask = EnumSet.of(AccessMask.FILE_READ_ATTRIBUTES, AccessMask.DELETE, AccessMask.SYNCHRONIZE);
    Set<FileAttributes> attributes = null;
    Set<SMB2ShareAccess> shareAccesses = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ,
            SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE);
    SMB2CreateDisposition createDisposition = SMB2CreateDisposition.FILE_OPEN;
    Set<SMB2CreateOptions> createOptions = EnumSet.of(SMB2CreateOptions.FILE_OPEN_REPARSE_POINT);
    File f = share.openFile(path, accessMask, attributes, shareAccesses, createDisposition, createOptions);
    try {
      // The true flag replaces an existing file at the new name, and the handle is closed even if
      // the rename fails.
      f.rename(newPathData.path, true);
    }
    finally {
      f.close();
    }
  }

  private String[] extractCommonLocation(String oldName, String newName) {
    String[] names = new String[3];
    String oldFixed = oldName.replaceAll("\\\\", "/");
    String newFixed = newName.replaceAll("\\\\", "/");
    int oldDirEndIndex = oldFixed.lastIndexOf('/');
    int newDirEndIndex = newFixed.lastIndexOf('/');
    if (oldDirEndIndex != newDirEndIndex && newDirEndIndex != -1) {
      throw new IllegalArgumentException("old and new location has to be the same directory");
    }
    names[0] = oldDirEndIndex == -1 ? null : oldName.substring(0, oldDirEndIndex);
    names[1] = oldDirEndIndex == -1 ? oldName : oldName.substring(oldDirEndIndex+1);
    names[2] = newDirEndIndex == -1 ? newName : newName.substring(newDirEndIndex+1);
    return names;
  }

  @Override
  public void deleteRemoteFile(String remotePathName) {
    try (DiskShare share = getDiskShare(remotePathName)) {
      share.rm(pathInfo.path);
    }
    catch (IOException e) {
      exceptionTranslator.translateException(e);
    }
  }

  @Override
  public boolean fileExists(String remotePathName) {
    // Stays false when processException returns without throwing, which happens only for
    // STATUS_BAD_NETWORK_NAME.
    boolean exists = false;
    try (DiskShare share = getDiskShare(remotePathName)) {
      exists = share.fileExists(pathInfo.path);
    } catch (Exception e) {
      processException(e);
    }
    return exists;
  }

  @Override
  public boolean dirExists(String remotePathName) {
    // Uses the same error handling as fileExists, but checks with folderExists.
    boolean exists = false;
    try (DiskShare share = getDiskShare(remotePathName)) {
      exists = share.folderExists(pathInfo.path);
    } catch (Exception e) {
      processException(e);
    }
    return exists;
  }

  @Override
  public Collection<FileRecord> listDirectory(String remotePathName) {
    // A trailing separator is added, so a bare "C:" becomes "C:/", whose path from index 3 is
    // empty and lists the share root. "C:\dir" becomes path "dir/".
    if (!remotePathName.endsWith("/") && !remotePathName.endsWith("\\"))
      remotePathName = remotePathName + "/";
    List<FileRecord> fileRecords = new ArrayList<>();
    try (DiskShare share = getDiskShare(remotePathName) ) {
      List<FileIdBothDirectoryInformation> fileInfoList = share.list(pathInfo.path);
      for (FileIdBothDirectoryInformation fileInfo : fileInfoList) {
        // The directory flag and name are copied into finals at listing time, so each FileRecord
        // is a snapshot that holds no SMB handle.
        final boolean isDir = EnumWithValue.EnumUtils.isSet(fileInfo.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
        final String name = fileInfo.getFileName();
        fileRecords.add(new FileRecord() {
                          public boolean isDirectory() {
                            return isDir;
                          }

                          @Override
                          public String getName() {
                            return name;
                          }
                        });
      }
    }
    catch (Exception e) {
      // translateException always throws, so the list is returned only when listing succeeds.
      exceptionTranslator.translateException(e);
    }
    return fileRecords;
  }

  public String createTempFile() throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The connection and session must exist before the share is connected. pathInfo is set here for
   * the caller to read.
   */
  private DiskShare getDiskShare(String fullPath) {
    getConnection(fullPath);
    pathInfo = new ShareAndPath(fullPath);
    return (DiskShare) session.connectShare(pathInfo.share);
  }

  private Connection getConnection(String fullPath) {
    try {
      // A new SMBClient is created only when no connection is held. The session is authenticated
      // once with authContext and reused for later shares.
      if (connection == null) {
        SmbConfig config = SmbConfig.builder().withSoTimeout(SOCKET_TIMEOUT_MILLIS).build();
        SMBClient client = new SMBClient(config);
        connection = client.connect(host);
      }
      if (session == null) {
        session = connection.authenticate(authContext);
      }
    } catch (Exception e) {
      // translateException always throws, so this method returns only with both connection and
      // session set.
      exceptionTranslator.translateException(e);
    }

    return connection;
  }

  // Retries opening the file while the remote side reports a sharing violation
  private void read(DiskShare share, String remotePath, OutputStream os) throws IOException, SMBApiException {
    EnumSet<AccessMask> accessMask = EnumSet.of(AccessMask.GENERIC_READ);
    SMB2CreateDisposition createDisposition = SMB2CreateDisposition.FILE_OPEN;
    Set<SMB2CreateOptions> createOptions = null;
    Set<FileAttributes> fileAttributes = null;
    Set<SMB2ShareAccess> shareAccess = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ);

    File file = null;
    // cnt is post-incremented in the loop condition, so attempts are numbered 1 to 10. Each
    // sharing violation is followed by a 2000 ms sleep, about 20 seconds in total. Any other
    // status is rethrown at once.
    int cnt = 0;
    SMBApiException exc = null;
    final int MAX_RETRIES = 10;
    while (file == null && cnt++ < MAX_RETRIES) {
      try {
        file = share.openFile(remotePath, accessMask, fileAttributes, shareAccess, createDisposition, createOptions);
      } catch (SMBApiException e) {
        if (e.getStatus() != NtStatus.STATUS_SHARING_VIOLATION) {
          throw e;
        }
        logger.warn("Got STATUS_SHARING_VIOLATION exception. Going to try the " + cnt + "/" + MAX_RETRIES + " times. Remote path=" + remotePath);
        exc = e;
        try {
          Thread.sleep(2000);
        }
        catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
    // exc is non-null only if at least one attempt hit a sharing violation. If no attempt
    // succeeded, the last such exception is thrown.
    if (exc != null) {
      if (file == null) {
        throw exc;
      }
      logger.warn("Although we got STATUS_SHARING_VIOLATION exception, we succeeded at try # " + cnt + ". Remote path=" + remotePath);
    }
    try {
      file.read(os);
    } finally {
      file.close();
    }
  }

  private void write(DiskShare share, String remotePath, String localFile) throws IOException, SMBApiException {
    EnumSet<AccessMask> accessMask = EnumSet.of(AccessMask.GENERIC_WRITE);
    // FILE_OVERWRITE_IF creates the remote file or truncates an existing one. Other openers may
    // only read it while this handle is open.
    SMB2CreateDisposition createDisposition = SMB2CreateDisposition.FILE_OVERWRITE_IF;
    Set<SMB2CreateOptions> createOptions = null;
    Set<SMB2ShareAccess> shareAccess = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ);
    Set<FileAttributes> fileAttributes = null;

    File file = share.openFile(remotePath, accessMask, fileAttributes, shareAccess, createDisposition, createOptions);
    try (InputStream is = new FileInputStream(localFile)) {
      // The local file is streamed in chunks. The stream and the remote handle are both closed
      // even when writing fails.
      file.write(new InputStreamByteChunkProvider(is));
    } finally {
      file.close();
    }
  }

  /**
   * Only an SMBApiException with STATUS_BAD_NETWORK_NAME returns without throwing. Every other
   * exception, SMB or not, is translated and thrown.
   */
  private void processException(Exception e) {
    if (e instanceof SMBApiException) {
      NtStatus status = ((SMBApiException) e).getStatus();
      if (status != NtStatus.STATUS_BAD_NETWORK_NAME || status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND || status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND) {
        exceptionTranslator.translateException(e);
      }
    }
    else {
      exceptionTranslator.translateException(e);
    }
  }
}
