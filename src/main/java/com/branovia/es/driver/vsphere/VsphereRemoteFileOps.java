/*
 * Performs file and process operations inside a vSphere virtual machine through the guest
 * operations API of a vCenter connection, implementing RemoteFileOps. The constructor resolves the
 * vCenter host and connects a VSphereClient with the host account. It then builds the VM reference
 * and guest-account credentials that later calls send along with a freshly looked-up file or
 * process manager. Transfers take two steps: a guest-operations call returns a URL whose "*" is
 * replaced by the server host name, and the bytes then move over HTTP(S) using the vSphere
 * connection's trust. On non-Windows guests, some failures trigger a sudo chown/chmod pass before
 * one retry. Errors go through Vim25ExceptionTranslator, and close must be called to disconnect
 * the client.
 */
package com.branovia.es.driver.vsphere;

import com.google.common.io.ByteStreams;
import com.branovia.ExitCodeOutputMsg;
import com.branovia.RemoteFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.Host;
import com.branovia.es.driver.VmwareHostConverter;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.exceptions.RemoteFileNotFoundException;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringStatic;
import com.branovia.os.OsFamily;
import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;
import com.vmware.vim25.FileNotFound;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestFileInfo;
import com.vmware.vim25.GuestFileType;
import com.vmware.vim25.GuestListFileInfo;
import com.vmware.vim25.GuestPosixFileAttributes;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.GuestWindowsFileAttributes;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.ws.CustomSSLTrustContextCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VsphereRemoteFileOps implements RemoteFileOps {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Resolved once per class through the Spring container by setVmwareHostConverter and shared by
     * every instance; volatile so the double-checked lazy init publishes it safely.
     */
    private static volatile VmwareHostConverter vmwareHostConverter;
    /**
     * Guards only the first lookup of vmwareHostConverter.
     */
    private static final Lock lock = new ReentrantLock();
    private final ServerDriverData serverDriverData;
    private final VSphereClient vsphereClient;
    /**
     * Reference of type VirtualMachine built from the refId in serverDriverData; passed to every
     * guest call.
     */
    private final ManagedObjectReference mor;
    /**
     * Guest-OS account (not the vCenter account) sent with each guest operation; also its user
     * name becomes the owner in the chown commands.
     */
    private NamePasswordAuthentication credentials;
    /**
     * GuestOperationsManager from the service content; null when vCenter lacks guest operations,
     * which validation rejects.
     */
    private final ManagedObjectReference guestOperationsManager;
    /**
     * vCenter host whose credentials open the client connection.
     */
    private final Host host;

    /**
     * Shared by all instances; entries added by insert are removed one day later by a task on
     * timer.
     */
    private static final Map<String, ManagedObjectReference> instanceUuidToMorCache = new HashMap<>();
    /**
     * Single shared Timer that runs the cache-expiry tasks.
     */
    private static final Timer timer = new Timer();

    /**
     * Order matters: the host must be resolved before the client can be built, and the connection
     * must be open before the guest operations manager can be read from its service content. A
     * deactivated host fails before any connection is made. Connection errors go to the
     * translator. Any IOException or RuntimeException after connecting disconnects the client
     * before rethrowing, so a half-built instance does not leave a session open.
     */
    public VsphereRemoteFileOps(ServerDriverData serverDriverData, VSphereClientFactory clientFactory) throws IOException {
        this.serverDriverData = serverDriverData;
        host = getHost();
        if (!host.isActivated()) {
            throw new DriverBadCredentialsException("vcenter " + host + " is deactivated for given account '" + host.getCredentials().getUserName() + "'");
        }
        vsphereClient = createVSphereClient(clientFactory);
        try {
            vsphereClient.connect();
            if(log.isDebugEnabled()) {
                log.debug("Open connection to {}", this.serverDriverData.getVlinkId());
            }
        } catch (WebServiceException | RemoteException e) {
            Vim25ExceptionTranslator.translateException(e);
        }
        try {
            mor = createMor();
            guestOperationsManager = getGuestOperationManager();
            setCredentials(serverDriverData);
            validation(mor);
        } catch (IOException | RuntimeException e) {
            vsphereClient.disconnect();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        vsphereClient.disconnect();
        if(log.isDebugEnabled()) {
            log.debug("Close connection to {}", serverDriverData.getVlinkId());
        }
    }

    @Override
    public long runProgram(String guestProgramName, String commandLineArgs, boolean waitForIt) throws IOException {
        GuestProgramSpec runProgSpec;
        try {
            runProgSpec = new GuestProgramSpec();
            runProgSpec.setProgramPath(guestProgramName);
            runProgSpec.setArguments(commandLineArgs);
            long pid = vsphereClient.getVimPort().startProgramInGuest(getProcessMgr(), mor, credentials, runProgSpec);

            if (!waitForIt) {
                return pid;
            }

            while (true) {

                GuestProcessInfo[] info = isStarting(pid);
                if (info.length == 1 && info[0].getEndTime() != null) {
                    return info[0].getExitCode();
                }
                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for guest process " + pid);
                }
            }
        } catch (RemoteException e) {
            Vim25ExceptionTranslator.translateException(e);
            // Reached only if the translator returns instead of throwing.
            return -1;
        }
    }

    public ExitCodeOutputMsg runProgramWithMsg(String guestProgramName, String commandLineArgs, boolean waitForIt) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyFileFromRemote(String remotePathName, String localPathName) throws IOException {
        try (FileOutputStream out = new FileOutputStream(localPathName)) {
            try {
                downloadToStream(remotePathName, out);
            } catch (IOException ex) {
                // Windows guests get no permission repair and fail with the first error.
                if (OsFamily.WINDOWS.equals(serverDriverData.getOsProperties().getOsFamily())) {
                    throw ex;
                }
                try {
                    // On other guests, one repair-and-retry: permissions are changed, the partly
                    // written local file is truncated to zero so the retry does not append to
                    // stale bytes, and the download runs again. Any failure in this retry rethrows
                    // the original exception, not the new one.
                    changePermissions(remotePathName);
                    out.getChannel().truncate(0);
                    downloadToStream(remotePathName, out);
                } catch (Exception e) {
                    throw ex;
                }
            }
        } catch (SOAPFaultException | IOException e) {
            // Also catches the exceptions rethrown above, so a missing guest file surfaces as
            // RemoteFileNotFoundException carrying the guest path.
            if (Vim25ExceptionTranslator.isFileNotFound(e)) {
                throw new RemoteFileNotFoundException(e, remotePathName);
            }
            Vim25ExceptionTranslator.translateException(e);
        }
    }

    public void renameRemoteFile(String oldName, String newName) throws IOException {
        try {
            renameRemoteFileInternal(oldName, newName);
        } catch (SOAPFaultException | RemoteException e) {
            if (Vim25ExceptionTranslator.isFileNotFound(e)) {
                // Reports the source name, since that is the file that must exist for a move.
                throw new RemoteFileNotFoundException(e, oldName);
            }
            Vim25ExceptionTranslator.translateException(e);
        }
    }

    public void createDirectory(String path) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The final true asks the guest to overwrite an existing target. A NotAuthenticated fault
     * reconnects the client and retries exactly once; a second failure propagates to
     * renameRemoteFile.
     */
    private void renameRemoteFileInternal(String oldName, String newName) throws IOException {
        try {
            vsphereClient.getVimPort().moveFileInGuest(getFileMgr(), mor, credentials, oldName, newName, true);
        } catch (NotAuthenticated ex) {
            vsphereClient.connect();
            vsphereClient.getVimPort().moveFileInGuest(getFileMgr(), mor, credentials, oldName, newName, true);
        }
    }

    @Override
    public void deleteRemoteFile(String remotePathName) throws IOException {
        try {
            vsphereClient.getVimPort().deleteFileInGuest(getFileMgr(), mor, credentials, remotePathName);
        } catch (SOAPFaultException | RemoteException e) {
            if (Vim25ExceptionTranslator.isFileNotFound(e)) {
                throw new RemoteFileNotFoundException(e, remotePathName);
            }
            Vim25ExceptionTranslator.translateException(e);
        }
    }

    @Override
    public boolean fileExists(String remotePathName) throws IOException {
        try {
            GuestListFileInfo results = vsphereClient.getVimPort().listFilesInGuest(getFileMgr(),
                    mor,
                    credentials,
                    remotePathName,
                    0,
                    100,
                    null);
            return results != null &&
                    results.getFiles() != null &&
                    results.getFiles().length == 1 &&
                    results.getFiles()[0].getType().equals(GuestFileType.file.name());
        } catch (SOAPFaultException | RemoteException e) {
            if (!Vim25ExceptionTranslator.isFileNotFound(e)) {
                Vim25ExceptionTranslator.translateException(e);
            }
            return false;
        }
    }

    @Override
    public boolean dirExists(String remotePathName) throws IOException {
        try {
            GuestListFileInfo results;

            try {
                results = vsphereClient.getVimPort().listFilesInGuest(getFileMgr(),
                        mor,
                        credentials,
                        remotePathName,
                        0,
                        100,
                        null);
            } catch (FileNotFound ex) {
                // Windows guests skip the permission repair; elsewhere a FileNotFound may mean the
                // guest user cannot read the directory, so ownership and mode are changed and the
                // listing is retried once.
                if (OsFamily.WINDOWS.equals(serverDriverData.getOsProperties().getOsFamily())) {
                    throw ex;
                }
                changePermissions(remotePathName);
                results = vsphereClient.getVimPort().listFilesInGuest(getFileMgr(),
                        mor,
                        credentials,
                        remotePathName,
                        0,
                        100,
                        null);
            }

            // A directory listing includes a "." entry for the directory itself; a file path lists
            // only the file, so this loop tells the two apart.
            for (GuestFileInfo f : results.getFiles()) {
                if (f.getPath().equals(".")) {
                    return true;
                }
            }

            return false;
        } catch (SOAPFaultException | RemoteException e) {
            if (!Vim25ExceptionTranslator.isFileNotFound(e)) {
                Vim25ExceptionTranslator.translateException(e);
            }
        }
        return false;
    }

    /**
     *  Recursively changing permissions in guest box if allowed
     */
    private void changePermissions(final String remotePathName) throws IOException {
        // Paths are split on both "/" and "\" to detect a "branovia" segment. When present, each
        // level from the given path up to, but not including, the "branovia" directory is changed,
        // and the final call below then changes "branovia" itself. Example:
        // "/opt/branovia/channel/a.log" changes a.log, channel (recursively), then branovia.
        // Without that segment, only the given path is changed.
        File file = new File(remotePathName);
        //Support only sub-folders to branovia folder
        if (Arrays.asList(remotePathName.split("[/\\\\]")).contains("branovia")) {
            while (!file.getName().equals("branovia")) {
                changePermissions(file);
                file = file.getParentFile();
            }
        }
        changePermissions(file);
    }

    private void changePermissions(final File folder) throws IOException {
        final String executable = "/usr/bin/sudo";
        // Only a folder named "channel" is changed recursively; for others the empty flag leaves
        // an extra space in the command, which the shell ignores.
        final String recursive = folder.getName().equals("channel") ? "-R" : "";
        final String chownCommand = String.format("chown %s %s:%s %s", recursive, credentials.getUsername(), credentials.getUsername(), folder.getAbsolutePath());
        // Mode 764 gives the owner read/write/execute, the group read/write and others read only.
        final String chmodCommand = String.format("chmod %s 764 %s", recursive, folder.getAbsolutePath());
        try {
            // Both commands run through sudo and are awaited, so chmod starts only after chown has
            // finished; their exit codes are not checked.
            runProgram(executable, chownCommand, true);
            runProgram(executable, chmodCommand, true);
        } catch (FileNotFound ignore) {
        }
    }

    /**
     * Pages through the listing 100 entries at a time, using the count collected so far as the
     * next start index, until the reply reports no remaining entries. Faults go to the translator;
     * if it returns, the entries collected so far are still converted.
     */
    public Collection<FileRecord> listDirectory(String pathName) throws IOException {
        List<GuestFileInfo> fileInfos = new ArrayList<>();

        int index = 0;
        boolean haveRemaining = true;

        try {
            while (haveRemaining) {
                GuestListFileInfo res = vsphereClient.getVimPort().listFilesInGuest(getFileMgr(), mor, credentials, pathName, index, 100, null);
                haveRemaining = res.getRemaining() != 0;
                fileInfos.addAll(Arrays.asList(res.getFiles()));
                index = fileInfos.size();
            }
        } catch (SOAPFaultException | RemoteException e) {
            Vim25ExceptionTranslator.translateException(e);
        }

        Collection<FileRecord> res = new ArrayList<>();
        for (GuestFileInfo f : fileInfos) {
            // Each record captures the type flag and trimmed name as final locals, so the
            // anonymous FileRecord keeps fixed values.
            final boolean isDirectory = f.getType().equals(GuestFileType.directory.name());
            final String name = getFileName(f.getPath());
            FileRecord fileRecord = new FileRecord() {
                @Override
                public boolean isDirectory() {
                    return isDirectory;
                }
                @Override
                public String getName() {
                    return name;
                }
            };

            res.add(fileRecord);
        }

        return res;
    }

    @Override
    public String createTempFile() throws IOException {

        final String suffix = ".tmp";
        final String prefix = "intivs";

        try {
            // The null directory argument leaves the location of the temp file to the guest
            // operations service.
            return vsphereClient.getVimPort().createTemporaryFileInGuest(getFileMgr(), mor, credentials, prefix, suffix, null);
        } catch (SOAPFaultException | RemoteException e) {
            Vim25ExceptionTranslator.translateException(e);
            // Reached only if the translator returns, so this method never returns null.
            throw new IOException("Error occur while try to create a temp file using vSphere");
        }
    }

    private ManagedObjectReference createMor() {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("VirtualMachine");
        mor.setVal(serverDriverData.getVSphereData().getRefId());
        return mor;
    }

    /**
     * Caches the reference for one day; a second insert for the same id replaces the value and
     * schedules one more removal.
     */
    private void insert(String instanceUuid, ManagedObjectReference mor) {
        instanceUuidToMorCache.put(instanceUuid, mor);
        scheduleRemove(instanceUuid, TimeUnit.DAYS.toMillis(1));
    }

    private void scheduleRemove(final String instanceUuid, final long delay) {
        TimerTask remove = new TimerTask() {
            @Override
            public void run() {
                instanceUuidToMorCache.remove(instanceUuid);
            }
        };
        timer.schedule(remove, delay);
    }

    private VSphereClient createVSphereClient(VSphereClientFactory clientFactory) {
        // Uses the vCenter host account to open the API connection, not the guest account set in
        // setCredentials.
        SecureString password = host.getCredentials().getPassword();
        String rawPassword = SecureStringStatic.read(password);

        return clientFactory.create(VSphereServer.create(host.getName(), null, host.getCredentials().getUser(), rawPassword),serverDriverData.getVSphereData().getVcenterName());
    }

    private Host getHost() {
        setVmwareHostConverter();
        return vmwareHostConverter.getHostFor(serverDriverData);
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the converter is set, and the
     * second check inside the lock stops two threads from both fetching the bean.
     */
    public static void setVmwareHostConverter() {
        if (vmwareHostConverter == null) {
            lock.lock();
            try {
                if (vmwareHostConverter == null) {
                    vmwareHostConverter = SpringBeanContainer.getInstance().getBean(VmwareHostConverter.class);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private ManagedObjectReference getGuestOperationManager() {
        return vsphereClient.getServiceContent().getGuestOperationsManager();
    }

    /**
     * Each problem is passed to the translator as an IllegalArgumentException; construction
     * continues only if the translator returns.
     */
    private void validation(ManagedObjectReference vm) throws IOException {
        if (vm == null) {
            Vim25ExceptionTranslator.translateException(new IllegalArgumentException("Virtual machine is null"));
        }
        if (guestOperationsManager == null) {
            Vim25ExceptionTranslator.translateException(new IllegalArgumentException("Driver vSphere supported only on vSphere version 5 and up"));
        }
    }

    private void setCredentials(ServerDriverData serverDriverData) {
        credentials = new NamePasswordAuthentication();
        // Non-interactive guest authentication; the raw password is read from the SecureString and
        // kept in this object for the life of the instance.
        credentials.setInteractiveSession(false);
        credentials.setUsername(serverDriverData.getCredentials().getUser());
        SecureString password = serverDriverData.getCredentials().getPassword();
        String rawPassword = SecureStringStatic.read(password);
        credentials.setPassword(rawPassword);
    }

    @Override
    public void copyFileToRemote(String localPathName, String remotePathName) throws IOException {
        // The size is taken from File.length before the stream is opened and is announced to
        // vSphere before any bytes are sent.
        File file = new File(localPathName);
        long fileSize = file.length();

        try (FileInputStream in = new FileInputStream(localPathName)) {
            uploadFromStream(in, fileSize, remotePathName);
        }
    }

    /**
     * Upload a file to the guest
     *
     * @param fileInputStream The stream holding the file content
     * @param size File size in bytes
     * @param filePathInGuest The complete path (including filename) to the location on
     *            the guest machine in which the file is to be uploaded. The path should
     *            use the correct character for the guest OS path seperators. The
     *            directory the file is to be placed in must exist.
     * @throws IOException
     */
    public void uploadFromStream(InputStream fileInputStream,
            long size,
            String filePathInGuest) throws IOException {
        // Retrieve a reference to the managed object that manages the files on
        // the guest.
        try {
            // The file manager is fetched once here and reused for both transfer attempts below.
            ManagedObjectReference fileManager = getFileMgr();

            // Windows guest VM file attributes
            GuestWindowsFileAttributes winFileAttr = new GuestWindowsFileAttributes();

            GuestPosixFileAttributes posixFileAttributes = new GuestPosixFileAttributes();
            // 420 decimal is 0644 octal, so the uploaded file is owner read/write and read-only
            // for group and others.
            posixFileAttributes.setPermissions(420L);

            String upUrlStr;
            try {
                // The attribute type follows the recorded OS family. If vSphere rejects it with
                // InvalidArgument, the other type is tried once, which covers a VM whose recorded
                // OS family does not match its real guest. The final true asks the guest to
                // overwrite an existing file.
                GuestFileAttributes fileAttributes = isOsWin() ? winFileAttr : posixFileAttributes;
                upUrlStr = vsphereClient.getVimPort().initiateFileTransferToGuest(fileManager, mor, credentials, filePathInGuest, fileAttributes, size, true);
            } catch (InvalidArgument ex) {
                if (log.isWarnEnabled()) {
                    log.warn("Failed on 'initiateFileTransferToGuest' with InvalidArgument exception, OS properties: {}", serverDriverData.getOsProperties());
                }
                // force retry with the other file attribute type
                GuestFileAttributes fileAttributes = isOsWin() ? posixFileAttributes : winFileAttr;
                upUrlStr = vsphereClient.getVimPort().initiateFileTransferToGuest(fileManager, mor, credentials, filePathInGuest, fileAttributes, size, true);
            }

            // The returned URL may use "*" in place of the ESX host; it is replaced with the host
            // name of the server this client is connected to.
            upUrlStr = upUrlStr.replace("*", vsphereClient.getServer().getHostName());

            log.debug("Uploading {} bytes via url {}", size, upUrlStr);
            uploadData(upUrlStr, fileInputStream, size);
        } catch (IOException e) {
            Vim25ExceptionTranslator.translateException(e);
        }
    }

    private boolean isOsWin() {
        return OsFamily.WINDOWS.equals(serverDriverData.getOsProperties().getOsFamily());
    }

    /**
     * Sends the bytes with an HTTP PUT and expects status 200. The stream must be a
     * FileInputStream, because the fixed streaming length is read from its channel. The stream is
     * closed in all cases after copying, so callers do not own it afterwards. A non-200 reply
     * becomes an IOException handed to the translator, and the connection is always disconnected.
     */
    private void uploadData(String urlString, InputStream in, long size) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)(new URL(urlString)).openConnection();
            trustAsTheVSphereConnection(conn);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Content-Length", Long.toString(size));

            conn.setFixedLengthStreamingMode(((FileInputStream)in).getChannel().size());
            // Timeouts come from system configuration, with 30 000 ms and 180 000 ms passed in;
            // both are cast to int for the connection.
            long connTimeout = SystemConfig.getInstance().getVsphereConnectionTimeout(TimeUnit.SECONDS.toMillis(30));
            long readTimeout = SystemConfig.getInstance().getVsphereReadTimeout(TimeUnit.MINUTES.toMillis(3));
            conn.setConnectTimeout((int) connTimeout);
            conn.setReadTimeout((int)readTimeout);

            try (OutputStream out = conn.getOutputStream()) {
                ByteStreams.copy(in, out);
                out.flush();
            } finally {
                in.close();
            }

            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                throw new IOException("File upload is not successful");
            }
        } catch (IOException e) {
            Vim25ExceptionTranslator.translateException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The guest file transfers reach the ESX host with the trust of the vSphere connection itself (its own
     * certificate, whatever host name it names), not with the JVM's HTTPS defaults.
     */
    private void trustAsTheVSphereConnection(URLConnection conn) throws RemoteException {
        // Plain HTTP connections are left as they are; only HTTPS gets the vSphere trust manager.
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(
                    CustomSSLTrustContextCreator.getTrustContext(vsphereClient.getVimPort().getWsc().getTrustManager()).getSocketFactory());
        }
    }

    /**
     * Reads the fileManager property of the guest operations manager on every call, so each file
     * operation costs one extra property request.
     */
    private ManagedObjectReference getFileMgr() throws RemoteException {
        return (ManagedObjectReference) vsphereClient.getProperties(guestOperationsManager,
                new String[] { "fileManager" })[0];
    }

    private ManagedObjectReference getProcessMgr() throws RemoteException {
        return (ManagedObjectReference) vsphereClient.getProperties(guestOperationsManager,
                new String[] { "processManager" })[0];
    }

    private String getFileName(String path) {
        // Searching from length - 2 ignores a trailing separator. For "dir/sub/" the last "/" at
        // or before index 6 is at 3, giving "sub/" with the trailing separator kept. A name with
        // no earlier separator, such as ".", is returned unchanged.
        final int lastIndex = path.length() - 2;
        int index = Math.max(path.lastIndexOf('\\', lastIndex), path.lastIndexOf('/', lastIndex));
        if (index == -1) {
            return path;
        }
        return path.substring(index + 1);
    }

    /**
     * Asks for only this pid; the caller treats a single entry with an end time as finished.
     */
    private GuestProcessInfo[] isStarting(long pid) throws RemoteException {
        return vsphereClient.getVimPort().listProcessesInGuest(getProcessMgr(), mor, credentials, new long[] { pid });
    }

    /**
     * Copies the guest file into the caller's stream without closing or flushing it, so the caller
     * owns out. Only the connection's input stream is closed here. The returned attributes come
     * from the transfer request, not from the downloaded bytes.
     */
    public GuestFileAttributes downloadToStream(String filePathInGuest, OutputStream out) throws IOException {
        FileTransferInformation fileTranInfo = vsphereClient.getVimPort().initiateFileTransferFromGuest(getFileMgr(), mor, credentials, filePathInGuest);

        String fileDlUrl = fileTranInfo.getUrl();
        fileDlUrl = fileDlUrl.replace("*", vsphereClient.getServer().getHostName());

        URL fileURL = new URL(fileDlUrl);
        URLConnection conn = fileURL.openConnection();
        trustAsTheVSphereConnection(conn);

        try (InputStream is = conn.getInputStream()) {
            ByteStreams.copy(is, out);
        }

        return fileTranInfo.getAttributes();
    }


}
