/*
 * Contract for turning plain text into a SecureString and back, with the current key or a constant
 * key, plus a pair that works on plain Strings instead of SecureString.
 */
package com.branovia.management.securestrings.services;

import com.branovia.management.securestrings.entities.SecureString;

public interface SecureStringService {
    public String read(SecureString secureStringObject);
    public String readConstantKey(SecureString secureStringObject);
    public String obfuscateRead(String encryptedContent);
    public SecureString secure(String plainText);
    public SecureString secureUsingConstantKey(String plainText);
    public String obfuscateSecure(String plainText);
}
