/*
 * Models one agent on a server, known by its name and version. It tracks two lifecycle states, a
 * package unique name, a configuration id and a protocol operational status. Its setters report
 * whether a value really changed, which lets callers react only to real changes. Equality and
 * hashing use name and version alone.
 */
package com.branovia.es.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branovia.config.VLinkConfigurationRawData;
import com.branovia.es.utilities.OperationalStatusStringNormalizer;
import com.branovia.vlink.VlinkProtocol;

import java.io.Serializable;

/**
 * Jackson leaves the configuration update and the protocol status out of the JSON form.
 */
@JsonIgnoreProperties({"vLinkConfigUpdate","operationalStatus"})
public class Agent implements Serializable {
	
	private static final long serialVersionUID = -7261357569344622164L;
	
	private String name;
	private String version;

	private AgentStateEnum commandStatus;
	private AgentStateEnum status;	
	
	private String pkgUName; //Branovia's unique name uuid
	private VLinkConfigurationRawData vLinkConfigUpdate;	
		
	// Starts as UNKNOWN, so the first known status that is reported always counts as a change.
	private VlinkProtocol.AgentStatus.OperationalStatus operationalStatus = VlinkProtocol.AgentStatus.OperationalStatus.newBuilder().
			setId(VlinkProtocol.AgentStatus.OperationalStatus.StatusID.UNKNOWN).build();
	
	
	private String configId;	
	
	@Override
	public String toString() {
		return "Agent [name=" + name + ", version=" + version + ", status="
				+ status + "]";
	}

	// Both lifecycle states start as NOT_INSTALLED.
	public Agent(String name, String version) {
		super();
		this.name = name;
		this.version = version;
		this.status = AgentStateEnum.NOT_INSTALLED;
		this.commandStatus = AgentStateEnum.NOT_INSTALLED;
	}
	
	public Agent(String name, String version, VLinkConfigurationRawData vLinkConfigUpdate) {		
		this(name, version);
		this.vLinkConfigUpdate = vLinkConfigUpdate;
		// A null configuration leaves configId null.
		if(null != vLinkConfigUpdate){
		  this.configId = vLinkConfigUpdate.getConfigId();
		}		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public AgentStateEnum getStatus() {
		return status;
	}

	// Enum values are compared by reference, so setting the same state again returns false.
	public boolean setStatus(AgentStateEnum status) {
	        boolean statusChanged = this.status != status;
		this.status = status;
		return statusChanged;
	}

	public AgentStateEnum getCommandStatus() {
		return commandStatus;
	}
	
	public void setCommandStatus(AgentStateEnum commandStatus) {
		this.commandStatus = commandStatus;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Agent agent = (Agent) o;

		// Status, package name and config are not part of equality, so two reports of the same
		// agent name and version compare equal.
		if (name != null ? !name.equals(agent.name) : agent.name != null)
			return false;
		if (version != null ? !version.equals(agent.version)
				: agent.version != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals: 31 times the name hash, plus the version hash, with
		// 0 for a null field.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (version != null ? version.hashCode() : 0);
		return result;
	}

	public void setPkgUName(String pkgUName) {
		this.pkgUName = pkgUName;
	}

	public String getPkgUName() {
		return pkgUName;
	}
	
	public boolean setVlinkConfigId(String id) {
		// Returns false when both ids are null or both are equal. Any other case stores the id and
		// replaces the whole configuration object with a new one that holds only that id.
		if (id == null && this.configId == null) {
			return false;
		}

		if (id != null && this.configId != null && this.configId.equals(id)) {
			return false;
		}

		this.configId = id;
		this.vLinkConfigUpdate = new VLinkConfigurationRawData();
		this.vLinkConfigUpdate.setConfigId(id);

		return true;
	}
	
	public VlinkProtocol.AgentStatus.OperationalStatus getOperationalStatus() {
		return operationalStatus;
	}

	/**
	 *
	 * @param operationalStatus
	 * @return returns true if the operational status was changed
	 */
	public boolean setOperationalStatusAndCheckIfStatusChanged(VlinkProtocol.AgentStatus.OperationalStatus operationalStatus) {
		// Null or UNKNOWN reports never overwrite the stored status and never count as a change.
		if (null == operationalStatus || operationalStatus.getId().equals(VlinkProtocol.AgentStatus.OperationalStatus.StatusID.UNKNOWN)) {
			//missing or unknown reports are ignored
			return false;
		}
		if (!operationalStatus.getId().equals(this.operationalStatus.getId())) {
			updateOperationalStatus(operationalStatus);
			return true;
		}
		// When the ids match, the messages are compared in normalized form, so texts that
		// normalize the same, such as ones that differ only in surrounding spaces, are not
		// reported as changed.
		String newMessage = OperationalStatusStringNormalizer.normalize(operationalStatus.getMessage());
		String oldMessage = OperationalStatusStringNormalizer.normalize(this.operationalStatus.getMessage());
		if (!newMessage.equals(oldMessage)) {
			updateOperationalStatus(operationalStatus);
			return true;
		}
		return false;
	}

	// Builds a copy that keeps only the id and the trimmed message, so any other fields of the
	// report are dropped.
	private void updateOperationalStatus(VlinkProtocol.AgentStatus.OperationalStatus operationalStatus) {
		this.operationalStatus = VlinkProtocol.AgentStatus.OperationalStatus.newBuilder()
				.setId(operationalStatus.getId())
				.setMessage(operationalStatus.getMessage().trim())
				.build();
	}
}
