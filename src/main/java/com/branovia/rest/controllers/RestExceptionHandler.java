/*
 * Turns exceptions thrown by beans annotated with RestController or RestErrorMsgOnFailure into
 * ErrorDto responses that carry an HTTP status. Two handlers cover access failures (403) and
 * IllegalStateException (412). A catch-all maps the remaining exceptions by type through an
 * instanceof chain. Unrecognised exceptions become a 500 with a generic message and a full
 * stack-trace log entry. Recognised ones keep their own message, with blank turned into null, and
 * get a one-line log entry.
 */
package com.branovia.rest.controllers;

import com.fasterxml.jackson.core.JsonParseException;
import com.branovia.core.localization.services.Messages;
import com.branovia.logging.RestErrorMsgOnFailure;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.rest.dtos.ErrorDto;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;
import javax.persistence.OptimisticLockException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@ControllerAdvice(annotations = {RestController.class, RestErrorMsgOnFailure.class})
final class RestExceptionHandler {
    // The logger is named after the runtime class of this advice.
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // Logs the exception class, the first line of its message, the first stack frame from a class
    // whose name contains "branovia", and the request's path info, then returns 403.
    @ExceptionHandler({AccessDeniedException.class, PermissionException.class})
    public ResponseEntity<ErrorDto> handleAccessException(HttpServletRequest req,
                                                          Exception e) {
        logShortData(req,e);
        return errorResponse(e, HttpStatus.FORBIDDEN);
    }

    // Returns 412 with the exception's message and, unlike the other handlers, logs nothing.
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<ErrorDto> handleIllegalStateException(IllegalStateException e) {
        return errorResponse(e, HttpStatus.PRECONDITION_FAILED);
    }
    

    // Spring picks the most specific matching handler, so this one only receives exceptions that
    // the two handlers above do not match.
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseEntity<ErrorDto> handle(HttpServletRequest req, Exception e) {
        ErrorDto errorDto = new ErrorDto();
        ResponseEntity<ErrorDto> response;
        boolean errorIsBug = false;
        boolean logShortData = false;
        // Only a JsonParseException thrown directly lands here; one wrapped by Spring's message
        // conversion goes to the HttpMessageNotReadableException branch below.
        if (e instanceof IllegalArgumentException
                || e instanceof TypeMismatchException
                || e instanceof JsonParseException) {
            errorDto.setMessage(getMessageIfExists(e));
            response = new ResponseEntity<>(errorDto, HttpStatus.BAD_REQUEST);
        }
        else if (e instanceof EntityExistsException) {
            // Unlike the neighbouring branches, the raw message is passed through even when it is
            // blank.
            errorDto.setMessage(e.getMessage());
            response = new ResponseEntity<>(errorDto, HttpStatus.CONFLICT);
        }
        else if (e instanceof EntityNotFoundException) {
            errorDto.setMessage(getMessageIfExists(e));
            response = new ResponseEntity<>(errorDto, HttpStatus.NOT_FOUND);
        }
        else if (e instanceof OptimisticLockException) {
            errorDto.setMessage(getMessageIfExists(e));
            response = new ResponseEntity<>(errorDto, HttpStatus.CONFLICT);
        }
        else if (e instanceof HttpMessageNotReadableException
                && e.getCause() instanceof JsonParseException) {
            // A fixed localized message key replaces the parser's text, and the empty array
            // supplies no arguments.
            errorDto.setMessage(Messages.message("service_bad_json_format", new String[0]));
            response = new ResponseEntity<>(errorDto, HttpStatus.BAD_REQUEST);
        }
        else {
            // Everything unmatched ends here, including an HttpMessageNotReadableException whose
            // cause is not a JsonParseException, and the client only sees a generic message.
            errorDto.setMessage(Messages.message("service_internal_server_error", new String[0]));
            response = new ResponseEntity<>(errorDto, HttpStatus.INTERNAL_SERVER_ERROR);
            errorIsBug = true;
        }
        // Only the 500 case logs the stack trace, so unexpected failures keep their full context
        // while expected ones stay to a single line.
        if (errorIsBug) {
            logger.error("Error in REST API call", e);
        } else if (logShortData) {
            logShortData(req,e);
        } else {
            logShortMessage(e);
        }
        
        return response;
    }

    private ResponseEntity<ErrorDto> errorResponse(Exception e, HttpStatus httpStatus) {
        ErrorDto errorDto = new ErrorDto();
        // Because getMessageIfExists turns a blank message into null, the DTO carries no message
        // in that case.
        return new ResponseEntity<>(errorDto.setMessage(getMessageIfExists(e)), httpStatus);
    }

    // Uses the first stack frame whose class name contains "branovia" as the origin. If none
    // matches, method stays null and is logged as "null".
    private void logShortData(HttpServletRequest req, Exception e) {
        String method = null;
        for (StackTraceElement el : e.getStackTrace()) {
            if (el.getClassName().contains("branovia")) {
                method = el.getClassName() + "." + el.getMethodName() + "(" + el.getFileName() + ":" + el.getLineNumber() + ")";
                break;
            }
        }
        logError(e, keepJustFirstLine(e.getMessage()) + " at " + method + " in " + req.getPathInfo());
    }

    private String getMessageIfExists(Exception e) {
        // Blank means null, empty or whitespace only, as StringUtils.isBlank defines it.
        return StringUtils.isBlank(e.getMessage())? null: e.getMessage();
    }

    private void logShortMessage(Exception e) {
        logError(e, keepJustFirstLine(e.getMessage()));
    }

    private void logError(Exception e, String message) {
        // The two placeholders take the exception's simple class name and the already shortened
        // message.
        logger.error("Error in REST API call {}: {}"
                , e.getClass().getSimpleName()
                , message);
    }

    private String keepJustFirstLine(String message) {
        if (message == null) {
            return null;
        }
        // Example: "Bad value\nat x" gives "Bad value". At index 0, where the message starts with
        // a newline, the whole message is kept, because the cut would be empty.
        int firstLineEnd = message.indexOf("\n");
        if (firstLineEnd <= 0) {
            return message;
        } else {
            return message.substring(0, firstLineEnd);
        }
    }

}
