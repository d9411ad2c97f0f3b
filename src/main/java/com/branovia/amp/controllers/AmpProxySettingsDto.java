/*
 * Carries a proxy URL, its credentials and whether agents should also use it; unknown JSON
 * properties are ignored when reading it.
 */
package com.branovia.amp.controllers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AmpProxySettingsDto {
  public String url;
  public String username;
  public String password;
  public boolean useForAgents;
}
