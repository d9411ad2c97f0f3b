/*
 * Unlike the checked exceptions beside it, this one extends IllegalStateException, so it is
 * unchecked and need not be declared; IsSerializable lets GWT RPC send it.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class IllegalPolicyRuleDataException extends IllegalStateException implements Serializable, IsSerializable {
    public IllegalPolicyRuleDataException(String message) {
        super(message);
    }

    public IllegalPolicyRuleDataException() {
        super();
    }
}
