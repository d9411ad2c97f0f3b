/*
 * Spring service that reads and changes endpoint server records through the DAOs, vmComponent and
 * endpointServerService, and audit-logs some of the writes. Write methods require the
 * MANAGE_DISCOVERY_SOURCE authority. The manual update paths check the name, DNS name, guest OS
 * name and IPv4 addresses before merging. addOrUpdateStandaloneServer first looks a server up by
 * machine id and then by IP. It updates the match only when that match is STANDALONE, and
 * otherwise creates a new record. Read-only helpers list agent installations and package names or
 * ids for a set of endpoints.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.Objects;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.installations.services.VirtualInstallationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.dao.EndpointServerDao;
import com.branovia.dao.EndpointVagentDao;
import com.branovia.model.AgentPackage;
import com.branovia.model.Credentials;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.MachineType;
import com.branovia.utils.CustomPropertiesJsonUtils;
import com.branovia.vmanage.server.client.model.BadDnsNameException;
import com.branovia.vmanage.server.client.model.BadGuestOSNameException;
import com.branovia.vmanage.server.client.model.BadIpStringException;
import com.branovia.vmanage.server.client.model.BadNodeNameException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VmService {

	/**
	 * Used only by logDiscoveryEvent, and only at debug level.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private EndpointServerDao dao;

	@Autowired
	private EndpointVagentDao installationDao;

	@Autowired
	private EndpointServerComponent vmComponent;

	@Autowired
	private LogService logService;

	@Autowired
	private EndpointServerService endpointServerService;

	@Autowired
	private VirtualInstallationService virtualInstallationService;

	@Autowired
	private CustomPropertiesJsonUtils customPropertiesJsonUtils;

	@Autowired
	private AuthorizationService authorizationService;

	@Autowired
	private TimeService timeService;

	/**
	 * Callers in this class treat a null result as "no such server".
	 */
	@Transactional(readOnly = true)
	public EndpointServer getVm(Long id) {
		return dao.get(id);
	}

	@Transactional(readOnly = true)
	public EndpointServer getVm(MachineId machineId) {
		return vmComponent.getVm(machineId);
	}

	/**
	 * Both records are loaded without a null check before the component merges them.
	 */
	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public EndpointServer merge(long mergeToEndpointServerId, long mergeFromEndpointServerId) {
		EndpointServer activeEndpointServer = getVm(mergeToEndpointServerId);
		EndpointServer passiveEndpointServer = getVm(mergeFromEndpointServerId);

		// The arguments are passed in the opposite order to this method's parameters: the "from"
		// (passive) server first, then the "to" (active) one.
		return vmComponent.merge(passiveEndpointServer, activeEndpointServer);
	}

	@Transactional(readOnly = true)
	public List<EndpointServer> _getAllVms() {
		return dao.getAll();
	}

	/**
	 * Filters every stored server in memory. Because Guava's Objects.equal treats two nulls as
	 * equal, passing null returns the servers that have no discovery source.
	 */
	@Transactional(readOnly = true)
	public List<EndpointServer> getVms(DiscoverySource vcenter) {
		List<EndpointServer> results = new ArrayList<>();
		for (EndpointServer vm : dao.getAll()) {
			if (Objects.equal(vm.getDiscoverySource(), vcenter)) {
				results.add(vm);
			}
		}
		return results;
	}

	@Transactional(readOnly = true)
	public List<EndpointServer> getVms(Credentials credentials) {
		return dao.findByCredentials(credentials);
	}

	/**
	 * No PreAuthorize guard is applied here; the read goes straight to the endpointServerService
	 * method.
	 */
	@Transactional(readOnly = true)
	public List<EndpointServer> findByIps(String... ip) {
		return endpointServerService.readByIpsNotSecured(ip);
	}

	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional
	public EndpointServer updateVmByDiscoverySource(EndpointServer endpointServer) {
		EndpointServer result = endpointServerService.update(endpointServer);
		// The debug line uses the type of the argument, not of the returned entity.
		logDiscoveryEvent(endpointServer, "Updated server of type: {}", endpointServer.getType().name());
		return result;
	}

	/**
	 * Spring rolls back only on unchecked exceptions by default, so the four checked validation
	 * exceptions are listed here to roll back as well. Validation runs before the merge, so
	 * invalid input is rejected before anything is written.
	 */
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional(rollbackFor = {BadNodeNameException.class, BadIpStringException.class, BadDnsNameException.class, BadGuestOSNameException.class})
	public EndpointServer updateVm(EndpointServer endpointServer)
			throws BadIpStringException, BadNodeNameException, BadDnsNameException, BadGuestOSNameException {

		validateVM(endpointServer);
		EndpointServer res = dao.merge(endpointServer);
		logService.log(LogLevel.AUDIT, Messages.message("logs_VmService_updateVm", res.toString()), null, authorizationService.readLoggedInUser());

		return res;
	}

	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional
	public EndpointServer updateCustomEndpointProperties(long serverId, String propertiesJson) throws BadIpStringException, BadDnsNameException, BadGuestOSNameException, BadNodeNameException {
		EndpointServer vm = getVm(serverId);
		// IllegalArgumentException is unchecked, so it rolls back the transaction.
		if (vm == null) {
			throw new IllegalArgumentException("no such server. server id: " + serverId);
		}

		vm.setProperties(propertiesJson);
		vm = dao.merge(vm);

		// The logged properties text is built from the merged entity, not from the raw JSON
		// argument.
		logService.log(LogLevel.INFO,
				vm.getObjectDescription(),
				vm.getMachineId(),
				"Custom endpoint properties updated",
				customPropertiesJsonUtils.toPropertiesString(vm.getProperties()),
				authorizationService.readLoggedInUser());

		return vm;
	}

	@Transactional
	public EndpointServer updateVmStatus(EndpointServer vm, EndpointServerStatus status) {
		vm = dao.get(vm.getId());
		vm.setStatus(status);
		vm.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
		return vm;
	}

	/**
	 * Checks run in a fixed order and the first failure throws. A server with a blank name and a
	 * bad IP therefore reports BadNodeNameException. An empty IP list passes, and IPv6 text such
	 * as "::1" fails the IPv4 check.
	 */
	private void validateVM(EndpointServer vm) throws BadIpStringException, BadNodeNameException,
		BadDnsNameException, BadGuestOSNameException {

		if (StringUtils.isBlank(vm.getName())) {
			throw new BadNodeNameException();
		}

		if (StringUtils.isBlank(vm.getDnsName())) {
			throw new BadDnsNameException();
		}

		if (StringUtils.isBlank(vm.getGuestOSFullName())) {
			throw new BadGuestOSNameException();
		}

		for (String ip : vm.getIps()) {
			if (!InetAddressValidator.getInstance().isValidInet4Address(ip)) {
				throw new BadIpStringException();
			}
		}
	}

	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional
	public EndpointServer createByDiscoverySource(EndpointServer endpointServer) {
		EndpointServer result = vmComponent.createWithoutPermissionCheck(endpointServer);
		logDiscoveryEvent(result, "Added server of type: {}", result.getType().name());
		return result;
	}

	/**
	 * The isDebugEnabled guard skips the string concatenation when debug is off. For short id 7
	 * the prefix reads "[S=7>] ".
	 */
	private void logDiscoveryEvent(EndpointServer endpointServer, String message, Object... args) {
		if (log.isDebugEnabled()) {
			log.debug("[S=" + endpointServer.getCoreServerShortId() + ">] " + message, args);
		}
	}

	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional
	public void updateVmHostLabelByDiscoverySource(DiscoverySource center, String hostName, String hostLabel) {
		// Every server on that host within the given discovery source gets the same label; nothing
		// happens if none match. No explicit merge follows.
		List<EndpointServer> vms = dao.findByHostName(center, hostName);
		for (EndpointServer vm : vms) {
			vm.setHostLabel(hostLabel);
		}
	}
	
	@Transactional(readOnly = true)
	public List<EndpointVagent> getAgentInstallations(Long vmId) {
		EndpointServer vm = dao.get(vmId);
		// The loaded server is passed on even when the lookup found nothing.
		return installationDao.getAgentInstallations(vm);
	}
	
	@Transactional(readOnly = true)
	public EndpointVagent getAgentInstallation(Agent agent, Long vmId) {
		EndpointVagent result = null;
		EndpointServer vm = dao.get(vmId);
		// An unknown vmId returns null without querying installations. Otherwise the match uses
		// the agent's name and version.
		if (vm != null) {
			result = installationDao.find(agent.getName(), agent.getVersion(), vm);
		}
		return result;
	}

	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional(rollbackFor = {BadNodeNameException.class, BadIpStringException.class, BadDnsNameException.class, BadGuestOSNameException.class})
	public EndpointServer addOrUpdateStandaloneServer(EndpointServer vm)
			throws BadIpStringException, BadNodeNameException, BadDnsNameException, BadGuestOSNameException {

		validateVM(vm);
		EndpointServer existing = getVm(vm.getMachineId());
		if (existing == null) {
			// The IP fallback runs only when the machine id lookup misses. Only the first of
			// possibly several matches is used.
			List<EndpointServer> servers = findByIps(vm.getIps().toArray(new String[vm.getIps().size()]));
			if (!servers.isEmpty()) {
				existing = servers.get(0);
			}
		}
		// A match of any other type is left untouched, and a new record is created instead.
		if (existing != null && MachineType.STANDALONE.equals(existing.getType())) {
			return updateExistingFrom(vm, existing);
		}
		// The permission check is already enforced on this method, so creation skips the
		// component's own check.
		return vmComponent.createWithoutPermissionCheck(vm);
	}

	/**
	 * Copies only the name, host, DNS, guest OS, OS and tools timestamp fields. IPs, status,
	 * properties and machine id keep their existing values.
	 */
	private EndpointServer updateExistingFrom(EndpointServer vm, EndpointServer existing)
			throws BadIpStringException, BadNodeNameException, BadDnsNameException, BadGuestOSNameException {
		existing.setName(vm.getName());
		existing.setHostName(vm.getHostName());
		existing.setDnsName(vm.getDnsName());
		existing.setGuestOSFullName(vm.getGuestOSFullName());
		existing.setToolsOverviewLastUpdated(vm.getToolsOverviewLastUpdated());
		
		existing.setGuestOS(vm.getGuestOS());
		existing.setOsArchitecture(vm.getOsArchitecture());
		existing.setOsFamily(vm.getOsFamily());
		existing.setOsName(vm.getOsName());

		// Called on this instance, so it runs inside the current transaction without going through
		// the Spring proxy again. It re-validates, merges and writes the audit entry.
		existing = updateVm(existing);
		return existing;
	}

	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public void delete(EndpointServer endpointServer) {
		// Logged before deletion while the entity is still intact.
		logDiscoveryEvent(endpointServer, "Deleting removed server of type: {}", endpointServer.getType().name());
		vmComponent.deleteWithoutPermissionCheck(endpointServer);
	}

	@Transactional(readOnly = true)
	public EndpointServer findVm(DiscoverySource center, String instanceUuid) {
		return dao.findByUuid(center, instanceUuid);
	}

	@Transactional(readOnly = true)
	public EndpointServer findVmWithoutDiscoverySource(String instanceUuid) {
		// Matches only VM-type servers that have no discovery source.
		return dao.findByUuidAndTypeAndNullDiscoverySource(MachineType.VM, instanceUuid);
	}

	@Transactional(readOnly = true)
	public List<EndpointServer> findVmsRemovedFromDiscoverySources(DiscoverySource center, List<String> uuids) {
		// Returns the source's servers whose uuid is not in the given list, i.e. those no longer
		// reported by that source.
		return dao.findByNotInUuid(center, uuids);
	}
	
	@Transactional(readOnly = true)
	public List<String> getInstalledBranoviaPackageFullNamesByVMFilter(List<Long> endpointIds) {
		List<EndpointVagent> installationsList = virtualInstallationService.readBranoviaByEndpointServers(endpointIds);
		// Produces one name per installation, so duplicates and nulls are kept.
		return installationsList.stream()
			.map(EndpointVagent::getAgentPackageFullName)
			.collect(Collectors.toList());
	}
	
	@Transactional(readOnly = true)
	public List<Long> getInstalledBranoviaPackageIdsByVMFilter(List<Long> endpointIds) {
		List<Long> ans = new ArrayList<>();
		List<EndpointVagent> installationsList = virtualInstallationService.readBranoviaByEndpointServers(endpointIds);
		for (EndpointVagent endpointVagent : installationsList) {
			AgentPackage agentPackage = endpointVagent.getAgentPackage();
			// Installations without a package are skipped; repeated package ids are kept.
			if (agentPackage != null) {
				ans.add(agentPackage.getId());				
			}
		}
		return ans;
	}

}
