/*
 * Persists one managed computer for patch governance and tracks what changed on it. Its setters
 * record previous values under the string keys declared below, and the change data is read back
 * through getChanges. Group membership is held as ComputerToGroupStatus rows in the groups set.
 * Every membership edit goes through a lazily built ChangeAwareSetDelegator over that set, and
 * calculateGroupStatus folds the per-group statuses into the single groupStatus column. The
 * maintenance window and suspension setters also demand a non-null PgComputerHelper argument.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.nexpose.entities.NexposeComputerCompliance;
import com.branovia.management.tenable.entities.jpa.TenableScComputerCompliance;
import com.branovia.model.ChangeAwareEntity;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.listeners.PgComputerEntityListener;
import com.branovia.patchgovernance.services.PgComputerHelper;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.changeaware.ChangeAwareSetDelegator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Ids come from a sequence with an allocation size of 500, so the persistence provider reserves
 * 500 ids per round trip and gaps in the id column are expected.
 */
@Entity
@Table(name = "PG_COMPUTER")
@EntityListeners(PgComputerEntityListener.class)
@SequenceGenerator(name = "PG_COMPUTER_SEQ", allocationSize = 500)
public class PgComputer extends ChangeAwareEntity {

	/**
	 * Change key under which setMaintenanceWindow records the window that was set before.
	 */
	public static final String PROPERTY_MW = "maintenanceWindow";
	
	/**
	 * Change key passed to the ChangeAwareSetDelegator that wraps the groups set.
	 */
	public static final String PROPERTY_GROUP = "group"; 
	
	public static final String FORCE_COMPLIANCE_CALC = "forceComplianceCalc"; 
	
	/**
	 * Change key under which setComputerManagement records the previous management mode.
	 */
	public static final String PROPERTY_MANAGED = "computerManagement";
	
	/**
	 * Change key used by setDiscoverySource and read back by getChangedDiscoverySource.
	 */
	public static final String PROPERTY_DISCOVERY_SOURCE = "discoverySource";
	
	/**
	 * Change key under which setSuspension records the previous suspension.
	 */
	public static final String SUSPENSION = "suspension";

	@Id
	@GeneratedValue(generator = "PG_COMPUTER_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	/**
	 * Persisting this computer also persists a new endpoint server, because of the cascade. Its
	 * name is the first fallback for endpointName.
	 */
	@OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.PERSIST)
	@JoinColumn(name = "ENDPOINT_SERVER_ID" )
	private EndpointServer endpointServer;
	
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "MAINTENANCE_WINDOW_ID")
    private MaintenanceWindow maintenanceWindow;

    @OneToOne(fetch = FetchType.EAGER, cascade = { CascadeType.PERSIST, CascadeType.MERGE })
    @JoinColumn(name = "NEXPOSE_COMPLIANCE_ID")
    private NexposeComputerCompliance nexposeComputerCompliance;

    @Column(name = "UID")
	private String uid;
    
	@Column(name = "EXTERNAL_ID")
	private String externalId;

	@Column(name = "FULL_DOMAIN_NAME")
	private String fullDomainName;
	
	@Column(name = "IP_ADDRESS")
	private String ipAddress;

	@Column(name = "OS_FAMILY")
    @Enumerated(EnumType.STRING)
	private OsFamily osFamily;
    
    @Column(name = "OS_NAME")
	@Enumerated(EnumType.STRING)
    private OsName osName;

	@Column(name = "OS_ARCHITECTURE")
    @Enumerated(EnumType.STRING)
	private OsArchitecture osArchitecture = OsArchitecture.UNKNOWN;
	
    @Column(name = "OS_FULL_NAME")
    private String osFullName;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "DISCOVERY_SOURCE_ID")
	private DiscoverySource discoverySource;
	
	@Column(name = "LAST_SYNC_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastSyncTime;
	

	@Column(name = "LAST_SYNC_RESULT")
	private String lastSyncResult;

	@Column(name = "LAST_REPORTED_STATUS_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastReportedStatusTime;

	@Column(name = "LAST_REPORTED_INVENTORY_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastReportedInventoryTime;
	
	@Column(name = "ASSET_ID")
    private Long assetId;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "PG_COMPUTER_TO_PACKAGE", joinColumns = @JoinColumn(name = "COMPUTER_ID"),
            inverseJoinColumns = @JoinColumn(name = "PACKAGE_ID"))
	private Set<ComputerPackage> packages;
	
	/**
	 * Defaults to false for new rows, and getDeleted also reads a stored null as false.
	 */
	@Column(name = "DELETED")
	private Boolean deleted = false;
	
	/**
	 * Inverse side owned by ComputerSuspension.computer. Orphan removal deletes the suspension row
	 * once it is detached from this computer.
	 */
	@OneToOne(fetch = FetchType.LAZY, mappedBy = "computer", orphanRemoval = true)
	private ComputerSuspension suspension;
	
	@OneToMany(mappedBy = "computer", fetch = FetchType.LAZY)
	private List<ComputerUpdateStatus> updateStatuses;
	

    @Column(name = "MANAGED_BY")
    @Enumerated(EnumType.STRING)
    private ComputerManagement computerManagement = ComputerManagement.MANAGED;
    

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "PG_COMPUTER_TO_VULN_PARSER", joinColumns = @JoinColumn(name = "COMP_ID"),
            inverseJoinColumns = @JoinColumn(name = "PARSER_ID"))
    private Set<PgVulnerabilityParser> parsers;
    
    /**
     * Never null after setEndpointName or setEndpointServer, because suggestEPName falls back to
     * an empty string.
     */
    @Column(name = "EP_NAME")
    private String endpointName;
    
    @Getter
    @Column(name = "POWERSHELL_SUPPORTED")
    private Boolean powerShellVersionSupported = true;
    
    @Column(name = "MAINTENANCE_WINDOW_REQUIRED_CACHED")
    private Boolean maintenanceWindowRequiredCached = Boolean.FALSE;
    
    @Column(name = "AWAITING_MAINTENANCE_WINDOW_CACHED")
    private Boolean awaitingMaintenanceWindowCached = Boolean.FALSE;
    
    @Getter
    @Setter
    @Column(name = "MAINTENANCE_WINDOW_EXPIRED_CACHED")
    private Boolean maintenanceWindowExpiredCached = Boolean.FALSE;
    
    @Getter
    @Setter
    @Column(name = "LOW_DISK_SPACE_CACHED")
    private Boolean lowDiskSpaceCached = Boolean.FALSE;
    
    @Getter
    @Setter
    @Column(name = "MAINTENANCE_WINDOW_TIMEOUT")
    private Boolean maintenanceWindowTimeout = Boolean.FALSE;
    
    
    /*
     * The value TRUE means that the computer has no maintenance window.
     */
    @Column(name = "MW_NO_ENTRY")
    private Boolean maintenanceWindowNoEntry = Boolean.TRUE;
        
    @Getter
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EP_READINESS_ID")
    @NotFound(action = NotFoundAction.IGNORE)
    private EndpointReadiness patchingReadiness;
    
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TENABLE_SC_COMPLIANCE_ID")
    private TenableScComputerCompliance tenableScComputerCompliance;
    
    // incremented by incrementDependencyChangeCounter()
    @Column(name = "COMPONENT_CHANGED_CNT")
    @Getter
    @Setter
    private Long componentChangedCnt = 0L;
    
    @Column(name = "GROUP_STATUS")
    @Enumerated(EnumType.STRING)
    @Getter
    private GroupStatus groupStatus;

    /**
     * Owning collection of the group membership rows. Cascade ALL with orphanRemoval means a row
     * removed from this set is deleted with the computer's next flush.
     */
    @OneToMany(mappedBy = "computer", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ComputerToGroupStatus> groups = new HashSet<>();    
    
    @Column(name = "WSUS_UID")
    @Getter
    private String wsusUid;
    
    @Column(name = "WSUS_TARGETING")
    @Enumerated(EnumType.STRING)
    @Getter
    private WsusTargeting wsusTargeting;
    
    
	public Boolean getAwaitingMaintenanceWindowCached() {
        return awaitingMaintenanceWindowCached;
	}
	
    

	public PgComputer setAwaitingMaintenanceWindowCached(Boolean awaitingMaintenanceWindow) {
        this.awaitingMaintenanceWindowCached = awaitingMaintenanceWindow;
        return this;
    }


    /**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the endpoint server entity
	 */
	public EndpointServer getEndpointServer() {
		return endpointServer;
	}

	/**
	 * Reassigning the server also re-derives endpointName from the new server and ignores any name
	 * set earlier by hand.
	 */
	public PgComputer setEndpointServer(EndpointServer endpointServer) {
		this.endpointServer = endpointServer;

		// Passing null forces the whole fallback chain: server name, then domain name, then IP
		// address, then an empty string.
		String endpointName = suggestEPName(null);
		// The call cannot hit a null pointer, because suggestEPName never returns null.
		if (!endpointName.equals(this.endpointName)) {
			setEndpointName(endpointName);
		}

		return this;
	}

	public Boolean getMaintenanceWindowRequiredCached() {
		return maintenanceWindowRequiredCached;
	}

	public PgComputer setMaintenanceWindowRequiredCached(Boolean maintenanceWindowRequiredCached) {
		this.maintenanceWindowRequiredCached = maintenanceWindowRequiredCached;
		return this;
	}

	public String getEndpointName() {
		return endpointName;
	}

	/**
	 * Setter, which use fallbacks to EndpointServer name and IP address fields values
	 * @param endpointName
	 * @return {@link PgComputer} current instance
	 */
    public PgComputer setEndpointName(String endpointName) {
        // use same method as by suggestEPName
        this.endpointName = suggestEPName(endpointName);
        return this;
    }
    
    /**
     * A non-null argument is returned unchanged, including an empty string. A null argument is
     * replaced by the first non-null of the server name, fullDomainName, ipAddress and "". For
     * example, with no server, no domain name and ipAddress set, the IP string becomes the name.
     */
    public String suggestEPName(String endpointName) {
        if (endpointName == null) {
            if (endpointServer != null) {
                endpointName = endpointServer.getName();
            }
            if (endpointName == null) {
                // The domain name is preferred over the IP address, and the IP is used only when
                // the domain name is null.
                endpointName = fullDomainName == null ? ipAddress : fullDomainName;
            }
            if (endpointName == null) {
                // must not be null
                endpointName = "";
            }
        }
        return endpointName;
    }
    

	public String getUid() {
		return uid;
	}

	public PgComputer setUid(String uid) {
		this.uid = uid;
		return this;
	}

    public String getFullDomainName() {
        return fullDomainName;
    }

    public PgComputer setFullDomainName(String fullDomainName) {
		this.fullDomainName = fullDomainName;
		return this;
	}

	public String getIpAddress() { 
		return ipAddress;
	}

    public PgComputer setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
		return this;
	}

    public OsFamily getOsFamily() {
		return osFamily;
	}

    public PgComputer setOsFamily(OsFamily osFamily) {
		this.osFamily = osFamily;
		return this;
	}
    
	public OsName getOsName() {
		return osName;
	}

	public PgComputer setOsName(OsName osName) {
		this.osName = osName;
		return this;
	}
	
	public OsArchitecture getOsArchitecture() {
		return osArchitecture;
	}

	public PgComputer setOsArchitecture(OsArchitecture osArchitecture) {
		this.osArchitecture = osArchitecture;
		return this;
	}

	/**
	 * Returns a new read-only snapshot built from the membership rows. Changes to the returned set
	 * do not reach the entity, so use addGroup or setGroups instead.
	 */
	public Set<ComputerGroup> getGroups() {
	    return Collections.unmodifiableSet(getChangeAwareGroupStatusSet().stream()
                .map(c2g -> c2g.getGroup()).collect(Collectors.toSet()));
	}

	public PgComputer setGroups(Collection<ComputerGroup> groups) {
	    return setGroups(groups, null);
	}
	
	/**
	 * Use to replace previous groups with new ones, having same status
	 * @param groups
	 * @param groupStatus
	 * @return current {@link PgComputer} instance
	 */
	public PgComputer setGroups(Collection<ComputerGroup> groups, GroupStatus groupStatus) {
	    setGroupStatuses(groups.stream().map(g -> createStatusForGroup(g, groupStatus)).collect(Collectors.toSet()));
	    return this;
	}

    public DiscoverySource getDiscoverySource() {
		return discoverySource;
	}

	public PgComputer setDiscoverySource(DiscoverySource discoverySource) {
	    // An unchanged source records no change, so getChangedDiscoverySource keeps returning the
	    // value from any earlier real change.
	    if (Objects.equals(this.discoverySource, discoverySource)) {
	        return this;
	    }
	    // The old value must be recorded before the field is overwritten, because that old value
	    // is what getChangedDiscoverySource later reads.
	    setChange(PROPERTY_DISCOVERY_SOURCE, this.discoverySource);
		this.discoverySource = discoverySource;
		return this;
	}
	
    /**
     * Returns the source held in getChanges under the discovery source key, or null if no change
     * map exists or no source change was recorded.
     */
    public DiscoverySource getChangedDiscoverySource() {
        Map<String,Object> changes = getChanges();
        return changes != null ? (DiscoverySource)changes.get(PROPERTY_DISCOVERY_SOURCE) : null;
    }

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public PgComputer setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
		return this;
	}

	public String getLastSyncResult() {
		return lastSyncResult;
	}

	public PgComputer setLastSyncResult(String lastSyncResult) {
		this.lastSyncResult = lastSyncResult;
		return this;
	}

	public Date getLastReportedStatusTime() {
		return lastReportedStatusTime;
	}

	public PgComputer setLastReportedStatusTime(Date lastReportedStatusTime) {
		this.lastReportedStatusTime = lastReportedStatusTime;
		return this;
	}

    public Date getLastReportedInventoryTime() {
        return lastReportedInventoryTime;
    }

    public PgComputer setLastReportedInventoryTime(Date lastReportedInventoryTime) {
        this.lastReportedInventoryTime = lastReportedInventoryTime;
        return this;
    }
    

	/**
	 * @return the osFullName
	 */
    public String getOsFullName() {
        return osFullName;
    }

	/**
	 * @param osFullName the osFullName to set
	 */
    public PgComputer setOsFullName(String osFullName) {
		this.osFullName = osFullName;
		return this;
	}
    
    
	public NexposeComputerCompliance getNexposeComputerCompliance() {
        return nexposeComputerCompliance;
    }

    public void setNexposeComputerCompliance(NexposeComputerCompliance nexposeComputerCompliance) {
        this.nexposeComputerCompliance = nexposeComputerCompliance;
    }
	
	@Override
	public boolean equals(Object o) {
		// Two computers are equal only when the parent's equality holds and their uids match. Two
		// null uids count as matching.
		if (this == o)
			return true;
		if (!(o instanceof PgComputer))
			return false;
		if (!super.equals(o))
			return false;
		PgComputer computer = (PgComputer) o;
		return Objects.equals(uid, computer.uid);
	}

	@Override
	public int hashCode() {
		// Uses the same inputs as equals, so equal computers always produce the same hash.
		return Objects.hash(super.hashCode(), uid);
	}

	/**
	 * @return the externalId
	 */
	public String getExternalId() {
		return externalId;
	}

	/**
	 * @param externalId the externalId to set
	 */
	public PgComputer setExternalId(String externalId) {
		this.externalId = externalId;
		return this;
	}

	/**
	 * @return the maintenanceWindow
	 */
	public MaintenanceWindow getMaintenanceWindow() {
		return maintenanceWindow;
	}

	/**
	 * Method is available only from {@link PgComputerHelper}
	 * @param maintenanceWindow the maintenanceWindow to set
	 * @return current {@link PgComputer} instance 
	 */
	public PgComputer setMaintenanceWindow(MaintenanceWindow maintenanceWindow, PgComputerHelper caller) {
	    // Throws IllegalArgumentException when no helper is passed. The helper serves only as a
	    // non-null marker.
	    checkCaller(caller);
	    // Uses equals, so a different but equal window instance is treated as no change.
	    if (Objects.equals(this.maintenanceWindow, maintenanceWindow)) {
	        return this;
	    }
	    setChange(PROPERTY_MW, this.maintenanceWindow);
		this.maintenanceWindow = maintenanceWindow;
		return this;
	}

	/**
	 * @return the packages
	 */
	public Set<ComputerPackage> getPackages() {
		return packages;
	}

	/**
	 * @param packages the packages to set
	 */
	public PgComputer setPackages(Set<ComputerPackage> packages) {
		this.packages = packages;
		return this;
	}
	
	/**
	 * Assigns the new empty set to the field, so packages added to the returned set stay on the
	 * entity.
	 */
	public Set<ComputerPackage> getPackagesEmptyIfNull(){
		if(this.packages==null) {
			this.packages = new HashSet<>();
		}
		return this.packages;
	}

	public Long getAssetId() {
		return assetId;
	}

	public PgComputer setAssetId(Long assetId) {
		this.assetId = assetId;
		return this;
	}

	public ComputerSuspension getSuspension() {
        return suspension;
    }

	/**
	 * Method is available only from {@link PgComputerHelper}
	 */
    public PgComputer setSuspension(ComputerSuspension suspension, PgComputerHelper caller) {
        checkCaller(caller);
        // Compares references, not equals, so any different suspension instance counts as a
        // change.
        if (this.suspension != suspension) {
            setChange(SUSPENSION, this.suspension);
            this.suspension = suspension;
        }
        return this;
    }

    /**
	 * @return the updateStatuses
	 */
	public List<ComputerUpdateStatus> getUpdateStatuses() {
		// Creates the list lazily and keeps it on the field, so callers can add to the result
		// directly.
		if(this.updateStatuses==null) {
			updateStatuses = new LinkedList<>();
		}
		return updateStatuses;
	}

	/**
	 * @param updateStatuses the updateStatuses to set
	 */
	public PgComputer setUpdateStatuses(List<ComputerUpdateStatus> updateStatuses) {
		this.updateStatuses = updateStatuses;
		return this;
	}
	
	public Boolean getDeleted() {
		return this.deleted == null ? Boolean.FALSE : this.deleted;
	}

	public PgComputer setDeleted(Boolean deleted) {
		this.deleted = deleted;
		return this;
	}
	
	/**
	 * Returns whether computer is managed on package level or not.
	 * @return true if computers OS is of centos, ubuntu or debian type. 
	 */
	public boolean managedOnPackageLevel() {
		// A null OS name counts as not managed at package level. Otherwise the OS must be of
		// CentOS, Ubuntu or Debian type.
		OsName osName = this.getOsName();
		if(osName==null) {
			return false;
		}
		return osName.isOfOsType(OsName.LINUX_CENTOS) || osName.isOfOsType(OsName.LINUX_UBUNTU) || osName.isOfOsType(OsName.LINUX_DEBIAN);
	}
	

	
	/**
	 * Returns whether computer is managed on patch level or not. 
	 * @return true if OsName is not null and is NOT CentOS. 
	 */
	public boolean managedOnPatchLevel() {							
		OsName osName = this.getOsName();
		if(osName==null) {
			return false;
		}
		// Any known OS that is not of CentOS type passes, so an Ubuntu or Debian name can satisfy
		// both this check and managedOnPackageLevel.
		return !osName.isOfOsType(OsName.LINUX_CENTOS);
	}
	
	public boolean isSuspended() {
        // Both bounds are exclusive and both dates must be set. A suspension that starts exactly
        // now, or has no end date, does not count as active.
        Date now = new Date();
        ComputerSuspension suspension = this.getSuspension();
        return suspension != null && suspension.getFromDate() != null && suspension.getToDate() != null
                && now.after(suspension.getFromDate()) && now.before(suspension.getToDate());
    }
	
	public List<String> getIps() {
		if (StringUtils.isBlank(ipAddress)) {
			return Collections.emptyList();
		}
		// StringUtils.split drops empty tokens but does not trim them, so "a,,b" gives [a, b] and
		// "a, b" gives [a, " b"]. The returned list has a fixed size.
		return Arrays.asList(StringUtils.split(ipAddress, ','));
	}
	
	public String getIpsFromEpOrOwn() {
		if (endpointServer != null) {
			// Joins the server's addresses with commas, so the result has the same format as the
			// ipAddress field.
			return String.join(",", endpointServer.getIps());
		} else {
			return getIpAddress();
		}
	}

	@Override
	public String toString() {
		return "PgComputer{" + "id=" + getId() + ",UID=" + getUid() + ",fullDomainName=" + getFullDomainName() + ",endpointServer=" + getEndpointServer() + "}";
	}

    public ComputerManagement getComputerManagement() {
        return computerManagement;
    }

    /**
     * @param computerManagement
     * @return current {@link PgComputer} instance
     */
    public PgComputer setComputerManagement(ComputerManagement computerManagement) {
        // Compares by reference, which for enum constants is the same as equality. The old mode is
        // recorded only when it actually changes.
        if (this.computerManagement != computerManagement) {
            setChange(PROPERTY_MANAGED, this.computerManagement);
            this.computerManagement = computerManagement;
        }
        return this;
    }
    
    

	/**
	 * @return the parsers
	 */
	public Set<PgVulnerabilityParser> getParsers() {
		return parsers;
	}

	/**
	 * @param parsers the parsers to set
	 */
	public void setParsers(Set<PgVulnerabilityParser> parsers) {
		this.parsers = parsers;
	}

   /**
     * @param powerShellVersionSupported the powerShellVersionSupported to set
     */
    public void setPowerShellVersionSupported(Boolean powerShellVersionSupported) {
        // A null input is stored as false, not as the field's default of true.
        this.powerShellVersionSupported = powerShellVersionSupported == null ? Boolean.FALSE : powerShellVersionSupported;
    }

    public Boolean getMaintenanceWindowNoEntry() {
        return maintenanceWindowNoEntry;
    }

    public PgComputer setMaintenanceWindowNoEntry(Boolean maintenanceWindowNoEntry) {
        this.maintenanceWindowNoEntry = maintenanceWindowNoEntry;
        return this;
    }
    
    public PgComputer setPatchingReadiness(EndpointReadiness patchingReadiness) {
        this.patchingReadiness = patchingReadiness;
        return this;
    }

    
    public PgComputer addGroup(ComputerGroup computerGroup) {
        if(computerGroup!=null) {
            // Goes through the change-aware wrapper so the addition is tracked under the group
            // key. The new row has no status until calculateGroupStatus or a status setter fills
            // it in.
            getChangeAwareGroupStatusSet().add(createStatusForGroup(computerGroup, null));
        }
        return this;
    }

    public PgComputer removeGroup(ComputerGroup group) {
        if(group!=null) {
            // Removal builds a new row for the group, so it depends on ComputerToGroupStatus
            // equality to match the row already in the set.
            getChangeAwareGroupStatusSet().remove(createStatusForGroup(group, null));        
        }
        return this;
    }
    
    private void checkCaller( PgComputerHelper caller) {
        if (caller == null) {
            throw new IllegalArgumentException("This method can be used only from a PgComputerHelper");
        }
    }
    
    public TenableScComputerCompliance getTenableScComputerCompliance() {
        return tenableScComputerCompliance;
    }
    
    public PgComputer setTenableScComputerCompliance(TenableScComputerCompliance tenableScComputerCompliance) {
        this.tenableScComputerCompliance = tenableScComputerCompliance;
        return this;
    }

    public PgComputer setGroupStatus(GroupStatus groupStatus) {
        this.groupStatus = groupStatus;
        return this;
    }

    public void incrementDependencyChangeCounter() {
        // Increments the counter in memory only. The new value reaches the database when the
        // entity is flushed.
        componentChangedCnt++;
    }
    
    public Set<ComputerToGroupStatus> getGroupStatuses() {
        return getChangeAwareGroupStatusSet();
    }

    public PgComputer setGroupStatuses(Set<ComputerToGroupStatus> groupStatuses) {
        // Skips the case where the wrapper itself is passed in, since calling retainAll on a set
        // with itself as argument would do nothing useful.
        if(changeAwareGroupStatusSet!=groupStatuses) {
            ChangeAwareSetDelegator<ComputerToGroupStatus> changeAwareGroupList = getChangeAwareGroupStatusSet();
            // Status values are copied onto the existing rows first, so rows that survive keep
            // their original objects and only get the new status.
            updateStatusesFrom(groupStatuses);
            // Adding before retaining yields exactly the input set. For example, current {A, C}
            // and input {A with UPDATING, B} leave the existing A row set to UPDATING, add B and
            // drop C, assuming the set treats rows as equal as described above.
            changeAwareGroupList.addAll(groupStatuses);
            changeAwareGroupList.retainAll(groupStatuses);
        }
        return this;
    }

    /**
     * Update source collection, to ensure that old status objects will be used.
     * @param groupStatuses
     */
    private void updateStatusesFrom(Set<ComputerToGroupStatus> groupStatuses) {
        // Only groups that are already members and that have a non-null input status change an
        // existing row. New groups are handled by the following addAll.
        for(ComputerToGroupStatus inputC2gStatus : groupStatuses) {
            ComputerToGroupStatus persisted = this.getToGroupStatusEntity(inputC2gStatus.getGroup());
            if(persisted!=null && inputC2gStatus.getStatus()!=null) {
                persisted.setStatus(inputC2gStatus.getStatus());
            }
        }
    }

    /**
     * Returns null both when the computer is not in the group and when its row has no status yet.
     */
    public GroupStatus getComputerToGroupStatus(ComputerGroup group) {
        ComputerToGroupStatus c2gStatus = getToGroupStatusEntity(group);
        return c2gStatus==null ? null : c2gStatus.getStatus();
    }

    public PgComputer setComputerToGroupStatus(ComputerGroup group, GroupStatus status) {
        ComputerToGroupStatus c2gStatus = getToGroupStatusEntity(group);
        if(c2gStatus!=null) {
            c2gStatus.setStatus(status);
        }
        // Recalculation runs even when the group is not a member, so initComputerGroupStatus can
        // still change other rows.
        calculateGroupStatus();
        return this;
    }

    public PgComputer calculateGroupStatus() {
        // First normalises every row through initComputerGroupStatus, then folds the statuses
        // pairwise with GroupStatus.byPriority starting from null. A computer with no groups
        // therefore ends with a null groupStatus.
        setGroupStatus(groups.stream().peek(this::initComputerGroupStatus).map(ComputerToGroupStatus::getStatus)
                .reduce(null, (s1, s2) -> GroupStatus.byPriority(s1, s2)));
        return this;
    }

    private ComputerToGroupStatus getToGroupStatusEntity(ComputerGroup group) {
        // Scans the raw groups set, not the wrapper, and returns the first row whose group equals
        // the argument, or null.
        return groups.stream().filter(c2g -> c2g.getGroup().equals(group)).findFirst().orElse(null);
    }

    private void initComputerGroupStatus(ComputerToGroupStatus c2gs) {
        ComputerGroup group = c2gs.getGroup();
        // External groups, other than the one named "Unassigned Computers", keep their own
        // per-computer status and only get UPDATING when none is set. Internal groups and that
        // named group always copy the group's own status.
        if (group.getSource() != ComputerGroupSource.INTERNAL 
                && !group.getName().equals("Unassigned Computers")) {
            if (c2gs.getStatus() == null) {
                c2gs.setStatus(GroupStatus.UPDATING);
            }
        } else if(c2gs.getStatus()!=group.getStatus()) {
            c2gs.setStatus(group.getStatus());
        }
    }
    
    /**
     * Not persisted. It wraps the persisted groups set so that membership edits are recorded as
     * changes under the group key.
     */
    @Transient
    private ChangeAwareSetDelegator<ComputerToGroupStatus> changeAwareGroupStatusSet;
    
    private ChangeAwareSetDelegator<ComputerToGroupStatus> getChangeAwareGroupStatusSet(){
        if(changeAwareGroupStatusSet==null) {
            // Built on first use from the current groups set. That set is initialised at field
            // declaration, so the wrapper starts with a non-null backing set.
            changeAwareGroupStatusSet = new ChangeAwareSetDelegator<ComputerToGroupStatus>(
                    PROPERTY_GROUP, this, groups);
        }
        return changeAwareGroupStatusSet;
    }

    public PgComputer addGroups(Collection<ComputerGroup> groupsToAdd) {
        // All new rows start with a null status. Groups that are already members are handled by
        // the wrapper's addAll and its set semantics.
        getChangeAwareGroupStatusSet().addAll(groupsToAdd.stream()
                .map(g -> createStatusForGroup(g, null)).collect(Collectors.toList()));
        return this;
    }

    public PgComputer removeGroups(Collection<ComputerGroup> groupsToRemove) {
        getChangeAwareGroupStatusSet().removeAll(groupsToRemove.stream()
                .map(g -> createStatusForGroup(g, null)).collect(Collectors.toList()));
        return this;
    }

    private ComputerToGroupStatus createStatusForGroup(ComputerGroup group, GroupStatus groupStatus) {
        // Ties the new row to this computer, so the inverse mappedBy side matches the owning
        // collection.
        return new ComputerToGroupStatus(this, group).setStatus(groupStatus);
    }

    public PgComputer setWsusUid(String wsusUid) {
        this.wsusUid = wsusUid;
        return this;
    }

    public PgComputer setWsusTargeting(WsusTargeting wsusTargeting) {
        this.wsusTargeting = wsusTargeting;
        return this;
    }

    public static final String NULL_WSUS_UID = "00000000-0000-0000-0000-000000000000";
    /**
     * True only when a discovery source is set and its type is WSUS.
     */
    public boolean ofWsusDiscoverySource() {
        DiscoverySource ds = getDiscoverySource();
        return ds != null && ds.getType() == DiscoverySourceType.WSUS;
    }
    
    public ComputerGroup getGroup(SavedFilter savedFilter) {
        // Matches the group whose saved filter is the same identifiable as the argument. Any one
        // match is returned, or null when there is none.
        Optional<ComputerToGroupStatus> groupStatus =
                getChangeAwareGroupStatusSet().stream().filter(gs -> isSameIdentifiable(gs.getGroup().getSavedFilter(), savedFilter))
                .findAny();
        return groupStatus.isPresent() ? groupStatus.get().getGroup() : null;       
    }
    
    public boolean ofPrimaryWsus() {
        return ofPrimaryWsus(getWsusUid());
    }
    
    public static boolean ofPrimaryWsus(String wsusUid) {
        // A computer with no WSUS uid, or with the NULL_WSUS_UID constant, belongs to the primary
        // WSUS. Any other uid does not.
        return wsusUid == null || PgComputer.NULL_WSUS_UID.equals(wsusUid);        
    }
    
}
