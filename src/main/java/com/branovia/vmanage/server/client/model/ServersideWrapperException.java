/*
 * Carries the details of a server-side failure to the GWT client as an unchecked exception: the
 * failing method's name, the original exception's class name, message and trace as strings, and
 * optionally the start and end times of the call. It implements both Serializable and GWT's
 * IsSerializable so it can cross GWT RPC, and its setters let the fields be filled after
 * construction.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Date;

/**
 * An exception that wraps server-side exception for gracefully showing them on the client.
 *
 */
public class ServersideWrapperException extends RuntimeException implements Serializable, IsSerializable {

  private static final long serialVersionUID = -4592553734352523004L;

  private String methodName;
  private String exceptionClassName;
  private String exceptionMessage;
  private String trace;

  private Date callStartTime;
  private Date callEndTime;

  /**
   * GWT RPC needs a no-argument constructor to rebuild the object on the client; all fields stay
   * null until the setters fill them.
   */
  public ServersideWrapperException() {
    
  }
  
  public ServersideWrapperException(final String methodName, final String exceptionClassName,
      final String exceptionMessage, final String trace) {
    // Passing the message to the superclass makes getMessage() match getExceptionMessage() at
    // construction time.
    super(exceptionMessage);
    this.methodName = methodName;
    this.exceptionClassName = exceptionClassName;
    this.exceptionMessage = exceptionMessage;
    this.trace = trace;
  }
  
  /**
   * The constructor without dates leaves both call times null, so callers of the getters must
   * allow for null.
   */
  public ServersideWrapperException(final String methodName, final String exceptionClassName,
      final String exceptionMessage, final String trace, final Date callStartTime, final Date callEndTime) {
    super(exceptionMessage);
    this.methodName = methodName;
    this.exceptionClassName = exceptionClassName;
    this.exceptionMessage = exceptionMessage;
    this.trace = trace;
    this.callStartTime = callStartTime;
    this.callEndTime = callEndTime;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getExceptionClassName() {
    return exceptionClassName;
  }

  public String getExceptionMessage() {
    return exceptionMessage;
  }

  public String getTrace() {
    return trace;
  }
  
  public void setMethodName(final String methodName) {
    this.methodName = methodName;
  }  
  
  public void setExceptionClassName(final String exceptionClassName) {
    this.exceptionClassName = exceptionClassName;
  }  
  
  /**
   * Only the field changes here; getMessage() keeps the text given to the constructor.
   */
  public void setExceptionMessage(final String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
  }    

  public void setTrace(final String trace) {
    this.trace = trace;
  }

  /**
   * Call start time. Time of call before performing the client-server communication.
   */
  public Date getCallStartTime() {
    return callStartTime;
  }

  public void setCallStartTime(final Date callStartTime) {
    this.callStartTime = callStartTime;
  }

  /**
   * Call end time. Time of call finishing to perform the client-server communication.
   */
  public Date getCallEndTime() {
    return callEndTime;
  }

  public void setCallEndTime(final Date callEndTime) {
    this.callEndTime = callEndTime;
  }
  
}
