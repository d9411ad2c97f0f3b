/*
 * Implements the SSH temp-directory callback: it builds SshRemoteOps for the destination, gets the
 * temp directory from SystemConfig, and wraps both with the credentials in RemoteTempOpsSsh tagged
 * with the OS family.
 */
package com.branovia.es.vlink.remote;

import com.branovia.TempDirFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.Credentials;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.ssh.SshRemoteOps;
import com.branovia.es.vlink.RemoteTempOpsSsh;
import com.branovia.os.OsFamily;

public class SshTempDirFileOpsCallback implements RemoteAccessCallback<TempDirFileOps> {

    private Credentials credentials;
    private final OsFamily osFamily;

    public SshTempDirFileOpsCallback(Credentials credentials, OsFamily osFamily) {
        this.credentials = credentials;
        this.osFamily = osFamily;
    }

    @Override
    public TempDirFileOps getRemoteAccess(String destination) throws CommandExecutionException {
        SshRemoteOps sshRemoteOps = new SshRemoteOps(destination, credentials);

        SystemConfig systemConfig = SystemConfig.getInstance();
        // The literal path is handed to SystemConfig, and whatever it returns is used as the temp
        // directory.
        String tempDir = systemConfig.getLocalPathForLinuxTemp("/var/jetpatch-temp");

        // setOsFamily returns the ops object, so the call can be chained here.
        return new RemoteTempOpsSsh(credentials, sshRemoteOps, tempDir).setOsFamily(osFamily);
    }
}
