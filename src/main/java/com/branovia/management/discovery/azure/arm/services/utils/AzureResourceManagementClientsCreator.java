package com.branovia.management.discovery.azure.arm.services.utils;

import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementClientConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.azure.management.compute.ComputeManagementService;
import com.microsoft.azure.management.network.NetworkResourceProviderService;
import com.microsoft.azure.management.resources.ResourceManagementService;
import com.microsoft.windowsazure.Configuration;
import com.microsoft.windowsazure.management.configuration.ManagementConfiguration;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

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

    /**
     * A configuration of its own (not the SDK's shared one), whose "management.uri" is where the
     * resource manager clients send their calls.
     */
    public Configuration createConfiguration(AzureResourceManagementClientConfig armConf) throws Exception {
        return createConfiguration(armConf, getAccessToken(armConf));
    }

    private Configuration createConfiguration(AzureResourceManagementClientConfig armConf, String accessToken) throws Exception {
        Configuration config = ManagementConfiguration.configure(null, new Configuration(), new URI(managementUrl), armConf.getSubscriptionId(), accessToken);
        config.setProperty(ManagementConfiguration.URI, new URI(managementUrl));
        return config;
    }

    public AzureResourceManagementClients createARMClients(AzureResourceManagementClientConfig armConf) throws Exception {
        String accessToken = getAccessToken(armConf);
        Configuration config = createConfiguration(armConf, accessToken);
        return new AzureResourceManagementClients(
                ResourceManagementService.create(config),
                ComputeManagementService.create(config),
                NetworkResourceProviderService.create(config),
                new ScaleSetVmsClient(managementUrl, armConf.getSubscriptionId(), accessToken));
    }

    /**
     * The client credentials grant of Azure AD's OAuth2 token endpoint, posted to the configured
     * login URL as it stands (adal4j would always turn it into https).
     */
    private String getAccessToken(AzureResourceManagementClientConfig armConf) throws Exception {
        String form = "grant_type=client_credentials&client_id=" + encode(armConf.getClientId()) + "&client_secret="
                + encode(armConf.getClientSecret()) + "&resource=" + encode(trimSlash(managementUrl) + "/");
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(trimSlash(loginUrl) + "/" + encode(armConf.getTenetId()) + "/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
        JsonNode token = new ObjectMapper().readTree(response.body());
        if (response.statusCode() != 200 || !token.hasNonNull("access_token")) {
            throw new IllegalArgumentException("Azure AD authentication failed: " + token.path("error_description").asText(response.body()));
        }
        return token.get("access_token").asText();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
