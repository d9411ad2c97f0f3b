package com.branovia.management.discovery.azure.arm.services.utils;

import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementClientConfig;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.azure.management.compute.ComputeManagementService;
import com.microsoft.azure.management.network.NetworkResourceProviderService;
import com.microsoft.azure.management.resources.ResourceManagementService;
import com.microsoft.windowsazure.Configuration;
import com.microsoft.windowsazure.management.configuration.ManagementConfiguration;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Signs in to Azure AD with the source's client id and secret (client credentials grant) and
 * builds the resource manager clients of one discovery run with the access token it gets.
 */
@Component
public class AzureResourceManagementClientsCreator {

    @Value("${azure.login.url:https://login.microsoftonline.com}")
    String loginUrl = "https://login.microsoftonline.com";
    @Value("${azure.management.url:https://management.azure.com}")
    String managementUrl = "https://management.azure.com";

    public Configuration createConfiguration(AzureResourceManagementClientConfig armConf) throws Exception {
        return ManagementConfiguration.configure(null, new URI(managementUrl), armConf.getSubscriptionId(), getAccessToken(armConf));
    }

    public AzureResourceManagementClients createARMClients(AzureResourceManagementClientConfig armConf) throws Exception {
        String accessToken = getAccessToken(armConf);
        Configuration config = ManagementConfiguration.configure(null, new URI(managementUrl), armConf.getSubscriptionId(), accessToken);
        return new AzureResourceManagementClients(
                ResourceManagementService.create(config),
                ComputeManagementService.create(config),
                NetworkResourceProviderService.create(config),
                new ScaleSetVmsClient(managementUrl, armConf.getSubscriptionId(), accessToken));
    }

    private String getAccessToken(AzureResourceManagementClientConfig armConf) throws Exception {
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            AuthenticationContext context = new AuthenticationContext(trimSlash(loginUrl) + "/" + armConf.getTenetId(), false, service);
            AuthenticationResult result = context.acquireToken(trimSlash(managementUrl) + "/",
                    new ClientCredential(armConf.getClientId(), armConf.getClientSecret()), null).get();
            return result.getAccessToken();
        } finally {
            service.shutdown();
        }
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
