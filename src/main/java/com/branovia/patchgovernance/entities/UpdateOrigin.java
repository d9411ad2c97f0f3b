/*
 * Persists a named, typed update origin that may be backed by one endpoint server, plus a DELETED
 * flag and a last update timestamp. Setters return this, so calls can be chained when building an
 * instance. Equality and natural ordering both rest on name, type and the source server's id
 * rather than on the entity id. Two rows with different ids but the same values therefore count as
 * equal and sort together.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.EndpointServer;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Update Origins entity
 * 
 * <p>
 * DB Table: PG_UPDATE_ORIGIN
 *
 */
@Entity
@Table(name = "PG_UPDATE_ORIGIN")
@SequenceGenerator(name = "PG_UPDATE_ORIGIN_SEQ", allocationSize = 500)
public class UpdateOrigin extends BaseEntity implements Comparable<UpdateOrigin> {

	/**
	 * Ids are reserved from the sequence in blocks of 500, so stored values need not be
	 * consecutive.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="PG_UPDATE_ORIGIN_SEQ")
	private Long id;
	
	public Long getId() {
		return id;
	}

	@Column(name="NAME")
	private String name;
	
	@Column(name="TYPE")
	@Enumerated(EnumType.STRING)
	private OriginType type;
	
	/**
	 * The unique join column lets each endpoint server back at most one origin; null means there
	 * is no source.
	 */
	@OneToOne
	@JoinColumn(name="SOURCE_ID", unique = true)
	EndpointServer source;
	
	@Column(name="LAST_UPDATE_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastUpdateTime;
	
	public String getName() {
		return name;
	}

	public UpdateOrigin setName(String name) {
		this.name = name;
		return this;
	}

	public OriginType getType() {
		return type;
	}

	public UpdateOrigin setType(OriginType type) {
		this.type = type;
		return this;
	}

	public EndpointServer getSource() {
		return source;
	}

	public UpdateOrigin setSource(EndpointServer source) {
		this.source = source;
		return this;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public UpdateOrigin setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
		return this;
	}
	
	public Boolean getDeleted() {
		return deleted;
	}

	public UpdateOrigin setDeleted(Boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	/**
	 * New instances start as not deleted.
	 */
	@Column(name="DELETED")
	private Boolean deleted = false;

	@Override
	public boolean equals(Object o) {
		// The instanceof test also returns false for a null argument.
		if (!(o instanceof UpdateOrigin)) return false;
		UpdateOrigin in = (UpdateOrigin)o;
		return Objects.equals(getName(), in.getName()) &&
		Objects.equals(getType(), in.getType()) &&
		endpointsEqual(getSource(), in.getSource());		
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(name, type, source);
	}
	
	/**
	 * Matches servers by id, so two separately loaded instances of the same server are equal, and
	 * two missing sources also match.
	 */
	private boolean endpointsEqual(EndpointServer ep1, EndpointServer ep2) {
		if(ep1==null && ep2==null) return true;
		if(ep1==null || ep2==null) return false;
		return ep1.getId().equals(ep2.getId());
	}

	@Override
	public int compareTo(UpdateOrigin o) {
		// Orders by name first, then by type in enum declaration order, then by source id.
		int result = getName().compareTo(o.getName());
		if (result == 0) {
			result = getType().compareTo(o.getType());
			if (result == 0) {
				EndpointServer source1 = getSource();
				EndpointServer source2 = o.getSource();
				// When neither side has a source the result stays 0. A missing source sorts first:
				// null against a server with id 7 gives -1.
				if (source1 != null || source2 != null) {
					if (source1 == null) {
						result = -1;
					} else if (source2 == null) {
						result = 1;
					} else {
						result = source1.getId().compareTo(source2.getId());
					}
				}
			}
		}
		return result;
	}
}
