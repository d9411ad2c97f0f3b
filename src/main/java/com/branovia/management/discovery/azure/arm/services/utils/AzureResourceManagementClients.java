/*
 * Bundles the resource, compute, network and scale-set clients built for one discovery run so they
 * can be passed around as one value and shut down together. The four references are fixed at
 * construction and never reassigned. During the run callers pull each client through its getter,
 * and at the end a single call to close goes through all of them.
 */
package com.branovia.management.discovery.azure.arm.services.utils;

import com.microsoft.azure.management.compute.ComputeManagementClient;
import com.microsoft.azure.management.network.NetworkResourceProviderClient;
import com.microsoft.azure.management.resources.ResourceManagementClient;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the four clients for one discovery run. Callers close them together through close when the
 * run ends.
 */
public class AzureResourceManagementClients {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final ResourceManagementClient resourceManagementClient;
    private final ComputeManagementClient computeManagementClient;
    private final NetworkResourceProviderClient networkResourceProviderClient;
    /**
     * Listed in close's Closeable array with the other three, so its type must implement Closeable
     * for this class to compile.
     */
    private final ScaleSetVmsClient scaleSetVmsClient;

    /**
     * Any client may be null; close skips null ones.
     */
    public AzureResourceManagementClients(ResourceManagementClient resourceManagementClient, ComputeManagementClient computeManagementClient, NetworkResourceProviderClient networkResourceProviderClient, ScaleSetVmsClient scaleSetVmsClient) {
        this.resourceManagementClient = resourceManagementClient;
        this.computeManagementClient = computeManagementClient;
        this.networkResourceProviderClient = networkResourceProviderClient;
        this.scaleSetVmsClient = scaleSetVmsClient;
    }

    /**
     * Each getter returns the held instance itself, so a client obtained here is the same one that
     * close later shuts.
     */
    public ResourceManagementClient getResourceManagementClient() {
        return resourceManagementClient;
    }

    public ComputeManagementClient getComputeManagementClient() {
        return computeManagementClient;
    }

    public NetworkResourceProviderClient getNetworkResourceProviderClient() {
        return networkResourceProviderClient;
    }

    public ScaleSetVmsClient getScaleSetVmsClient() {
        return scaleSetVmsClient;
    }

    /**
     * Closes in field order. An IOException is logged with its cause and not rethrown. The remaining
     * clients are still closed.
     */
    public void close() {
        IOException failure = null;
        for (Closeable client : new Closeable[] { resourceManagementClient, computeManagementClient,
                networkResourceProviderClient, scaleSetVmsClient }) {
            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                // Only the last IOException is kept; an earlier one is overwritten here and never
                // logged.
                failure = e;
            }
        }
        if (failure != null) {
            logger.warn("Failed to close Azure client", failure);
        }
    }
}
