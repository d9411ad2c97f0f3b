/*
 * JPA entity tying a unique key string and its creation timestamp to one AppUser, with ids taken
 * from a sequence in blocks of 500. Many keys may point at the same user, so a user can hold
 * several keys at once.
 */
package com.branovia.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "CHANGE_PASSWORD_KEY")
@SequenceGenerator(name = "CHANGE_PASSWORD_KEY_SEQ", allocationSize = 500)
public class ChangePasswordKey extends BaseEntity {

	private static final long serialVersionUID = 3315053081119707054L;

	@Id
	@GeneratedValue(generator = "CHANGE_PASSWORD_KEY_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	/**
	 * Being unique, the same key string cannot be stored twice; a second insert with the same key
	 * fails.
	 */
	@Column(name = "KEY", unique = true)
	private String key;

	/**
	 * Only stored here; nothing in this entity compares it against the current time.
	 */
	@Column(name = "KEY_CREATION_DATE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date keyCreationDate;

	/**
	 * Many-to-one, so deleting or replacing a key does not touch the user row.
	 */
	@ManyToOne
	@JoinColumn(name = "USER_ID")
	private AppUser user;

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Date getKeyCreationDate() {
		return keyCreationDate;
	}

	public void setKeyCreationDate(Date keyCreationDate) {
		this.keyCreationDate = keyCreationDate;
	}

	public AppUser getUser() {
		return user;
	}

	public void setUser(AppUser user) {
		this.user = user;
	}

}
