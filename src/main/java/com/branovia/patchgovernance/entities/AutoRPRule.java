/*
 * Persists a named rule configuration made of a patch filter, a schedule entry the rule owns, a
 * set of workflows and an owned notification. It also stores flags and values such as createNow,
 * autoActivate, emergency, an SLA period in days, a maintenance window id and an ITSM template id.
 * Setters return this, so a rule can be built in one chained expression. The schedule entry and
 * the notification are saved and deleted together with the rule. The patch filter and the
 * workflows must already exist on their own.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "PG_AUTO_RP_RULE")
@SequenceGenerator(name = "PG_AUTO_RP_RULE_SEQ", allocationSize = 50)
public class AutoRPRule extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_AUTO_RP_RULE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * A second rule with an existing name fails with a unique-constraint violation when the
     * session flushes.
     */
    @Column(name = "NAME", unique = true)
    private String name;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "CREATED_BY_ID")
    private AppUser createdBy;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "MODIFIED_BY_ID")
    private AppUser modifiedBy;

    /**
     * Several rules may share one filter; with no cascade, the filter must be persisted before the
     * rule refers to it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PATCH_FILTER_ID")
    private PatchFilter patchFilter;

    /**
     * The wrapper types default to FALSE for new objects, but a row with a NULL column loads as
     * null. The same holds for createNow, autoActivate and emergency.
     */
    @Column(name = "ENABLED")
    private Boolean enabled = Boolean.FALSE;

    /**
     * The rule owns its schedule entry. Saving or deleting the rule does the same to the entry,
     * and replacing the entry deletes the old one as an orphan.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SCHEDULE_ENTRY_ID")
    private ScheduleEntry scheduleEntry;

    @Column(name = "CREATE_NOW")
    private Boolean createNow = Boolean.FALSE;

    @Column(name = "AUTO_ACTIVATE")
    private Boolean autoActivate = Boolean.FALSE;

    @Column(name = "SLA_END_PERIOD_DAYS")
    private Integer slaEndPeriodDays;

    /**
     * Loaded lazily through the join table; reading it outside an open session raises Hibernate's
     * LazyInitializationException.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "PG_AUTO_RP_RULE_TO_WORKFLOW",
               joinColumns = @JoinColumn(name = "AUTO_RP_RULE_ID"),
               inverseJoinColumns = @JoinColumn(name = "WORKFLOW_ID"))
    private List<WorkFlow> workFlows;

    @Column(name = "EMERGENCY")
    private Boolean emergency = false;

    /**
     * Kept as a bare id, not a relation, so JPA neither loads nor checks the maintenance window.
     */
    @Column(name = "MAINTENANCE_WINDOW_ID")
    private Long maintenanceWindowId;

    /**
     * The field is named SysId but is stored in the ITSM_TEMPLATE_ID column as a string.
     */
    @Column(name = "ITSM_TEMPLATE_ID")
    private String itsmTemplateSysId;

    /**
     * The rule owns this notification just as it owns scheduleEntry, but the notification is
     * fetched only on first access.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "AUTO_RP_RULE_NOTIFICATION_ID")
    private RemediationPlanNotification notification;

    public Long getId() {
        return id;
    }

    /**
     * All setters return this, for example new AutoRPRule().setName(n).setEnabled(true).
     */
    public AutoRPRule setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public AutoRPRule setName(String name) {
        this.name = name;
        return this;
    }

    public AppUser getCreatedBy() {
        return createdBy;
    }

    public AutoRPRule setCreatedBy(AppUser createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public AppUser getModifiedBy() {
        return modifiedBy;
    }

    public AutoRPRule setModifiedBy(AppUser modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    public PatchFilter getPatchFilter() {
        return patchFilter;
    }

    public AutoRPRule setPatchFilter(PatchFilter patchFilter) {
        this.patchFilter = patchFilter;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public AutoRPRule setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ScheduleEntry getScheduleEntry() {
        return scheduleEntry;
    }

    public AutoRPRule setScheduleEntry(ScheduleEntry scheduleEntry) {
        this.scheduleEntry = scheduleEntry;
        return this;
    }

    public Boolean getCreateNow() {
        return createNow;
    }

    public AutoRPRule setCreateNow(Boolean createNow) {
        this.createNow = createNow;
        return this;
    }

    public Boolean getAutoActivate() {
        return autoActivate;
    }

    public AutoRPRule setAutoActivate(Boolean autoActivate) {
        this.autoActivate = autoActivate;
        return this;
    }

    public List<WorkFlow> getWorkFlows() {
        return workFlows;
    }

    public AutoRPRule setWorkFlows(List<WorkFlow> workFlows) {
        this.workFlows = workFlows;
        return this;
    }

    public Boolean getEmergency() {
        return emergency;
    }

    public AutoRPRule setEmergency(Boolean emergency) {
        this.emergency = emergency;
        return this;
    }

    public Long getMaintenanceWindowId() {
        return maintenanceWindowId;
    }

    public AutoRPRule setMaintenanceWindowId(Long maintenanceWindowId) {
        this.maintenanceWindowId = maintenanceWindowId;
        return this;
    }

    public String getItsmTemplateSysId() {
        return itsmTemplateSysId;
    }

    public AutoRPRule setItsmTemplateSysId(String itsmTemplateSysId) {
        this.itsmTemplateSysId = itsmTemplateSysId;
        return this;
    }

    /**
     * Includes the lazy workFlows list, so calling this on a detached rule whose workflows were
     * never loaded can throw. notification, slaEndPeriodDays and itsmTemplateSysId are left out.
     */
    @Override
    public String toString() {
        return "AutoRPRule{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", patchFilter=" + patchFilter +
                ", enabled=" + enabled +
                ", scheduleEntry=" + scheduleEntry +
                ", createNow=" + createNow +
                ", autoActivate=" + autoActivate +
                ", workFlows=" + workFlows +
                ", emergency=" + emergency +
                ", maintenanceWindowId=" + maintenanceWindowId +
                '}';
    }

    public RemediationPlanNotification getNotification() {
        return notification;
    }

    public AutoRPRule setNotification(RemediationPlanNotification notification) {
        this.notification = notification;
        return this;
    }

    public Integer getSlaEndPeriodDays() {
        return slaEndPeriodDays;
    }

    public AutoRPRule setSlaEndPeriodDays(Integer slaEndPeriodDays) {
        this.slaEndPeriodDays = slaEndPeriodDays;
        return this;
    }
}
