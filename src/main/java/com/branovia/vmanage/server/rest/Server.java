/*
 * Describes one managed machine for the REST layer as a cloneable Entity subclass, carrying
 * identity, network, OS, virtualization, cloud, agent and hardware details. Most fields carry a
 * DtoQueryField annotation naming the JPA path the query engine uses for that field, and dotted
 * paths such as "agentInstallations.agent.name" reach into associated entities. Only some fields
 * have accessors here. setIp keeps ip and ips in step, and the last-status date is copied on the
 * way in and out so callers never share the stored Date.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.core.tags.dtos.OldTagDto;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.VmToolsRunningStatus;
import com.branovia.model.shared.VmToolsStatus;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.queryengine.annotations.DtoQueryField;
import com.branovia.queryengine.entities.NullValueStrategy;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Server extends Entity implements Cloneable {

	/**
	 * The three URL fields carry no DtoQueryField mapping, unlike most fields below, and are
	 * reached only through their accessors.
	 */
	String connectorUrl;
	String vagentsUrl;
	String verificationScriptUrl;
	@DtoQueryField(jpaFieldName = "id")
	private Long id;
	/**
	 * Both uuid and instanceUuid map to the same JPA path "instanceUuid", so a query on either
	 * name targets the same stored value; only uuid has accessors here.
	 */
	@DtoQueryField(jpaFieldName = "instanceUuid")
	String uuid;
	@DtoQueryField(jpaFieldName = "ip")
	String ip;
	/**
	 * ips has no query mapping; setIp replaces it with a one-element list whenever a non-empty ip
	 * is set, while setIps stores the given list as is.
	 */
	private List<String> ips;
	String os;
	@DtoQueryField(jpaFieldName = "coreServerId")
	String coreid;
	@DtoQueryField(jpaFieldName = "name")
	String name;
	@DtoQueryField(jpaFieldName = "hostName")
	String hostname;
	@DtoQueryField(jpaFieldName = "dnsName")
	String dnsname;
	@DtoQueryField(jpaFieldName = "guestOSFullName")
	String osFullName;
	@DtoQueryField(jpaFieldName = "esxHostName")
	String esxHostname;
	@DtoQueryField(jpaFieldName = "vmxPath")
	String vmxPath;
	/**
	 * The list-typed fields map to paths through collection associations such as tags, attributes
	 * and binIps, since one server can hold several of each.
	 */
	@DtoQueryField(jpaFieldName = "tags.name", nullValueStrategy = NullValueStrategy.ENTITY)
	List<String> tagName;
	@DtoQueryField(jpaFieldName = "tags.source", nullValueStrategy = NullValueStrategy.ENTITY)
	List<TagSource> source;
	@DtoQueryField(jpaFieldName = "attributes.name")
	List<String> attName;
	@DtoQueryField(jpaFieldName = "attributes.value")
	List<String> attValue;
	@DtoQueryField(jpaFieldName = "binIps.binIp", nullValueStrategy = NullValueStrategy.ENTITY)
	List<String> cidr;
	/**
	 * tags and customProperties have no query mapping; customProperties is reached through
	 * setProperties and getProperties, whose names differ from the field.
	 */
	Set<OldTagDto> tags;
	private List<CustomPropertyDto> customProperties;
	@DtoQueryField(jpaFieldName = "status")
	public EndpointServerStatus status;
	public String vcenter;
	@DtoQueryField(jpaFieldName = "type")
	private MachineType machineType;
	@DtoQueryField(jpaFieldName = "toolsStatus")
	private VmToolsStatus toolsStatus;
	@DtoQueryField(jpaFieldName = "toolsRunningStatus")
	private VmToolsRunningStatus toolsRunningStatus;
	@DtoQueryField(jpaFieldName = "toolsVersion")
	private String toolsVersion;
	@DtoQueryField(jpaFieldName = "instanceUuid")
	private String instanceUuid;
	@DtoQueryField(jpaFieldName = "lastStatusCollected")
	private Date lastStatusCollected;
	@DtoQueryField(jpaFieldName = "vlinkVersion")
	private String vlinkVersion;
	@DtoQueryField(jpaFieldName = "powerState")
	private EndpointServerPowerState powerState;
	@DtoQueryField(jpaFieldName = "protocolInUse")
	private String protocolInUse;
	@DtoQueryField(jpaFieldName = "awsPublicDnsName")
	private String awsPublicDnsName;
	@DtoQueryField(jpaFieldName = "awsPublicIpAddress")
	private String awsPublicIpAddress;
	@DtoQueryField(jpaFieldName = "awsRegion")
	private String awsRegion;
	@DtoQueryField(jpaFieldName = "awsInstanceType")
	private String awsInstanceType;
	@DtoQueryField(jpaFieldName = "awsVirtualzation")
	private String awsVirtualzation;
	@DtoQueryField(jpaFieldName = "awsLaunchTime")
	private Date awsLaunchTime;
	@DtoQueryField(jpaFieldName = "awsZone")
	private String awsZone;
	@DtoQueryField(jpaFieldName = "credentials.accountName")
	private String assignedAccount;
	@DtoQueryField(jpaFieldName = "discoverySource.name")
	private String discoverySource;
	@DtoQueryField(jpaFieldName = "hostLabel")
	private String hostLabel;

	/**
	 * Fields under agentInstallations follow that association; agentName, agentVersion and
	 * packageName are lists, while installationStatus, helthStatus and the package and backend ids
	 * are single values.
	 */
	@DtoQueryField(jpaFieldName = "agentInstallations.agent.name")
	private List<String> agentName;
	@DtoQueryField(jpaFieldName = "agentInstallations.agent.version")
	private List<String> agentVersion;
	@DtoQueryField(jpaFieldName = "agentInstallations.agentPackageFullName")
	private List<String> packageName;
	@DtoQueryField(jpaFieldName = "agentInstallations.status")
	private EndpointVagentStatus installationStatus;
	@DtoQueryField(jpaFieldName = "agentInstallations.agentStatus")
	private String helthStatus;
	@DtoQueryField(jpaFieldName = "agentInstallations.agentPackage.type")
	private String installationType;
	@DtoQueryField(jpaFieldName = "agentInstallations.agentPackage.id")
	private Long installationPackageId;
	@DtoQueryField(jpaFieldName = "agentInstallations.backend.id")
	private Long installationBackendId;

	@DtoQueryField(jpaFieldName = "nativeAgentInstallations.agent.name")
	private String nativeAgentName;
	@DtoQueryField(jpaFieldName = "nativeAgentInstallations.agent.version")
	private String nativeAgentVersion;
	@DtoQueryField(jpaFieldName = "nativeAgentInstallations.status")
	private String nativeAgentStatus;
	@DtoQueryField(jpaFieldName = "vlinkStatus")
	private VLinkStatus vlinkStatus;
	@DtoQueryField(jpaFieldName = "vlinkState")
	private VLinkState vlinkState;
	@DtoQueryField(jpaFieldName = "lastTaskItem.status")
	AgentTaskItemStatus lastTaskItemStatus;
	@DtoQueryField(jpaFieldName = "initialDiscoveredTime")
	private Date initialDiscoveredTime;
	@DtoQueryField(jpaFieldName = "osArchitecture")
	private OsArchitecture osArchitecture;
	@DtoQueryField(jpaFieldName = "osFamily")
	private OsFamily osFamily;
	@DtoQueryField(jpaFieldName = "osName")
	private OsName osName;
	@DtoQueryField(jpaFieldName = "clusterName")
	private String clusterName;
	@DtoQueryField(jpaFieldName = "dataCenterName")
	private String dataCenterName;

	/**
	 * Hardware figures come from the hardwareState association; memory, memoryUtilizationMedian,
	 * storage and storageUtilization map to columns whose names end in KB, and
	 * cpuUtilizationMedian maps to a percentage column.
	 */
	@DtoQueryField(jpaFieldName = "hardwareState.cpuCount")
	private Long cpuCount;
	@DtoQueryField(jpaFieldName = "hardwareState.cpuUtilizationMedianPercentage")
	private Long cpuUtilizationMedian;
	@DtoQueryField(jpaFieldName = "hardwareState.memTotalKB")
	private Long memory;
	@DtoQueryField(jpaFieldName = "hardwareState.memUtilizationMedianKB")
	private Long memoryUtilizationMedian;
	@DtoQueryField(jpaFieldName = "hardwareState.diskSpaceKB")
	private Long storage;
	@DtoQueryField(jpaFieldName = "hardwareState.diskUtilizationKB")
	private Long storageUtilization;
	@DtoQueryField(jpaFieldName = "vlinkFlags")
	private String vlinkFlags;

	public List<String> getIps() {
		return ips;
	}

	public void setIps(List<String> ips) {
		this.ips = ips;
	}

	public String getCoreid() {
		return coreid;
	}

	public void setCoreid(String coreid) {
		this.coreid = coreid;
	}

	public void setConnectorUrl(String connectorUrl) {
		this.connectorUrl = connectorUrl;
	}

	public void setTags(Set<OldTagDto> tags) {
		this.tags = tags;
	}

	public Set<OldTagDto> getTags() {
		return tags;
	}

	public void setProperties(List<CustomPropertyDto> properties) {
		this.customProperties = properties;
	}

	public List<CustomPropertyDto> getProperties() {
		return this.customProperties;
	}

	/**
	 * Delegates to the superclass clone and narrows the result to Server; the declared
	 * CloneNotSupportedException comes from that call even though Server implements Cloneable.
	 */
	@Override
	public Server clone() throws CloneNotSupportedException {
		return (Server) super.clone();
	}

	public String getVcenter() {
		return vcenter;
	}

	public void setVcenter(String vcenter) {
		this.vcenter = vcenter;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setEsxHostname(String esxHostname) {
		this.esxHostname = esxHostname;
	}

	public void setIp(String ip) {
		this.ip = ip;
		if (StringUtils.isNotEmpty(ip))
			this.setIps(Collections.singletonList(ip));
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setDnsname(String dnsname) {
		this.dnsname = dnsname;
	}

	public void setOsFullName(String osFullName) {
		this.osFullName = osFullName;
	}

	public void setVmxPath(String vmxPath) {
		this.vmxPath = vmxPath;
	}

	public void setStatus(EndpointServerStatus status) {
		this.status = status;
	}

	/**
	 * Returns a new Date with the same millisecond value, so a caller that mutates it cannot
	 * change this server's stored time; null stays null.
	 */
	public Date getLastStatusCollected() {
		Date result = null;
		if (lastStatusCollected != null) {
			result = new Date(lastStatusCollected.getTime());
		}
		return result;
	}

	/**
	 * A null argument is ignored rather than clearing the field, so once a time is stored this
	 * setter cannot reset it to null; a non-null argument is copied so later changes to the
	 * caller's Date do not leak in.
	 */
	public void setLastStatusCollected(Date lastStatusCollected) {
		if (lastStatusCollected != null) {
			this.lastStatusCollected = new Date(lastStatusCollected.getTime());
		}
	}

	public String getConnectorUrl() {
		return connectorUrl;
	}

	public String getUuid() {
		return uuid;
	}

	public String getEsxHostname() {
		return esxHostname;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * The accessors are named VAgentsUrl while the field is vagentsUrl, so bean-style access sees
	 * the property under the accessor name.
	 */
	public String getVAgentsUrl() {
		return vagentsUrl;
	}

	public void setVAgentsUrl(String vAgentsUrl) {
		this.vagentsUrl = vAgentsUrl;
	}

	public String getOs() {
		return os;
	}

	public String getName() {
		return name;
	}

	public String getHostname() {
		return hostname;
	}

	public String getDnsname() {
		return dnsname;
	}

	public String getOsFullName() {
		return osFullName;
	}

	public String getVmxPath() {
		return vmxPath;
	}

	public EndpointServerStatus getStatus() {
		return status;
	}

	public String getVerificationScriptUrl() {
		return verificationScriptUrl;
	}

	public void setVerificationScriptUrl(String verificationScript) {
		this.verificationScriptUrl = verificationScript;
	}

	/**
	 * Renders only the hostname: "web01" becomes "[web01]", an empty hostname gives "[]", and a
	 * null hostname gives the empty string, so "null" is never printed for this server.
	 */
	@Override
	public String toString() {
		return getServerStringValue(getHostname());
	}

	private String getServerStringValue(String value) {
		return value == null ? "" : "[" + value + "]";
	}

	public MachineType getMachineType() {
		return machineType;
	}

	public void setMachineType(MachineType machineType) {
		this.machineType = machineType;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getDataCenterName() {
		return dataCenterName;
	}

	public void setDataCenterName(String dataCenterName) {
		this.dataCenterName = dataCenterName;
	}

}
