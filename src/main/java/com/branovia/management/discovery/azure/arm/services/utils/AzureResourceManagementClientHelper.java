/*
 * Discovers the virtual machines in an Azure Resource Manager subscription and turns each one into
 * an EndpointServer record. retrieveVms lists the resource groups, then gathers each group's
 * direct VMs and, when enabled, its scale set VMs, and builds one endpoint per VM. A VM whose
 * build throws is recorded as invalid in the DTO instead of stopping the run. Each endpoint is
 * keyed by "group-vm" and matched to its persisted record; when that record has a connector and
 * full data isn't requested, stored power state and network data can replace Azure calls. An
 * APICallsCounter, passed through the calls, counts ARM invocations for debug logging.
 */
package com.branovia.management.discovery.azure.arm.services.utils;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.discovery.azure.arm.dtos.AzureResourceManagementEndpointsDto;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementClientConfig;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.VLinkState;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.utils.StringUtils;
import com.microsoft.azure.management.compute.VirtualMachineOperations;
import com.microsoft.azure.management.compute.models.InstanceViewStatus;
import com.microsoft.azure.management.compute.models.NetworkInterfaceReference;
import com.microsoft.azure.management.compute.models.VirtualMachine;
import com.microsoft.azure.management.compute.models.VirtualMachineListResponse;
import com.microsoft.azure.management.network.NetworkResourceProviderClient;
import com.microsoft.azure.management.network.models.NetworkInterface;
import com.microsoft.azure.management.network.models.NetworkInterfaceIpConfiguration;
import com.microsoft.azure.management.network.models.PublicIpAddress;
import com.microsoft.azure.management.network.models.PublicIpAddressDnsSettings;
import com.microsoft.azure.management.network.models.ResourceId;
import com.microsoft.azure.management.resources.ResourceManagementClient;
import com.microsoft.azure.management.resources.ResourceManagementService;
import com.microsoft.azure.management.resources.models.ResourceGroupExtended;
import com.microsoft.windowsazure.Configuration;
import com.microsoft.windowsazure.core.ResourceBaseExtended;
import com.microsoft.windowsazure.exception.ServiceException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AzureResourceManagementClientHelper {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private AzureResourceManagementClientsCreator clientsCreator;
    @Autowired
    EndpointServerService endpointServerService;
    /**
     * Held as a string and read by shouldDiscoverScaleSetVms with Boolean.parseBoolean, so only a
     * case-insensitive "true" enables scale set discovery; the property defaults to true when
     * absent.
     */
    @Value("${azure.arm.scaleSets.enabled:true}")
    String discoverScaleSetVms = "true";
    /**
     * Split by splitAndTrim into the type list handed to the scale set client; the property
     * defaults to "Service Fabric" when absent, and Spring injection replaces the field
     * initializer.
     */
    @Value("${azure.arm.scaleSets.resourceTypes:Service Fabric}")
    String scaleSetTypesToDiscover = "";
    private StringUtils stringUtils = new StringUtils();

    /**
     * Lists resource groups once as a credential check and closes the client in finally whether or
     * not the call succeeds. IO, service and URI errors become a bare RuntimeException. Any other
     * exception becomes an IllegalArgumentException whose text mentions authentication when the
     * cause's message contains "authentication" in any case.
     */
    public void testConnection(AzureResourceManagementClientConfig armConf) {
        try {
            Configuration config = clientsCreator.createConfiguration(armConf);
            ResourceManagementClient resourceManagementClient = ResourceManagementService.create(config);
            try {
                // The result is discarded; only whether the call throws matters.
                resourceManagementClient.getResourceGroupsOperations().list(null).getResourceGroups();
                if (logger.isDebugEnabled()) {
                    logger.debug("ARM API was invoked 1 time during test connection operation");
                }
            } finally {
                resourceManagementClient.close();
            }

        } catch (IOException | ServiceException | URISyntaxException e) {
            logger.error(String.format("Test connection to Azure Resource Management ('%s') failed", armConf.getSubscriptionId()), e);
            throw new RuntimeException();
        } catch (Exception e) {
            logger.error(String.format("Test connection to Azure Resource Management ('%s') failed", armConf.getSubscriptionId()), e);
            // For example, a message starting "AuthenticationFailed" lowercases to contain
            // "authentication" and picks the "couldn't authenticate" text.
            String message = e.getMessage() != null && e.getMessage().toLowerCase().contains("authentication") ? "Test connection to Azure Resource Management failed, couldn't authenticate" : "Test connection to Azure Resource Management failed";

            throw new IllegalArgumentException(message);
        }

    }

    /**
     * Returns a DTO with the valid endpoints plus the names, uuids and messages of VMs that
     * failed. Errors from creating clients or listing groups and VMs escape the per-VM catch and
     * are rethrown wrapped in RuntimeException. fetchFullData set to true makes every endpoint
     * take its power state and network data from Azure.
     */
    public AzureResourceManagementEndpointsDto retrieveVms(AzureResourceManagementClientConfig armConf, boolean fetchFullData) {

        APICallsCounter apiInvocations = new APICallsCounter();
        // Stays null until creation succeeds, so finally closes only clients that exist.
        AzureResourceManagementClients clients = null;
        try {
            clients = clientsCreator.createARMClients(armConf);
            apiInvocations.addCall();
            List<ResourceGroupExtended> groups = clients.getResourceManagementClient().getResourceGroupsOperations().list(null).getResourceGroups();
            logger.debug("Retrieved groups from Azure Resource Management ({}) ", groups.stream().map(ResourceGroupExtended::getName).collect(Collectors.toList()));
            apiInvocations.addCall();
            if (logger.isDebugEnabled()) {
                logger.debug("Got {} groups", groups.size());
            }
            AzureResourceManagementEndpointsDto endpointsDto = new AzureResourceManagementEndpointsDto();
            // One scale set client serves every group in this run.
            ScaleSetVmsClient scaleSetVmsClient = clients.getScaleSetVmsClient();
            for (ResourceGroupExtended group : groups) {
                logger.debug("Retrieving VMs for group {}", group.getName());
                // The same operations object is used both to list the group's VMs and to look up
                // power state.
                VirtualMachineOperations virtualMachinesOperations = clients.getComputeManagementClient().getVirtualMachinesOperations();

                List<VirtualMachine> virtualMachines = getVirtualMachinesForGroup(group, virtualMachinesOperations, scaleSetVmsClient, apiInvocations);
                logger.debug("Retrieved VMs for group {}, number of endpoints: {} ", group.getName(), virtualMachines.size());

                for (VirtualMachine vm : virtualMachines) {
                    // Per-VM try: one failing VM is recorded and the loop continues with the rest.
                    try {
                        EndpointServer endpoint = createEndpoint(clients, group, virtualMachinesOperations, scaleSetVmsClient, vm, apiInvocations, fetchFullData);
                        endpointsDto.addValidEndpoint(endpoint);
                    } catch (Exception e) {
                        // Same group-VM key that createEndpoint builds, so invalid uuids line up
                        // with persisted instance uuids.
                        String uuid = group.getName() + "-" + vm.getName();
                        String vmName = vm.getName();

                        logError(endpointsDto, uuid, vmName, e);
                    }
                }


            }
            if (logger.isDebugEnabled()) {
                logger.debug("ARM API was invoked " + apiInvocations.getCounter() + " times");
            }
            return endpointsDto;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if(clients != null) {
                clients.close();
            }
        }
    }

    /**
     * Returns the direct VMs with the group's scale set VMs after them when discovery is enabled.
     * The scale set client receives a callback so that its own calls are added to the shared
     * counter.
     */
    private List<VirtualMachine> getVirtualMachinesForGroup(ResourceGroupExtended group, VirtualMachineOperations virtualMachinesOperations, ScaleSetVmsClient scaleSetVmsClient, APICallsCounter apiInvocations) throws IOException, ServiceException, URISyntaxException {
        List<VirtualMachine> virtualMachines = getDirectVmsInGroup(group, virtualMachinesOperations, apiInvocations);
        logger.debug("Directly retrieved VMs: {}", virtualMachines.stream().map(ResourceBaseExtended::getName).collect(Collectors.toList()));

        if(shouldDiscoverScaleSetVms()) {
            VirtualMachineListResponse scaleSetVms = scaleSetVmsClient.getScaleSetVirtualMachinesForGroup(group.getName(), getScaleSetTypesToDiscover(), () -> apiInvocations.addCall());
            logger.debug("Discovered Scale Set VMs: {}", scaleSetVms.getVirtualMachines().stream().map(ResourceBaseExtended::getName).collect(Collectors.toList()));
            virtualMachines.addAll(scaleSetVms.getVirtualMachines());
        }
        return virtualMachines;
    }

    /**
     * One list call per group, counted once.
     */
    private List<VirtualMachine> getDirectVmsInGroup(ResourceGroupExtended group, VirtualMachineOperations virtualMachinesOperations, APICallsCounter apiInvocations) throws IOException, ServiceException, URISyntaxException {
        List<VirtualMachine> virtualMachines = virtualMachinesOperations.list(group.getName()).getVirtualMachines();
        apiInvocations.addCall();
        if (logger.isDebugEnabled()) {
            logger.debug("Got {} vms for group {}", virtualMachines.size(), group.getName());
        }
        return virtualMachines;
    }

    /**
     * Builds a new EndpointServer for one VM: name, type AZURE, status UNKNOWN, group and
     * location, then power state, instance uuid, OS, and last IPs, DNS name and host name. The
     * persisted record under the same instance uuid decides whether stored data may stand in for
     * Azure calls.
     */
    private EndpointServer createEndpoint(AzureResourceManagementClients clients, ResourceGroupExtended group, VirtualMachineOperations virtualMachinesOperations, ScaleSetVmsClient scaleSetVmsClient, VirtualMachine vm, APICallsCounter apiInvocations, boolean fetchFullData) throws IOException, ServiceException, URISyntaxException {
        String vmName = vm.getName();
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing vm {}", vmName);
        }

        String rgName = group.getName();
        // Key used to find the persisted endpoint, e.g. group "rg1" and VM "web1" give "rg1-web1".
        // The compute SDK's VirtualMachine carries no vmId; a VM's name is unique in its group.
        String instanceUuid = rgName + "-" + vmName;

        // A null result is allowed: ifPersistentHasConnector then returns false, and Azure
        // supplies every value.
        EndpointServer persistedEndpointServer = endpointServerService.readByInstanceUuid(instanceUuid);
        // True only when full data wasn't requested and a persisted record with a vlink version
        // exists; fetchFullData set to true always gives false here.
        boolean useConnectorData = (!fetchFullData && ifPersistentHasConnector(persistedEndpointServer, vmName));

        EndpointServer endpointServer = new EndpointServer();
        endpointServer.setName(vmName);
        endpointServer.setType(MachineType.AZURE);
        endpointServer.setStatus(EndpointServerStatus.UNKNOWN);
        endpointServer.setAzureResourceGroup(rgName);
        endpointServer.setAzureLocation(group.getLocation());

        EndpointServerPowerState powerState = getPowerState(virtualMachinesOperations, scaleSetVmsClient, vm, apiInvocations, rgName, persistedEndpointServer, useConnectorData);
        endpointServer.setPowerState(powerState);
        endpointServer.setInstanceUuid(instanceUuid);

        setOperatingSystem(vm, endpointServer);

        // Network data is copied from the persisted record only when that record also shows a
        // CONNECTED vlink over WEB; otherwise NICs and public IPs are read from Azure.
        if (useConnectorData && connectedWithWeb(persistedEndpointServer)) {
            setIpsDnsHostNameFromPersisted(persistedEndpointServer, endpointServer);
        } else {
            setIpsDnsHostNameFromAzure(clients, vm, apiInvocations, rgName, endpointServer);
        }

        return endpointServer;
    }

    /**
     * The protocol is compared case-insensitively, so "web" also matches; callers reach this only
     * when a persisted record exists.
     */
    private boolean connectedWithWeb(EndpointServer endpointServer) {
        return endpointServer.getVlinkState() == VLinkState.CONNECTED && "WEB".equalsIgnoreCase(endpointServer.getProtocolInUse());
    }

    private boolean ifPersistentHasConnector(EndpointServer persistedEndpointServer, String vmName) {
        boolean persistedHasConnector = persistedEndpointServer != null && persistedEndpointServer.getVlinkVersion() != null;
        if(persistedHasConnector && logger.isDebugEnabled()) {
            logger.debug("The vm {} has connector; Skipping retrieval of power state and network information from azure", vmName);
        }
        return persistedHasConnector;
    }

    /**
     * Without connector data the state always comes from Azure. With it, Azure is queried again
     * only when the stored vlink isn't CONNECTED and the stored state is ON. For example, a
     * CONNECTED record keeps its stored state, and a disconnected record stored as OFF also stays
     * OFF.
     */
    private EndpointServerPowerState getPowerState(VirtualMachineOperations virtualMachinesOperations, ScaleSetVmsClient scaleSetVmsClient, VirtualMachine vm, APICallsCounter apiInvocations, String rgName, EndpointServer persistedEndpointServer, boolean useConnectorData) throws IOException, ServiceException, URISyntaxException {
        boolean updatePowerState = true;
        if (useConnectorData) {
            updatePowerState = persistedEndpointServer.getVlinkState() != VLinkState.CONNECTED && persistedEndpointServer.getPowerState() == EndpointServerPowerState.ON;
        }
        return updatePowerState ?
                calcPowerState(rgName, virtualMachinesOperations, scaleSetVmsClient, vm, apiInvocations) :
                persistedEndpointServer.getPowerState();
    }

    private void setIpsDnsHostNameFromPersisted(EndpointServer persistedEndpointServer, EndpointServer endpointServer) {
        // Copies the stored IPs, DNS name and host name unchanged.
        endpointServer.setIps(persistedEndpointServer.getIps());
        endpointServer.setDnsName(persistedEndpointServer.getDnsName());
        endpointServer.setHostName(persistedEndpointServer.getHostName());
    }

    /**
     * The host name is set only when the VM has an OS profile; otherwise it stays unset.
     */
    private void setIpsDnsHostNameFromAzure(AzureResourceManagementClients clients, VirtualMachine vm, APICallsCounter apiInvocations, String rgName, EndpointServer endpointServer) throws IOException, ServiceException {
        IPsAndDns ipsAndDns = getIpsAndDns(vm, clients, rgName, apiInvocations);
        endpointServer.setIps(ipsAndDns.getIps());
        setDns(endpointServer, ipsAndDns);
        if (vm.getOSProfile() != null) {
            endpointServer.setHostName(vm.getOSProfile().getComputerName());
        }
    }

    /**
     * Adds the failing VM to the DTO's invalid name and uuid lists and its message to the error
     * messages. The localized message is preferred, with getMessage as the fallback, which can
     * still be null.
     */
    private void logError(AzureResourceManagementEndpointsDto endpointsDto, String uuid, String vmName, Exception e) {
        endpointsDto.addInvalidEndpointName(vmName);
        endpointsDto.addInvalidEndpointUuid(uuid);
        String errorMsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage();
        endpointsDto.addErrorMessages(errorMsg);

        if (logger.isWarnEnabled()) {
            logger.warn("Got exception when trying to get data for {}, exception was: {}", vmName, e.getLocalizedMessage());
        }
    }

    /**
     * Walks each NIC of the VM and each IP configuration on it, collecting the private IP, plus
     * the public IP and its FQDN when a public IP is attached. Every public IP lookup adds one
     * count, while NIC lookups pass a counting callback to getNic. Repeated addresses appear once
     * because the holder uses sets.
     */
    private IPsAndDns getIpsAndDns(VirtualMachine vm, AzureResourceManagementClients clients, String rgName, APICallsCounter apiInvocations) throws IOException, ServiceException {
        IPsAndDns iPsAndDns = new IPsAndDns();
        List<NetworkInterfaceReference> networkInterfaces = vm.getNetworkProfile().getNetworkInterfaces();
        if (logger.isTraceEnabled()) {
            logger.trace("vm {} has {} networkInterfaces ", vm.getName(), networkInterfaces.size());
        }
        for (NetworkInterfaceReference networkInterface : networkInterfaces) {
            String nicUrl = networkInterface.getReferenceUri();
            NetworkInterface nic = getNic(nicUrl, rgName, vm.getId(), clients,() -> apiInvocations.addCall());
            List<NetworkInterfaceIpConfiguration> ipConfigurations = nic.getIpConfigurations();
            if (logger.isTraceEnabled()) {
                logger.trace("vm {} has {} ip configurations", vm.getName(), ipConfigurations.size());
            }
            for (NetworkInterfaceIpConfiguration ipConfiguration : ipConfigurations) {
                iPsAndDns.addIp(ipConfiguration.getPrivateIpAddress());

                ResourceId publicIpAddress = ipConfiguration.getPublicIpAddress();
                if (publicIpAddress != null) {
                    // Splitting the resource id on '/' leaves the public IP's name as the last
                    // element; the whole array is kept for the fallback group search.
                    String[] pipID = publicIpAddress.getId().split("/");
                    PublicIpAddress pip = getPublicIpAddress(clients, rgName, pipID);
                    apiInvocations.addCall();
                    iPsAndDns.addIp(pip.getIpAddress());
                    PublicIpAddressDnsSettings dnsSettings = pip.getDnsSettings();
                    if (dnsSettings != null) {
                        iPsAndDns.addDns(dnsSettings.getFqdn());
                    }
                }

            }
        }
        return iPsAndDns;
    }

    /**
     * Looks the address up first in the VM's resource group, using the name from the id's last
     * segment. On any failure it finds the "resourceGroups" segment in the id and retries once in
     * the group named after it; for example
     * ".../resourceGroups/netRg/providers/.../publicIPAddresses/pip1" retries get("netRg",
     * "pip1"). An exception from the retry propagates.
     */
    private PublicIpAddress getPublicIpAddress(AzureResourceManagementClients clients, String rgName, String[] pipID) throws IOException, ServiceException {
        try {
            return clients.getNetworkResourceProviderClient().getPublicIpAddressesOperations().get(rgName, pipID[pipID.length - 1]).getPublicIpAddress();
        } catch (Exception ex) {
            logger.warn("Got exception when trying to get public ip address for {}, using resource group {}, exception was: {}", pipID[pipID.length - 1], rgName, ex.getLocalizedMessage());
            // Retry with the resource group taken from the public IP's own resource id
            int i;
            int resourceGroupsIndex = -1;

            for (i = 0; i < pipID.length; i++) {
                if ("resourceGroups".equals(pipID[i])) {
                    resourceGroupsIndex = i;
                    break;
                }
            }

            // The bound check covers an id that ends in "resourceGroups" with no name after it,
            // which falls through to the IOException.
            if (resourceGroupsIndex != -1 && (resourceGroupsIndex + 1) < pipID.length) {

                String groupName = pipID[resourceGroupsIndex + 1];
                return clients.getNetworkResourceProviderClient().getPublicIpAddressesOperations().get(groupName, pipID[pipID.length - 1]).getPublicIpAddress();

            }
            throw new IOException("Cannot extract public IP for Azure VM " + pipID[pipID.length - 1]);
        }
    }

    /**
     * Scale set VMs, recognised from the VM id, have their NIC resolved by the scale set client
     * using the counting callback. Other NICs are fetched by name from the group in their URL; for
     * example ".../resourceGroups/rgB/.../networkInterfaces/nic1" gives get("rgB", "nic1"). The
     * passed rgName is used only when the URL has no such segment.
     */
    private NetworkInterface getNic(String nicUrl, String rgName, String vmId, AzureResourceManagementClients clients, Runnable addInvocation) throws IOException, ServiceException {
        ScaleSetVmsClient scaleSetVmsClient = clients.getScaleSetVmsClient();
        if(scaleSetVmsClient.isScaleSetVm(vmId)) {
            return scaleSetVmsClient.getNic(nicUrl, addInvocation);
        }

        // The NIC may live in another resource group; prefer the one named in its URL
        String[] nicUrlParts = nicUrl.split("/");
        // The last URL segment is the NIC name.
        String nicName = nicUrlParts[nicUrlParts.length - 1];
        for (int i = 0; i < nicUrlParts.length; i++) {
            if ("resourceGroups".equals(nicUrlParts[i])) {
                rgName = nicUrlParts[i + 1];
                break;
            }
        }
        NetworkResourceProviderClient networkClient = clients.getNetworkResourceProviderClient();
        return networkClient.getNetworkInterfacesOperations().get(rgName, nicName).getNetworkInterface();
    }

    /**
     * Sets the DNS name only when at least one FQDN was found. The holder keeps FQDNs in a
     * HashSet, so "first" follows the set's iteration order, not the order of discovery.
     */
    private void setDns(EndpointServer endpointServer, IPsAndDns ipsAndDns) {
        List<String> dns = ipsAndDns.getDns();
        if (dns.isEmpty() == false) {
            endpointServer.setDnsName(dns.get(0));
            if (dns.size() > 1) {
                logger.debug("Found more than one dns for vm {} - chose the first one from {}", endpointServer.getName(), dns);
            }
        }
    }


    /**
     * Copies the OS disk's type as the full name. "Windows" or "Linux" in any case also sets the
     * family, x64 architecture and the matching all-versions OS name; any other value leaves those
     * three unset.
     */
    private void setOperatingSystem(VirtualMachine vm, EndpointServer endpointServer) {
        String operatingSystem = vm.getStorageProfile().getOSDisk().getOperatingSystemType();
        endpointServer.setGuestOSFullName(operatingSystem);
        if (OsFamily.WINDOWS.name().equalsIgnoreCase(operatingSystem)) {
            endpointServer.setOsFamily(OsFamily.WINDOWS);
            endpointServer.setOsArchitecture(OsArchitecture.x64);
            endpointServer.setOsName(OsName.ALL_WINDOWS);
        } else if (OsFamily.LINUX.name().equalsIgnoreCase(operatingSystem)) {
            endpointServer.setOsFamily(OsFamily.LINUX);
            endpointServer.setOsArchitecture(OsArchitecture.x64);
            endpointServer.setOsName(OsName.ALL_LINUX);
        }
    }

    /**
     * Starts at OFF and switches to ON only when a PowerState status reads "VM running" in any
     * case. The VM's own instance view is used when present; otherwise one is fetched by group and
     * VM name. For example, code "PowerState/running" with display "VM running" yields ON, while
     * "PowerState/deallocated" leaves OFF.
     */
    private EndpointServerPowerState calcPowerState(String rgName, VirtualMachineOperations virtualMachinesOperations, ScaleSetVmsClient scaleSetVmsClient, VirtualMachine vm, APICallsCounter apiInvocations) throws IOException, ServiceException, URISyntaxException {
        EndpointServerPowerState powerState = EndpointServerPowerState.OFF;

        VirtualMachine withInstanceView;
        if(vm.getInstanceView() != null) {
            withInstanceView = vm;
        } else {
            withInstanceView = virtualMachinesOperations.getWithInstanceView(rgName, vm.getName()).getVirtualMachine();
        }
        apiInvocations.addCall();

        if (withInstanceView != null) {
            List<InstanceViewStatus> statuses = withInstanceView.getInstanceView().getStatuses();

            for (InstanceViewStatus status : statuses) {
                if (status.getCode().startsWith("ProvisioningState") && !"Succeeded".equals(status.getDisplayStatus())) {
                    continue;
                }

                if (status.getCode().startsWith("PowerState")) {
                    if (status.getDisplayStatus().equalsIgnoreCase("VM running")) {
                        powerState = EndpointServerPowerState.ON;
                    }
                }
            }
        }
        return powerState;
    }


    /**
     * Gathers IPs and FQDNs in hash sets so repeats from several NICs or configurations appear
     * once; each getter returns a new list in set order.
     */
    private class IPsAndDns {
        private Set<String> ips = new HashSet<>();
        private Set<String> dns = new HashSet<>();

        public IPsAndDns() {
        }

        public void addIp(String ip) {
            ips.add(ip);
        }

        public void addDns(String dns) {
            this.dns.add(dns);
        }

        public List<String> getIps() {
            return new ArrayList<>(ips);
        }

        public List<String> getDns() {
            return new ArrayList<>(dns);
        }
    }

    /**
     * A plain int tally; retrieveVms creates a fresh one per run and passes it to every helper
     * that makes ARM calls.
     */
    private class APICallsCounter {
        private int counter;

        public int getCounter() {
            return counter;
        }

        public void addCall() {
            counter++;
        }
    }

    /**
     * Parses the injected string on every call, so a non-boolean value simply reads as false.
     */
    private boolean shouldDiscoverScaleSetVms() {
        return Boolean.parseBoolean(discoverScaleSetVms);
    }

    /**
     * Public so the configured type list can be read outside this class; it is computed again from
     * the string on each call.
     */
    public List<String> getScaleSetTypesToDiscover() {
        return stringUtils.splitAndTrim(scaleSetTypesToDiscover);
    }
}
