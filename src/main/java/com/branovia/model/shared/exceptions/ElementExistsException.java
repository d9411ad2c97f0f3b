package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * @class
 *
 * The element exists exception is thrown when the user
 * tries to create an element by a unique attribute and the store already contains the element
 * with the same attribute.
 *
 */
public class ElementExistsException extends Exception implements Serializable, IsSerializable{
    
    /** The class serialVersionUID. */
    private static final long serialVersionUID = 5010225621528181628L;
    
    /**
     * Instantiates a new element exists exception.
     */
    public ElementExistsException(){
    }
    
    /**
     * Instantiates a new element exists exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public ElementExistsException(String message, Throwable cause){
        // Adds no fields of its own, so message and cause live only in Throwable; the fixed
        // serialVersionUID keeps Java-serialized copies readable as long as that stays true.
        super(message, cause);
    }
    
    /**
     * Instantiates a new element exists exception.
     *
     * @param message the message
     */
    public ElementExistsException(String message){
        super(message);
    }
    
    /**
     * Instantiates a new element exists exception.
     *
     * @param cause the cause
     */
    public ElementExistsException(Throwable cause){
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
