/*
 * Thrown as an IllegalArgumentException whose localized message says a key passphrase is required.
 */
package com.branovia.management.credentials.services;

import com.branovia.core.localization.services.Messages;

public class MissingKeyPassphraseException extends IllegalArgumentException {

    private static final long serialVersionUID = 1248182848063305663L;

    public MissingKeyPassphraseException() {
        super(Messages.message("credentialsService_passphrase_required"));
    }
}
