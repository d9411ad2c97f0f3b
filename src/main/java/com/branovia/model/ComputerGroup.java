/*
 * Persists a computer group that comes either from WSUS or from an internal definition, with name,
 * description, WSUS ids, an optional saved filter and a status. The name and status setters record
 * the previous value through the inherited change tracking before overwriting. The other setters
 * just assign and return the entity for chaining. Equality depends on the source: internal groups
 * match by name, and other groups match by uid when both sides have one and by name otherwise.
 * hashCode is built so that equal groups always share a hash.
 */
package com.branovia.model;

import com.branovia.model.listeners.ComputerGroupEntityListener;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@EntityListeners(ComputerGroupEntityListener.class)
@Table(name = "PG_COMPUTER_GROUP")
@SequenceGenerator(name = "PG_COMPUTER_GROUP_SEQ", allocationSize = 500)
public class ComputerGroup extends ChangeAwareEntity {

	public static final String DEFAULT_INTERNAL_GROUP_NAME = "Default for Patching";

	public static final String DEFAULT_WSUS_GROUP_NAME = "Unassigned Computers";
	public static final String ALL_COMPUTERS_WSUS_GROUP_NAME = "All Computers";
	public static final String WSUS_SERVER_GROUP_NAME = "WSUS Server";
	public static final String WSUS_REPLICAS_GROUP_NAME = "WSUS Replicas";

	public static final String STATUS_PROP = "status";
	public static final String NAME_PROP = "name";

	@Id
	@GeneratedValue(generator = "PG_COMPUTER_GROUP_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "DESCRIPTION")
	private String description;

	@Column(name = "UID") // WSUS group id
	private String uid;

	@Column(name = "SOURCE", nullable = false)
	@Enumerated(EnumType.STRING)
	private ComputerGroupSource source;

	@Column(name = "PARENT_UID") // WSUS group id
	private String parentUid;

	@ManyToOne(fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	@JoinColumn(name = "SAVED_FILTER_ID")
	private SavedFilter savedFilter;

	/**
	 * Package-private, so classes in this package can assign it directly and skip the change
	 * record that setStatus makes.
	 */
	@Column(name = "STATUS")
	@Enumerated(EnumType.STRING)
	GroupStatus status;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ComputerGroup setName(final String name) {
		// Only an actual change is recorded, so setting the same name twice leaves no change
		// entry; the old value is saved before it is replaced.
		if (!Objects.equals(this.name, name)) {
			setChange(NAME_PROP, this.name);
			this.name = name;
		}
		return this;
	}

	public String getUid() {
		return uid;
	}

	public ComputerGroup setUid(final String uid) {
		this.uid = uid;
		return this;
	}

	public String getParentUid() {
		return parentUid;
	}

	public ComputerGroup setParentUid(final String parentUid) {
		this.parentUid = parentUid;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public ComputerGroup setDescription(final String description) {
		this.description = description;
		return this;
	}

	public ComputerGroupSource getSource() {
		return source;
	}

	public ComputerGroup setSource(final ComputerGroupSource source) {
		this.source = source;
		return this;
	}

	public SavedFilter getSavedFilter() {
		return savedFilter;
	}

	public ComputerGroup setSavedFilter(final SavedFilter savedFilter) {
		this.savedFilter = savedFilter;
		return this;
	}

	public GroupStatus getStatus() {
		return status;
	}

	public ComputerGroup setStatus(final GroupStatus status) {
		if (!Objects.equals(this.status, status)) {
			setChange(STATUS_PROP, this.status);
			this.status = status;
		}
		return this;
	}

	/**
	 * Matches the two reserved WSUS group names exactly and case-sensitively, and a null name
	 * returns false. For example, "WSUS Server" is special but "wsus server" is not.
	 */
	public static boolean isSpecialWsusGroup(final String groupName) {
		return WSUS_SERVER_GROUP_NAME.equals(groupName) || WSUS_REPLICAS_GROUP_NAME.equals(groupName);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;

		if (!(o instanceof ComputerGroup))
			return false;

		final ComputerGroup that = (ComputerGroup) o;
		// Groups from different sources are never equal, which lets hashCode mix the source in.
		if (this.source != that.source) return false;

		if (ComputerGroupSource.INTERNAL.equals(getSource())) {
			return getName().equals(((ComputerGroup) o).getName());
		}
		// Example: two WSUS groups with uid "a" are equal even if their names differ; if either
		// uid is null, the names decide instead.
		return (getUid() != null && that.getUid() != null) ? getUid().equals(((ComputerGroup) o).getUid()) : getName()
				.equals(((ComputerGroup) o).getName());

	}

	/**
	 * INTERNAL groups add the source's hash to the name hash. Other groups may be equal by uid or
	 * by name, so they hash by source alone.
	 */
	@Override public int hashCode() {
		if (ComputerGroupSource.INTERNAL.equals(getSource())) {
			return getName().hashCode() + getSource().hashCode();
		} else {
			return getSource().hashCode();
		}
	}

	@Override
	public String toString() {
		return "ComputerGroup{" +
				"id=" + id +
				", name=" + name +
				", status=" + status +
				'}';
	}
}
