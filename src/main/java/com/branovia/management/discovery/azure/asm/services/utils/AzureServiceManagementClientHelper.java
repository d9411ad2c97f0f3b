/*
 * Builds Azure Service Management compute clients from a subscription id and a JKS key store, then
 * turns the virtual machines found through such a client into EndpointServer records. createClient
 * validates its input and builds a Configuration against the configured base URI. retrieveVms
 * lists every hosted service, fetches each one's detailed deployments and passes each deployment
 * to parseDeployment. parseDeployment pairs VM roles with their running instances and maps each
 * pair to an endpoint with IPs, OS data and power state. Checked SDK exceptions are logged and
 * rethrown unchecked.
 */
package com.branovia.management.discovery.azure.asm.services.utils;

import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.microsoft.windowsazure.Configuration;
import com.microsoft.windowsazure.core.utils.KeyStoreType;
import com.microsoft.windowsazure.exception.ServiceException;
import com.microsoft.windowsazure.management.compute.ComputeManagementClient;
import com.microsoft.windowsazure.management.compute.ComputeManagementService;
import com.microsoft.windowsazure.management.compute.models.ConfigurationSet;
import com.microsoft.windowsazure.management.compute.models.HostedServiceGetDetailedResponse.Deployment;
import com.microsoft.windowsazure.management.compute.models.HostedServiceListResponse.HostedService;
import com.microsoft.windowsazure.management.compute.models.InputEndpoint;
import com.microsoft.windowsazure.management.compute.models.Role;
import com.microsoft.windowsazure.management.compute.models.RoleInstance;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineRoleType;
import com.microsoft.windowsazure.management.configuration.ManagementConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class AzureServiceManagementClientHelper {

	/**
	 * The property overrides the default address; the field initializer holds the same address
	 * when the object is built outside Spring and nothing is injected.
	 */
	@Value("${azure.service-management.url:https://management.core.windows.net}")
	private String baseUri = "https://management.core.windows.net";
	private static final KeyStoreType KEY_STORE_TYPE = KeyStoreType.jks;
	/**
	 * String form of the persistent VM role type, compared ignoring case against each role's type
	 * string in extractVmRoles.
	 */
	private static final String VM_ROLE_TYPE = VirtualMachineRoleType.PersistentVMRole.toString();

	private Logger logger = LoggerFactory.getLogger(getClass());

	public ComputeManagementClient createClient(String subscriptionId, File keyStore, String keyStorePassword) {
		return ComputeManagementService.create(createConfiguration(subscriptionId, keyStore, keyStorePassword));
	}

    public ComputeManagementClient createClient(String subscriptionId, String keyStorePath, String keyStorePassword) {
        return ComputeManagementService.create(createConfiguration(subscriptionId, new File(keyStorePath), keyStorePassword));
    }  

    /**
     * All arguments are checked before any SDK call, so bad input fails with Validate's
     * IllegalArgumentException. The key store must already exist as a regular file. Any failure
     * while building the configuration or parsing baseUri is wrapped in IllegalStateException.
     */
    private Configuration createConfiguration(String subscriptionId, File keyStore, String keyStorePassword) {
		Validate.notEmpty(subscriptionId, "Subscription ID is null or empty");
		Validate.notNull(keyStore, "Key store is null");
        Validate.isTrue(keyStore.isFile(), "Key store file doesn't exists");
		Validate.notEmpty(keyStorePassword, "Key store password is null or empty");

        try {
			Configuration configuration = ManagementConfiguration.configure(
					new URI(baseUri), 
					subscriptionId, 
					keyStore.getAbsolutePath(), 
					keyStorePassword, 
					KEY_STORE_TYPE);
			// the clients take their address from "management.uri", not from the credentials
			configuration.setProperty(ManagementConfiguration.URI, new URI(baseUri));
			return configuration;
		} catch (Exception ex) {
			// Only the subscription id and the key store path are logged; the password is not.
			logger.error(String.format("Failed to create Azure configuration by {'%s', '%s'}", subscriptionId, keyStore), ex);
			throw new IllegalStateException("Failed to create Azure configuration", ex);
		}
	}

	/**
	 * Makes one list call, then one getDetailed call per hosted service. Endpoints come out in
	 * service order, then deployment order. Any failure aborts the whole retrieval and drops the
	 * endpoints already gathered.
	 */
	public List<EndpointServer> retrieveVms(ComputeManagementClient client) {
		List<EndpointServer> endpoints = new ArrayList<>();
		try {
			List<HostedService> hostedServices = client.getHostedServicesOperations().list().getHostedServices();
			for (HostedService hostedService : hostedServices) {
				List<Deployment> deployments = client.getHostedServicesOperations().getDetailed(hostedService.getServiceName()).getDeployments();
				for (Deployment deployment : deployments) {
					endpoints.addAll(parseDeployment(deployment));
				}
			}
			return endpoints;
		}
		catch (IOException | SAXException | ServiceException | URISyntaxException | ParserConfigurationException ex) {
			logger.error("Failed to retrieve Vms from Azure", ex);
			throw new RuntimeException("Failed to retrieve Vms from Azure", ex);
		}
	}

	private List<EndpointServer> parseDeployment(Deployment deployment) {
		if (logger.isDebugEnabled()) {
			logger.debug("parsing deployment '{}'", deployment.getName());
		}
		List<EndpointServer> endpoints = new ArrayList<>();
		for (Pair<Role, RoleInstance> role : extractVmRoles(deployment)) {
			endpoints.add(deploymentToEndpoint(deployment, role.getLeft(), role.getRight()));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("found {} endpoints", endpoints);
		}
		return endpoints;
	}

	/**
	 * Works in two passes: it indexes VM roles by name, then keeps only the instances whose role
	 * name is in that index. If role names repeat, the later role wins. Example: roles A
	 * (PersistentVMRole) and B (another type) with instances a1 of A and b1 of B give only the
	 * pair (A, a1). Output order follows the deployment's role instances.
	 */
	private Collection<Pair<Role, RoleInstance>> extractVmRoles(Deployment deployment) {
		Map<String, Role> roles = new HashMap<>();
		for (Role role : deployment.getRoles()) {
			if (VM_ROLE_TYPE.equalsIgnoreCase(role.getRoleType())) {
				roles.put(role.getRoleName(), role);
			}
		}
		
		Collection<Pair<Role, RoleInstance>> rolesAndInstances = new ArrayList<>();
		for (RoleInstance roleInstance : deployment.getRoleInstances()) {
			Role role = roles.get(roleInstance.getRoleName());
			if (role != null) {
				ImmutablePair<Role, RoleInstance> pair = new ImmutablePair<Role, RoleInstance>(role, roleInstance);
				rolesAndInstances.add(pair);
			}
		}

		return rolesAndInstances;
	}

	private EndpointServer deploymentToEndpoint(Deployment deployment, Role role, RoleInstance roleInstance) {
		EndpointServer endpoint = new EndpointServer();
		String vmName = roleInstance.getInstanceName();
		// Prefixing the deployment's private id keeps the ids distinct when two deployments
		// contain instances with the same name. For example, "abc" and "vm1" give "abc-vm1".
		endpoint.setInstanceUuid(deployment.getPrivateId() + "-" + vmName);
		endpoint.setName(vmName);
		endpoint.setType(MachineType.AZURE);
		endpoint.setStatus(EndpointServerStatus.UNKNOWN);
		// The DNS name is the host part of the deployment URI, or null when the deployment has no
		// URI.
		String dns = deployment.getUri() != null ? deployment.getUri().getHost() : null;
		endpoint.setDnsName(dns);
		endpoint.setIps(extractIps(role, roleInstance));
		String operatingSystem = role.getOSVirtualHardDisk().getOperatingSystem();
		endpoint.setGuestOSFullName(operatingSystem);
        // Only an OS string equal to "Windows" or "Linux", ignoring case, sets family,
        // architecture and name, and both are taken as x64. Any other value leaves those three
        // fields unset, but the raw string is still kept as the full name.
        if (OsFamily.WINDOWS.name().equalsIgnoreCase(operatingSystem)) {
            endpoint.setOsFamily(OsFamily.WINDOWS);
            endpoint.setOsArchitecture(OsArchitecture.x64);
            endpoint.setOsName(OsName.ALL_WINDOWS);
        } else if (OsFamily.LINUX.name().equalsIgnoreCase(operatingSystem)) {
            endpoint.setOsFamily(OsFamily.LINUX);
            endpoint.setOsArchitecture(OsArchitecture.x64);
            endpoint.setOsName(OsName.ALL_LINUX);
        }
		endpoint.setPowerState(extractPowerState(roleInstance));
		return endpoint;
	}

	private List<String> extractIps(Role role, RoleInstance roleInstance) {
		// Public SSH addresses from the role's network configuration come first, and the
		// instance's own IP address, when present, is appended last.
		List<String> ips = resolveSupportedInterfaces(role);
		InetAddress ipAddress = roleInstance.getIPAddress();
		if (ipAddress != null) {
			ips.add(ipAddress.getHostAddress());
		}
		
		return ips;
	}

	private List<String> resolveSupportedInterfaces(Role role) {
		List<String> interfaces = new ArrayList<String>();
		for (ConfigurationSet configurationSet : role.getConfigurationSets()) {
			// Only network configuration sets are scanned; every other configuration set type is
			// ignored.
			if ("NetworkConfiguration".equalsIgnoreCase(configurationSet.getConfigurationSetType())) {
				resolveSupportedInterfaces(configurationSet, interfaces);
			}
		}
		
		return interfaces;
	}
	
	private void resolveSupportedInterfaces(ConfigurationSet configurationSet, List<String> interfaces) {
		for (InputEndpoint inputEndpoint : configurationSet.getInputEndpoints()) {
			if ("SSH".equalsIgnoreCase(inputEndpoint.getName()) && inputEndpoint.getVirtualIPAddress() != null) {
				// the default SSH port is left out of the address
				String port = 22 == inputEndpoint.getPort() ? "" : ":" + inputEndpoint.getPort();
				interfaces.add(inputEndpoint.getVirtualIPAddress().getHostAddress() + port);
			}
		}
	}

	/**
	 * Started maps to ON and Unknown maps to UNKNOWN. Every other state, such as a stopped one,
	 * falls to the default and is reported as OFF.
	 */
	private EndpointServerPowerState extractPowerState(RoleInstance roleInstance) {
		switch (roleInstance.getPowerState()) {
		case Started:
			return EndpointServerPowerState.ON;

		case Unknown:
			return EndpointServerPowerState.UNKNOWN;
			
		default:
			return EndpointServerPowerState.OFF;
		}
	}
}
