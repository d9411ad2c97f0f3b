/*
 * Holds the string names of vSphere managed object types and the property paths read from them, so
 * property queries are built from one set of literals.
 */
package com.branovia.vsphere;

public class VSphereConstants {

	/**
	 * Type names must match the vSphere API spelling exactly, including case.
	 */
	public static final String TYPE_VIRTUAL_MACHINE = "VirtualMachine";
	public static final String TYPE_HOST_SYSTEM = "HostSystem";
	public static final String TYPE_DATACENTER = "Datacenter";
	public static final String TYPE_CLUSTER = "ClusterComputeResource";
	public static final String TYPE_COMPUTE_RESOURCE = "ComputeResource";
	public static final String TYPE_FOLDER = "Folder";

	/**
	 * Dotted paths into virtual machine properties; paths under guest come from the guest tools,
	 * those under config and runtime from the VM's configuration and runtime state.
	 */
	public static final String PROP_PATH_VM_NAME = "name";
	public static final String PROP_PATH_VM_HOST_NAME = "guest.hostName"; // hostname reported by tools
	public static final String PROP_PATH_VM_IP_ADDRESS = "guest.ipAddress"; // ip reported by tools
	public static final String PROP_PATH_VM_PATH_NAME = "config.files.vmPathName";
	public static final String PROP_PATH_VM_HOST = "runtime.host";
	public static final String PROP_PATH_VM_UUID = "config.uuid";
	public static final String PROP_PATH_VM_POWER_STATE = "runtime.powerState";
	public static final String PROP_PATH_VM_CONNECTION_STATE = "runtime.connectionState";
	public static final String PROP_PATH_VM_RUNTIME_QUESTION = "runtime.question";
	public static final String PROP_PATH_VM_HARDWARE = "config.hardware";
	public static final String PROP_PATH_VM_GUEST_OS = "guest.guestId";
	public static final String PROP_PATH_VM_GUEST_OS_FULLNAME = "config.guestFullName";
	public static final String PROP_PATH_VM_INSTANCE_UUID = "config.instanceUuid";
	public static final String PROP_PATH_VM_IS_TEMPLATE = "config.template";
	public static final String PROP_PATH_VM_TOOLS_VERSION = "guest.toolsVersion";
	/**
	 * A second source for the tools version, read from the VM configuration rather than guest
	 * info.
	 */
	public static final String PROP_PATH_VM_TOOLS_VERSION2 = "config.tools.toolsVersion";
	public static final String PROP_PATH_VM_TOOLS_STATUS = "guest.toolsStatus";
	public static final String PROP_PATH_VM_TOOLS_RUNNING_STATUS = "guest.toolsRunningStatus";

	public static final String PROP_PATH_HOST_NAME = "name";

	/**
	 * Same value as PROP_PATH_VM_NAME and PROP_PATH_HOST_NAME, so these are interchangeable in
	 * queries.
	 */
	public static final String PROP_NAME = "name";

	/**
	 * Properties linking inventory objects: hosts of a compute resource, a datacenter's host
	 * folder, and a folder's children and allowed child types.
	 */
	public static final String PROP_HOST = "host";
	public static final String PROP_HOST_FOLDER = "hostFolder";
	public static final String PROP_CHILD_ENTITY = "childEntity";
	public static final String PROP_CHILD_TYPE = "childType";

}
