/*
 * Persists one set of stored login credentials: account type and scope, a user name, an account
 * name, and a password, SSH key and passphrase each held as an embedded SecureString. It also
 * stores the creation date, the creating user and an active flag. Setters for the main fields
 * return the entity for chaining, while the rest are void. The id doubles as the REST identifier,
 * and toString lists only non-secret fields.
 */
package com.branovia.model;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.Date;

import javax.persistence.AttributeOverride;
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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "CREDENTIALS", uniqueConstraints = @UniqueConstraint(columnNames = { "ACCOUNT_NAME", "ACCOUNT_SCOPE", "CREATOR_ID"}))
@SequenceGenerator(name = "CREDENTIALS_SEQ", allocationSize = 500)
public class Credentials extends BaseEntity implements RestIdentifiable {
	private static final long serialVersionUID = -6920400053429232492L;

	@Id
	@GeneratedValue(generator = "CREDENTIALS_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "ACCOUNT_TYPE")
	@Enumerated(EnumType.STRING)
	private PushAccountType accountType;

	@Column(name = "ACCOUNT_SCOPE", nullable = false)
	@Enumerated(EnumType.STRING)
	private AccountScope scope;

	@Column(name = "USER_NAME")
	private String userName;
	
	@Column(name = "ACCOUNT_NAME")
	private String accountName;

	// All three secrets reuse the same embedded type, so each remaps its encryptedContent
	// attribute to its own column.
	@Embedded
	@AttributeOverride(name = "encryptedContent", column = @Column(name = "USER_PASSWORD"))
	private SecureString password;

	@Column(name = "CREATION_DATE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	@Embedded
	@AttributeOverride(name = "encryptedContent", column = @Column(name = "SSH_KEY"))
	private SecureString sshKey;

	@Embedded
	@AttributeOverride(name = "encryptedContent", column = @Column(name = "SSH_KEY_PASSPHRASE"))
	private SecureString sshKeyPassphrase;

	// Uses the JPA default eager fetch for ManyToOne, so the creating user is loaded with the
	// credential.
	@ManyToOne
	@JoinColumn(name = "CREATOR_ID")
	private AppUser creator;

	// Not stored: a uuid set here is lost once the entity is reloaded from the database.
	@Transient
	private String uuid;

	// Concatenation turns a null id into the text "null", so an unsaved credential gets that
	// identifier.
	public String toRestIdentifier() {
		return "" + getId();
	}

	// New credentials start active; the column rejects null, and the primitive type never yields
	// one.
	@Column(name = "ACTIVE", nullable = false)
	private boolean active = true;


	@Override
	public String toString() {
		// Leaves out password, SSH key and passphrase, and prints only the creator's user name, or
		// null when there is no creator.
		return "Credentials [id=" + id + ", accountType=" + accountType + ", userName=" + userName + ", accountName=" + accountName + ", scope=" + scope + ", creator=" + (creator == null ? null : creator.getUsername()) + "]";
	}

	public String getAccountName() {
		return accountName;
	}

	public Credentials setAccountName(final String accountName) {
		this.accountName = accountName;
		return this;
	}

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public Credentials setUserName(final String userName) {
		this.userName = userName;
		return this;
	}

	public PushAccountType getAccountType() {
		return accountType;
	}

	public Credentials setAccountType(final PushAccountType accountType) {
		this.accountType = accountType;
		return this;
	}

	public SecureString getPassword() {
		return password;
	}

	public Credentials setPassword(final SecureString password) {
		this.password = password;
		return this;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final Date creationDate) {
		this.creationDate = creationDate;
	}

	public SecureString getSshKey() {
		return sshKey;
	}

	public void setSshKey(final SecureString sshKey) {
		this.sshKey = sshKey;
	}

	public SecureString getSshKeyPassphrase() {
		return sshKeyPassphrase;
	}

	public void setSshKeyPassphrase(final SecureString sshKeyPassphrase) {
		this.sshKeyPassphrase = sshKeyPassphrase;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public AccountScope getScope() {
		return scope;
	}

	public Credentials setScope(final AccountScope scope) {
		this.scope = scope;
		return this;
	}

	public AppUser getCreator() {
		return creator;
	}

	public void setCreator(final AppUser creator) {
		this.creator = creator;
	}
}
