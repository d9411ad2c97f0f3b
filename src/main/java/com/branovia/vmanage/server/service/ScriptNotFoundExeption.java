/*
 * Checked exception whose four constructors only pass an optional message and cause on to
 * Exception.
 */
package com.branovia.vmanage.server.service;

public class ScriptNotFoundExeption extends Exception {

    private static final long serialVersionUID = 4053512529890417677L;

    public ScriptNotFoundExeption() {
        super();
    }

    public ScriptNotFoundExeption(String message, Throwable cause) {
        super(message, cause);
    }

    public ScriptNotFoundExeption(String message) {
        super(message);
    }

    public ScriptNotFoundExeption(Throwable cause) {
        super(cause);
    }

}
