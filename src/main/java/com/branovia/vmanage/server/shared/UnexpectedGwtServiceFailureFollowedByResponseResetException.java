/*
 * Unchecked exception that wraps a cause under the fixed message "Unable to report failure".
 */
package com.branovia.vmanage.server.shared;

@SuppressWarnings("serial")
public final class UnexpectedGwtServiceFailureFollowedByResponseResetException extends RuntimeException {

    public UnexpectedGwtServiceFailureFollowedByResponseResetException(Throwable e) {
        super("Unable to report failure", e);
    }
}
