/*
 * Checks, before a driver strategy is used, that a machine's assigned credentials and runtime
 * state allow it. verifyCredentials runs fixed checks in order and throws a distinct exception at
 * the first failure. Subclasses can switch those checks off by overriding isRequireCredentials.
 * assertProtocolSetupIsValid checks power and the vSphere question block, and subclasses state
 * whether SSH keys are supported.
 */
package com.branovia.es.driver;

import com.google.common.base.Strings;
import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.Credentials;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.exceptions.DriverMissingCredentialsException;
import com.branovia.es.exceptions.DriverNotSupportingSshKeyException;
import com.branovia.es.exceptions.MachineBlockedByQuestionException;
import com.branovia.es.exceptions.MachineNotRunningException;
import com.branovia.es.exceptions.PersonalAccountException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.utils.LocalizedMessageData;

import java.util.Objects;

public abstract class AbstractStrategyRelevanceArbitrator implements
		StrategyRelevanceArbitrator {

	@Override
	public void verifyCredentials(ServerDriverData machine, RequestState commands){
		// When a subclass returns false here, verifyCredentials performs no checks at all.
		if (isRequireCredentials()) {
			Credentials credentials = machine.getCredentials();
			if (credentials == null || Strings.isNullOrEmpty(credentials.getUser())) {
				throw new DriverMissingCredentialsException();
			}
			// A driver without SSH-key support can only use credentials that have password login
			// enabled.
			if (!supportSshKey() && !credentials.isPasswordEnabled()) {
				throw new DriverNotSupportingSshKeyException();
			}
			if (!credentials.isActive()) {
				throw new DriverBadCredentialsException(new LocalizedMessageData("assigned_account_disabled",
						"Assigned Account is disabled"));
			}
			// A personal account may be used only by its creator. The check is skipped when the
			// request has no creator id or the creator name is "Policy Manager". Example: request
			// creator id 5, credentials creator id 7, personal account → rejected.
			if(commands.getCreatedUserId()!=null&&credentials.isPersonal()&&!Objects.equals(commands.getCreatedUserId(), credentials.getCreatorId())&& !"Policy Manager".equals(commands.getCreatedUserName())) {
				String creatorName = credentials.getCreatorName();
				// The exception carries the owner's name only when one is recorded.
				if (Strings.isNullOrEmpty(creatorName)) {
					throw new PersonalAccountException();
				}
				throw new PersonalAccountException(creatorName);
			}
		}
	}

	public abstract boolean supportSshKey();

	public boolean isRequireCredentials() {
		return true;
	}

	public void assertProtocolSetupIsValid(ServerDriverData machine){
		// Power is checked first, so a machine that is both powered off and blocked is reported as
		// not running.
		if (!machine.isPowerOn()) {
			throw new MachineNotRunningException(machine);
		}
		if (isBlocked(machine)) {
			throw new MachineBlockedByQuestionException(machine);
		}
	}

	private static boolean isBlocked(ServerDriverData machine) {
		// A machine with no vSphere data is never treated as blocked.
		return machine.getVSphereData() != null && machine.getVSphereData().isBlockedByQuestion();
	}

}
