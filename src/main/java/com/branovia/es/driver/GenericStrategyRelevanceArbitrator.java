/*
 * Decides whether the generic file-ops strategy fits a machine and a request. Its rules are set
 * through setters: the supported OS families, a driver type and an optional set of allowed
 * actions. assertProtocolSetupIsValid runs the inherited credential and power checks, then rejects
 * machines that have no usable address. It always reports SSH-key support.
 */
package com.branovia.es.driver;

import com.google.common.base.Strings;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.exceptions.InvalidIpAddress;
import com.branovia.es.exceptions.ProtocolAccessSetupLogicalException;
import com.branovia.es.exceptions.ReservedDHCPFailurIP;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.os.OsFamily;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericStrategyRelevanceArbitrator extends AbstractStrategyRelevanceArbitrator {
	private static final Logger logger = LoggerFactory.getLogger(GenericStrategyRelevanceArbitrator.class);
	
	/**
	 * Empty until addSupportedOs is called; while empty, supportsMachineType returns false for
	 * every machine.
	 */
	private List<OsFamily> supportedOs = new LinkedList<>();
	private DriverType driverType;
	/**
	 * Null means every action is supported.
	 */
	private Set<ActionTypeEnum> supportedActions;
	
	@Override
	public void assertProtocolSetupIsValid(ServerDriverData machine, RequestState commands) throws CommandFailedOnDriverException {
		verifyCredentials(machine, commands);
		assertProtocolSetupIsValid(machine);
		List<String> ips = machine.getIps();
		String guestHostName = machine.getGuestHostName();
		if ((ips.isEmpty() && Strings.isNullOrEmpty(guestHostName)) || ips.contains("0.0.0.0")) {
			throw new InvalidIpAddress(ips.toString());
		} else if (allStartWith(ips, "169.254")) {
			throw new ReservedDHCPFailurIP(ips.toString());
		}
	}

	@Override
	public DriverType getDriverType() {
		return this.driverType;
	}
	
	@Override
	public boolean supports(ActionTypeEnum action) {
		return supportedActions==null || supportedActions.contains(action);
	}

	@Override
	public boolean supportsMachineState(ServerDriverData machine) {
		return true;
	}

	@Override
	public boolean supportsMachineType(ServerDriverData machine) {
		try {
			OsFamily osFamily = machine.getOsProperties().getOsFamily();
			// The rejection is thrown and caught locally so its message is logged at debug level
			// before false is returned.
			if (! supportedOs.contains(osFamily)) {
				throw new ProtocolAccessSetupLogicalException(
						"arbitrator_os_not_supported",
						"Communication strategy ruled out because machine OS is not supported: %s",
						new String[]{osFamily.name()}
				);
			}
			return true;
		} catch (CommandFailedOnDriverException e){
			logger.debug(e.getMessage());
			return false;
		}
	}
	
	public void addSupportedOs(OsFamily... os){
		for (OsFamily oneOs:os) {
			this.supportedOs.add(oneOs);
		}
	}
	
	public void setDriverType(DriverType driverType){
		this.driverType = driverType;
	}

	public void setSupportOnlyActionTypes(ActionTypeEnum... supportedActionTypes){
		// Replaces any earlier set rather than adding to it.
		supportedActions = new HashSet<>(Arrays.asList(supportedActionTypes));
	}
	
	private boolean allStartWith(Collection<String> strings, String startsWithString){
		// Starts false for an empty collection, so an empty ip list never counts as all
		// link-local.
		boolean result = !strings.isEmpty();
		for (String string : strings) {
			if (!string.startsWith(startsWithString)) {
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean supportSshKey() {
		return true;
	}
	
	public void setupRestrictOperations(ActionTypeEnum[] restrictedToOnlySupport) {
		// A null or empty array leaves supportedActions null, which means every action is
		// supported.
		if( ArrayUtils.isNotEmpty(restrictedToOnlySupport) ){
			setSupportOnlyActionTypes(restrictedToOnlySupport);
		}
	}
}
