/*
 * Manages custom-script extensions on Azure virtual machines through the management REST API and
 * waits for their provisioning to settle. Paths come from format templates filled with URL-encoded
 * subscription, resource group, VM and extension names. They are sent through the shared REST
 * helper, and the JSON replies are parsed with one RuntimeMapper. waitForResources polls the VM
 * once a second until no watched resource is in a state ending in "ing", or until the wait limit
 * passes. It uses the replaceable SleepService for both the clock and the sleeping.
 */
package com.branovia.azureclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.branovia.azureclient.exceptions.AzureClientWaitTimeoutException;
import com.branovia.timeutil.SleepService;
import com.branovia.timeutil.SleepServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureVmClient {
	private static final Logger logger = LoggerFactory.getLogger(AzureVmClient.class);

	private static final String API_VERSION_2016_03 = "?api-version=2016-03-30";

	private static final String PATH_TMPL_VM_2016_03 = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Compute/virtualMachines/%s";
	private static final String PATH_TMPL_VM_EXTENSION_2016_03 = "subscriptions/%s/resourceGroups/%s/providers/Microsoft.Compute/virtualMachines/%s/extensions/%s";


	private static final String PATH_TMPL_SUBSCRIPTIONS = "subscriptions/?api-version=2015-01-01";


	/**
	 * The api-version query is part of the template rather than an argument, so UrlUtils never
	 * encodes it.
	 */
	private static final String PATH_TMPL_VM = PATH_TMPL_VM_2016_03 + API_VERSION_2016_03;
	private static final String PATH_TMPL_VM_EXTENSION = PATH_TMPL_VM_EXTENSION_2016_03 + API_VERSION_2016_03;
	
	/**
	 * Status lines are logged on tries 0, 10, 20 and so on.
	 */
	private static final int SAMPLE_RATE_FOR_LOGGING_RESOURCE_STATUS = 10;
	/**
	 * 30 minutes, 1,800,000 ms, measured from the first poll.
	 */
	private static final long DEFAULT_MAX_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(30L);
	private static final long SLEEP_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1L);

	private SleepService sleepService = new SleepServiceImpl();
	private long maxWaitForStabilizeMillis = DEFAULT_MAX_WAIT_MILLIS;

	private final AzureRestClientHelper restHelper;
	private final String subscriptionId;
	private final RuntimeMapper mapper = new RuntimeMapper();



	public RuntimeMapper getMapper() {
		return mapper;
	}
	public AzureVmClient(AzureRestClientHelper restHelper, String subscriptionId) {
		this.restHelper = restHelper;
		this.subscriptionId = subscriptionId;
	}

	public String getSubscriptions() {
		return restHelper.doAzureGet(PATH_TMPL_SUBSCRIPTIONS);
	}

	public String getVm(String resourceGroup, String name) {
		String path = UrlUtils.formatUrl(PATH_TMPL_VM, subscriptionId, resourceGroup, name);
		return restHelper.doAzureGet(path);
	}

	public String getVmResources(String resourceGroup, String name) {
		String vmString = getVm(resourceGroup, name);
		// The VM is re-serialized only for its resources array; a VM without one gives the literal
		// "[]".
		JsonNode vmTree = mapper.readTree(vmString);
		if(vmTree.has("resources")) {
			JsonNode resourcesNode = vmTree.get("resources");
			Object value = mapper.treeToValue(resourcesNode, Object.class);
			return mapper.writeValueAsString(value);
		}
		else {
			return "[]";
		}
	}

	public Extension putCustomExtension(String resourceGroup,  String vmName, String extensionName, boolean isLinux,
										String location, String commandToExecute, String... fileUris) {
		String path = UrlUtils.formatUrl(PATH_TMPL_VM_EXTENSION, subscriptionId, resourceGroup, vmName,
				extensionName);

		Extension extension = createCustomExtensionBoilerplate(extensionName, isLinux, location);
		// fileUris is stored as the varargs array, which the mapper writes as a JSON array,
		// possibly empty.
		extension.getProperties().getSettings().put("commandToExecute", commandToExecute);
		extension.getProperties().getSettings().put("fileUris", fileUris);

		String body = mapper.writeValueAsString(extension);
		if(logger.isDebugEnabled()) {
			logger.debug("PUT request body for custom extension: {}", mapper.writeValueAsPrettyString(extension));
		}
		// The PUT response is discarded; the caller gets the locally built extension, without any
		// state the server assigns.
		restHelper.doAzurePut(path, body);
		// Pauses one second before returning, waiting for extension creation to begin.
		sleepService.sleep(1000, "extension creation to begin");

		return extension;
	}

	public void deleteExtensionQuietly(String resourceGroup,  String vmName, String extensionName) {
		try {
			deleteExtension(resourceGroup, vmName, extensionName);
		}
		catch(RuntimeException e) {
			// Only RuntimeExceptions, including the Azure API exceptions the helper throws, are
			// logged and dropped; Errors still propagate.
			logger.warn("Exception while starting to delete extension \"{}\", ignoring it.", extensionName, e);
		}
	}

	public void deleteExtension(String resourceGroup,  String vmName, String extensionName) {
		String path = UrlUtils.formatUrl(PATH_TMPL_VM_EXTENSION, subscriptionId, resourceGroup, vmName,
				extensionName);
		restHelper.doAzureDelete(path);
	}

	public List<Extension> waitForResources(String resourceGroup, String vmName) {
		// A null type and no names means every resource that has properties is watched.
		return waitForResources(resourceGroup, vmName, null);
	}
	public List<Extension> waitForResources(String resourceGroup, String vmName, String resourceType, String... resourceNames) {
		long start = sleepService.currentTimeMillis();
		long willWakeAt;
		long now;
		int triesCounter = 0;
		List<Extension> resources;
		while(true) {
			// Post-increment: the first poll sees 0, so it always logs, and triesCounter ends up
			// counting the polls made.
			boolean shouldLog = (triesCounter++ % SAMPLE_RATE_FOR_LOGGING_RESOURCE_STATUS == 0);
			resources = getResourcesIfStable(resourceGroup, vmName, resourceType, Arrays.asList(resourceNames), shouldLog);
			now = sleepService.currentTimeMillis();

			if(resources!=null) { // Success!
				// More than one poll means at least one sleep happened.
				if(triesCounter>1) { // Don't log not having to wait for anything
					long waitSecs = (now - start) / 1000;
					logger.info("Waited {} seconds for system to stabilize", waitSecs);
				}
				break;
			}

			willWakeAt = now + SLEEP_INTERVAL_MILLIS;
			// Gives up when the next wake time would pass the limit. With the default limit and a
			// start of 0, a failed poll at 1,799,500 ms would wake at 1,800,500, so it throws. An
			// interrupted thread also throws the timeout exception, and isInterrupted leaves the
			// interrupt flag set.
			if(willWakeAt > (start + maxWaitForStabilizeMillis) || Thread.currentThread().isInterrupted()) {
				long waitSecs = (now - start) / 1000;
				RuntimeException toThrow = new AzureClientWaitTimeoutException();
				logger.warn("Waited {} seconds for system to stabilize, giving up and throwing {}.", waitSecs,
						toThrow.getClass().getSimpleName());
				throw toThrow;
			}
			else {
				sleepService.sleep(SLEEP_INTERVAL_MILLIS, "VM resources to stabilize");
			}
		}
		return resources;
	}

	/**
	 * Returns null while any matching resource is still transitioning, and an empty list when the
	 * VM has no resources array. Otherwise it returns the matching resources mapped to Extension.
	 */
	private List<Extension> getResourcesIfStable(String resourceGroup, String name,
	                                                    String resourceType, List<String> resourceNamesToLookFor, boolean shouldLogStatus) {
		String vmString = getVm(resourceGroup, name);
		JsonNode vmTree = mapper.readTree(vmString);
		if(!vmTree.has("resources")) {
			return Collections.emptyList();
		}

		List<Extension> foundExtensions = new ArrayList<Extension>();
		Iterator<JsonNode> elements = vmTree.get("resources").elements();
		boolean haveUnstableExtensions = false;
		while(elements.hasNext()) {
			JsonNode resource = elements.next();
			JsonNode propertiesNode = resource.get("properties");
			if( propertiesNode!=null
					&&
					(resourceType==null || resourceType.equals(getResourceType(propertiesNode))) ) {
				// Each matching resource is expected to have a name and
				// properties.provisioningState; an empty name list turns the name filter off.
				String resourceName = resource.get("name").asText();
				if(resourceNamesToLookFor.size()>0) {
					if(!resourceNamesToLookFor.contains(resourceName)) {
						continue;
					}
				}

				String resourceState = propertiesNode.get("provisioningState").asText();

				if(shouldLogStatus) {
					logger.info("Extension {} has status: {}", resourceName, resourceState);
				}

				// States such as "Creating", "Updating" or "Deleting" count as unstable, while
				// "Succeeded" or "Failed" are kept. The scan still continues past an unstable
				// resource so that every status can be logged.
				if(resourceState.endsWith("ing")) {
					// System is not stable - can't return yet
					haveUnstableExtensions = true;
				}
				else {
					foundExtensions.add(mapper.treeToValue(resource, Extension.class));
				}
			}
		}

		if(haveUnstableExtensions) {
			return null;
		}
		else {
			return foundExtensions;
		}
	}

	private String getResourceType(JsonNode propertiesNode) {
		// Resources without properties.type match only when no type filter is given.
		if(!propertiesNode.has("type")) return null;
		JsonNode typeNode = propertiesNode.get("type");
		return typeNode.asText();
	}

	/**
	 * The settings map starts empty and is filled by putCustomExtension; minor version
	 * auto-upgrade is always off.
	 */
	private Extension createCustomExtensionBoilerplate(String extensionName, boolean isLinux, String location) {
		Extension extension = new Extension();
		ExtensionProperties extensionProperties = new ExtensionProperties();
		Map<String, Object> extensionSettings = new HashMap<String, Object>();
		extension.setProperties(extensionProperties);
		extensionProperties.setSettings(extensionSettings);

		extension.setName(extensionName);
		extension.setLocation(location);
		extensionProperties.setAutoUpgradeMinorVersion(false);

		// Linux and Windows use different publishers, handler types and handler versions of the
		// custom script extension.
		if(isLinux) {
			fillLinuxBoilerplate(extension);
		}
		else {
			fillWindowsBoilerplate(extension);
		}
		return extension;
	}
	private void fillLinuxBoilerplate(Extension extension) {
		extension.setType("Microsoft.Compute/virtualMachines/extensions");
		extension.getProperties().setPublisher("Microsoft.Azure.Extensions");
		extension.getProperties().setType("CustomScript");
		extension.getProperties().setTypeHandlerVersion("2.0");
	}
	private void fillWindowsBoilerplate(Extension extension) {
		extension.setType("Microsoft.Compute/virtualMachines/extensions");
		extension.getProperties().setPublisher("Microsoft.Compute");
		extension.getProperties().setType("CustomScriptExtension");
		extension.getProperties().setTypeHandlerVersion("1.4");
	}
	/**
	 * Replaces the clock and sleeper used by waitForResources and putCustomExtension.
	 */
	public void setSleepService(SleepService sleepService) {
		this.sleepService = sleepService;
	}
	/**
	 * Sets the waitForResources limit, which is compared against the time elapsed since its first
	 * poll.
	 */
	public void setMaxWaitForStabilizeMillis(long maxWaitForStabilizeMillis) { this.maxWaitForStabilizeMillis = maxWaitForStabilizeMillis; }
}
