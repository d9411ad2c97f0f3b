/*
 * JPA entity for an agent package: name, revision, an embedded Agent value, a list of properties
 * and audit fields. It also has optional links to an orchestration script, a backend endpoint
 * server and a category. The package owns its properties, which persist and delete with it;
 * AgentPackageHealthScript rows own the health-script links, mirrored here. getFullName,
 * getConfigId and toRestIdentifier build string keys from name, revision and id. Most setters
 * return this for chaining, but setSignature does not.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.categories.entities.Category;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.model.shared.AgentPackageName;
import com.branovia.model.shared.AgentPackageRevision;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "AGENT_PACKAGE")
@SequenceGenerator(name = "AGENT_PACKAGE_SEQ", allocationSize = 500)
public class AgentPackage extends BaseEntity implements RestIdentifiable {

	/**
	 * Stored by constant name, so renaming a constant leaves existing TYPE values unreadable.
	 */
	public enum Type {
		AGENT_LESS, AGENT_FULL
	};

	/**
	 * Inverse side mapped by AgentPackageHealthScript.agentPackage. On a new instance it starts
	 * null, and add creates it on demand.
	 */
	@OneToMany(mappedBy = "agentPackage")
	private List<AgentPackageHealthScript> agentPackageHealthTestScripts;

	@Id
	@GeneratedValue(generator = "AGENT_PACKAGE_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "REVISION")
	private String revision;

	@Column(name = "CUSTOM_CONFIG_TYPE")
	@Enumerated(EnumType.STRING)
	private CustomConfigType customConfigType;

	@Column(name = "COMMENT")
	private String comment;

	/**
	 * The Agent's mapped fields are stored as columns of this same table rather than in a separate
	 * row.
	 */
	@Embedded
	private Agent agent;

	/**
	 * Unidirectional: PACKAGE_ID lives in the property table. With orphanRemoval, a property
	 * dropped from this list is deleted, which is why setProperties edits this same list instance
	 * in place.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "PACKAGE_ID")
	private List<AgentPackageProperty> properties = new ArrayList<AgentPackageProperty>();

	@ManyToOne
	@JoinColumn(name = "USER_ID", nullable = false)
	private AppUser createUser;

	/**
	 * The two dates and createUser are non-nullable and have no defaults, so callers must set them
	 * before the first flush.
	 */
	@Column(name = "CREATE_DATE", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	@Column(name = "UPDATE_DATE", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateDate;

	@ManyToOne
	@JoinColumn(name = "ORCHESTRATION_SCRIPT_ID")
	private OrchestrationScript orchestrationScript;

	@ManyToOne
	@JoinColumn(name = "BACKEND_SERVER_ID")
	private EndpointServer backend;

	@Column(name = "BACKEND_POLICY_GROUP")
	private String backendPolicyGroup;

	@Column(name = "ORCHESTRATION_DELAY")
	private Long orchestrationDelayInSecs;

	@Column(name = "ORCHESTTRATION_DESCRIPTION", nullable = true)
	private String orchestrationDescription;

	@ManyToOne
	@JoinColumn(name = "CATEGORY_ID")
	private Category category;

	/**
	 * The default applies only to new instances; loading a row overwrites it from the TYPE column.
	 */
	@Column(name = "TYPE", nullable = false)
	@Enumerated(EnumType.STRING)
	private Type type = Type.AGENT_FULL;

	@Column(name = "SIGNATURE")
	private String signature;

	@Override
	public String toRestIdentifier() {
		// String concatenation turns id 17 into "17", and an unsaved package gives "null".
		return "" + getId();
	}

	/**
	 * Not mapped. Each call wraps the current name, or in the next method the revision, in a new
	 * value object.
	 */
	@Transient
	public AgentPackageName getNameAsRestId() {
		return new AgentPackageName(name);
	}

	@Transient
	public AgentPackageRevision getRevisionAsRestId() {
		return new AgentPackageRevision(revision);
	}

	@Override
	public String toString() {
		return getFullName();
	}

	public EndpointServer getBackend() {
		return backend;
	}

	public AgentPackage setBackend(EndpointServer backend) {
		this.backend = backend;
		return this;
	}

	public String getBackendPolicyGroup() {
		return backendPolicyGroup;
	}

	public AgentPackage setBackendPolicyGroup(String backendPolicyGroup) {
		this.backendPolicyGroup = backendPolicyGroup;
		return this;
	}

	public Long getId() {
		return id;
	}

	public AgentPackage setId(Long id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public AgentPackage setName(String name) {
		this.name = name;
		return this;
	}

	public String getRevision() {
		return revision;
	}

	public AgentPackage setRevision(String revision) {
		this.revision = revision;
		return this;
	}

	public CustomConfigType getCustomConfigType() {
		return customConfigType;
	}

	public AgentPackage setCustomConfigType(CustomConfigType customConfigType) {
		this.customConfigType = customConfigType;
		return this;
	}

	public String getComment() {
		return comment;
	}

	public AgentPackage setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public Agent getAgent() {
		return agent;
	}

	public AgentPackage setAgent(Agent agent) {
		this.agent = agent;
		return this;
	}

	public List<AgentPackageProperty> getProperties() {
		return properties;
	}

	public AgentPackage setProperties(List<AgentPackageProperty> properties) {
		// The same-instance check is required: clearing this.properties would also empty the
		// argument, and addAll would then copy nothing. A null argument just empties the list.
		if (properties == this.properties) {
			return this;
		}
		this.properties.clear();
		if (properties != null) {
			this.properties.addAll(properties);
		}
		return this;
	}

	public AppUser getCreateUser() {
		return createUser;
	}

	public AgentPackage setCreateUser(AppUser createUser) {
		this.createUser = createUser;
		return this;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public AgentPackage setCreateDate(Date createDate) {
		this.createDate = createDate;
		return this;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public AgentPackage setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
		return this;
	}

	public OrchestrationScript getOrchestrationScript() {
		return orchestrationScript;
	}

	public AgentPackage setOrchestrationScript(OrchestrationScript orchestrationScript) {
		this.orchestrationScript = orchestrationScript;
		return this;
	}

	public Long getOrchestrationDelayInSecs() {
		return orchestrationDelayInSecs;
	}

	public AgentPackage setOrchestrationDelayInSecs(Long orchestrationDelayInSecs) {
		this.orchestrationDelayInSecs = orchestrationDelayInSecs;
		return this;
	}

	public String getOrchestrationDescription() {
		return orchestrationDescription;
	}

	public AgentPackage setOrchestrationDescription(String orchestrationDescription) {
		this.orchestrationDescription = orchestrationDescription;
		return this;
	}

	public Category getCategory() {
		return category;
	}

	public AgentPackage setCategory(Category category) {
		this.category = category;
		return this;
	}

	/**
	 * Name "agent" with revision "2.1" gives "agent 2.1", and a null revision gives the name
	 * alone; toString returns this value.
	 */
	public String getFullName() {
		if (null == this.revision)
			return this.name;

		return this.name + " " + this.revision;
	}

	public AgentPackage setType(Type type) {
		this.type = type;
		return this;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Unlike getFullName, this does not check for null, so name "agent" with a null revision gives
	 * "agent_null".
	 */
	public String getConfigId() {
		return name + "_" + revision;
	}

	public List<AgentPackageHealthScript> getAgentPackageHealthTestScripts() {
		return agentPackageHealthTestScripts;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * Returns void, so it cannot sit in a setter chain.
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public AgentPackage setAgentPackageHealthTestScripts(
			List<AgentPackageHealthScript> agentPackageHealthTestScripts) {
		this.agentPackageHealthTestScripts = agentPackageHealthTestScripts;
		return this;
	}

	/**
	 * Creates the list on first use. It does not set the script's agentPackage, and that field is
	 * the side the database link is written from.
	 */
	public AgentPackage add(AgentPackageHealthScript agentPackageHealthTestScript) {
		if (this.agentPackageHealthTestScripts == null) {
			this.agentPackageHealthTestScripts = new ArrayList<AgentPackageHealthScript>();
		}
		agentPackageHealthTestScripts.add(agentPackageHealthTestScript);
		return this;
	}
}
