package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * @class
 * The gwt server exception overrides an exception to allow using it as a result of
 * an rpc call
 *
 */
@SuppressWarnings("serial")
public class GwtServerException extends Exception implements Serializable, IsSerializable{
    /**
     * Instantiates a new gwt server exception
     */
    public GwtServerException(){
    }
    
    /**
     * Instantiates a new gwt server exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public GwtServerException(String message, Throwable cause){
        // No serialVersionUID is declared, so Java serialization derives one from the class shape;
        // adding or changing members breaks reading instances serialized earlier.
        super(message, cause);
    }
    
    /**
     * Instantiates a new gwt server exception.
     *
     * @param message the message
     */
    public GwtServerException(String message){
        super(message);
    }
    
    /**
     * Instantiates a new gwt server exception.
     *
     * @param cause the cause
     */
    public GwtServerException(Throwable cause){
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
