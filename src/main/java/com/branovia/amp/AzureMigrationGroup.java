/*
 * JPA entity for one group inside a migration project, with ids from a sequence handed out in
 * blocks of 100, holding its name, ARM URL, a selection flag and an optional VM count.
 */
package com.branovia.amp;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name="AZURE_MIGRATION_PROJECT_GROUP")
@SequenceGenerator(name="AZURE_MIGRATION_PROJECT_GROUP_SEQ", allocationSize=100)
public class AzureMigrationGroup extends BaseEntity {

	private static final long serialVersionUID = -7204895192065111524L;
	
	@Id
	@GeneratedValue(generator="AZURE_MIGRATION_PROJECT_GROUP_SEQ", strategy=GenerationType.SEQUENCE)
	private Long id;
	
	/**
	 * Required by the schema; AzureMigrationProject.addGroup sets it, and the project's groups
	 * list is mapped by this field, so this side decides the stored link.
	 */
	@ManyToOne
	@JoinColumn(name="PROJECT_ID", nullable=false)
	private AzureMigrationProject project;
	
	@Column(name="NAME")
	private String name;
	
	@Column(name="ARM_URL")
	private String armUrl;
	
	/**
	 * Primitive, so a new group starts unselected; AzureMigrationProject.setSelectedGroups
	 * overwrites it for every group of a project.
	 */
	@Column(name="SELECTED", nullable=false)
	private boolean selected;
	
	@Column(name="VM_COUNT")
	private Long vmCount;
	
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
	
	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getVmCount() {
		return vmCount;
	}

	public void setVmCount(Long vmCount) {
		this.vmCount = vmCount;
	}
}
