/*
 * Wraps an underlying cause in the AzureApiException type without adding fields or behaviour.
 */
package com.branovia.azureclient;

import com.branovia.azureclient.exceptions.AzureApiException;

public class AzureApiSettingsException  extends AzureApiException {

    private static final long serialVersionUID = -3670686641128344330L;

    public AzureApiSettingsException(Throwable cause) {
        super(cause);
    }
}
