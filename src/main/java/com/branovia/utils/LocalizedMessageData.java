/*
 * Holds a message id, fallback text and optional parameters, and resolves the text through
 * Localizer only when getMessage is called.
 */
package com.branovia.utils;

public class LocalizedMessageData {

    private String messageId;
    private String defaultMessage;
    private String[] params;

    public LocalizedMessageData(String messageId, String defaultMessage) {
        this.messageId = messageId;
        this.defaultMessage = defaultMessage;
    }

    /**
     * With the two-argument constructor params stays null.
     */
    public LocalizedMessageData(String messageId, String defaultMessage, String... params) {
        this(messageId, defaultMessage);
        this.params = params;
    }

    public String getMessage() {
        return Localizer.getMessage(this.messageId, this.defaultMessage, this.params);
    }
}
