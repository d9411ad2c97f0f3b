/*
 * Snapshot of the current run for the UI: selected project and group ids, masked credentials, run
 * status and task counters. Status starts as NOT_STARTED and counters at zero.
 */
package com.branovia.amp.controllers;

class CurrentRunDto {
	public long selectedProjectId;
	public long[] selectedGroupIds;
	public String windowsUsername;
	public String windowsPassword;
	public String linuxUsername;
	public String linuxPassword;
	public CurrentRunStatusDto status = CurrentRunStatusDto.NOT_STARTED;
	public int numFinished;
	public int numFailed;
	public int numRemaining;
	public int numFailedBadCredentials;
	public int numFailedUnsupportedOs;
	public int numFailedPoweredOff;
	public int numFailedOther;

}
