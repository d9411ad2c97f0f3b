package com.branovia.core.endpoints.services;

import com.branovia.model.EndpointServer;

/**
 * Keeps the decrypted Administrator password of AWS Windows endpoint servers current.
 */
public interface EndpointServerAwsWindowsMaintainer {

    /**
     * Refreshes decrypted AWS Windows Administrator password
     * @return true if operation succeeded
     */
    boolean refreshDecryptedAwsWindowsAdminPassword(EndpointServer endpointServer);

}
