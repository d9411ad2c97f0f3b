/*
 * Read access to a server's driver-level details: vSphere or Azure machine data, connector id and
 * version, OS, addresses, credentials, and power and tools state, plus setters for the channel
 * directory.
 */
package com.branovia.es.sm;

import com.branovia.es.data.Credentials;
import com.branovia.os.OsFamily;
import com.branovia.os.OsProperties;

import java.util.List;

public interface ServerDriverData {
	
	public VSphereMachineState getVSphereData();

	public AzureMachineState getAzureData();
	
	public String getVlinkId();
	
	public String getVlinkVersion();
	
	public OsProperties getOsProperties();

	public String getChannelDir();

	public List<String> getIps();

	public Credentials getCredentials();

	public String getGuestHostName();

	public String getMacAddress();

	public boolean isVMWareMachine();

	public boolean isConnectorInstalledOnServer();
	
	public void setChannelDirByOsFamily(String channelDirForOsFamily, OsFamily os);

	public void setChannelDir(String dir);
	
	public boolean isToolsRunning();

	public boolean isPowerOn();
	

}
