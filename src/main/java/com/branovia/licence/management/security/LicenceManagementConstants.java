package com.branovia.licence.management.security;

public final class LicenceManagementConstants {

    /**
     * Contains licence key fields (other than security).
     */
    public static final String LICENCE_KEY_NAME = "licence.key";

    public static final String OBFUSCATOR_KEY_SPLITTER = "bcevVJdbzF0+g3nDa3ADurEyNBjPrVHWG0H1/mFmTO4=";
    public static final String OBFUSCATOR_KEY_SPLITTER_REGEX = "bcevVJdbzF0\\+g3nDa3ADurEyNBjPrVHWG0H1/mFmTO4=";
    /**
     * To be used to encode/decode too.
     */
    public static final String SALT = "{UNLOCK_KEY_OBFUSCATOR_KEY_HIDDEN_SALT}";
    /**
     * Uses to distinguish full licence from others.
     */
    public static final String FULL_VERSION_UNTIL_DATE_VALUE = "UNLIMITED";

    private LicenceManagementConstants() {
    }
}
