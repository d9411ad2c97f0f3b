/*
 * Creates a vSphere-backed RemoteFileOps for one server on each call. It first checks that
 * credentials are present, then turns any IOException from construction into a recoverable
 * communication exception.
 */
package com.branovia.es.driver.vsphere;

import com.branovia.RemoteFileOps;
import com.branovia.es.data.Credentials;
import com.branovia.es.driver.RemoteFileOpsFactory;
import com.branovia.es.exceptions.DriverMissingCredentialsException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;

import java.io.IOException;

public class VSphereRemoteFileOpsFactory implements RemoteFileOpsFactory {

    /**
     * Shared with every VsphereRemoteFileOps this factory creates.
     */
    private final VSphereClientFactory clientFactory;

    public VSphereRemoteFileOpsFactory(VSphereClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @Override
    public RemoteFileOps getRemoteFileOps(ServerDriverData serverDriverData) {
        Credentials creds = serverDriverData.getCredentials();
        // Only a null credentials object is rejected; credentials with empty fields pass through.
        if (creds == null) {
            throw new DriverMissingCredentialsException();
        }

        try {
            return new VsphereRemoteFileOps(serverDriverData, clientFactory);
        } catch (IOException e) {
            // "no-id" is used as the identifier, and the cause reaches the new exception only
            // through its message text.
            throw new RecoverableCommunicationException("no-id", "Failed to instantiate VsphereRemoteFileOps: " + e.getMessage());
        }
    }
}
