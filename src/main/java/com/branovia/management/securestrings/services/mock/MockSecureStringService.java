package com.branovia.management.securestrings.services.mock;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;

public class MockSecureStringService implements SecureStringService {
    @Override
    public SecureString secure(String plainText) {
        // For example, secure("abc") stores "secured: abc", and a null argument stores "secured:
        // null".
        return new SecureString("secured: " + plainText);
    }

    @Override
    public String read(SecureString encryptedObject) {
        // A null object or null content gives null rather than an exception.
        if (null == encryptedObject
                || null == encryptedObject.getEncryptedContent()) {
            return null;
        }
        // Drops the first 9 characters without checking them: "secured: abc" gives "abc", and
        // content shorter than 9 characters throws StringIndexOutOfBoundsException.
        return encryptedObject.getEncryptedContent()
                .substring("secured: ".length());
    }

    @Override
    public SecureString secureUsingConstantKey(String plainText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readConstantKey(SecureString secureStringObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String obfuscateSecure(String plainText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String obfuscateRead(String plainText) {
        throw new UnsupportedOperationException();
    }
}
