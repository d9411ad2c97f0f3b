/*
 * Wraps an InventoryNavigator rooted at the given entity so that each search is first counted and
 * paced by the shared VSphereScheduler, using this object's name as the scheduler key.
 */
package com.branovia.worker.drivers.vsphere.client;

import com.branovia.metrics.collected.LowLevelVcenterCommands;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;

public class InventoryNavigatorScheduled {

	InventoryNavigator inventoryNavigator = null;
	
	private String name;
	VSphereScheduler vSphereScheduler;
	
	
	public InventoryNavigatorScheduled(String name, ManagedEntity rootFolder, VSphereScheduler vSphereScheduler) {
		this.name = name;
		inventoryNavigator = new InventoryNavigator(rootFolder);
		this.vSphereScheduler = vSphereScheduler;
	}

    /**
     * Blocks in countAndWait before the remote search starts, so the pause and the count apply
     * even if the search then throws.
     */
    public ManagedEntity[] searchManagedEntities(String objectName) throws RemoteException {
    	vSphereScheduler.countAndWait(name, LowLevelVcenterCommands.searchManagedEntities.name());
        return inventoryNavigator.searchManagedEntities(objectName);
    }
    
}
