package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Exception which reflects cases 
 * in which an error has occurred in sending email.
 *
 */
public class SendMailException extends Exception implements Serializable, IsSerializable{
    
    private static final long serialVersionUID = -6836153603009997505L;
    
    /**
     * GWT RPC needs this no-argument constructor; no cause form exists, so only a message can
     * describe the failure.
     */
    public SendMailException(){
        super();
    }
    
    public SendMailException(String message){
        super(message);
    }
    
}
