/*
 * Persists one name and value pair attached to an endpoint server, with chaining setters.
 * groupAttr gives a ready pair named "group" whose value and server are still unset.
 */
package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ENDPOINT_ATTRIBUTE")
public class EndpointAttribute extends BaseEntity {

	public static final String GROUP = "group";

	/**
	 * Unlike the sequence-backed entities nearby, the id strategy is left to the persistence
	 * provider.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Links to the owning server by the ENDPOINT_ID column; many attributes may point to the same
	 * server.
	 */
	@ManyToOne
	@JoinColumn(name = "ENDPOINT_ID")
	private EndpointServer endpointServer;

	@Column(name = "NAME")
	private String name;

	@Column(name = "VALUE")
	private String value;

	public static EndpointAttribute groupAttr() {
		return new EndpointAttribute().setName(GROUP);
	}

	public EndpointAttribute() {
	}

	public Long getId() {
		return id;
	}

	public EndpointServer getEndpointServer() {
		return endpointServer;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public EndpointAttribute setId(final Long id) {
		this.id = id;
		return this;
	}

	public EndpointAttribute setEndpointServer(final EndpointServer endpointServer) {
		this.endpointServer = endpointServer;
		return this;
	}

	public EndpointAttribute setName(final String name) {
		this.name = name;
		return this;
	}

	public EndpointAttribute setValue(final String value) {
		this.value = value;
		return this;
	}

	@Override
	public String toString() {
		// Prints the id, name and value but not the server.
		return "EndpointAttribute(id=" + this.getId() + ", name=" + this.getName() + ", value=" + this.getValue() + ")";
	}

}
