/*
 * Wraps a VimPortType so that each remote vSphere command it exposes is first reported to the
 * owning VSphereClient through count, then passed unchanged to the port. The count uses the
 * matching LowLevelVcenterCommands name. Results and exceptions come straight back from the port.
 * Counting happens before the call, so a failed or slow command still counts once. getVimPort,
 * setVimPort and getWsc reach the port directly and report nothing.
 */
package com.branovia.worker.drivers.vsphere.client;

import com.branovia.metrics.collected.LowLevelVcenterCommands;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestListFileInfo;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.ws.Client;

import java.rmi.RemoteException;

public class VimPortTypeScheduled {

	/**
	 * The delegate for every command; after setVimPort swaps it, later calls go to the new port.
	 */
	private VimPortType vimPort;

	/**
	 * Only its count method is used here.
	 */
	private VSphereClient vSphereClient;
   	
	
	public VimPortTypeScheduled(VimPortType vp, VSphereClient vc) {
		vimPort = vp;
		vSphereClient = vc;
	}

	public VimPortType getVimPort() {
		return vimPort;
	}
	
	/**
	 * Replacing the port keeps the same VSphereClient, so counting continues under that client.
	 */
	public void setVimPort(VimPortType vp) {
		vimPort = vp;
	}
	
	/**
	 * Counts once per call, however many filter specs are sent or objects come back.
	 */
	public ObjectContent[] retrieveProperties(ManagedObjectReference specSet,
			PropertyFilterSpec[] propertyFilterSpecs) throws RemoteException {
		count(LowLevelVcenterCommands.retrieveProperties.name());
		return vimPort.retrieveProperties(specSet, propertyFilterSpecs);
	}
	
	/**
	 * Not counted, since it only hands out the port's client object.
	 */
	public Client getWsc() {
		return vimPort.getWsc();
	}

	/**
	 * Both references and the credentials are forwarded as given, and the count is one event
	 * whatever program spec is sent.
	 */
	public long startProgramInGuest(
			ManagedObjectReference mor, 
			ManagedObjectReference vm,
			NamePasswordAuthentication auth,
			GuestProgramSpec spec
			) throws RemoteException {
			count(LowLevelVcenterCommands.startProgramInGuest.name());
			return vimPort.startProgramInGuest(mor, vm, auth, spec);
	}
	
	/**
	 * overwrite is passed straight through, and a move that fails has still been counted.
	 */
	public void moveFileInGuest(
			ManagedObjectReference mor, 
			ManagedObjectReference vm, 
			NamePasswordAuthentication auth, 
			String src, 
			String dst, 
			boolean overwrite
			) throws RemoteException {
		count(LowLevelVcenterCommands.moveFileInGuest.name());
		vimPort.moveFileInGuest(mor, vm, auth, src, dst, overwrite);
	}

	/**
	 * A missing path makes the port throw after the count has already been recorded.
	 */
	public void deleteFileInGuest(
			ManagedObjectReference mor, 
			ManagedObjectReference vm, 
			NamePasswordAuthentication auth,
			String path
	) throws RemoteException {
		count(LowLevelVcenterCommands.deleteFileInGuest.name());
		vimPort.deleteFileInGuest(mor, vm, auth, path);
		
	}

	/**
	 * index and maxResults page through the listing, so each page fetched is a separate counted
	 * call.
	 */
	public GuestListFileInfo listFilesInGuest(
			ManagedObjectReference mor, 
			ManagedObjectReference vm, 
			NamePasswordAuthentication auth, 
			String filePath, 
			int index, 
			int maxResults, 
			String pattern
	) throws RemoteException {
		count(LowLevelVcenterCommands.listFilesInGuest.name());
		return vimPort.listFilesInGuest(mor, vm, auth, filePath, index, maxResults, pattern);
	}

	/**
	 * prefix, suffix and directoryPath are forwarded in that order, and the returned path comes
	 * from the port.
	 */
	public String createTemporaryFileInGuest(
			ManagedObjectReference 	mor,
			ManagedObjectReference 	vm,
			NamePasswordAuthentication 	auth,
			String 	prefix,
			String 	suffix,
			String 	directoryPath
			) throws RemoteException {
		count(LowLevelVcenterCommands.createTemporaryFileInGuest.name());
		return vimPort.createTemporaryFileInGuest(
				mor, vm, auth, prefix, suffix, directoryPath);
	}

	/**
	 * vmSearch and instanceUuid choose what the port looks up; they play no part in counting.
	 */
	public ManagedObjectReference findByUuid(
			ManagedObjectReference mor, 
			ManagedObjectReference datacenter,  
			java.lang.String uuid, 
			boolean vmSearch, 
			boolean instanceUuid
			) throws RemoteException {
		count(LowLevelVcenterCommands.findByUuid.name());
		return vimPort.findByUuid(mor, datacenter, uuid, vmSearch, instanceUuid);
	}

	/**
	 * Both the attribute string and the GuestFileAttributes object are forwarded with fileSize and
	 * val. Only this setup call is counted here, not the data transfer that follows.
	 */
	public String initiateFileTransferToGuest(
			ManagedObjectReference filemng, 
			ManagedObjectReference vm, 
			NamePasswordAuthentication creds, 
			String fileAttributes, 
			GuestFileAttributes fileAtt, 
			long fileSize, 
			boolean val
			) throws RemoteException {
		count(LowLevelVcenterCommands.initiateFileTransferToGuest.name());
		return vimPort.initiateFileTransferToGuest(
				filemng, vm, creds, fileAttributes, fileAtt, fileSize, val);
	}
	
	/**
	 * pids is forwarded as given, and each call is counted once however many processes are listed.
	 */
	public GuestProcessInfo[] listProcessesInGuest(
			ManagedObjectReference manager,
			ManagedObjectReference vm, 
			NamePasswordAuthentication auth, 
			long[] pids
			) throws RemoteException {
		count(LowLevelVcenterCommands.listProcessesInGuest.name());
		return vimPort.listProcessesInGuest(manager, vm, auth, pids);
	}

	/**
	 * Counted once; the returned FileTransferInformation comes from the port unchanged.
	 */
	public FileTransferInformation initiateFileTransferFromGuest(
			ManagedObjectReference filemng, 
			ManagedObjectReference vm, 
			NamePasswordAuthentication creds,
			String fileAttributes) throws RemoteException {
		count(LowLevelVcenterCommands.initiateFileTransferFromGuest.name());
		return vimPort.initiateFileTransferFromGuest(filemng, vm, creds, fileAttributes);
	}

	/**
	 * Creating a view counts as one command, and destroyView counts again when the view is
	 * released.
	 */
	public ManagedObjectReference createContainerView(
			ManagedObjectReference viewManager, ManagedObjectReference container,
			java.lang.String[] type, boolean recursive) throws RemoteException {
		count(LowLevelVcenterCommands.createContainerView.name());
		return vimPort.createContainerView(viewManager, container, type, recursive);
	}

	/**
	 * partialUpdates is forwarded as given; destroyPropertyFilter later releases the filter and is
	 * counted separately.
	 */
	public ManagedObjectReference createFilter(
			ManagedObjectReference propCollector, PropertyFilterSpec propFilterSpec,
			boolean partialUpdates) throws RemoteException {
		count(LowLevelVcenterCommands.createFilter.name());
		return vimPort.createFilter(propCollector, propFilterSpec, partialUpdates);

	}

	/**
	 * Counted once per call, even though the port may hold the call open while waiting for updates
	 * under options.
	 */
	public UpdateSet waitForUpdatesEx(
			ManagedObjectReference propCollector, java.lang.String version,
			WaitOptions options) throws RemoteException {
		count(LowLevelVcenterCommands.waitForUpdatesEx.name());
		return vimPort.waitForUpdatesEx(propCollector, version, options);
	}
	
	public void destroyView(ManagedObjectReference mor) throws RemoteException {
		count(LowLevelVcenterCommands.destroyView.name());
		vimPort.destroyView(mor);
	}
	
	public void destroyPropertyFilter(ManagedObjectReference filter) throws RemoteException {
		count(LowLevelVcenterCommands.destroyPropertyFilter.name());
		vimPort.destroyPropertyFilter(filter);
	}
	
	/**
	 * Every counted wrapper goes through here, so any pacing or metrics happen in
	 * VSphereClient.count.
	 */
	private void count(String eventName) {
		vSphereClient.count(eventName);
	}
	
}
