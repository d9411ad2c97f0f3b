/*
 * Persistent migration project belonging to a workflow, owning its groups and VMs through
 * one-to-many lists mapped by their project fields. Adding a child through addGroup or addVm sets
 * the child's back reference, and the database link is stored from that reference. Group selection
 * is driven from here: setSelectedGroups marks groups by id and getSelectedGroups reads the flags
 * back.
 */
package com.branovia.amp;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.BaseEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.ArrayUtils;

@Entity
@Table(name="AZURE_MIGRATION_PROJECT")
@SequenceGenerator(name="AZURE_MIGRATION_PROJECT_SEQ", allocationSize=10)
public class AzureMigrationProject extends BaseEntity {
	
	private static final long serialVersionUID = 2713957979180623972L;
	
	@Id
	@GeneratedValue(generator="AZURE_MIGRATION_PROJECT_SEQ", strategy=GenerationType.SEQUENCE)
	private Long id;
	
	@ManyToOne
	@JoinColumn(name="WORKFLOW_ID", nullable=false)
	private AzureMigrationWorkflow workflow;
	
	@Column(name="AZURE_URL")
	private String azureUrl;	
	
	@Column(name="NAME", nullable=false)
	private String name;
	
	@Column(name="SELECTED", nullable=false)
	private boolean selected;
	
	@Column(name="OMS_WS_ID")
	private String omsWorkspaceId;
	
	/**
	 * The SecureString's encryptedContent field is stored in the OMS_WS_key column of this table
	 * instead of a column of its own name.
	 */
	@Embedded
	@AttributeOverrides(@AttributeOverride(name="encryptedContent", column=@Column(name="OMS_WS_key")))
	private SecureString omsWorkspaceKey;
	
	/**
	 * Persist, merge and remove cascade to the groups, so saving or deleting a project does the
	 * same to them; taking a group out of this list alone neither deletes it nor clears its
	 * project link.
	 */
	@OneToMany(mappedBy="project", cascade= {CascadeType.PERSIST, CascadeType.REMOVE, CascadeType.MERGE})
	private List<AzureMigrationGroup> groups;
	
	@OneToMany(mappedBy="project", cascade= {CascadeType.PERSIST, CascadeType.REMOVE, CascadeType.MERGE})
	private List<AzureMigrationVm> vms;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<AzureMigrationGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<AzureMigrationGroup> groups) {
		this.groups = groups;
	}
	
	/**
	 * Marks each group selected exactly when its id appears in the array and clears all others;
	 * for ids {3, 7} and groups 3, 5, 7, groups 3 and 7 become selected and 5 is cleared. Groups
	 * without an id never match. Needs a non-null groups list and returns this for chaining.
	 */
	public AzureMigrationProject setSelectedGroups(long[] selectedGroups) {
		// Boxes the longs so contains can compare them with the Long ids.
		List<Long> selectedGroupsList = Arrays.asList(ArrayUtils.toObject(selectedGroups));
		
		for (AzureMigrationGroup migrationGroup: this.getGroups()) {
			if (selectedGroupsList.contains(migrationGroup.getId())) {
				migrationGroup.setSelected(true);
			} else {
				migrationGroup.setSelected(false);
			}
		}

		return this;
	}

	public List<AzureMigrationVm> getVms() {
		return vms;
	}
	
	@Transient
	public List<AzureMigrationGroup> getSelectedGroups() {
		// Builds a fresh list on each call in the groups' own order, so changing it does not
		// change the project.
		List<AzureMigrationGroup> selectedGroups = new ArrayList<>();

		for (AzureMigrationGroup candidate: this.getGroups()) {
			if (candidate.isSelected()) {
				selectedGroups.add(candidate);
			}
		}
		
		return selectedGroups;
	}

	@Deprecated
	public void setVms(List<AzureMigrationVm> vms) {
		this.vms = vms;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public AzureMigrationProject setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}

	public AzureMigrationWorkflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(AzureMigrationWorkflow workflow) {
		this.workflow = workflow;
	}
	
	public void addGroup(AzureMigrationGroup group) {
		// Creates the list on first use, so a new project can take groups before any list is set.
		if (getGroups() == null) {
			setGroups(new ArrayList<>());
		}

		getGroups().add(group);
		group.setProject(this);
	}
	
	public void addVm(AzureMigrationVm vm) {
		if (vms == null) {
			vms = new ArrayList<>();
		}
		
		getVms().add(vm);
		vm.setProject(this);
	}

	public String getOmsWorkspaceId() {
		return omsWorkspaceId;
	}

	public void setOmsWorkspaceId(String omsWorkspaceId) {
		this.omsWorkspaceId = omsWorkspaceId;
	}

	public SecureString getOmsWorkspaceKey() {
		return omsWorkspaceKey;
	}

	public void setOmsWorkspaceKey(SecureString omsWorkspaceKey) {
		this.omsWorkspaceKey = omsWorkspaceKey;
	}

	public String getAzureUrlPath() {
		return this.azureUrl;
	}

	public void setAzureUrl(String azureUrl) {
		this.azureUrl = azureUrl;
	}
}
