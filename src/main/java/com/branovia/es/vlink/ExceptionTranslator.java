/*
 * Contract for turning any exception into a CommandExecutionException without throwing it.
 */
package com.branovia.es.vlink;

import com.branovia.es.exceptions.CommandExecutionException;

public interface ExceptionTranslator {
     CommandExecutionException translateExceptionNoThrow(Exception exception) ;
}
