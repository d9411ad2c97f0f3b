/*
 * An IllegalArgumentException whose localized message says a passphrase was given for a key that
 * does not need one.
 */
package com.branovia.management.credentials.services;

import com.branovia.core.localization.services.Messages;

public class PassphraseProvidedForNonEncryptedPk extends IllegalArgumentException {

    private static final long serialVersionUID = 7953366584246848528L;

    public PassphraseProvidedForNonEncryptedPk() {
        super(Messages.message("credentialsService_passphrase_redundant"));
    }
}
