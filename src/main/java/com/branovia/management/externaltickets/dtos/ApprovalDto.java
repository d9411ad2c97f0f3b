package com.branovia.management.externaltickets.dtos;

/**
 * The Branovia DTO obj that will be used by external callback listener to change activities statuses by Branovia
 */
public class ApprovalDto {

  /**
   * Either ticketId or correlationId identifies the ticket, and ticketId wins when both are set.
   * Status must name approved or rejected, in any letter case.
   */
  String ticketId;
  String correlationId;
  String status;
  String reason;

  public String getTicketId() {
    return ticketId;
  }

  /**
   * Setters return this so a DTO can be built in one chained expression.
   */
  public ApprovalDto setTicketId(String ticketId) {
    this.ticketId = ticketId;
    return this;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public ApprovalDto setCorrelationId(String correlationId) {
    this.correlationId = correlationId;
    return this;
  }

  public String getStatus() {
    return status;
  }

  public ApprovalDto setStatus(String status) {
    this.status = status;
    return this;
  }

  public String getReason() {
    return reason;
  }

  public ApprovalDto setReason(String reason) {
    this.reason = reason;
    return this;
  }
}
