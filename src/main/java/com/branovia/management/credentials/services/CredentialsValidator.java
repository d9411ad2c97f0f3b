/*
 * Checks Credentials objects before they are created or updated, and throws
 * IllegalArgumentException with a localized message on the first rule that fails. validateCreate
 * runs the shared active check, requires an account type and a scope, then sends the object to a
 * per-type rule set. Each rule set picks between password login and SSH key login through the has*
 * helpers, which treat null and empty secure strings alike. validateUpdate runs only the shared
 * check and then forbids changing the account type or scope.
 */
package com.branovia.management.credentials.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.Credentials;
import com.branovia.model.shared.PushAccountType;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Component
public class CredentialsValidator {

    /**
     * The type and scope checks run before the switch, so the switch never sees a null type. Any
     * type not listed reaches the default branch and is rejected with the same message as a
     * missing type.
     */
    public void validateCreate(Credentials accountCredentials) {
        validateCommon(accountCredentials);
        PushAccountType accountType = accountCredentials.getAccountType();
        Validate.notNull(accountType, Messages.message("credentialsService_accountTypeEmpty"));
        Validate.notNull(accountCredentials.getScope(), Messages.message("credentialsService_accountScopeEmpty"));
        switch (accountType) {
            case WINDOWS:
                validateWindows(accountCredentials);
                break;
            case LINUX:
                validateLinuxSolarisAixMac(accountCredentials);
                break;
            case SOLARIS:
                validateLinuxSolarisAixMac(accountCredentials);
                break;
            case AIX:
                validateLinuxSolarisAixMac(accountCredentials);
                break;
            case AWS_WINDOWS_ADMIN:
                validateAwsWindowsAdmin(accountCredentials);
                break;
            case MAC:
                validateLinuxSolarisAixMac(accountCredentials);
                break;
            default:
                throw new IllegalArgumentException(Messages.message("credentialsService_accountTypeEmpty"));
        }
    }

    /**
     * The per-type password and key rules are not rerun here, so an update is only checked for the
     * active flag and for an unchanged type and scope.
     */
    public void validateUpdate(Credentials current, Credentials newAccountCredentials) {
        validateUpdate(newAccountCredentials);
        Validate.isTrue(current.getAccountType().equals(newAccountCredentials.getAccountType()),
                Messages.message("credentialsService_cannotChangeAccountType"));
        Validate.isTrue(current.getScope().equals(newAccountCredentials.getScope()),
                Messages.message("credentialsService_cannotChangeAccountScope"));
    }

    private void validateUpdate(Credentials accountCredentials) {
        validateCommon(accountCredentials);
    }

    private void validateCommon(Credentials accountCredentials) {
        Validate.notNull(accountCredentials.isActive(), Messages.message("credentialsService_activeEmpty"));
    }

    /**
     * Windows accounts need a password and must carry neither an SSH key nor a key passphrase.
     */
    private void validateWindows(Credentials credentials) {
        if (!hasPassword(credentials)) {
            throw new IllegalArgumentException(Messages.message("credentialsService_accountPasswordEmpty"));
        }

        assertNoCertFields(credentials);
    }

    /**
     * For example, a key with a passphrase and no password passes through the else branch, while a
     * password together with a passphrase is rejected by assertNoCertFields.
     */
    private void validateLinuxSolarisAixMac(Credentials credentials) {
        if (hasPassword(credentials)) { // Either private key or password is required, not both.
            assertNoCertFields(credentials);
        } else {
            assertNoPassword(credentials);
            assertAndvalidateCertFields(credentials);
        }
    }

    /**
     * AWS Windows admin accounts must use a key and may not have a password; a passphrase is
     * allowed alongside the key.
     */
    private void validateAwsWindowsAdmin(Credentials credentials) {
        assertNoPassword(credentials);
        assertAndvalidateCertFields(credentials);
    }

    private void assertAndvalidateCertFields(Credentials credentials) {
        Validate.isTrue(hasSshKey(credentials), Messages.message("credentialsService_accountPasswordAndCertEmpty"));
    }

    /**
     * A passphrase on its own counts as key material here, so it is rejected whenever a password
     * is used.
     */
    private void assertNoCertFields(Credentials credentials) {
        Validate.isTrue(!hasSshKey(credentials), Messages.message("credentialsService_accountBothPasswordAndCertProvided"));
        Validate.isTrue(!hasSshKeyPassphrase(credentials), Messages.message("credentialsService_accountBothPasswordAndCertProvided"));
    }

    private void assertNoPassword(Credentials credentials) {
        Validate.isTrue(!hasPassword(credentials), Messages.message("credentialsService_accountBothPasswordAndCertProvided"));
    }

    private boolean hasPassword(Credentials credentials) {
        return !SecureString.isNullOrEmpty(credentials.getPassword());
    }

    private boolean hasSshKey(Credentials credentials) {
        return !SecureString.isNullOrEmpty(credentials.getSshKey());
    }

    private boolean hasSshKeyPassphrase(Credentials credentials) {
        return !SecureString.isNullOrEmpty(credentials.getSshKeyPassphrase());
    }
}
