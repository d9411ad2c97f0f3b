package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * @class
 *
 * Thrown when the user tries to define a password which does not match the constraints.
 */
public class WeakPasswordException extends Exception implements Serializable, IsSerializable{
    /** The class serialVersionUID */
    private static final long serialVersionUID = -129790690143868004L;
    
    /**
     * Constructs a new weak password exception with no detail message.
     *
     */
    public WeakPasswordException(){
    }
    
    /**
     * Constructs a new weak password exception initialized with the specified message.
     *
     * @param message The detail message.
     */
    public WeakPasswordException(String message){
        // Only a message form exists, so no cause can be attached; the empty constructor above
        // serves GWT RPC deserialization.
        super(message);
    }
}
