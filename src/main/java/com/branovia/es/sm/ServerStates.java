/*
 * Tracks connection flags for one server in volatile fields. Only setCommunicationUp sets
 * isTested, and only setMachineNotTested clears it. While isTested is clear, the setters for
 * communication, sync, installed and stale state write and log even unchanged values; once set,
 * they skip equal values. Marking the connector as not installed, or marking it stale, also clears
 * the synced flag.
 */
package com.branovia.es.sm;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServerStates implements Serializable {

	private static final long serialVersionUID = 3460224830363682307L;

	final static Logger logger = LoggerFactory
			.getLogger(ServerStates.class);

	BaseVlinkState server;

	private volatile boolean isTested = false;
	
	private volatile boolean isBadCredentialsErrorDetected = false;
	
	private volatile boolean isConnectoreInstalled = false;
	
	private volatile boolean isStaleVlink = false;
	
	private volatile boolean isCommunicationUp = false;
	
	/**
	 * This field is transient, so a deserialized instance starts with it false, meaning not
	 * synced, until it is set again.
	 */
	private transient volatile boolean stateIsSynchedWithConnector = false;

	ServerStates(BaseVlinkState server){
		this.server = server;
	}
	
	public boolean isCommunicationUp() {
		return isCommunicationUp;
	}

	public void setCommunicationUp(boolean isCommunicationUp) {

		if (this.isTested && isCommunicationUp == this.isCommunicationUp) {
			return;
		}
		
		this.isCommunicationUp = isCommunicationUp;
		this.isTested = true;
		
		if (logger.isDebugEnabled()) {
			logger.debug("set communication: {}", isCommunicationUp);
		}
	}
	
	public boolean isStateIsSynchedWithConnector() {
		return stateIsSynchedWithConnector;
	}
	
	public void setStateIsSynchedWithConnector(boolean val) {

		if (this.isTested && val == this.stateIsSynchedWithConnector) {
			return;
		}

		this.stateIsSynchedWithConnector = val;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Is in sync with connector?: {}", val);
		}

	}

	
	/**
	 * Ignores isTested. Returns true only when the value actually changes, and logs only then.
	 */
	public boolean setBadCredentialsErrorDetected(
			boolean isBadCredentialsErrorDetected) {

		boolean valChanged = false;
		
		if (isBadCredentialsErrorDetected != this.isBadCredentialsErrorDetected) {
			
			this.isBadCredentialsErrorDetected = isBadCredentialsErrorDetected;
			
			if (logger.isDebugEnabled()) {
				logger.debug("set bad creds: {}", isBadCredentialsErrorDetected);
			}
			
			valChanged = true;
		}
		
		return valChanged;
	}
	
	public boolean isConnectorInstalled() {
		return this.isConnectoreInstalled;
	}

	/**
	 * Returns false only when the machine is tested and the value is unchanged; otherwise it
	 * returns true, even for an equal value. For example, an untested server passing false gets
	 * true back, and its sync and stale flags are cleared.
	 */
	public boolean setConnectorInstalled(final boolean isConnectorDeployed) {
		
		if (this.isTested && isConnectorDeployed == this.isConnectoreInstalled) {
			return false;
		}
		
		// executing the part we want to perform only on vlink state change
		if (this.isConnectoreInstalled != isConnectorDeployed) {
			
			this.isConnectoreInstalled = isConnectorDeployed;
			
			if (logger.isDebugEnabled()) {
				logger.debug("Is connector deployed changed to: {}", isConnectorDeployed);
			}		

		}
						
		// not installed connector => not synched with connector
		if (!isConnectorDeployed) {
			setStateIsSynchedWithConnector(false);
			this.isStaleVlink = false;
		}
		
		return true;
	}
	
	public void setStaleVlink(boolean isStaleVlink) {
		
		if (this.isTested && isStaleVlink == this.isStaleVlink) {
			return;
		}
		
		// A stale value of true clears the synced flag directly, without going through that
		// field's setter and its logging.
		this.isStaleVlink = isStaleVlink;

		if (isStaleVlink) {
			stateIsSynchedWithConnector = false;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("set stale: {}", isStaleVlink);
		}

		
	}
	
	public void setMachineNotTested() {
		this.isTested = false;
	}

}
