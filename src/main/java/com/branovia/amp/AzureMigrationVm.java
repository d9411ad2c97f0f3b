/*
 * Persistent VM belonging to one migration project and linked to any number of its groups through
 * a join table. Network adapter data is kept as a single JSON column: setNetworkAdapters
 * serializes the adapter map and getIpAddresses parses it back on each call, both through a shared
 * extractor that keeps only usable IPv4 addresses.
 */
package com.branovia.amp;

import com.branovia.azureclient.amp.AmpNetworkAdapterPropertiesDto;
import com.branovia.model.BaseEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="AZURE_MIGRATION_PROJECT_VM")
@SequenceGenerator(name="AZURE_MIGRATION_PROJECT_VM_SEQ", allocationSize=500)
public class AzureMigrationVm extends BaseEntity {

	private static final long serialVersionUID = 1640577183940304946L;
	/**
	 * Shared by all instances; it holds only a mapper and a fixed map type, so one copy serves
	 * every VM.
	 */
	private static final AzureMigrationVmIpv4AddressesExtractor ipAddressesExtractor = new AzureMigrationVmIpv4AddressesExtractor();
	
	@Id
	@GeneratedValue(generator="AZURE_MIGRATION_PROJECT_VM_SEQ", strategy=GenerationType.SEQUENCE)
	private Long id;
	
	@ManyToOne
	@JoinColumn(name="PROJECT_ID", nullable=false)
	private AzureMigrationProject project;
	
	@Column(name="ARM_URL")
	private String armUrl;
	
	@Column(name="VCENTER_UUID")
	private String vcenterUuid;

	@Column(name="NAME")
	private String name;
	
	@Column(name="OS")
	private String os;
	
	@Column(name="VCENTER_NAME")
	private String vcenterName;
	
	@Column(name="DATACENTER_NAME")
	private String datacenterName;
	
	/**
	 * Written only by setNetworkAdapters and read only by getIpAddresses; no accessor exposes the
	 * raw JSON.
	 */
	@Column(name="NETWORK_ADAPTERS_JSON")
	private String networkAdaptersJson;

	/**
	 * This side owns the join table, and groups load together with the VM; remove is not cascaded,
	 * so deleting a VM leaves its groups in place.
	 */
	@ManyToMany(cascade={CascadeType.PERSIST, CascadeType.MERGE}, fetch=FetchType.EAGER)
	@JoinTable(name="AZURE_MIGRATION_PROJECT_VM_GROUP",
			joinColumns=@JoinColumn(name="VM_ID"),
			inverseJoinColumns=@JoinColumn(name="GROUP_ID"))
	private List<AzureMigrationGroup> groups;
	
	@Transient
	public void setNetworkAdapters(Map<String, AmpNetworkAdapterPropertiesDto> adapters) {
		// Replaces the whole stored JSON with the serialized map, so a second call discards
		// earlier adapters instead of merging them.
		this.networkAdaptersJson = ipAddressesExtractor.toStorableJson(adapters);
	}
	
	// Note: this IP address data is stored as JSON and parsed on the fly.  Should this become a
	// performance concern, some more direct mapping persistence approach (e.g. join) should be adopted instead.
	@Transient
	public List<String> getIpAddresses() {
		return ipAddressesExtractor.toIpAddresses(this.networkAdaptersJson);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public AzureMigrationProject getProject() {
		return project;
	}

	public void setProject(AzureMigrationProject project) {
		this.project = project;
	}

	public String getArmUrl() {
		return armUrl;
	}

	public void setArmUrl(String armUrl) {
		this.armUrl = armUrl;
	}

	public String getVcenterUuid() {
		return vcenterUuid;
	}

	public void setVcenterUuid(String vcenterUuid) {
		this.vcenterUuid = vcenterUuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getVcenterName() {
		return vcenterName;
	}

	public void setVcenterName(String vcenterName) {
		this.vcenterName = vcenterName;
	}

	public String getDatacenterName() {
		return datacenterName;
	}

	public void setDatacenterName(String datacenterName) {
		this.datacenterName = datacenterName;
	}

	public List<AzureMigrationGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<AzureMigrationGroup> groups) {
		this.groups = groups;
	}
	
	/**
	 * Creates the list on first use and appends without a duplicate check, so call
	 * hasAssociatedGroup first to avoid listing a group twice; the group itself keeps no reference
	 * back.
	 */
	public void associateGroup(AzureMigrationGroup group) {
		if (this.groups == null) {
			this.groups = new ArrayList<>();
		}
		
		this.groups.add(group);
	}
	
	public boolean hasAssociatedGroup(AzureMigrationGroup group) {
		// False for a VM with no list yet; matching follows the list's contains and so
		// AzureMigrationGroup's equals.
		return this.groups != null && this.groups.contains(group);
	}
	
	@Override
	public String toString() {
		// Prints only id and name, leaving project and groups untouched.
		return this.getClass().getSimpleName() + "[id=" + getId() + ", name=" + name + "]";
	}
}
