/*
 * Keeps an endpoint server's decrypted AWS Windows administrator password in step with its raw
 * encrypted password and its credentials. refreshDecryptedAwsWindowsAdminPassword takes one of
 * three paths. It clears the stored password when the raw value, the credentials or the
 * AWS_WINDOWS_ADMIN account type is missing. It marks the server INVALID_CREDENTIALS when there is
 * no private key. Otherwise it decrypts with the credentials' private key and passphrase. The
 * entity is changed only in memory, and the returned flag is true only when the stored password or
 * the status changed.
 */
package com.branovia.core.endpoints.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.PushAccountType;
import com.branovia.utils.StringUtils;
import com.branovia.utils.crypto.Pkcs1Decrypter;
import com.branovia.utils.crypto.Pkcs1DecryptionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link EndpointServerAwsWindowsMaintainer}
 */
@Component
public final class EndpointServerAwsWindowsPasswordMaintainerImpl implements EndpointServerAwsWindowsMaintainer {

    private static final Logger logger = LoggerFactory.getLogger(EndpointServerAwsWindowsPasswordMaintainerImpl.class);

    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private StringUtils stringUtils;
    @Autowired
    private TimeService timeService;

    private Pkcs1Decrypter decrypter = new Pkcs1Decrypter();

    @Override
    public boolean refreshDecryptedAwsWindowsAdminPassword(EndpointServer endpointServer) {
        String raw = endpointServer.getAwsWindowsAdminRawPassword();
        Credentials credentials = endpointServer.getCredentials();
        boolean haveCredentials = (credentials != null);
        boolean haveRawPassword = !stringUtils.isBlank(raw);
        if(haveRawPassword && haveCredentials){
            // Any other account type clears the stored password but leaves the status as it is.
            boolean isAwsWindowsCredentials =
                (PushAccountType.AWS_WINDOWS_ADMIN.equals(credentials.getAccountType()));
            if(!isAwsWindowsCredentials){
                // credentials are not AWS Windows admin credentials, clear the decrypted password
                return setNoPassword(endpointServer);
            } else {
                // Without a private key the status becomes INVALID_CREDENTIALS, and the result
                // reports whether the password or the status changed.
                boolean havePk = !SecureString.isNullOrEmpty(credentials.getSshKey());
                if(!havePk){
                    boolean changedStatus = (EndpointServerStatus.INVALID_CREDENTIALS != endpointServer.getStatus());
                    endpointServer.setStatus(EndpointServerStatus.INVALID_CREDENTIALS);
                    boolean changedPassword = setNoPassword(endpointServer);
                    return changedPassword || changedStatus;
                } else {
                    // all required parts are there, decrypt the password
                    return decryptAndHandlePassword(endpointServer);
                }
            }
        } else {
            // no raw password or no credentials, set no decrypted password
            return setNoPassword(endpointServer);
        }
    }

    /**
     * A failed decryption clears the stored password and marks the server INVALID_CREDENTIALS; the
     * exception does not reach the caller.
     */
    private boolean decryptAndHandlePassword(EndpointServer endpointServer){
        try {
            String password = decryptPassword(endpointServer);
            return handlePassword(endpointServer, password);
        } catch (Pkcs1DecryptionException e) {
            // Both helpers run before the results are combined; writing setNoPassword(...) ||
            // setDecryptionFailure(...) would skip the status update whenever a password was
            // cleared.
            boolean changedPassword = setNoPassword(endpointServer);
            boolean changedStatus = setDecryptionFailure(endpointServer, e);
            return changedPassword || changedStatus;
        }
    }

    /**
     * Returns false when the password is already null or empty, so an unchanged entity is not
     * reported as modified.
     */
    private boolean setNoPassword(EndpointServer endpointServer){
        boolean alreadyNull = SecureString.isNullOrEmpty(endpointServer.getAwsWindowsAdminPassword());
        boolean changed = !alreadyNull;
        if(changed){
            endpointServer.setAwsWindowsAdminPassword(null);
        }
        return changed;
    }

    private boolean handlePassword(EndpointServer endpointServer, String password){
        SecureString secureOldPassword = endpointServer.getAwsWindowsAdminPassword();
        String oldPassword = (SecureString.isNullOrEmpty(secureOldPassword)) ?
            null : secureStringService.read(secureOldPassword);
        // Compares plaintexts. An equal password returns false and leaves the status alone, while
        // a new one is secured, stored and sets the status to OK. With no old password,
        // oldPassword is null and the comparison never matches.
        if(password.equals(oldPassword)){
            return false;
        } else {
            SecureString secureNewPassword = secureStringService.secure(password);
            endpointServer.setAwsWindowsAdminPassword(secureNewPassword);
            endpointServer.setStatus(EndpointServerStatus.OK);
            return true;
        }
    }

    private boolean setDecryptionFailure(EndpointServer endpointServer, Pkcs1DecryptionException e){
        // set that decryption failure has occurred
        String region = endpointServer.getAwsRegion();
        String instanceId = endpointServer.getInstanceUuid();
        logger.warn("Failed to decrypt for {}/{}, setting status to INVALID_CREDENTIALS: {}",
                region, instanceId, e.getMessage());
        // changed is computed before the status is overwritten; taken afterwards it would always
        // be false.
        boolean changed = (EndpointServerStatus.INVALID_CREDENTIALS != endpointServer.getStatus());
        endpointServer.setStatus(EndpointServerStatus.INVALID_CREDENTIALS);
        return changed;
    }

    private String decryptPassword(EndpointServer endpointServer) throws Pkcs1DecryptionException{
        Credentials creds = endpointServer.getCredentials();
        // Reached only after the caller has checked that the credentials exist and the private key
        // is non-empty, so creds and encPk are not null here.
        SecureString encPk = creds.getSshKey();
        SecureString encPkPassword = creds.getSshKeyPassphrase();
        String pk = secureStringService.read(encPk);
        // A missing or empty passphrase is passed to the decrypter as null.
        String pkPassword = (SecureString.isNullOrEmpty(encPkPassword)) ?
            null : secureStringService.read(encPkPassword);
        return decrypter.decrypt(endpointServer.getAwsWindowsAdminRawPassword(), pk, pkPassword);
    }

}
