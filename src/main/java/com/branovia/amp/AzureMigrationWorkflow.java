/*
 * Persists one migration workflow as a single row holding sign-in progress, proxy settings, a
 * network-test result, vcenter connection data and credential links, plus two child collections of
 * projects and tenant tokens. The children own the foreign keys, so addProject and addTenantToken
 * each append to the list and point the child back at this workflow; saving the workflow then
 * cascades persist and merge to them. Paired setters such as setPopupState, setAzureProxy and
 * setAzureNetworkStatusAndMessage write related columns in one call. Secrets are embedded
 * SecureString values, each remapped to its own column, and progress counters travel in a field
 * that is never stored.
 */
package com.branovia.amp;

import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.Activity;
import com.branovia.model.BaseEntity;
import com.branovia.model.Credentials;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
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

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "AZURE_MIGRATION_WORKFLOW")
@SequenceGenerator(name = "AZURE_MIGRATION_WF_SEQ", allocationSize = 10)
public class AzureMigrationWorkflow extends BaseEntity {

	private static final long serialVersionUID = -7084006718622964451L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "AZURE_MIGRATION_WF_SEQ")
	private Long id;
	
	/**
	 * mappedBy makes the project's workflow attribute the owning side, so only that reference
	 * decides the stored link. Cascade covers persist and merge only: removing a project from this
	 * list, or deleting the workflow, does not delete project rows.
	 */
	@OneToMany(mappedBy="workflow", cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	List<AzureMigrationProject> allProjects;
	
	/**
	 * Same ownership and cascade rules as allProjects; the token's join column is declared
	 * non-null, so a token must point at a workflow before it is flushed.
	 */
	@OneToMany(mappedBy="workflow", cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	List<AzureTenantToken> tenantTokens;
	
	/**
	 * Primitive and non-null, so a new workflow starts at false and the column never holds null.
	 */
	@Column(name = "PROJECT_LOAD_RUNNING", nullable = false)
	private boolean loadingProjectsNow;
	
	/**
	 * Stored as the constant's name, so renaming a constant strands existing rows; new instances
	 * start at NOT_LOADED.
	 */
	@Column(name = "PROJECT_LOAD_STATUS")
	@Enumerated(EnumType.STRING)
	private AzureMigrationProjectLoadStatus projectLoadStatus = AzureMigrationProjectLoadStatus.NOT_LOADED;
	
	@Column(name = "ARM_AUTH_TENANT_ID")
	private String azureAppTenantId;
	
	@Column(name = "ARM_AUTH_CLIENT_ID")
	private String azureAppClientId;
	
	@Column(name = "ARM_AUTH_USER_CODE")
	private String azureAuthUserCode;
	
	@Column(name = "AZURE_PROXY_URL")
	private String azureProxyUrl;
	
	@Column(name = "AZURE_PROXY_USERNAME")
	private String azureProxyUsername;

	/**
	 * Each SecureString embedding remaps its encryptedContent attribute to a distinct column;
	 * without the override, every embedded secret would map to the same column name and the
	 * mappings would clash.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "encryptedContent", column = @Column(name = "AZURE_PROXY_PASSWORD"))
	})
	private SecureString azureProxyPassword;
	
	@Column(name = "AGENT_PROXY_URL")
	private String agentProxyUrl;
	
	@Column(name = "AGENT_PROXY_USERNAME")
	private String agentProxyUsername;

	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "encryptedContent", column = @Column(name = "AGENT_PROXY_PASSWORD"))
	})
	private SecureString agentProxyPassword;
	
	/**
	 * Same remapping, but the column uses the text type, so its length is not bounded by a varchar
	 * size.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "encryptedContent", column = @Column(name = "ARM_AUTH_DEVICE_CODE", columnDefinition = "text"))
	})
	private SecureString azureAuthDeviceCode;
	
	/**
	 * Non-null flag that defaults to false, like loadingProjectsNow.
	 */
	@Column(name = "ARM_USER_NETWORK_TEST_RUNNING", nullable = false)
	private boolean testingNetworkForUserNow;
	
	@Column(name = "ARM_NETWORK_STATUS")
	@Enumerated(EnumType.STRING)
	private AzureNetworkStatus azureNetworkStatus;
	
	@Column(name = "ARM_NETWORK_STATUS_MESSAGE")
	private String azureNetworkStatusMessage;
	
	
	/**
	 * Starts at NO_PROCESS. setPopupState is the only shown writer of this field and the two popup
	 * fields below, and it always sets all three together.
	 */
	@Column(name = "ARM_AUTH_CODE_PROCESS_STATUS")
	@Enumerated(EnumType.STRING)
	private AzureAuthCodeProcessStatus authCodeProcessStatus = AzureAuthCodeProcessStatus.NO_PROCESS;
	
	@Column(name = "ARM_AUTH_CODE_POPUP_INTERACTION_ID")
	private String popupInteractionId;
	
	@Column(name = "ARM_AUTH_CODE_POPUP_PENDING_SINCE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date pendingPopupSince;
	
	@Column(name = "ARM_AUTH_CODE_ISSUED_AT")
	@Temporal(TemporalType.TIMESTAMP)
	private Date azureAuthCodeIssuedAt;
	
	@Column(name = "ARM_AUTH_CODE_EXPIRES_AT")
	@Temporal(TemporalType.TIMESTAMP)
	private Date azureAuthCodeExpiresAt;
	
	/**
	 * Boxed so the column may be null, but the getter returns a primitive long, so calling it
	 * while the value is null throws NullPointerException on unboxing.
	 */
	@Column(name = "ARM_AUTH_POLL_INTERVAL_MILLIS")
	private Long azureAuthCodePollingIntervalMillis;
	
	@Column(name = "ARM_AUTH_POLL_VERIFICATION_URL")
	private String azureAuthCodeVerificationUrl;
	
	@Column(name = "ARM_AUTH_STATUS")
	@Enumerated(EnumType.STRING)
	private AzureDeviceAuthStatus azureAuthStatus;
	
	@Column(name = "ARM_AUTH_MESSAGE")
	private String azureAuthMessage;
	
	@Column(name = "VCENTER_HOSTNAME")
	private String vcenterHostname;
	
	@Column(name = "VCENTER_USERNAME")
	private String vcenterUsername;
	
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "encryptedContent", column = @Column(name = "VCENTER_PASSWORD"))
	})
	private SecureString vcenterPassword;
	
	/**
	 * These many-to-one links have no cascade, so the referenced vcenter source, credentials and
	 * activity must already be persistent when this row is flushed.
	 */
	@ManyToOne
	@JoinColumn(name = "VCENTER_ID")
	private VCenterDiscoverySource vcenter;
	
	@ManyToOne
	@JoinColumn(name = "LINUX_CREDENTIALS_ID")
	private Credentials linuxCredentials;
	
	@ManyToOne
	@JoinColumn(name = "WINDOWS_CREDENTIALS_ID")
	private Credentials windowsCredentials;
	
	@ManyToOne
	@JoinColumn(name = "LAST_ACTIVITY_ID")
	private Activity lastActivity;
	
	/**
	 * Not persisted: it is null after every load until a caller fills it through setProgress.
	 */
	@Transient
	private AzureWorkflowProgress progress;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public List<AzureMigrationProject> getAllProjects() {
		return allProjects;
	}

	/**
	 * Replaces the list as given; unlike addProject, it does not call setWorkflow on the projects,
	 * so their owning reference is left as it was.
	 */
	@Deprecated
	public void setAllProjects(List<AzureMigrationProject> allProjects) {
		this.allProjects = allProjects;
	}
	
	/**
	 * Creates the list on the first add, then links both sides; the back-reference is what
	 * actually stores the relationship.
	 */
	public void addProject(AzureMigrationProject project) {
		if (allProjects == null) {
			allProjects = new ArrayList<AzureMigrationProject>();
		}
		allProjects.add(project);
		project.setWorkflow(this);
	}
	
	@Transient // this is not a field, it's a searched and filtered object from the list.
	public AzureMigrationProject getSelectedProject() {
		// Returns the first project flagged as selected, or null if none is. allProjects must be
		// non-null here, because a new workflow with no added projects would make this loop throw
		// NullPointerException.
		for (AzureMigrationProject candidate : getAllProjects()) {
			if (candidate.isSelected()) {
				// load the selected groups on the returned instance
				candidate.getSelectedGroups();
				return candidate;
			}
		}
		return null;
	}
	
	/**
	 * Sets url, username and password together through the single-field setters.
	 */
	public void setAzureProxy(String url, String username, SecureString password) {
		setAzureProxyUrl(url); setAzureProxyUsername(username); setAzureProxyPassword(password);
	}
	
	/**
	 * Same three-field pattern as setAzureProxy, applied to the agent proxy columns.
	 */
	public void setAgentProxy(String url, String username, SecureString password) {
		setAgentProxyUrl(url); setAgentProxyUsername(username); setAgentProxyPassword(password);
	}
	
	/**
	 * Clears the flag on every non-matching project and sets it on the match. Example: with
	 * projects 5 (selected) and 7, setSelectedProject(7) leaves 5 false and 7 true and returns 7.
	 * With an unknown id such as 9, the loop still clears both before throwing, so a failed call
	 * leaves no project selected.
	 */
	public AzureMigrationProject setSelectedProject(long projectId){
		AzureMigrationProject selectdProject = null;
		
		for (AzureMigrationProject project : getAllProjects()) {
			if (project.getId() == projectId) {
				project.setSelected(true);
				selectdProject = project;
			} else {
				project.setSelected(false);
			}
		}
		
		if (null == selectdProject){
			throw new IllegalArgumentException("Cannot select project with ID " +  projectId + ", can't find it in workflow " + getId());
		}
		
		return selectdProject;
	}
	
	/**
	 * The back-reference is set before the add because the mapping declares the token's workflow
	 * column non-null.
	 */
	public void addTenantToken(AzureTenantToken tenantToken) {
		if (tenantTokens == null) {
			tenantTokens = new ArrayList<AzureTenantToken>();
		}
		tenantToken.setWorkflow(this);
		tenantTokens.add(tenantToken);
	}
	
	/**
	 * Writes status, interaction id and pending-since time in one step so the three popup columns
	 * change together.
	 */
	public void setPopupState(AzureAuthCodeProcessStatus authCodeProcessStatus, String interactionId, Date pendingPopupSince) {
		this.authCodeProcessStatus = authCodeProcessStatus;
		this.pendingPopupSince = pendingPopupSince;
		this.popupInteractionId = interactionId;
	}
	
	public void setAzureAuthStatusAndMessage(AzureDeviceAuthStatus status, String message) {
		this.azureAuthStatus = status;
		this.azureAuthMessage = message;
	}
	
	@Deprecated
	public void setAzureAuthStatus(AzureDeviceAuthStatus azureAuthStatus) {
		this.azureAuthStatus = azureAuthStatus;
	}
	
	@Deprecated
	public void setAzureAuthMessage(String azureAuthMessage) {
		this.azureAuthMessage = azureAuthMessage;
	}
	public String getVcenterHostname() {
		return vcenterHostname;
	}
	public void setVcenterHostname(String vcenterHostname) {
		this.vcenterHostname = vcenterHostname;
	}
	public String getVcenterUsername() {
		return vcenterUsername;
	}
	public void setVcenterUsername(String vcenterUsername) {
		this.vcenterUsername = vcenterUsername;
	}
	public SecureString getVcenterPassword() {
		return vcenterPassword;
	}
	public void setVcenterPassword(SecureString vcenterPassword) {
		this.vcenterPassword = vcenterPassword;
	}
	public VCenterDiscoverySource getVcenter() {
		return vcenter;
	}
	public void setVcenter(VCenterDiscoverySource vcenter) {
		this.vcenter = vcenter;
	}
	public Credentials getLinuxCredentials() {
		return linuxCredentials;
	}
	public void setLinuxCredentials(Credentials linuxCredentials) {
		this.linuxCredentials = linuxCredentials;
	}
	public Credentials getWindowsCredentials() {
		return windowsCredentials;
	}
	public void setWindowsCredentials(Credentials windowsCredentials) {
		this.windowsCredentials = windowsCredentials;
	}
	public Activity getLastActivity() {
		return lastActivity;
	}
	public void setLastActivity(Activity lastActivity) {
		this.lastActivity = lastActivity;
	}
	public String getAzureAppTenantId() {
		return azureAppTenantId;
	}
	public void setAzureAppTenantId(String azureAppTenantId) {
		this.azureAppTenantId = azureAppTenantId;
	}
	public String getAzureAppClientId() {
		return azureAppClientId;
	}
	public void setAzureAppClientId(String azureAppClientId) {
		this.azureAppClientId = azureAppClientId;
	}
	public String getAzureAuthUserCode() {
		return azureAuthUserCode;
	}
	public void setAzureAuthUserCode(String azureAuthUserCode) {
		this.azureAuthUserCode = azureAuthUserCode;
	}
	public SecureString getAzureAuthDeviceCode() {
		return azureAuthDeviceCode;
	}
	public void setAzureAuthDeviceCode(SecureString azureAuthDeviceCode) {
		this.azureAuthDeviceCode = azureAuthDeviceCode;
	}
	public Date getAzureAuthCodeExpiresAt() {
		return azureAuthCodeExpiresAt;
	}
	public void setAzureAuthCodeExpiresAt(Date azureAuthCodeExpiresAt) {
		this.azureAuthCodeExpiresAt = azureAuthCodeExpiresAt;
	}
	public long getAzureAuthCodePollingIntervalMillis() {
		return azureAuthCodePollingIntervalMillis;
	}
	/**
	 * Takes a primitive, so this setter cannot store null; the field is null only when it was
	 * never set or a null column was loaded.
	 */
	public void setAzureAuthCodePollingIntervalMillis(long azureAuthCodePollingIntervalMillis) {
		this.azureAuthCodePollingIntervalMillis = azureAuthCodePollingIntervalMillis;
	}
	public String getAzureAuthCodeVerificationUrl() {
		return azureAuthCodeVerificationUrl;
	}
	public void setAzureAuthCodeVerificationUrl(String azureAuthCodeVerificationUrl) {
		this.azureAuthCodeVerificationUrl = azureAuthCodeVerificationUrl;
	}
	public AzureDeviceAuthStatus getAzureAuthStatus() {
		return azureAuthStatus;
	}
	public String getAzureAuthMessage() {
		return azureAuthMessage;
	}
	public AzureMigrationProjectLoadStatus getProjectLoadStatus() {
		return projectLoadStatus;
	}
	public void setProjectLoadStatus(AzureMigrationProjectLoadStatus projectLoadStatus) {
		this.projectLoadStatus = projectLoadStatus;
	}
	public Date getAzureAuthCodeIssuedAt() {
		return azureAuthCodeIssuedAt;
	}
	public void setAzureAuthCodeIssuedAt(Date azureAuthCodeIssuedAt) {
		this.azureAuthCodeIssuedAt = azureAuthCodeIssuedAt;
	}
	public void setProgress(AzureWorkflowProgress progress) {
		this.progress = progress;
	}
	public AzureWorkflowProgress getProgress() {
		return progress;
	}
	public String getAzureProxyUrl() {
		return azureProxyUrl;
	}
	public void setAzureProxyUrl(String azureProxyUrl) {
		this.azureProxyUrl = azureProxyUrl;
	}
	public String getAzureProxyUsername() {
		return azureProxyUsername;
	}
	public void setAzureProxyUsername(String azureProxyUsername) {
		this.azureProxyUsername = azureProxyUsername;
	}
	public SecureString getAzureProxyPassword() {
		return azureProxyPassword;
	}
	public void setAzureProxyPassword(SecureString azureProxyPassword) {
		this.azureProxyPassword = azureProxyPassword;
	}
	public String getAgentProxyUrl() {
		return agentProxyUrl;
	}
	public void setAgentProxyUrl(String agentProxyUrl) {
		this.agentProxyUrl = agentProxyUrl;
	}
	public String getAgentProxyUsername() {
		return agentProxyUsername;
	}
	public void setAgentProxyUsername(String agentProxyUsername) {
		this.agentProxyUsername = agentProxyUsername;
	}
	public SecureString getAgentProxyPassword() {
		return agentProxyPassword;
	}
	public void setAgentProxyPassword(SecureString agentProxyPassword) {
		this.agentProxyPassword = agentProxyPassword;
	}
	
	public AzureNetworkStatus getAzureNetworkStatus() {
		return azureNetworkStatus;
	}
	
	@Deprecated
	public void setAzureNetworkStatus(AzureNetworkStatus azureNetworkStatus) {
		this.azureNetworkStatus = azureNetworkStatus;
	}
	
	public String getAzureNetworkStatusMessage() {
		return azureNetworkStatusMessage;
	}
	
	@Deprecated
	public void setAzureNetworkStatusMessage(String azureNetworkStatusMessage) {
		this.azureNetworkStatusMessage = azureNetworkStatusMessage;
	}
	
	/**
	 * Sets both network fields in one call; the single-field setters above are deprecated.
	 */
	public void setAzureNetworkStatusAndMessage(AzureNetworkStatus status, String message) {
		this.azureNetworkStatus = status;
		this.azureNetworkStatusMessage = message;
	}
	
	public boolean isLoadingProjectsNow() {
		return loadingProjectsNow;
	}
	public void setLoadingProjectsNow(boolean loadingProjectsNow) {
		this.loadingProjectsNow = loadingProjectsNow;
	}
	public boolean isTestingNetworkForUserNow() {
		return testingNetworkForUserNow;
	}
	public void setTestingNetworkForUserNow(boolean testingNetworkForUserNow) {
		this.testingNetworkForUserNow = testingNetworkForUserNow;
	}
	public AzureAuthCodeProcessStatus getAuthCodeProcessStatus() {
		return authCodeProcessStatus;
	}
	public Date getPendingPopupSince() {
		return pendingPopupSince;
	}
	public String getPopupInteractionId() {
		return popupInteractionId;
	}
}
