/*
 * Unchecked exception, a subtype of IllegalArgumentException, that carries only a message.
 */
package com.branovia.core.agents;

public class VaiExistsException extends IllegalArgumentException {

    public VaiExistsException(String s) {
        super(s);
    }

}
