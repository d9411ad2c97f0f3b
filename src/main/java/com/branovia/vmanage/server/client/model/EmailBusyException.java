/*
 * Checked exception with no message or fields; it implements only Serializable, not GWT's
 * IsSerializable.
 */
package com.branovia.vmanage.server.client.model;

import java.io.Serializable;

public class EmailBusyException extends Exception implements Serializable {
    private static final long serialVersionUID = 9214176542563774207L;
}
