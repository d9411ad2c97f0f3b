/*
 * Persists a compliance rule as a JPA entity. A rule checks a saved filter against an agent
 * package or a tool, under a condition, a severity and a retry strategy, and it owns its
 * scheduler. Setters other than setScheduler return this so that calls can be chained. The
 * lastChange column holds a comma-joined list of change-type names that addLastChange and
 * removeLastChange keep up to date.
 */
package com.branovia.management.compliance.rules.entities;

import com.branovia.core.agents.entities.Tool;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.SavedFilter;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The sequence hands out ids in blocks of 500, so ids are unique but can have gaps between them.
 */
@Entity
@Table(name = "COMPLIANCE_RULES")
@SequenceGenerator(name = "COMPLIANCE_RULES_SEQ", allocationSize = 500)
public class ComplianceRule extends BaseEntity {

	private static final long serialVersionUID = -3625477675307138111L;

	@Id
	@GeneratedValue(generator = "COMPLIANCE_RULES_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	/**
	 * Names must be present and unique across all rules, so saving a second rule with an existing
	 * name fails at the database.
	 */
	@Column(name = "NAME", nullable = false, unique = true)
	private String name;

	@ManyToOne
	@JoinColumn(name = "SAVED_FILTER_ID")
	private SavedFilter filter;

	@ManyToOne
	@JoinColumn(name = "AGENT_PACKAGE_ID")
	private AgentPackage agentPackage;

	@Column(name = "CONDITION", nullable = false)
	@Enumerated(EnumType.STRING)
	private ComplianceCondition condition;

	@Column(name = "SEVERITY", nullable = false)
	@Enumerated(EnumType.STRING)
	private ComplianceSeverity severity = ComplianceSeverity.MEDIUM;

	@Column(name = "AUTO_REMEDIABLE", nullable = false)
	private boolean autoRemediable;

	@Column(name = "ENABLED", nullable = false)
	private boolean enabled;

	@ManyToOne
	@JoinColumn(name = "OWNER_ID", nullable = false)
	private AppUser owner;

	@Column(name = "MODIFY_DATE", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date modifyDate;

	@Column(name = "RETRY_STRATEGY", nullable = false)
	@Enumerated(EnumType.STRING)
	private ComplianceRetryStrategy retryStrategy = ComplianceRetryStrategy.NO_RETRY;

	@ManyToOne
	@JoinColumn(name = "MODIFY_USER_ID")
	private AppUser modifyUser;

	// this flag will be set if we have a major change in the rule that will require us
	// to ensure rescheduling.
	@Column(name = "LAST_CHANGE")
	private String lastChange;

	/**
	 * This column may hold null; getAppliedFor turns null into SERVICE.
	 */
	@Column(name = "APPLIED_FOR")
	@Enumerated(EnumType.STRING)
	private AppliedFor appliedFor;

	@ManyToOne
	@JoinColumn(name = "TOOL_ID")
	private Tool tool;

	/**
	 * The rule owns its scheduler: saves and deletes cascade to it, and replacing or clearing it
	 * deletes the old scheduler row on flush.
	 */
	@OneToOne(orphanRemoval = true,cascade = CascadeType.ALL)
	@JoinColumn(name = "SCHEDULER_ID")
	private ComplianceRuleScheduler scheduler;

	public ComplianceRule() {
	}

	public ComplianceRule(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ComplianceRule setName(String name) {
		this.name = name;
		return this;
	}

	public AppliedFor getAppliedFor() {
		// Rows with no stored value read as service rules, so callers never see null here.
		return appliedFor == null ? AppliedFor.SERVICE : appliedFor;
	}

	public ComplianceRule setAppliedFor(AppliedFor appliedFor) {
		this.appliedFor = appliedFor;
		return this;
	}

	public Tool getTool() {
		return tool;
	}

	public ComplianceRule setTool(Tool tool) {
		this.tool = tool;
		return this;
	}

	public SavedFilter getFilter() {
		return filter;
	}

	public ComplianceRule setFilter(SavedFilter filter) {
		this.filter = filter;
		return this;
	}

	public AgentPackage getAgentPackage() {
		return agentPackage;
	}

	public ComplianceRule setAgentPackage(AgentPackage agentPackage) {
		this.agentPackage = agentPackage;
		return this;
	}

	public ComplianceCondition getCondition() {
		return condition;
	}

	public ComplianceRule setCondition(ComplianceCondition condition) {
		this.condition = condition;
		return this;
	}

	public ComplianceSeverity getSeverity() {
		return severity;
	}

	public ComplianceRule setSeverity(ComplianceSeverity severity) {
		this.severity = severity;
		return this;
	}

	public boolean isAutoRemediable() {
		return autoRemediable;
	}

	public ComplianceRule setAutoRemediable(boolean autoRemediable) {
		this.autoRemediable = autoRemediable;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ComplianceRule setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public AppUser getOwner() {
		return owner;
	}

	public ComplianceRule setOwner(AppUser owner) {
		this.owner = owner;
		return this;
	}

	public AppUser getModifyUser() {
		return modifyUser;
	}

	public ComplianceRule setModifyUser(AppUser modifyUser) {
		this.modifyUser = modifyUser;
		return this;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public ComplianceRule setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
		return this;
	}

	public ComplianceRetryStrategy getRetryStrategy() {
		return retryStrategy;
	}

	public ComplianceRule setRetryStrategy(ComplianceRetryStrategy retryStrategy) {
		this.retryStrategy = retryStrategy;
		return this;
	}

	public String getToolName() {

		// Prefers the agent name of the agent package; only when no package is set does it use the
		// tool's name, so at least one of the two must be set.
		return this.getAgentPackage() == null ? getTool().getName()
				: this.getAgentPackage().getAgent().getName();
	}

	public void addLastChange(ComplianceRuleChangeType lastChange) {

		// Works like a small set: null plus RETRY_STRATEGY gives "RETRY_STRATEGY", then adding
		// SCHEDULER_CHANGE gives "RETRY_STRATEGY,SCHEDULER_CHANGE", and adding either name again
		// changes nothing, because the contains check matches any substring.
		if (this.lastChange == null) {
			this.lastChange = lastChange.name();
		}
		else if (!this.lastChange.contains(lastChange.name())) {

			this.lastChange = this.lastChange + "," + lastChange.name();
		}
	}

	public void removeLastChange(ComplianceRuleChangeType lastChange) {

		if (this.lastChange != null) {

			// Only the name is removed and its comma stays, so removing RETRY_STRATEGY from
			// "RETRY_STRATEGY,SCHEDULER_CHANGE" leaves ",SCHEDULER_CHANGE"; addLastChange still
			// finds names correctly because it matches substrings.
			this.lastChange = this.lastChange.replace(lastChange.name(), "");
		}
	}

	public ComplianceRuleScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Unlike the other setters, this one returns nothing and cannot be chained.
	 */
	public void setScheduler(ComplianceRuleScheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public String toString() {
		// Only the filter, the package name (or "N/A" when there is none) and the owner are
		// printed; the id, name and condition are not.
		return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
				.append("filter", filter)
				.append("package", agentPackage != null ? agentPackage.getName() : "N/A")
				.append("owner", owner)
				.build();
	}
}
