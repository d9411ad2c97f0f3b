/*
 * Contract for a named connection to a vSphere server. It covers connecting and timeouts, lookup
 * helpers, and access to the scheduled port wrapper and the underlying service objects. It also
 * provides the hooks through which calls are counted against a VSphereScheduler.
 */
package com.branovia.worker.drivers.vsphere.client;

import com.branovia.vsphere.VSphereServer;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

public interface VSphereClient {

	public String getName();
	/**
	 * Returns a VSphereClient so calls can be chained after creation; setWaitCall follows the same
	 * pattern.
	 */
	public VSphereClient setName(String name);
	
	public VSphereServer getServer();
	
	public boolean connect() throws RemoteException, MalformedURLException;
	public void disconnect();
	
	public boolean isConnected();

	public void setSocketConnectTimeout(long millis);
	public void setSocketReadTimeout(long millis);
	
	public String retrieveHostVersion();

	public VirtualMachine findVmByUuid(String uuid, boolean instanceUuid) throws RemoteException;
	
	/**
	 * The varargs pathSet lets the caller name any number of property paths for a single managed
	 * object reference.
	 */
	public Object[] getProperties(final ManagedObjectReference vm, final String... pathSet) throws RemoteException;
	
	
	public VimPortTypeScheduled getVimPort();
	public ServiceInstance getVimService();
	public ServiceContent getServiceContent();

	public VSphereScheduler getScheduler();
	public VSphereClient setWaitCall(boolean waitCall);
	public boolean isWaitCall();
	
	/**
	 * VimPortTypeScheduled calls this before each remote command it forwards, passing a
	 * LowLevelVcenterCommands name.
	 */
	public void count(String eventName);
	
}
