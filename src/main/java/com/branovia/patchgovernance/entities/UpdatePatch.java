/*
 * Maps a patch record to the PG_UPDATE table, with lazily loaded links to origins, CVEs, KB
 * articles, products, operating systems, packages and status rows, plus dependency and
 * supersession links to other patches. Most setters return the entity so that calls can be
 * chained. Several setters keep derived fields in step: the uid and title setters rebuild
 * viewTitle and uidPlusTitle, the CVE adders recompute the score, and updateManaged derives the
 * managed flag from the origins list, so setOrigins must be called first. Equality and hashing use
 * updateUid rather than the database id.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;

@Entity
@Table(name = "PG_UPDATE")
@SequenceGenerator(allocationSize = 500, name = "PG_UPDATE_SEQ")
public class UpdatePatch extends BaseEntity {
    /**
     * Matches a whole string of 8-4-4-4-12 hex digits in either case; it decides whether the uid
     * is kept out of the view title.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    // creation times before this date are treated as unknown
    private static final Date MIN_CREATION_DATE =
            Date.from(LocalDate.of(2000, 1, 1).atStartOfDay().toInstant(ZoneOffset.UTC));

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PG_UPDATE_SEQ")
    @Getter
    private Long id;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "PG_UPDATE_TO_ORIGIN",
            joinColumns = @JoinColumn(name = "UPDATE_ID"),
            inverseJoinColumns = @JoinColumn(name = "ORIGIN_ID"))
    @Getter
    private List<UpdateOrigin> origins;

    public UpdatePatch setOrigins(List<UpdateOrigin> origins) {
        this.origins = origins;
        return this;
    }

    /**
     * Managed becomes true when at least one origin has a type other than VULNERABILITY_PARSER,
     * and false when the list is null or empty. For example, origins of type VULNERABILITY_PARSER
     * plus any other type give true, while VULNERABILITY_PARSER origins alone give false. The
     * setter runs only when the value differs, and a stored null always counts as a difference.
     */
    public UpdatePatch updateManaged() {
        Boolean managed;
        if (origins != null && !origins.isEmpty()) {
            managed = origins.stream().anyMatch(o -> o.getType() != OriginType.VULNERABILITY_PARSER);
        } else {
            managed = Boolean.FALSE;
        }
        if (!managed.equals(getManaged())) {
            setManaged(managed);
        }
        return this;
    }

    /**
     * Defaults to "undefined" so that equals and hashCode have a non-null value before a real uid
     * is set.
     */
    @Column(name = "UPDATE_UID")
    @Getter
    private String updateUid = "undefined";

    @Column(name = "TITLE")
    @Getter
    private String title;

    @Column(name = "VIEW_TITLE")
    @Getter
    private String viewTitle;

    @Getter
    @Column(name = "UID_PLUS_TITLE")
    private String uidPlusTitle;

    @Column(name = "CATEGORY")
    @Getter
    private String category;

    @Column(name = "SEVERITY")
    @Enumerated(EnumType.STRING)
    @Getter
    private UpdateSeverity severity;

    /**
     * The child's update field owns the foreign key, so a KbArticle or CVE added here is only
     * linked in the database if it also points back to this patch.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "update")
    @Getter
    private List<KbArticle> kbArticles;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "update")
    @Getter
    private Set<CVE> cves;

    /**
     * Unlike the two collections above, these three own the UPDATE_ID column on the child table
     * through JoinColumn, and children dropped from them are deleted.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "UPDATE_ID")
    @Getter
    private List<Product> products;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "UPDATE_ID")
    @Getter
    private List<ProductFamily> productFamilies;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "UPDATE_ID")
    @Getter
    private List<PgOs> osList;

    @Column(name = "CREATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    @Getter
    private Date creationTime;

    @Column(name = "ARRIVAL_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    @Getter
    private Date arrivalTime;

    @Column(name = "INSTALL_SUPPORTED")
    private Boolean isSupportedInstallation;

    @Column(name = "INSTALL_REQUEST_INPUT")
    @Getter
    private Boolean installationCanRequestInput;

    @Column(name = "INSTALL_IMPACT")
    @Getter
    @Enumerated(EnumType.STRING)
    private Impact installationImpact;

    @Column(name = "INSTALL_REBOOT_BEHAVIOR")
    @Getter
    @Enumerated(EnumType.STRING)
    private RebootBehavior rebootBehaviorOnInstallation;

    @Column(name = "REMOVE_SUPPORTED")
    private Boolean isSupportedRemoval;

    @Column(name = "REMOVE_REQUEST_INPUT")
    @Getter
    private Boolean removalCanRequestInput;

    @Column(name = "REMOVE_IMPACT")
    @Enumerated(EnumType.STRING)
    @Getter
    private Impact removalImpact;

    @Column(name = "REMOVE_REBOOT_BEHAVIOR")
    @Getter
    @Enumerated(EnumType.STRING)
    private RebootBehavior rebootBehaviorOnRemoval;

    /**
     * Both self-links are owned here; each join table row holds this patch's id and the id of the
     * patch it depends on or is superseded by.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "PG_UPDATE_DEPENDENCY",
            joinColumns = @JoinColumn(name = "UPDATE_ID"),
            inverseJoinColumns = @JoinColumn(name = "DEPENDS_ON_ID"))
    private Set<UpdatePatch> dependsOn;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "PG_UPDATE_SUPERSESSION",
            joinColumns = @JoinColumn(name = "UPDATE_ID"),
            inverseJoinColumns = @JoinColumn(name = "SUPERSEDED_BY_ID"))
    private Set<UpdatePatch> supersededBy;

    /**
     * Holds the highest CVE score as an integer; getScore divides it by ten.
     */
    @Column(name = "SCORE")
    private Integer score;

    @Column(name = "APPROVAL_STATUS")
    @Enumerated(EnumType.STRING)
    @Getter
    private ApprovalStatus approvalStatus;

    @Getter
    @Column(name = "LAST_UPDATE_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdateTime;

    public UpdatePatch setDependsOn(Set<UpdatePatch> dependsOn) {
        this.dependsOn = dependsOn;
        return this;
    }

    public UpdatePatch setSupersededBy(Set<UpdatePatch> supersededBy) {
        this.supersededBy = supersededBy;
        return this;
    }

    /**
     * Owned by ComputerPackage.patches, so only changes on the package side are written;
     * addPackage updates both sides.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "patches")
    Collection<ComputerPackage> packages;

    @OneToMany(mappedBy = "update", fetch = FetchType.LAZY)
    List<ComputerUpdateStatus> computerStatuses;

    @OneToMany(mappedBy = "updatePatch", fetch = FetchType.LAZY)
    List<RemediationPlanUpdateStatus> remediationPlanStatuses;

    public UpdatePatch setUpdateUid(String updateUid) {
        this.updateUid = updateUid;
        updateUidPlusTitleProperties();

        return this;
    }

    /**
     * Titles over 200 characters are cut to their first 195 plus " ...", giving 199, so a
     * 250-character title ends up 199 long. Both this setter and setUpdateUid rebuild the derived
     * titles, so once both have run, the order they were called in does not matter.
     */
    public UpdatePatch setTitle(String title) {
        if (title.length() > 200) {
            title = title.substring(0, 195) + " ...";
        }
        this.title = title;
        updateUidPlusTitleProperties();
        return this;
    }

    // prefixes the title with the uid unless the uid is a UUID or already part of the title
    private void updateUidPlusTitleProperties() {
        boolean isUIDFormat = updateUid != null && UUID_PATTERN.matcher(updateUid).matches();
        String tTitle = (title == null) ? "" : title;
        String tUpdateUid = (updateUid == null) ? "" : updateUid;
        boolean isUIdInTitle = tTitle.contains(tUpdateUid);
        // With uid "KB123" and title "Security fix", the else branch gives "KB123 Security fix"
        // for both fields. With title "KB123 Security fix", uidPlusTitle becomes "KB123 Security
        // fixKB123" and viewTitle keeps the title. A UUID uid is likewise appended to uidPlusTitle
        // without a space and left out of viewTitle.
        if (isUIDFormat || isUIdInTitle) {
            uidPlusTitle = tTitle + tUpdateUid;
            viewTitle = tTitle;
        } else {
            uidPlusTitle = tUpdateUid + " " + tTitle;
            viewTitle = tUpdateUid + " " + tTitle;
        }
    }

    /**
     * The value set here is overwritten by the next setUpdateUid or setTitle call; setViewTitle
     * behaves the same way.
     */
    public UpdatePatch setUidPlusTitle(String uidPlusTitle) {
        this.uidPlusTitle = uidPlusTitle;
        return this;
    }

    public UpdatePatch setViewTitle(String viewTitle) {
        this.viewTitle = viewTitle;
        return this;
    }

    public UpdatePatch setCategory(String category) {
        this.category = category;
        return this;
    }

    public UpdatePatch setSeverity(UpdateSeverity severity) {
        this.severity = severity;
        return this;
    }

    public UpdatePatch setKbArticles(List<KbArticle> kbArticles) {
        this.kbArticles = kbArticles;
        return this;
    }

    public UpdatePatch addCve(CVE cve) {
        if (cves == null) {
            cves = new HashSet<>();
        }

        cves.add(cve);
        calculateScore();

        return this;
    }

    /**
     * The score is recomputed after each addition; CVEs already in the set are ignored by set
     * equality.
     */
    public UpdatePatch addCve(Collection<CVE> cveCollection) {
        if (cves == null) {
            cves = new HashSet<>(cveCollection.size());
        }

        cves.addAll(cveCollection);
        calculateScore();

        return this;
    }

    /**
     * When a list already exists, its contents are replaced in place so the same collection
     * instance remains for orphan removal to track. The first call adopts the given list as is.
     * setProductFamilies follows the same rule.
     */
    public UpdatePatch setProducts(List<Product> products) {
        if (this.products == null) {
            this.products = products;
        } else {
            this.products.clear();
            this.products.addAll(products);
        }
        return this;
    }

    public UpdatePatch setProductFamilies(List<ProductFamily> productFamilies) {
        if (this.productFamilies == null) {
            this.productFamilies = productFamilies;
        } else {
            this.productFamilies.clear();
            this.productFamilies.addAll(productFamilies);
        }
        return this;
    }

    public UpdatePatch setOsList(List<PgOs> osList) {
        this.osList = osList;
        return this;
    }

    public UpdatePatch setCreationTime(Date creationTime) {
        // A null date stays null, and a date exactly at the minimum is kept because before is
        // strict.
        this.creationTime = (creationTime != null && creationTime.before(MIN_CREATION_DATE)) ? null : creationTime;
        return this;
    }

    public UpdatePatch setArrivalTime(Date arrivalTime) {
        this.arrivalTime = arrivalTime;
        return this;
    }

    public Boolean getSupportedInstallation() {
        return isSupportedInstallation;
    }

    public UpdatePatch setSupportedInstallation(Boolean supportedInstallation) {
        isSupportedInstallation = supportedInstallation;
        return this;
    }

    public UpdatePatch setInstallationCanRequestInput(Boolean installationCanRequestInput) {
        this.installationCanRequestInput = installationCanRequestInput;
        return this;
    }

    public UpdatePatch setInstallationImpact(Impact installationImpact) {
        this.installationImpact = installationImpact;
        return this;
    }

    public UpdatePatch setRebootBehaviorOnInstallation(RebootBehavior rebootBehaviorOnInstallation) {
        this.rebootBehaviorOnInstallation = rebootBehaviorOnInstallation;
        return this;
    }

    public Boolean getSupportedRemoval() {
        return isSupportedRemoval;
    }

    public UpdatePatch setSupportedRemoval(Boolean supportedRemoval) {
        isSupportedRemoval = supportedRemoval;
        return this;
    }

    public UpdatePatch setRemovalCanRequestInput(Boolean removalCanRequestInput) {
        this.removalCanRequestInput = removalCanRequestInput;
        return this;
    }

    public UpdatePatch setRemovalImpact(Impact removalImpact) {
        this.removalImpact = removalImpact;
        return this;
    }

    public UpdatePatch setRebootBehaviorOnRemoval(RebootBehavior rebootBehaviorOnRemoval) {
        this.rebootBehaviorOnRemoval = rebootBehaviorOnRemoval;
        return this;
    }

    /**
     * Creates and stores an empty set on first access, so callers can add to the result directly;
     * getSupersededBy and the package and status getters do the same.
     */
    public Set<UpdatePatch> getDependsOn() {
        if(dependsOn == null) {
            dependsOn = new HashSet<>();
        }
        return dependsOn;
    }

    public Set<UpdatePatch> getSupersededBy() {
        if(supersededBy == null) {
            supersededBy = new HashSet<>();
        }
        return supersededBy;
    }

    // the score is the highest score of the related CVEs
    private void calculateScore() {
        // Null CVE scores are skipped and the running maximum starts at zero, so a set whose CVEs
        // all lack a score gives 0 rather than null. Only a null or empty set gives null.
        if (cves != null && !cves.isEmpty()) {
            Integer maxScore = 0;
            for (CVE cve : cves) {
                Integer cveScore = cve.getScore();
                if (null != cveScore && cveScore > maxScore) {
                    maxScore = cveScore;
                }
            }

            if (!Objects.equals(score, maxScore)) {
                score = maxScore;
            }
        } else {
            score = null;
        }
    }

    /**
     * Recomputes first, so CVEs added through getCves() are included; a stored 75 is returned as
     * 7.5.
     */
    public Float getScore() {
        calculateScore();
        return (null == score) ? null : score / 10.0f;
    }

    public UpdatePatch setApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
        return this;
    }

    public Collection<ComputerPackage> getPackages() {
        if (packages == null) {
            packages = new LinkedList<>();
        }
        return packages;
    }

    public UpdatePatch setPackages(Collection<ComputerPackage> computerPackages) {
        this.packages = computerPackages;
        return this;
    }

    public List<ComputerUpdateStatus> getComputerStatuses() {
        if (computerStatuses == null) {
            computerStatuses = new LinkedList<>();
        }
        return computerStatuses;
    }

    public UpdatePatch setComputerStatuses(List<ComputerUpdateStatus> computerStatuses) {
        this.computerStatuses = computerStatuses;
        return this;
    }

    public List<RemediationPlanUpdateStatus> getRemediationPlanStatuses() {
        if (remediationPlanStatuses == null) {
            remediationPlanStatuses = new LinkedList<>();
        }
        return remediationPlanStatuses;
    }

    public UpdatePatch setRemediationPlanStatuses(List<RemediationPlanUpdateStatus> remediationPlanStatuses) {
        this.remediationPlanStatuses = remediationPlanStatuses;
        return this;
    }

    public UpdatePatch setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
        return this;
    }

    /**
     * Identity rests on updateUid, not the id, so two instances with the same uid are equal
     * whether or not they have been saved. Changing the uid of a patch already held in a hash set
     * changes its hash, so the set can no longer find it.
     */
    @Override
    public int hashCode() {
        return getUpdateUid().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UpdatePatch && getUpdateUid() != null &&
                getUpdateUid().equals(((UpdatePatch)obj).getUpdateUid());
    }

    public boolean relatedToPackage(ComputerPackage computerPackage) {
        return getPackages().contains(computerPackage);
    }

    /**
     * Adds to the owning package side first, since that side is the one persisted, then mirrors
     * the link here.
     */
    public UpdatePatch addPackage(ComputerPackage computerPackage) {
        computerPackage.getPatches().add(this);
        getPackages().add(computerPackage);
        return this;
    }

    /**
     * Stays true until updateManaged or setManaged changes it.
     */
    @Getter
    @Column(name = "MANAGED")
    private Boolean managed = Boolean.TRUE;

    public UpdatePatch setManaged(Boolean managed) {
        this.managed = managed;
        return this;
    }

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "UPDATE_ID")
    private List<InstallId> installId;

    /**
     * When the field is null, a new empty list is returned without being stored, so adding to it
     * does not change the entity; setInstallId has to be used instead.
     */
    public List<InstallId> getInstallId() {
        if (installId == null) {
            return new LinkedList<>();
        }
        return installId;
    }

    public UpdatePatch setInstallId(List<InstallId> installId) {
        this.installId = installId;
        return this;
    }

    /**
     * A new patch starts with cveFetched false and cveFetchTries at zero.
     */
    @Getter
    @Column(name = "CVE_FETCHED")
    private Boolean cveFetched = Boolean.FALSE;

    @Getter
    @Column(name = "CVE_FETCH_TRIES")
    private Integer cveFetchTries = 0;

    public UpdatePatch setCveFetched(Boolean cveFetched) {
        this.cveFetched = cveFetched;
        return this;
    }

    public UpdatePatch setCveFetchTries(Integer cveFetchTries) {
        this.cveFetchTries = cveFetchTries;
        return this;
    }

    @Column(name = "PAYLOAD_PATH")
    @Getter
    private String payloadPath;

    @Column(name = "VISIBLE")
    @Getter
    private Boolean visible = Boolean.TRUE;

    public UpdatePatch setPayloadPath(String payloadFile) {
        this.payloadPath = payloadFile;
        return this;
    }

    public UpdatePatch setVisible(Boolean visible) {
        this.visible = visible;

        return this;
    }

    @Override
    public String toString() {
        return "UpdatePatch{" +
                "id=" + id +
                ", updateUid='" + updateUid + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
