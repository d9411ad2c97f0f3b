/*
 * Stores one endpoint's patching readiness: the raw values probed on it (subscription, PS version
 * and policy, WSUS settings, update service reachability), a status for each criterion, an overall
 * status, a ratio and timestamps. Most setters are package-private and chainable, so only code in
 * this package fills in the probes and criteria. The overall status, ratio and timestamps have
 * public setters. The grouping methods return criterion statuses as arrays, and
 * calculateReadinessRatio turns any such array into a 0 to 100 percentage. That percentage is kept
 * only once it is passed to setReadinessRatio.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.BaseEntity;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Formula;

/**
 *
 * This entity reflects the readiness status of the Endpoint with respect to the patching criteria
 * such as:
 * - Security Advisories
 * - Packages
 * - Repositories
 *
 * Contains a lazily loaded list of the endpoint's repositories.
 *
 */

@Entity
@Table(name="PG_ENDPOINT_READINESS")
public class EndpointReadiness extends BaseEntity{

    /**
     * The key is the endpoint id itself, with no generator, so setEndpointId must be called before
     * the entity is persisted.
     */
    @Id
    @Column(name="ENDPOINT_ID")
    private Long id;
    
    /**
     * This is the inverse side: the join is owned by PgComputer's patchingReadiness field, and
     * this class offers no setter for it.
     */
    @OneToOne(mappedBy = "patchingReadiness")
    private PgComputer computer;

    /**
     * The probed values are boxed types, so any of them may be null when it was never set.
     */
    @Column(name="HAS_SUBSCRIPTION")
    private Boolean hasSubscription;

    @Column(name="PS_VERSION")
    private Integer psVersion;

    @Column(name="PS_EXEC_POLICY")
    private String psExecPolicy;

    @Column(name="WSUS_AUTOMATIC_UPDATES")
    private Boolean wsusAutomaticUpdates;

    @Column(name="HAS_UPDATE_SERVICE_LOCATION")
    private Boolean hasUpdateServiceLocation;

    @Column(name="WSUS_URL")
    private String wsusUrl;

    @Column(name="CAN_REACH_MICROSOFT_UPDATE")
    private Boolean canReachMicrosoftUpdate;

    @Column(name="HAS_MICROSOFT_UPDATE_SERVICE")
    private Boolean hasMicrosoftUpdateService;

    /**
     * Each criterion status is stored as the enum constant's name, so renaming a
     * ReadinessCriteriaStatus constant makes existing rows unreadable.
     */
    @Column(name="CONNECTOR_READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus connectorReady;
    
    @Column(name="ADVISORIES_READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus advisoriesReady;
    
    @Column(name="PACKAGES_READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus packagesReady;
    
    @Column(name="REPOSITORY_READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus repositoryReady;
    
    @Column(name="SUBSCRIPTION_READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus subscriptionReady;
    
    @Column(name="PS_VERSION_READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus psVersionReady;

    @Column(name="PS_POLICY_READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus psPolicyReady;
    
    @Column(name="WUA_COMMUNICATION_READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus wuaCommunicationReady;
    
    @Column(name="WSUS_AUTOMATIC_UPDATES_READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus wsusAutomaticUpdatesReady;

    /**
     * The overall status is stored separately, and nothing in this class derives it from the
     * individual criteria.
     */
    @Column(name="READY")
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus ready;

    @Column(name="LAST_TIME_READY")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTimeReady;

    /**
     * Hibernate computes this read-only value in SQL from the READY column: UNKNOWN is 0,
     * NOT_READY is 1, READY is 2, and null or anything else is -1. The literals must match the
     * enum names written by the READY mapping, and the field has no accessor in this class.
     */
    @Formula("case ready when 'UNKNOWN' then 0 when 'NOT_READY' then 1 when 'READY' then 2 else -1 end")
    private int readySortable;
    
    /**
     * A primitive, so a new instance starts at 0; values coming from calculateReadinessRatio lie
     * between 0 and 100.
     */
    @Column(name = "READINESS_RATIO")
    private short readinessRatio;
    
    @Column(name="LAST_TIME_TESTED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTimeTested;

    /**
     * The list holds the PG_ENDPOINT_REPO rows whose ENDPOINT_ID equals this id, loaded only on
     * first access. Touching it after the persistence session has closed fails with Hibernate's
     * lazy initialization error unless it was already loaded.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "ENDPOINT_ID")
    private List<EndpointRepository> repositories;

    public Long getId() {
    	return id;
    }
    

    /**
     * Returns the same id field as getId.
     */
    public Long getEndpointId() {
        return id;
    }

    EndpointReadiness setEndpointId(Long endpointId) {
        this.id = endpointId;
        return this;
    }

    public Boolean getHasSubscription() {
        return hasSubscription;
    }

    EndpointReadiness setHasSubscription(Boolean hasSubscription) {
        this.hasSubscription = hasSubscription;
        return this;
    }

    public Integer getPsVersion() {
        return psVersion;
    }

    EndpointReadiness setPsVersion(Integer psVersion) {
        this.psVersion = psVersion;
        return this;
    }

    public String getPsExecPolicy() {
        return psExecPolicy;
    }

    EndpointReadiness setPsExecPolicy(String psExecPolicy) {
        this.psExecPolicy = psExecPolicy;
        return this;
    }

    public Boolean getWsusAutomaticUpdates() {
        return wsusAutomaticUpdates;
    }

    EndpointReadiness setWsusAutomaticUpdates(Boolean wsusAutomaticUpdates) {
        this.wsusAutomaticUpdates = wsusAutomaticUpdates;
        return this;
    }

    public Boolean getHasUpdateServiceLocation() {
        return hasUpdateServiceLocation;
    }

    EndpointReadiness setHasUpdateServiceLocation(Boolean hasUpdateServiceLocation) {
        this.hasUpdateServiceLocation = hasUpdateServiceLocation;
        return this;
    }

    public String getWsusUrl() {
        return wsusUrl;
    }

    EndpointReadiness setWsusUrl(String wsusUrl) {
        this.wsusUrl = wsusUrl;
        return this;
    }

    public Boolean getCanReachMicrosoftUpdate() {
        return canReachMicrosoftUpdate;
    }

    /**
     * This setter and setHasMicrosoftUpdateService are public and return void, so unlike the
     * others here they cannot be chained.
     */
    public void setCanReachMicrosoftUpdate(Boolean canReachMicrosoftUpdate) {
        this.canReachMicrosoftUpdate = canReachMicrosoftUpdate;
    }

    public Boolean getHasMicrosoftUpdateService() {
        return hasMicrosoftUpdateService;
    }

    public void setHasMicrosoftUpdateService(Boolean hasMicrosoftUpdateService) {
        this.hasMicrosoftUpdateService = hasMicrosoftUpdateService;
    }

    public ReadinessCriteriaStatus getConnectorReady() {
        return connectorReady;
    }

    EndpointReadiness setConnectorReady(ReadinessCriteriaStatus connectorReady) {
        this.connectorReady = connectorReady;
        return this;
    }

    public ReadinessCriteriaStatus getAdvisoriesReady() {
		return advisoriesReady;
	}

    EndpointReadiness setAdvisoriesReady(ReadinessCriteriaStatus advisoriesReady) {
		this.advisoriesReady = advisoriesReady;
		return this;
	}
    
    public ReadinessCriteriaStatus getPackagesReady() {
		return packagesReady;
	}

    EndpointReadiness setPackagesReady(ReadinessCriteriaStatus packagesReady) {
		this.packagesReady = packagesReady;
		return this;
	}

    public ReadinessCriteriaStatus getRepositoryReady() {
		return repositoryReady;
	}

    EndpointReadiness setRepositoryReady(ReadinessCriteriaStatus repositoryReady) {
		this.repositoryReady = repositoryReady;
		return this;
	}

    public ReadinessCriteriaStatus getSubscriptionReady() {
		return subscriptionReady;
	}

    EndpointReadiness setSubscriptionReady(ReadinessCriteriaStatus subscriptionReady) {
		this.subscriptionReady = subscriptionReady;
		return this;
	}
    
    public ReadinessCriteriaStatus getPsVersionReady() {
		return psVersionReady;
	}

    EndpointReadiness setPsVersionReady(ReadinessCriteriaStatus psVersionReady) {
		this.psVersionReady = psVersionReady;
		return this;
	}

    public ReadinessCriteriaStatus getPsPolicyReady() {
		return psPolicyReady;
	}

    EndpointReadiness setPsPolicyReady(ReadinessCriteriaStatus psPolicyReady) {
		this.psPolicyReady = psPolicyReady;
		return this;
	}

    public ReadinessCriteriaStatus getWuaCommunicationReady() {
		return wuaCommunicationReady;
	}

    EndpointReadiness setWuaCommunicationReady(ReadinessCriteriaStatus wuaCommunicationReady) {
		this.wuaCommunicationReady = wuaCommunicationReady;
		return this;
	}

    public ReadinessCriteriaStatus getWsusAutomaticUpdatesReady() {
		return wsusAutomaticUpdatesReady;
	}

    EndpointReadiness setWsusAutomaticUpdatesReady(ReadinessCriteriaStatus wsusAutomaticUpdatesReady) {
		this.wsusAutomaticUpdatesReady = wsusAutomaticUpdatesReady;
		return this;
	}

    public ReadinessCriteriaStatus getReady() {
        return ready;
    }

    /**
     * setReady, setLastTimeReady, setLastTimeTested and setReadinessRatio are public and
     * chainable, so code outside the package can update the summary without touching the criteria.
     */
    public EndpointReadiness setReady(ReadinessCriteriaStatus ready) {
        this.ready = ready;
        return this;
    }

    public Date getLastTimeReady() {
        return lastTimeReady;
    }

    public EndpointReadiness setLastTimeReady(Date lastTimeReady) {
        this.lastTimeReady = lastTimeReady;
        return this;
    }

    public Date getLastTimeTested() {
        return lastTimeTested;
    }

    /**
     * Despite its parameter name, this stores into lastTimeTested.
     */
    public EndpointReadiness setLastTimeTested(Date lastTimeChanged) {
        this.lastTimeTested = lastTimeChanged;
        return this;
    }

    public List<EndpointRepository> getRepositories() {
        return repositories;
    }

    EndpointReadiness setRepositories(List<EndpointRepository> repositories) {
        this.repositories = repositories;
        return this;
    }


	public PgComputer getComputer() {
		return computer;
	}
    
    public short getReadinessRatio() {
        return readinessRatio;
    }

    public EndpointReadiness setReadinessRatio(short readinessRatio) {
        this.readinessRatio = readinessRatio;
        return this;
    }
    
    /**
     * Returns eight criterion statuses in a fixed order, leaving out psVersionReady and the
     * overall ready. An element is null when its criterion was never set.
     */
    public ReadinessCriteriaStatus[] getAllCriteriaStatuses() {
        return new ReadinessCriteriaStatus[] {
                getAdvisoriesReady(),
                getConnectorReady(),
                getPackagesReady(),
                getRepositoryReady(),
                getPsPolicyReady(),
                getSubscriptionReady(),
                getWuaCommunicationReady(),
                getWsusAutomaticUpdatesReady()
        };
    }
    
    /**
     * Returns the same list minus wuaCommunicationReady, seven entries in the same relative order.
     */
    public ReadinessCriteriaStatus[] getCriteriaStatusesWoWuaCommunication() {
    	return new ReadinessCriteriaStatus[] {
    			getAdvisoriesReady(),
    			getConnectorReady(),
    			getPackagesReady(),
    			getRepositoryReady(),
    			getPsPolicyReady(),
                getSubscriptionReady(),
                getWsusAutomaticUpdatesReady()
    	};
    }
    
    /**
     * Returns the five criteria not tied to repositories. Together with
     * getRepositoryRelatedCriteriaStatuses it covers exactly the eight in getAllCriteriaStatuses,
     * with no overlap.
     */
    public ReadinessCriteriaStatus[] getCriteriaStatusesWoRepositoryRelated() {
    	return new ReadinessCriteriaStatus[] {
    			getConnectorReady(),
    			getPsPolicyReady(),
                getSubscriptionReady(),
                getWuaCommunicationReady(),
                getWsusAutomaticUpdatesReady()
    	};
    }
    
    public ReadinessCriteriaStatus[] getRepositoryRelatedCriteriaStatuses() {
    	return new ReadinessCriteriaStatus[] {
    			getRepositoryReady(),
    			getAdvisoriesReady(),
    			getPackagesReady()
    	};
    }
    
    /**
     * Returns the percentage of non-null entries that satisfy condition, truncated toward zero;
     * null entries count in neither the numerator nor the denominator. It reads no instance state
     * and stores nothing. Example: [READY, NOT_READY, null, READY] with s -> s == READY gives 2
     * matches out of 3 non-null, and 200 / 3 = 66.
     */
    public short calculateReadinessRatio(ReadinessCriteriaStatus[] readinessCriteriaStatuses, Predicate<ReadinessCriteriaStatus> condition) {
    	int[] readinessCnt = //[0] the number of criteria matching the condition, [1] the number of non-null criteria
    			Stream.of(readinessCriteriaStatuses)
    			.map(r -> {
    				// Each element becomes a pair of 0/1 flags (match, non-null), and the reduce
    				// sums the pairs. The accumulator builds new arrays, so the shared identity
    				// array is never mutated.
    				int[] result = {0, 0};
    				if (r != null) {
    					result[1] = 1;
    					if (condition.test(r)) result[0] = 1;
    				}
    				return result;
    			})
    			.reduce(new int[]{0, 0}, (left, right) -> new int[]{left[0] + right[0], left[1] + right[1]});
    	
    	// An empty or all-null array returns 0 instead of dividing by zero, and the largest
    	// result, 100, fits in a short.
    	return (short) (readinessCnt[1] == 0 ? 0 : readinessCnt[0] * 100 / readinessCnt[1]);
    }
    
}
