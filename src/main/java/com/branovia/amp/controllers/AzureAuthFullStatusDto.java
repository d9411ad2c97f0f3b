/*
 * Groups a workflow's Azure proxy settings, auth status, error message and optional logged-in
 * username into one response.
 */
package com.branovia.amp.controllers;

class AzureAuthFullStatusDto {
  public AmpProxySettingsDto azureProxySettings;
  public AzureAuthStatusDto status;
  public String errorMessage;

  /**
   * Optional
   */
  public String loggedInUsername;
}
