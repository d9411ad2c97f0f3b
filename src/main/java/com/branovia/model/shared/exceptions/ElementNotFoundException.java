/*
 * A checked exception signalling that a looked-up element is absent. GWT's IsSerializable lets it
 * cross GWT RPC, and the constructors pass the message and cause straight to Exception.
 */
package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A looked-up element (user, task, ...) does not exist.
 */
public class ElementNotFoundException extends Exception implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public ElementNotFoundException() {
    }

    public ElementNotFoundException(String message) {
        super(message);
    }

    public ElementNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
