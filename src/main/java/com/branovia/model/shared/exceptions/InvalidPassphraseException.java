package com.branovia.model.shared.exceptions;

/**
 * Catchable as BranoviaException and serializable for GWT RPC through it; it offers no form that
 * carries a cause.
 */
public class InvalidPassphraseException extends BranoviaException{

	private static final long serialVersionUID = -9186797099485557015L;

	public InvalidPassphraseException(){
		super();
	}

	public InvalidPassphraseException(String s){
		super(s);
	}
}
