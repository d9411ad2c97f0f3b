/*
 * Upgrades the connector with commands built from the base server and source request, as a heavy
 * machine load. Before it runs, a version guard is added to the inherited precondition check and
 * throws CommandFailedException on two forbidden downgrades. If either version is null, the guard
 * is skipped.
 */
package com.branovia.es.sm;

import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.vmanage.server.shared.RevisionComparator;

public class UpgradeVlinkState extends NoAgentsRequestState {
	private static final long serialVersionUID = -8859228627395665682L;

	@Override
	public void makeProcessCommand() {
		logger.debug("TEST - @@@@@ {} ","UpgradeVlinkState- makeProcessCommand: ");
		vlinkcmdList = VlinkCommandCreator.doUpgradeVlink(getBaseServer(),
				getSourceRequest());
	}
	

	@Override
	public boolean isHeavyLoadOnMachine() {
		return true;
	}
	
	@Override
	protected void validatePreconditionToExecute()
			throws CommandFailedException {
		// The inherited checks run first, so a failure there comes before the version guard.
		super.validatePreconditionToExecute();
		
		String installedVlinkVersion = getBaseServer().getVlinkVersion();
		String vlinkToInstall = getSourceRequest().getAgent().getVersion();
		
		// Use only the last whitespace-separated part of the installed version
		if (installedVlinkVersion != null && vlinkToInstall != null) {
			// Only the last whitespace-separated token is compared, so an installed value such as
			// "build 3.8.1" is checked as "3.8.1".
			String[] splitInstalledVer = installedVlinkVersion.split("\\s+");
			installedVlinkVersion = splitInstalledVer[splitInstalledVer.length - 1];

			RevisionComparator comparator = new RevisionComparator();

			// The rules run in order, ordered by RevisionComparator. With installed 3.8.1 and
			// target 3.2.0, the first rule matches because 3.2.0 is below 3.2.4. A target of 3.5.0
			// passes this rule and is stopped by the 3.8.0 rule.
			if (comparator.compare(installedVlinkVersion, "3.3.0") >= 0
					&& comparator.compare(vlinkToInstall, "3.2.4") < 0) {
				throw new CommandFailedException(
						"downgrade_only_3.3_3.2.4",
						"Downgrade to version older then 3.2.4 is not allowed.");
			}
			// No downgrade below 3.8.0 from vlinks at 3.8.0 or later
			else if (comparator.compare(installedVlinkVersion, "3.8.0") >=  0
					&& comparator.compare(vlinkToInstall, "3.8.0") < 0) {
	
				throw new CommandFailedException(
						"downgrade_disallowed_3.8.0",
						"Downgrade to version older then 3.8.0 is not allowed.");			

			}
		}
	}
	
}
