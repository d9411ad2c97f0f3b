/*
 * Builds and caches one Azure REST client helper per account, so repeated installs reuse the same
 * authentication and HTTP setup. getClient returns the cached helper or creates one. To create
 * one, it reads the stored client secret through SecureStringService and makes a service-principal
 * authenticator from the tenant, client id, login URL and injected executor. It then pairs that
 * authenticator with a new HTTP client and the management URL.
 */
package com.branovia.es.driver.azurevmext;

import com.branovia.azureclient.AzureRestAuthenticationHelper;
import com.branovia.azureclient.AzureRestClientHelper;
import com.branovia.azureclient.ServicePrincipalAuthenticationHelper;
import com.branovia.es.sm.AzureAccountDetails;
import com.branovia.management.securestrings.services.SecureStringService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
class AzureRestHelperCache {

    // rest helpers cached per account
    private Map<AzureAccountDetails, AzureRestClientHelper> cache = new HashMap<>();

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    @Qualifier("azureCustomExtAuthExecutor")
    private ExecutorService executorService;

    /**
     * Where Azure AD and the Azure management API are reached.
     */
    @Value("${azure.login.url:https://login.windows.net}")
    private String loginUrl = "https://login.windows.net";
    /**
     * The field initializers apply when the bean is built without Spring. With Spring the
     * properties win, and when a property is unset it falls back to the same defaults.
     */
    @Value("${azure.management.url:https://management.azure.com}")
    private String managementUrl = "https://management.azure.com";

    AzureRestClientHelper getClient(AzureAccountDetails accountDetails) {

        // Lookups rely on AzureAccountDetails equality. The first request for an account builds
        // its helper, and later requests get that same instance.
        AzureRestClientHelper existing = cache.get(accountDetails);
        if (existing != null) {
            return existing;
        }

        AzureRestClientHelper created = createClientFor(accountDetails);
        cache.put(accountDetails, created);

        return created;
    }

    private AzureRestClientHelper createClientFor(AzureAccountDetails accountDetails) {
        String clientSecret = secureStringService.read(accountDetails.getClientSecret());

        AzureRestAuthenticationHelper authHelper = new ServicePrincipalAuthenticationHelper(accountDetails.getTenantId(),
                accountDetails.getClientId(),
                clientSecret,
                executorService,
                loginUrl);

        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        // Trailing slashes are stripped and exactly one is added back, so a base ending in "com//"
        // and one ending in "com" both become "com/".
        return new AzureRestClientHelper(httpClient, authHelper, managementUrl.replaceAll("/+$", "") + "/");
    }

    public void setCache(Map<AzureAccountDetails, AzureRestClientHelper> cache) {
        this.cache = cache;
    }

    public void setSecureStringService(SecureStringService secureStringService) {
        this.secureStringService = secureStringService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }
}
