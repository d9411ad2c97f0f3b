/*
 * Maps exceptions to CommandExecutionException types. A JpsexecException is narrowed by subclass
 * in translate, and every other exception goes to a shared SmbExceptionTranslator.
 */
package com.branovia.es.vlink;

import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.ConnectTimeoutCommunicationException;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.exceptions.Smb2RemoteServiceException;
import com.branovia.jpsexec3.JpsexecAuthenticationException;
import com.branovia.jpsexec3.JpsexecException;
import com.branovia.jpsexec3.JpsexecIOException;

public class Smb2ExceptionTranslator implements ExceptionTranslator {
    private static final ExceptionTranslator inner = new SmbExceptionTranslator();

    @Override
    public CommandExecutionException translateExceptionNoThrow(Exception e) {
         if (e instanceof JpsexecException)
             return translate((JpsexecException) e);

         return inner.translateExceptionNoThrow(e);
    }

    private CommandExecutionException translate(JpsexecException e) {
        // The checks run in order. An I/O failure becomes a connect timeout, and an authentication
        // failure becomes bad credentials with no cause attached. Any other JpsexecException
        // becomes a remote service error that wraps it.
        if (e instanceof JpsexecIOException) {
            return new ConnectTimeoutCommunicationException(e);
        }
        if (e instanceof JpsexecAuthenticationException) {
            return new DriverBadCredentialsException();
        }
        return new Smb2RemoteServiceException(e);
    }
}
