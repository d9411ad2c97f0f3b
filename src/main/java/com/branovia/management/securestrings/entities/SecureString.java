/*
 * Holds an already-encrypted string as a JPA embeddable value stored in a PASSWORD column; it does
 * no encryption or decryption itself, and its toString, equals and hashCode all work on the stored
 * content as given.
 */
package com.branovia.management.securestrings.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.apache.commons.lang3.StringUtils;

@Embeddable
public class SecureString implements Serializable {
    private static final long serialVersionUID = 4335716752085355418L;

    @Column(name = "PASSWORD")
    private String encryptedContent;

    /**
     * No-argument constructor for JPA, which sets the field itself when loading the owning entity.
     */
    private SecureString() {
    }

    public SecureString(String encryptedContent) {
        this.encryptedContent = encryptedContent;
    }

    public String getEncryptedContent() {
        return encryptedContent;
    }

    /**
     * True for a null reference, null content or zero-length content; content made only of spaces
     * counts as not empty.
     */
    public static boolean isNullOrEmpty(SecureString secureString) {
        return null == secureString || org.apache.commons.lang3.StringUtils.isEmpty(secureString.encryptedContent);
    }

    @Override
    public String toString() {
        // Returns the stored encrypted content, not decrypted text.
        return encryptedContent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(encryptedContent);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SecureString))
            return false;
        SecureString that = (SecureString) obj;
        return Objects.equals(encryptedContent, that.encryptedContent);
    }
}
