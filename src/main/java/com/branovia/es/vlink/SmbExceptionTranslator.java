/*
 * Turns exceptions from SMB operations into CommandExecutionException subclasses, logging each one
 * not already of that type. An SMBApiException is mapped by its NT status. Socket failures, SMB
 * runtime timeouts and generic I/O failures are checked next, in that order. A recoverable general
 * failure is the fallback.
 */
package com.branovia.es.vlink;

import com.hierynomus.smbj.common.SMBApiException;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.branovia.es.connector.channel.RemoteResourceNotFoundException;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.ConnectTimeoutCommunicationException;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.es.exceptions.SmbConnectionStateException;
import com.branovia.utils.LocalizedMessageData;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbExceptionTranslator implements ExceptionTranslator {

  private static final Logger logger = LoggerFactory.getLogger(SmbExceptionTranslator.class);

  private final static String GENERAL_FAILURE =
      "SMB operation failed. For next steps and resolution, see this article: https://kb.example/hc/en-us/articles/360056663812";

  /**
   * Never returns normally: it always throws the translated exception, so callers use it as a
   * rethrow.
   */
  void translateException(Exception e) {
    throw translateExceptionNoThrow(e);
  }

  @Override
  public CommandExecutionException translateExceptionNoThrow(Exception e) {
    // Already-translated exceptions pass through unchanged and are not logged a second time.
    if (e instanceof CommandExecutionException) {
      return (CommandExecutionException) e;
    }

    String exceptionMessage = e.getMessage();
    logger.error("Got SMB exception: " + exceptionMessage, e);
    if (e instanceof SMBApiException) {
      SMBApiException smbApi = (SMBApiException) e;
      // For example, STATUS_PASSWORD_EXPIRED yields a DriverBadCredentialsException carrying the
      // original message. Any status not listed falls to the default recoverable failure.
      switch (smbApi.getStatus()) {
        case STATUS_LOGON_FAILURE:
        case STATUS_PASSWORD_EXPIRED:
          return new DriverBadCredentialsException(exceptionMessage, e);
        case STATUS_TIMEOUT:
          return new ConnectTimeoutCommunicationException(e, "smb_target_connection_timeout",
                  "Failed to connect to Windows server via SMB network protocol. Please verify that TCP port 445 is open for access from the Branovia server to this server.");
        case STATUS_OBJECT_NAME_NOT_FOUND:
        case STATUS_OBJECT_PATH_NOT_FOUND:
          return new RemoteResourceNotFoundException(new LocalizedMessageData("smb_remote_resource_not_found", "Can't locate remote resource"), e);
        case STATUS_CONNECTION_DISCONNECTED:
        case STATUS_CONNECTION_RESET:
        case STATUS_CONNECTION_IN_USE:
          return new SmbConnectionStateException(e);
        default:
          return new RecoverableCommunicationException(e, "", GENERAL_FAILURE);
      }
    }
    // SocketException and SocketTimeoutException are both IOException subclasses, so these checks
    // must stay ahead of the generic IOException branch.
    if (e instanceof SocketException) {
      return new RecoverableCommunicationException(e, "", e.getMessage());
    }
    // Only an SMBRuntimeException caused by a TimeoutException is mapped here. Any other one is
    // not an IOException, so it ends at the general failure.
    if (e instanceof SMBRuntimeException ) {
      SMBRuntimeException smbRuntimeException = (SMBRuntimeException) e;
      if (smbRuntimeException.getCause() instanceof TimeoutException) {
        return new ConnectTimeoutCommunicationException(e);
      }
    }
    if (e instanceof SocketTimeoutException) {
      return new ConnectTimeoutCommunicationException(e);
    }
    if (e instanceof IOException) {
      return new RecoverableCommunicationException(e, "", "SMB I/O operation failed");
    }
    return new RecoverableCommunicationException(e, "", GENERAL_FAILURE);
  }
}
