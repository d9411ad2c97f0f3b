/*
 * Base entity for discovery sources. It holds the shared name, connection status, last error and
 * last monitoring time, while each subclass stores its own columns and reports its type through
 * getType. With joined inheritance, a subclass row is read by joining its table to this one on the
 * id. Instances can be cloned shallowly, and toString combines the loggable description with the
 * id.
 */
package com.branovia.model;

import com.google.common.base.Strings;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.IsLoggable;
import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "DISCOVERY_SOURCE")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "ENDPOINT_TYPE")
@SequenceGenerator(name = "DISCOVERY_SOURCE_SEQ", allocationSize = 500)
public abstract class DiscoverySource extends BaseEntity implements IsLoggable, RestIdentifiable, Cloneable {

	@Id
	@GeneratedValue(generator = "DISCOVERY_SOURCE_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "NAME")
	private String name;

	public String toRestIdentifier() {
		return "" + getId();
	}

	/**
	 * Starts as UNKNOWN until a status is set.
	 */
	@Column(name = "CONNECTION_STATUS")
	@Enumerated(EnumType.STRING)
	private ConnectionStatus connectionStatus = ConnectionStatus.UNKNOWN;

	@Column(name = "ERROR_MSG")
	private String errorMsg;

	@Column(name = "LAST_MONITORED")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastMonitored;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(final ConnectionStatus connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		// Keep the error message at most 2000 characters long.
		if (!Strings.isNullOrEmpty(errorMsg) && errorMsg.length() > 2000) {
			// 2000 - but we need also three dots, so 1997
			errorMsg = errorMsg.substring(0, 1997) + "...";
		}
		// Example: a 2500-character message is stored as its first 1997 characters plus "...",
		// exactly 2000 in total; a message of 2000 or fewer characters, or a null or empty one, is
		// kept unchanged.
		this.errorMsg = errorMsg;
	}

	public void setLastMonitored(final Date lastMonitored) {
		this.lastMonitored = lastMonitored;
	}

	public Date getLastMonitored() {
		return lastMonitored;
	}

	public abstract DiscoverySourceType getType();

	@Override public String toString() {
		return getObjectDescription() + " (id=" + id + ")";
	}

	@Override
	public Object clone() {
		// Object.clone copies fields one by one, so the clone shares the Date and keeps the same
		// id. The checked exception cannot occur here because the class is Cloneable, and it is
		// only rethrown as unchecked.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

}
