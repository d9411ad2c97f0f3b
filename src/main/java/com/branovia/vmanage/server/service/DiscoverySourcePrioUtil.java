/*
 * Chooses which of two discovery sources takes precedence, and the machine type that goes with it.
 * The configured priority list of type names decides, and an earlier entry wins. If one source is
 * null, the other one is chosen.
 */
package com.branovia.vmanage.server.service;

import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.MachineType;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiscoverySourcePrioUtil {

	private static Map<DiscoverySourceType, MachineType> machineType = new HashMap<DiscoverySourceType, MachineType>() {
		{
			put(DiscoverySourceType.VSPHERE, MachineType.VM);
			put(DiscoverySourceType.AMAZON_EC2, MachineType.AWS);
			put(DiscoverySourceType.ARM, MachineType.AZURE);
			put(DiscoverySourceType.WSUS, MachineType.STANDALONE);
			put(DiscoverySourceType.AD, MachineType.STANDALONE);
		}
	};

	@Autowired
	private BranoviaProperties branoviaProperties;

	public Pair<DiscoverySource, MachineType> resolvePrecedence(DiscoverySource ds1, DiscoverySource ds2) {
		if (ds1 == null) {
			return new Pair<DiscoverySource, MachineType>(ds2, getMachineType(ds2));
		}
		if (ds2 == null) {
			return new Pair<DiscoverySource, MachineType>(ds1, getMachineType(ds1));
		}

		String[] prioList = branoviaProperties.getDiscoverySourcePriorityList();

		String ds1Type = ds1.getType().name();
		String ds2Type = ds2.getType().name();
		// Types that are not in the list keep Integer.MAX_VALUE, so they rank after every listed
		// type. A name listed twice keeps its last position.
		int ds1Ind = Integer.MAX_VALUE;
		int ds2Ind = Integer.MAX_VALUE;
		int ind = 0;

		for (String prio : prioList) {
			if (prio.equals(ds1Type)) {
				ds1Ind = ind;
			}
			if (prio.equals(ds2Type)) {
				ds2Ind = ind;
			}
			ind++;
		}
		// Ties go to ds1, including when neither type is listed. Example: with list [AD, VSPHERE],
		// ds1 VSPHERE (index 1) loses to ds2 AD (index 0), which maps to STANDALONE.
		return ds1Ind <= ds2Ind ? new Pair<DiscoverySource, MachineType>(ds1, machineType.get(ds1.getType()))
				: new Pair<DiscoverySource, MachineType>(ds2, machineType.get(ds2.getType()));
	}

	public boolean isSameDiscoverySource(final DiscoverySource ds1, final DiscoverySource ds2) {
		// Sources are compared only by id, so two nulls or two sources with null ids count as the
		// same.
		final Long newDsId = ds1 == null ? null : ds1.getId();
		final Long persistedDsId = ds2 == null ? null : ds2.getId();
		return Objects.equals(newDsId, persistedDsId);
	}

	private MachineType getMachineType(DiscoverySource ds) {
		// If both sources are null, resolvePrecedence returns a null source with STANDALONE.
		return ds == null ? MachineType.STANDALONE : DiscoverySourcePrioUtil.machineType.get(ds.getType());
	}

}
