/*
 * Holds one account's user name, its secrets (password, SSH key and key passphrase, each a
 * SecureString) and its flags and creator. getUser and getDomain split the stored user name the
 * same way: on the first backslash if there is one, otherwise on the first '@'. equals compares
 * every field except creatorName. hashCode uses only a subset of those compared fields, so equal
 * objects still hash alike, and toString leaves out all secret fields.
 */
package com.branovia.es.data;

import com.branovia.management.securestrings.entities.SecureString;

import java.io.Serializable;
import java.util.Objects;

/**
 * The account a driver uses to reach an endpoint. The user name may carry a domain, as
 * "DOMAIN\\user" or "user@domain".
 */
public class Credentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private SecureString password;
    private SecureString sshKey;
    private SecureString sshKeyPassphrase;
    /**
     * Defaults to true for the no-argument constructor, while personal defaults to false.
     */
    private boolean active = true;
    private boolean personal;
    private String creatorName;
    private Long creatorId;

    public Credentials() {
    }

    /**
     * The key passphrase, personal flag and creator fields keep their defaults here (null, false,
     * null).
     */
    public Credentials(String userName, SecureString password, SecureString sshKey, boolean active) {
        this.userName = userName;
        this.password = password;
        this.sshKey = sshKey;
        this.active = active;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The user name without its domain.
     */
    public String getUser() {
        if (userName == null) {
            return null;
        }
        // The backslash form wins: "CORP\\jdoe" gives "jdoe", and "CORP\\j@x" gives "j@x" because
        // '@' is only looked for when there is no backslash.
        int slash = userName.indexOf('\\');
        if (slash >= 0) {
            return userName.substring(slash + 1);
        }
        int at = userName.indexOf('@');
        return at >= 0 ? userName.substring(0, at) : userName;
    }

    /**
     * The domain of the user name, or null when it names none.
     */
    public String getDomain() {
        if (userName == null) {
            return null;
        }
        // Only the first backslash counts, so "CORP\\jdoe" gives "CORP" and "A\\B\\c" gives "A".
        int slash = userName.indexOf('\\');
        if (slash >= 0) {
            return userName.substring(0, slash);
        }
        int at = userName.indexOf('@');
        return at >= 0 ? userName.substring(at + 1) : null;
    }

    public SecureString getPassword() {
        return password;
    }

    public void setPassword(SecureString password) {
        this.password = password;
    }

    public SecureString getSshKey() {
        return sshKey;
    }

    public void setSshKey(SecureString sshKey) {
        this.sshKey = sshKey;
    }

    public SecureString getSshKeyPassphrase() {
        return sshKeyPassphrase;
    }

    public void setSshKeyPassphrase(SecureString sshKeyPassphrase) {
        this.sshKeyPassphrase = sshKeyPassphrase;
    }

    /**
     * An account without an SSH key logs in with its password.
     */
    public boolean isPasswordEnabled() {
        // Decided by the SSH key alone; the password field is not looked at.
        return SecureString.isNullOrEmpty(sshKey);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so a subclass instance never equals a plain Credentials.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Credentials other = (Credentials) o;
        // creatorName is left out, so two accounts differing only in creator name are equal.
        return active == other.active && personal == other.personal && Objects.equals(userName, other.userName)
                && Objects.equals(password, other.password) && Objects.equals(sshKey, other.sshKey)
                && Objects.equals(sshKeyPassphrase, other.sshKeyPassphrase) && Objects.equals(creatorId, other.creatorId);
    }

    @Override
    public int hashCode() {
        // Every field hashed here is also compared by equals, which keeps the equals/hashCode
        // contract; the secret fields are not hashed.
        return Objects.hash(userName, active, personal, creatorId);
    }

    @Override
    public String toString() {
        return "Credentials [userName=" + userName + ", active=" + active + "]";
    }
}
