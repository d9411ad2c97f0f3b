/*
 * Creates the network deployment access for a managed server; NETWORK is the only install method
 * accepted, and any other method throws ConnectorUnsupportedDeployMethodException. The nested
 * access class opens temp-dir file operations over SMB with the server's credentials, trying its
 * guest host name and IP addresses. It remembers which address answered so that close can
 * disconnect that address.
 */
package com.branovia.es.vlink;

import com.branovia.TempDirFileOps;
import com.branovia.es.data.Credentials;
import com.branovia.es.exceptions.CifsTransportResponseWaitTimeout;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.ConnectorUnsupportedDeployMethodException;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.remote.MultipleRemoteAccessTemplate;
import com.branovia.es.vlink.remote.NetworkRemoteConnectionValidator;
import com.branovia.es.vlink.remote.NetworkTempDirFileOpsCallback;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringStatic;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbTransportDisconnectService;

import org.apache.commons.lang.StringUtils;

public class NetworkVlinkRemoteAccessFactory implements VlinkRemoteAccessFactory {

    public static class NetworkVlinkRemoteAccess extends AbstractVlinkRemoteAccess {
        /**
         * Each access object creates its own disconnect service.
         */
        private SmbTransportDisconnectService smbTransportDisconnectService;
        /**
         * Stays null until getRemoteAccess returns; close skips the disconnect while it is blank.
         */
        private String accessAddress;

        public NetworkVlinkRemoteAccess(ServerDriverData server) {
            super(server);
            smbTransportDisconnectService = new SmbTransportDisconnectService();
        }

        @Override
        public TempDirFileOps getRemoteAccess() throws CommandExecutionException {
            Credentials cred = server.getCredentials();
            SecureString password = cred.getPassword();
            // The plain password is read out of the SecureString because
            // NtlmPasswordAuthentication takes a plain string.
            String rawPassword = SecureStringStatic.read(password);
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                    cred.getDomain(),
                    cred.getUser(),
                    rawPassword);

            // The template is given the guest host name and the IP list; getAccessedAddress is
            // read only after getRemoteAccess returns, so a failed attempt leaves accessAddress
            // unchanged.
            MultipleRemoteAccessTemplate
                    multipleRemoteAccessTemplate =
                    new MultipleRemoteAccessTemplate(server.getGuestHostName(), server.getIps());

            NetworkRemoteConnectionValidator connectionValidator = new NetworkRemoteConnectionValidator(auth);

            // The same auth object is given to both the validator and the callback.
            NetworkTempDirFileOpsCallback callback =
                    new NetworkTempDirFileOpsCallback(auth, getInstallLogName(), connectionValidator);
            TempDirFileOps result = multipleRemoteAccessTemplate.getRemoteAccess(callback);
            accessAddress = multipleRemoteAccessTemplate.getAccessedAddress();
            return result;
        }

        @Override
        public void close() {
            if (StringUtils.isNotBlank(accessAddress)) {
                smbTransportDisconnectService.disconnect(accessAddress);
            }
        }

        @Override
        public boolean shouldWaitInExec() {
            return true;
        }

        @Override
        public boolean shouldRetryDueTo(Exception e) {
            // Only CifsTransportResponseWaitTimeout, or a subclass of it, triggers a retry.
            return e instanceof CifsTransportResponseWaitTimeout;
        }
    }

    @Override
    public VlinkRemoteAccess getDefaultForServer(ServerDriverData vm) {
        // Ignores configuration and always uses NETWORK, which get maps to a new
        // NetworkVlinkRemoteAccess.
        return get(vm, InstallMethods.NETWORK);
    }

    @Override
    public VlinkRemoteAccess fromConf(ServerDriverData vm) throws ConnectorUnsupportedDeployMethodException {
        InstallMethods im = InstallMethods.fromConf();
        // When no method is configured the result is null, so callers must handle a missing
        // access.
        if (im == null) {
            return null;
        }
        return get(vm, im);
    }

    private VlinkRemoteAccess get(ServerDriverData vm, InstallMethods im) throws ConnectorUnsupportedDeployMethodException {
        switch (im) {
            case NETWORK:
                return new NetworkVlinkRemoteAccess(vm);
            default:
                // Any install method other than NETWORK is rejected with its enum name.
                throw new ConnectorUnsupportedDeployMethodException(im.name());
        }
    }

}
