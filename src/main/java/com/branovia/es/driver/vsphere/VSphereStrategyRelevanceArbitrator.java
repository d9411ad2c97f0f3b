/*
 * Decides whether the vSphere driver can serve a machine and an action. supports() gates actions
 * by the connector communication setting, and the machine checks require a VMware machine with
 * tools running. assertProtocolSetupIsValid runs its checks in a fixed order and throws the
 * exception of the first one that fails. The vSphere version check is lenient: a missing or
 * unreadable version passes and is only logged.
 */
package com.branovia.es.driver.vsphere;

import com.google.common.base.Strings;
import com.branovia.es.EsSystemSettings;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.driver.AbstractStrategyRelevanceArbitrator;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.exceptions.ToolsNotRunningOnMachineException;
import com.branovia.es.exceptions.ToolsVersionNotValidOnMachineException;
import com.branovia.es.exceptions.VsphereVersionNotValidException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.ServerDriverData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereStrategyRelevanceArbitrator extends AbstractStrategyRelevanceArbitrator {

	static final Logger logger = LoggerFactory.getLogger(VSphereStrategyRelevanceArbitrator.class);

	/**
	 * Compared against the single leading digit that getMajorNumber extracts.
	 */
	private static final int MIN_VSPHERE_VERSION = 5;

	/**
	 * Runs the base setup checks, then tools running, tools version, vSphere version and finally
	 * credentials. A machine with tools stopped therefore reports ToolsNotRunning even if its
	 * versions are also too low.
	 */
	public void assertProtocolSetupIsValid(ServerDriverData machine, RequestState commands) throws CommandFailedOnDriverException {

		assertProtocolSetupIsValid(machine);
		if (!toolsRunning(machine))
			throw new ToolsNotRunningOnMachineException(machine.getVlinkId());

		if (!toolsVersionValid(machine))
			throw new ToolsVersionNotValidOnMachineException(machine.getVlinkId());

		if (!vSphereVersionValid(machine))
			throw new VsphereVersionNotValidException(machine.getVlinkId());
		verifyCredentials(machine, commands);
	}

	public DriverType getDriverType() {
		return DriverType.VSPHERE;
	}

	/**
	 * With DISABLED every action is refused. With FOR_CONNECT_ONLY only INSTALL_VLINK and START
	 * are allowed. With any other setting every non-null action is supported.
	 */
	public boolean supports(ActionTypeEnum action) {
		if (SystemConfig.getInstance().getConnectorCommunication() == EsSystemSettings.ConnectorCommunication.DISABLED)
			return false;

		if (SystemConfig.getInstance().getConnectorCommunication() == EsSystemSettings.ConnectorCommunication.FOR_CONNECT_ONLY) {
			return ActionTypeEnum.INSTALL_VLINK.equals(action) || ActionTypeEnum.START.equals(action);
		}

		return action != null;
	}

	private boolean toolsVersionValid(ServerDriverData machine) {
		// The tools version must be 8384 or higher; for example, 8383 fails and 8384 passes.
		return machine.getVSphereData().getToolsVersion() >= 8384;
	}

	private boolean toolsRunning(ServerDriverData machine) {
		return machine.getVSphereData().isToolsRunning();
	}

	private boolean vSphereVersionValid(ServerDriverData machine) {
		// Examples: "6.7" gives 6 and passes, "4.1" gives 4 and fails against 5. A null or empty
		// version gives -1 and passes. "x.1" throws NumberFormatException, an
		// IllegalArgumentException, which is logged and also passes.
		String vSphereVersion = machine.getVSphereData().getVSphereVersion();

		int majorNumber;
		try {
			majorNumber = getMajorNumber(vSphereVersion);

			if (majorNumber < 0) {
				logger.info("Vsphere version invalid: {}", vSphereVersion);
				return true;
			}
		} catch (IllegalArgumentException e) {
			logger.info("Vsphere version invalid format: {} {}", vSphereVersion, e.getMessage());
			return true;
		}

		return majorNumber >= MIN_VSPHERE_VERSION;
	}

	// Takes only the first character of the version string as the major number
	private int getMajorNumber(String version) {
		// Returning -1 for null or empty lets the caller tell a missing version apart from a
		// malformed one, which throws instead.
		if (Strings.isNullOrEmpty(version)) {
			return -1;
		}

		return Integer.parseInt(version.substring(0, 1));
	}

	public boolean supportsMachineType(ServerDriverData machine) {
		// Accepts only machines that report themselves as VMware.
		return machine.isVMWareMachine();
	}

	public boolean supportsMachineState(ServerDriverData machine) {
		// Reads the tools flag from the machine itself, while toolsRunning reads it from the
		// machine's vSphere data.
		return machine.isToolsRunning();
	}

	@Override
	public boolean supportSshKey() {
		return false;
	}

}
