package com.branovia.amp.controllers;

/**
 * The controller checks AzureDeviceAuthStatus, not this enum; this one travels only in
 * AzureAuthFullStatusDto.status.
 */
public enum AzureAuthStatusDto {
  NA,

  AUTHENTICATED,

  /**
   * Waiting for user authentication or consent to access to Azure.
   */
  PENDING_CONSENT,

  /**
   *  Waiting for user authentication or consent to access to Azure, but
   *  there was no sign of any activity in this regard from the frontend.
   */
  PENDING_STALLED_POPUP,

  /**
   * Tried to login but could not reach azure.
   */
  AZURE_UNREACHABLE,

  /**
   * The initial state of the login system, nothing has been tested yet,
   * we're in the middle of the process for the current token.
   */
  PENDING_USER_CONNECTIVITY_TEST,

  /**
   * At the end of the connection test, it wasn't possible to find any logged in user.
   */
  NEW_LOGIN_REQUIRED
}
