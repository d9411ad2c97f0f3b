package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * 
 * Exception that is thrown when an upload of a vai is not supported
 * 
 *
 */
@SuppressWarnings("serial")
public class VaiUploadNotSupportedException extends RuntimeException implements IsSerializable, Serializable{
	
}
