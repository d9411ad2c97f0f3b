package com.branovia.azure.deviceauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Azure AD's token answer, with its field names; expires_in is in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureTokenDto {
    public String token_type;
    public String scope;
    public String expires_in;
    public String expires_on;
    public String resource;
    public String access_token;
    public String refresh_token;
    public String id_token;
}
