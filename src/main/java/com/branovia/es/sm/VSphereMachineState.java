/*
 * Holds vSphere facts for one virtual machine: vCenter and host names, VMX path, tools and vSphere
 * versions, a reference id, and flags for running tools and a blocking question. It is bound to a
 * BaseVlinkState server. The instance UUID is read and written through the server's id set, and
 * when tools go from not running to running, the server's tools-not-running suspension is cleared
 * and a status fetch is scheduled at once.
 */
package com.branovia.es.sm;

import java.io.Serializable;

public class VSphereMachineState implements Serializable {
	private String vcenterName;
	private String virtualHostName;
	/**
	 * This field is transient, so after deserialization it and toolsRunning go back to false.
	 */
	private transient volatile boolean hasBlockingQuestion;
	volatile String vmxPath;

	private volatile Integer toolsVersion;
	private volatile String vSphereVersion;
	private BaseVlinkState server;

	private transient volatile boolean toolsRunning = false;
	private String refId;

	public VSphereMachineState(String vcenterName, BaseVlinkState server) {
		this.vcenterName = vcenterName;
		this.server = server;
	}

	public boolean isBlockedByQuestion() {
		return hasBlockingQuestion;
	}

	public void setHasBlockingQuestion(boolean b) {
		hasBlockingQuestion = b;
	}

	public String getVcenterName() {
		return vcenterName;
	}

	public void setVmxPath(String vmxPath) {
		this.vmxPath = vmxPath;
	}

	public void setToolsVersion(Integer toolsVersion) {
		this.toolsVersion = toolsVersion;
	}

	public Integer getToolsVersion() {
		return toolsVersion;
	}

	public void setVSphereVersion(String vSphereVersion) {
		this.vSphereVersion = vSphereVersion;
	}

	public String getVSphereVersion() {
		return vSphereVersion;
	}

	/**
	 * The new value is stored only after the comparison, so the check still sees the previous
	 * state. Repeated true updates cause no further status fetches, because only the false-to-true
	 * change triggers the server calls.
	 */
	public void setToolsRunning(boolean toolsRunningNewState) {
		//check if tools changed status from not-running to running
		if (!toolsRunning && toolsRunningNewState) {
			server.clearSuspensionDueToCToolsNotRunning();
			server.scheduleGetStatusNow();
		}
		toolsRunning = toolsRunningNewState;
	}

	public String getRefId() {
		return refId;
	}

	/**
	 * Returns this so the setter can be chained, for example right after construction.
	 */
	public VSphereMachineState setRefId(String refId) {
		this.refId = refId;
		return this;
	}
	public boolean isToolsRunning() {
		return toolsRunning;
	}

	/**
	 * No UUID field is kept here: the value lives in the server's id set and is shared with it.
	 */
	public void setInstanceUuid(String instanceId) {
		server.getAllIds().setVmUuid(instanceId);
	}

	public String getInstanceUuid() {
		return server.getAllIds().getVmUuid();
	}

	public String getVirtualHostName() {
		return virtualHostName;
	}

	public void setVirtualHostName(String virtualHostName) {
		this.virtualHostName = virtualHostName;
	}

}
