package com.branovia.azure.deviceauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Azure AD's answer to a device code request, with its field names; the times are in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDeviceCodeResponseDto {
    public String user_code;
    public String device_code;
    public String verification_url;
    public String expires_in;
    public String interval;
    public String message;
}
