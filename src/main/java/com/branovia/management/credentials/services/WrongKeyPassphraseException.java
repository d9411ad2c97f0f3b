/*
 * An IllegalArgumentException whose localized message says the key passphrase supplied is not
 * valid.
 */
package com.branovia.management.credentials.services;

import com.branovia.core.localization.services.Messages;

public class WrongKeyPassphraseException extends IllegalArgumentException {

    private static final long serialVersionUID = 1185248660399832105L;

    public WrongKeyPassphraseException() {
        super(Messages.message("credentialsService_passphrase_invalid"));
    }
}
