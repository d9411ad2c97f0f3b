/*
 * Builds a Host from the vCenter discovery source a machine came from, found by the discovery
 * source id in the machine's ids, and marks it activated unless that source is deactivated.
 */
package com.branovia.es.driver;

import com.branovia.es.data.Host;
import com.branovia.es.data.ServerMultiIds;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.services.OldVCenterDiscoverySourceService;
import com.branovia.model.shared.ConnectionStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmwareHostConverter {

	@Autowired
	private OldVCenterDiscoverySourceService discoverySourceService;

	public Host getHostFor(ServerDriverData serverData) {
		// The cast requires serverData to be a BaseVlinkState; any other implementation causes a
		// ClassCastException.
		ServerMultiIds info = ((BaseVlinkState) serverData).getAllIds();
		VCenterDiscoverySource discoverySource = discoverySourceService.readByName(info.getDiscoverySourceId());
		// Any status other than DEACTIVATED, including null, counts as activated.
		boolean activated = !ConnectionStatus.DEACTIVATED.equals(discoverySource.getConnectionStatus());
		return new Host(discoverySource.getId(),discoverySource.getHost(),discoverySource.getUserName(),discoverySource.getPassword(), activated);
	}
}
