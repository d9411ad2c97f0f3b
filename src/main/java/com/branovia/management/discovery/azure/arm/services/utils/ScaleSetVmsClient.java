/*
 * Calls the Azure Resource Manager REST API for one subscription with a bearer token and turns the
 * JSON into the SDK's VirtualMachine and NetworkInterface model objects.
 * getScaleSetVirtualMachinesForGroup lists a resource group's scale sets, keeps those whose
 * resourceType tag is among the given types, and collects each kept set's VMs together with their
 * instance view. getNic reads one network interface by its resource id. Every request goes through
 * getAbsolute, which runs the caller's addInvocation callback once per answered request, paged
 * follow-ups included. Only the fields the mapping code copies are filled; the rest of each model
 * object stays at its default.
 */
package com.branovia.management.discovery.azure.arm.services.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.azure.management.compute.models.InstanceViewStatus;
import com.microsoft.azure.management.compute.models.NetworkInterfaceReference;
import com.microsoft.azure.management.compute.models.NetworkProfile;
import com.microsoft.azure.management.compute.models.OSDisk;
import com.microsoft.azure.management.compute.models.OSProfile;
import com.microsoft.azure.management.compute.models.StorageProfile;
import com.microsoft.azure.management.compute.models.VirtualMachine;
import com.microsoft.azure.management.compute.models.VirtualMachineInstanceView;
import com.microsoft.azure.management.compute.models.VirtualMachineListResponse;
import com.microsoft.azure.management.network.models.NetworkInterface;
import com.microsoft.azure.management.network.models.NetworkInterfaceIpConfiguration;
import com.microsoft.azure.management.network.models.ResourceId;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the VMs of virtual machine scale sets, which the compute client of the SDK doesn't list,
 * straight from the Azure Resource Manager REST API with the run's access token, and hands them on
 * as the SDK's own model objects. Only scale sets whose "resourceType" tag is one of the asked
 * types are read.
 */
public class ScaleSetVmsClient implements Closeable {

    /**
     * The api-version values sent with compute calls and with network calls; the mapping below
     * reads fields by name from the JSON these versions return.
     */
    private static final String COMPUTE_API_VERSION = "2017-12-01";
    private static final String NETWORK_API_VERSION = "2017-03-30";
    /**
     * Lowercase path segment that marks a VM under a scale set; isScaleSetVm lowercases the id
     * before matching, so the id's case does not matter.
     */
    private static final String SCALE_SET_SEGMENT = "/virtualmachinescalesets/";

    private final String managementUrl;
    private final String subscriptionId;
    private final String accessToken;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();

    public ScaleSetVmsClient(String managementUrl, String subscriptionId, String accessToken) {
        // A base ending in "/" loses that one slash, because every appended path starts with "/"
        // and would otherwise produce a double slash.
        this.managementUrl = managementUrl.endsWith("/") ? managementUrl.substring(0, managementUrl.length() - 1) : managementUrl;
        this.subscriptionId = subscriptionId;
        this.accessToken = accessToken;
    }

    /**
     * Lists at two levels: one paged list of the group's scale sets, then one paged list of VMs
     * per matching set, and each request is counted through addInvocation. Scale sets without a
     * resourceType tag, or with one not in scaleSetTypes, are skipped; the match is exact, case
     * included. With no matches the response still carries an empty list. A non-2xx answer throws
     * IOException and drops what was collected so far.
     */
    public VirtualMachineListResponse getScaleSetVirtualMachinesForGroup(String groupName, List<String> scaleSetTypes, Runnable addInvocation) throws IOException {
        ArrayList<VirtualMachine> vms = new ArrayList<>();
        // Subscription and group are encoded as path segments, so a group named "my rg" becomes
        // "my%20rg".
        String groupPath = "/subscriptions/" + encode(subscriptionId) + "/resourceGroups/" + encode(groupName)
                + "/providers/Microsoft.Compute/virtualMachineScaleSets";
        for (JsonNode scaleSet : getList(groupPath + "?api-version=" + COMPUTE_API_VERSION, addInvocation)) {
            // asText(null) gives null when the tag or the whole tags object is missing, because
            // path() returns a missing node instead of throwing.
            String type = scaleSet.path("tags").path("resourceType").asText(null);
            if (type == null || !scaleSetTypes.contains(type)) {
                continue;
            }
            // The instanceView expansion makes each VM carry its statuses, which toVirtualMachine
            // copies over.
            String vmsPath = groupPath + "/" + encode(scaleSet.path("name").asText()) + "/virtualMachines?$expand=instanceView&api-version=" + COMPUTE_API_VERSION;
            for (JsonNode vm : getList(vmsPath, addInvocation)) {
                vms.add(toVirtualMachine(vm));
            }
        }
        VirtualMachineListResponse response = new VirtualMachineListResponse();
        response.setVirtualMachines(vms);
        return response;
    }

    /**
     * The id is the VM's resource id; the VMs of scale sets are children of the scale set.
     */
    public boolean isScaleSetVm(String vmId) {
        return vmId != null && vmId.toLowerCase().contains(SCALE_SET_SEGMENT);
    }

    /**
     * nicUrl is used as given: a resource id starting with "/" is joined to the base by get, and a
     * full URL is sent as it is. Only id, name, and each IP configuration's private address and
     * public-address resource id are copied, not the public address itself.
     */
    public NetworkInterface getNic(String nicUrl, Runnable addInvocation) throws IOException {
        JsonNode nicNode = get(nicUrl + "?api-version=" + NETWORK_API_VERSION, addInvocation);
        NetworkInterface nic = new NetworkInterface();
        nic.setId(nicNode.path("id").asText(null));
        nic.setName(nicNode.path("name").asText(null));
        ArrayList<NetworkInterfaceIpConfiguration> ipConfigurations = new ArrayList<>();
        for (JsonNode ipNode : nicNode.path("properties").path("ipConfigurations")) {
            JsonNode properties = ipNode.path("properties");
            NetworkInterfaceIpConfiguration ipConfiguration = new NetworkInterfaceIpConfiguration();
            ipConfiguration.setPrivateIpAddress(properties.path("privateIPAddress").asText(null));
            // The public-address reference is set only when the key is present; otherwise that
            // configuration's public address stays null.
            if (properties.has("publicIPAddress")) {
                ResourceId publicIp = new ResourceId();
                publicIp.setId(properties.path("publicIPAddress").path("id").asText(null));
                ipConfiguration.setPublicIpAddress(publicIp);
            }
            ipConfigurations.add(ipConfiguration);
        }
        nic.setIpConfigurations(ipConfigurations);
        return nic;
    }

    /**
     * Copies location, id, name, OS type, NIC ids, computer name and instance statuses; every
     * other property of the SDK object stays unset.
     */
    private VirtualMachine toVirtualMachine(JsonNode node) {
        JsonNode properties = node.path("properties");
        VirtualMachine vm = new VirtualMachine(node.path("location").asText(null));
        vm.setId(node.path("id").asText(null));
        vm.setName(node.path("name").asText(null));

        OSDisk osDisk = new OSDisk();
        // A missing osType yields null rather than an exception, because each path() step returns
        // a missing node.
        osDisk.setOperatingSystemType(properties.path("storageProfile").path("osDisk").path("osType").asText(null));
        StorageProfile storageProfile = new StorageProfile();
        storageProfile.setOSDisk(osDisk);
        vm.setStorageProfile(storageProfile);

        ArrayList<NetworkInterfaceReference> nics = new ArrayList<>();
        for (JsonNode nicNode : properties.path("networkProfile").path("networkInterfaces")) {
            NetworkInterfaceReference nic = new NetworkInterfaceReference();
            nic.setReferenceUri(nicNode.path("id").asText(null));
            nics.add(nic);
        }
        NetworkProfile networkProfile = new NetworkProfile();
        networkProfile.setNetworkInterfaces(nics);
        vm.setNetworkProfile(networkProfile);

        // osProfile and instanceView are attached only when present, so callers see null for them
        // otherwise. Storage and network profiles are always set, with an empty NIC list when none
        // are listed.
        if (properties.has("osProfile")) {
            OSProfile osProfile = new OSProfile();
            osProfile.setComputerName(properties.path("osProfile").path("computerName").asText(null));
            vm.setOSProfile(osProfile);
        }

        if (properties.has("instanceView")) {
            ArrayList<InstanceViewStatus> statuses = new ArrayList<>();
            for (JsonNode statusNode : properties.path("instanceView").path("statuses")) {
                InstanceViewStatus status = new InstanceViewStatus();
                status.setCode(statusNode.path("code").asText(null));
                status.setDisplayStatus(statusNode.path("displayStatus").asText(null));
                statuses.add(status);
            }
            VirtualMachineInstanceView instanceView = new VirtualMachineInstanceView();
            instanceView.setStatuses(statuses);
            vm.setInstanceView(instanceView);
        }
        return vm;
    }

    /**
     * Follows nextLink until the list ends, counting every call.
     */
    private List<JsonNode> getList(String path, Runnable addInvocation) throws IOException {
        List<JsonNode> items = new ArrayList<>();
        // Only the first request gets the base URL in front.
        String next = managementUrl + path;
        while (next != null) {
            JsonNode page = getAbsolute(next, addInvocation);
            page.path("value").forEach(items::add);
            // Each page's value array is appended in order, and a page without value adds nothing.
            // The loop stops when nextLink is absent or null. nextLink is a full URL, so the next
            // round sends it without the base prefix.
            next = page.hasNonNull("nextLink") ? page.get("nextLink").asText() : null;
        }
        return items;
    }

    private JsonNode get(String path, Runnable addInvocation) throws IOException {
        // A path beginning with "http" counts as absolute; any other path gets the base URL in
        // front.
        return getAbsolute(path.startsWith("http") ? path : managementUrl + path, addInvocation);
    }

    private JsonNode getAbsolute(String url, Runnable addInvocation) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code higher up the stack can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling Azure Resource Manager", e);
        }
        // Counts the call after any answer, success or error, but not when sending fails: a 404 is
        // counted and then thrown.
        addInvocation.run();
        // Integer division by 100 accepts the whole 2xx range: 204 / 100 is 2, while 301 / 100 is
        // 3 and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Azure Resource Manager answered " + response.statusCode() + " for " + url + ": " + response.body());
        }
        return mapper.readTree(response.body());
    }

    private static String encode(String value) {
        // URLEncoder does form encoding, where a space becomes "+", and swapping "+" for %20 gives
        // path encoding. A literal "+" in the input is already encoded as %2B, so the swap does
        // not affect it.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public void close() throws IOException {
        // The JDK's HttpClient holds no resources that need releasing.
    }
}
