/*
 * Stores one tenant's sign-in result for a workflow: the tenant id, access and refresh tokens,
 * their expiry time, the signed-in user's identity fields and a serialized copy of the whole
 * result. The tokens and the serialized result are SecureString values, each embedded in its own
 * text column. Tokens are attached to a workflow only from this package, because setWorkflow is
 * package-private and the link column is non-null.
 */
package com.branovia.amp;

import com.branovia.management.securestrings.entities.SecureString;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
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

/**
 * Unlike the workflow, this class does not extend BaseEntity. Ids come from its own sequence in
 * blocks of ten and have no setter, so only the persistence provider assigns them.
 */
@Entity
@Table(name = "AZURE_TENANT_TOKEN")
@SequenceGenerator(name = "AZURE_TENANT_TOKEN_SEQ", allocationSize = 10)
public class AzureTenantToken {
	
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "AZURE_TENANT_TOKEN_SEQ")
	private Long id;
	
	/**
	 * Owning side of the workflow's tenantTokens list; this reference alone decides the stored
	 * WORKFLOW_ID.
	 */
	@ManyToOne
	@JoinColumn(name = "WORKFLOW_ID", nullable = false)
	private AzureMigrationWorkflow workflow;
	
	@Column(name = "TENANT_ID")
	private String tenantId;

	/**
	 * Each secret embedding remaps encryptedContent to its own text column so the three
	 * SecureString fields do not collide on one column name.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "encryptedContent", column = @Column(name = "ACCESS_TOKEN", columnDefinition = "text"))
	})
	private SecureString accessToken;
	
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "encryptedContent", column = @Column(name = "REFRESH_TOKEN", columnDefinition = "text"))
	})
	private SecureString refreshToken;
	
	/**
	 * Stored with both date and time; nothing in this class compares it with the current time.
	 */
	@Column(name = "EXPIRES_AT")
	@Temporal(TemporalType.TIMESTAMP)
	private Date expiresAt;
	
	@Column(name = "USER_DISPLAY_ID")
	private String userDisplayableId;
	
	@Column(name = "USER_FAMILY_NAME")
	private String userFamilyName;

	@Column(name = "USER_GIVEN_NAME")
	private String userGivenName;
	
	@Column(name = "USER_ID_PROVIDER")
	private String userIdentityProvider;

	@Column(name = "USER_UNIQUE_ID")
	private String userUniqueId;
	
	/**
	 * Also a text column, so a long serialized result is not limited by a varchar size.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "encryptedContent", column = @Column(name = "AUTH_RESULT", columnDefinition = "text"))
	})
	private SecureString authSerializedResult;

	public Long getId() {
		return id;
	}

	public AzureMigrationWorkflow getWorkflow() {
		return workflow;
	}

	/**
	 * Package-private, so only code in this package, such as addTenantToken, can attach a token to
	 * a workflow.
	 */
	void setWorkflow(AzureMigrationWorkflow workflow) {
		this.workflow = workflow;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public SecureString getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(SecureString accessToken) {
		this.accessToken = accessToken;
	}

	public SecureString getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(SecureString refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Date getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(Date expiresAt) {
		this.expiresAt = expiresAt;
	}

	public String getUserDisplayableId() {
		return userDisplayableId;
	}

	public void setUserDisplayableId(String userDisplayableId) {
		this.userDisplayableId = userDisplayableId;
	}

	public String getUserFamilyName() {
		return userFamilyName;
	}

	public void setUserFamilyName(String userFamilyName) {
		this.userFamilyName = userFamilyName;
	}

	public String getUserGivenName() {
		return userGivenName;
	}

	public void setUserGivenName(String userGivenName) {
		this.userGivenName = userGivenName;
	}

	public String getUserIdentityProvider() {
		return userIdentityProvider;
	}

	public void setUserIdentityProvider(String userIdentityProvider) {
		this.userIdentityProvider = userIdentityProvider;
	}

	public String getUserUniqueId() {
		return userUniqueId;
	}

	public void setUserUniqueId(String userUniqueId) {
		this.userUniqueId = userUniqueId;
	}

	public SecureString getAuthSerializedResult() {
		return authSerializedResult;
	}

	public void setAuthSerializedResult(SecureString authSerializedResult) {
		this.authSerializedResult = authSerializedResult;
	}

	
}
