/*
 * JPA entity for one key/value property stored in AGENT_PACKAGE_PROPERTY, with a string type tag
 * and a custom flag. AgentPackage owns these rows through its PACKAGE_ID join column, so this
 * class keeps no back-reference. Setters return this for chaining.
 */
package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "AGENT_PACKAGE_PROPERTY")
@SequenceGenerator(name = "AGENT_PACKAGE_PROPERTY_SEQ", allocationSize = 500)
public class AgentPackageProperty extends BaseEntity {

	private static final long serialVersionUID = -198991745914062081L;

	@Id
	@GeneratedValue(generator = "AGENT_PACKAGE_PROPERTY_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "KEY")
	private String key;

	@Column(name = "VALUE")
	private String value;

	@Column(name = "TYPE")
	private String type;

	/**
	 * Boxed, so null is possible and distinct from false.
	 */
	@Column(name = "CUSTOM")
	private Boolean custom;

	public AgentPackageProperty() {
	}

	/**
	 * Copies key, value, type and custom but not id, so persisting the copy inserts a new row. A
	 * null argument throws NullPointerException.
	 */
	public AgentPackageProperty(AgentPackageProperty agentPackageProperty) {
		this.setKey(agentPackageProperty.getKey());
		this.setValue(agentPackageProperty.getValue());
		this.setType(agentPackageProperty.getType());
		this.setCustom(agentPackageProperty.getCustom());
	}

	public Long getId() {
		return id;
	}

	public AgentPackageProperty setId(Long id) {
		this.id = id;
		return this;
	}

	public String getKey() {
		return key;
	}

	public AgentPackageProperty setKey(String key) {
		this.key = key;
		return this;
	}

	public String getValue() {
		return value;
	}

	public AgentPackageProperty setValue(String value) {
		this.value = value;
		return this;
	}

	public Boolean getCustom() {
		return custom;
	}

	public AgentPackageProperty setCustom(Boolean custom) {
		this.custom = custom;
		return this;
	}

	public String getType() {
		return type;
	}

	public AgentPackageProperty setType(String type) {
		this.type = type;
		return this;
	}

	@Override
	public String toString() {
		return "AgentPackageProperty{" +
				"id=" + id +
				", key='" + key + '\'' +
				", value='" + value + '\'' +
				", type='" + type + '\'' +
				", custom=" + custom +
				'}';
	}
}
