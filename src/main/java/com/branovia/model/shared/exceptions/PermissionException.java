package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Extends Exception, not BranoviaException, so handlers written for BranoviaException do not catch
 * it.
 */
public class PermissionException extends Exception implements IsSerializable, Serializable{
    
    private static final long serialVersionUID = -6325483767844439168L;
    
    public PermissionException(){
        super();
    }
    
    public PermissionException(String message){
        super(message);
    }
}
