/*
 * Maps failures from the Azure client onto the platform's command exceptions. Callers then see
 * credential, temporary, timeout or generic failures instead of Azure client types.
 */
package com.branovia.es.driver.azurevmext;

import com.branovia.azureclient.exceptions.AzureApiAuthenticationException;
import com.branovia.azureclient.exceptions.AzureApiAuthorizationException;
import com.branovia.azureclient.exceptions.AzureApiException;
import com.branovia.azureclient.exceptions.AzureApiRequestReportedAsMalformedException;
import com.branovia.azureclient.exceptions.AzureClientWaitTimeoutException;
import com.branovia.es.exceptions.CommandCommunicationTimeoutException;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.CommandFailedUntranslatedException;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.exceptions.TemporaryAzureVmExtensionException;

/**
 * Translates Azure client exceptions to platform commands exceptions.
 */
class AzureCustomExtExceptionTranslator {

    /**
     * Every path throws, so a caller's "throw translate(e)" always ends with the exception thrown
     * here and never with a returned value. Authorization and authentication failures both become
     * bad-credentials errors, each with its own message.
     */
    static CommandExecutionException translate(AzureApiException e) {

        if (e instanceof AzureApiAuthorizationException) {
            throw new DriverBadCredentialsException("Not authorized to access Azure VM extensions");
        }

        if (e instanceof AzureApiAuthenticationException) {
            throw new DriverBadCredentialsException("Failed to authenticate with Azure for using VM extensions");
        }

        if (e instanceof AzureApiRequestReportedAsMalformedException) {
            throw new TemporaryAzureVmExtensionException();
        }

        if (e instanceof AzureClientWaitTimeoutException) {
            throw new CommandCommunicationTimeoutException();
        }

        // Any other Azure error is wrapped together with the original exception.
        throw new CommandFailedUntranslatedException(e, "Exception encountered while trying to use Azure extensions");
    }
}
