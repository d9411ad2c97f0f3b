package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * The Class BranoviaException is the parent exception for Branovia specific exceptions. It is serialize-able so
 * exceptions of type BranoviaException can be shipped via GWT RPC. 
 *
 */
public class BranoviaException extends Exception implements IsSerializable, Serializable{
    
    /** The class serialVersionUID. */
    private static final long serialVersionUID = 3199736983503232992L;
    
    /**
     * Instantiates a new branovia exception.
     *
     * @param s the message
     */
    public BranoviaException(String s){
        super(s);
    }
    
    /**
     * Instantiates a new branovia exception.
     */
    public BranoviaException(){
        // GWT RPC needs this no-argument form to rebuild the exception on the client.
        super();
    }
    
    /**
     * Instantiates a new branovia exception.
     *
     * @param s the message
     * @param t the cause
     */
    public BranoviaException(String s, Throwable t){
        // There is no cause-only constructor, so code wrapping another exception must also supply
        // a message.
        super(s, t);
    }
    
}
