/*
 * Wraps every method of GwtServiceImpl in around advice that turns server-side exceptions into
 * ServersideWrapperException, carrying the method name, exception class, message, stack trace and
 * call start and end times. AccessDeniedException and exceptions implementing IsSerializable pass
 * through unchanged. UnexpectedGwtServiceFailureFollowedByResponseResetException becomes a null
 * return. Each exception is logged once before wrapping, at error level, except
 * InsufficientAuthenticationException, which is logged at debug.
 */
package com.branovia.vmanage.server.aspects;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.shared.UnexpectedGwtServiceFailureFollowedByResponseResetException;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Normalize all exceptions to ServersideWrapperException.
 */
@Aspect
@Component
public class ExceptionNormalizerAspect {
    private final Logger log = LoggerFactory.getLogger(ExceptionNormalizerAspect.class);
    /**
     * DateFormat is not thread-safe, and this one instance is shared by all calls, so it is only
     * used inside the synchronized block in writeLog.
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    @Around("execution(* com.branovia.vmanage.server.gwtrpc.GwtServiceImpl.*(..))")
    public Object executeGet(final ProceedingJoinPoint joinPoint) throws Throwable {
        // Taken before proceeding so the wrapper can report when the call began.
        Date callStartTime = new Date();
        try {
            return joinPoint.proceed();
        } catch (AccessDeniedException ex) {
            // Rethrown unwrapped so it keeps its type for the security handling further out.
            throw ex;
        } catch (UnexpectedGwtServiceFailureFollowedByResponseResetException ex) {
            // Swallowed: the caller of the advised method receives null instead of an exception.
            return null;
        } catch (Exception ex) { //NOSONAR : we want normalized exception
            if (ex instanceof IsSerializable) {
                throw ex; //exception constructed on client-side, pass through
            }
            throw wrapException(joinPoint, ex, callStartTime);
        }
    }

    private ServersideWrapperException wrapException(final ProceedingJoinPoint pjp, final Exception e, final Date callStartTime) {
        Date callEndTime = new Date();
        String methodName;
        String exceptionClassName;
        String exceptionMessage;
        String trace = "";
        try {
            writeLog(pjp, e, callStartTime);
            methodName = pjp.getSignature().getName();
            exceptionClassName = e.getClass().getName();
            exceptionMessage = e.getMessage();
            trace = ExceptionUtils.getStackTrace(e);
        } catch (Exception t) { //NOSONAR : we should never ever fail here
            log.error("Error in ExceptionNormalizerAspect!!!!!!!");
            writeLog(pjp, t, callStartTime);
            methodName = "normalizeServersideException";
            exceptionClassName = t.getClass().getName();
            exceptionMessage = t.getMessage();
        }
        // callEndTime was taken when wrapping began, after the advised call had already failed.
        return new ServersideWrapperException(methodName, exceptionClassName, exceptionMessage, trace, callStartTime, callEndTime);
    }

    private void writeLog(final ProceedingJoinPoint pjp, final Throwable t, final Date callStartTime) {
        String callNum = "Call ";
        String startedAt;
        // The lock is held only for the format call, which keeps concurrent calls from corrupting
        // the shared formatter.
        synchronized (df) {
            startedAt = df.format(callStartTime);
        }
        String msg = callNum + " was started at " + startedAt + ", " + pjp.toLongString() + " " + t.getClass().getName() + " \"" + t.getMessage() + "\"";
        if (t instanceof InsufficientAuthenticationException) { // don't flood log with invitation to login phase exceptions ( when  session expired for example )
            log.debug(msg);
        } else {
            log.error(msg, t);
        }
    }
}
