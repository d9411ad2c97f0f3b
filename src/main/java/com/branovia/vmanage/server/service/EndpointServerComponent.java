/*
 * Declares the operations on EndpointServer records: creating and deleting them, updating single
 * fields keyed by a core id string, merging two servers into one result, and looking them up by
 * machine id, numeric id, core server id, mac, ips or hostname. Each field update keyed by core id
 * returns a boolean, while updateIp returns nothing.
 */
package com.branovia.vmanage.server.service;

import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.VLinkState;

import java.util.List;

/**
 * Each lookup returns a single EndpointServer, even where several could match the given mac, ips
 * or hostname.
 */
public interface EndpointServerComponent {

	public EndpointServer createWithoutPermissionCheck(EndpointServer endpointServer);

	public EndpointServer updateFromRuntime(EndpointServer es);
	
	/**
	 * Sets the vlink state and the status together in one call rather than through two separate
	 * updates.
	 */
	public boolean updateVlinkStateAndStatusByCoreId(String coreId, VLinkState vlinkState, EndpointServerStatus status);

	public boolean updateProtocolInUseByCoreId(String coreId, String protocolInUse);

	public boolean updateStatusByCoreId(String coreId, EndpointServerStatus status);

	public boolean updatePowerStateByCoreId(String coreId, EndpointServerPowerState powerState);

	public boolean updateEventLogIndexByCoreId(String coreId, Long eventLogIndex);
	
	public void updateIp(String coreId, String ip);

	public EndpointServer getVm(MachineId machineId);

	/**
	 * The first argument is named as the source of the merge and the second as its target; one
	 * resulting server is returned.
	 */
	public EndpointServer merge(EndpointServer mergeFromEndpointServer, EndpointServer mergeToEndpointServer);

	public void deleteWithoutPermissionCheck(EndpointServer endpointServer);

	public EndpointServer findExistingServerToMergeWith(EndpointServer endpointServer);

	public EndpointServer findByMacAndHostname(String mac, String host);

	public EndpointServer findByIpsAndHostname(List<String> ips, String host);

	public EndpointServer findByHostname(String hostname);

	public EndpointServer getEndpointServer(long id);

	public EndpointServer getEndpointServerByCoreServerId(String coreServerId);
}
