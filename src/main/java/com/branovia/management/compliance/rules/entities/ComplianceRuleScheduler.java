/*
 * Persists a scheduler row with its time zone and its type string, and owns its TimeFrame rows
 * through the one-to-many list. The frames are saved and deleted together with the scheduler.
 * Setters return this for chaining.
 */
package com.branovia.management.compliance.rules.entities;

import com.branovia.model.BaseEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The weekly time frames, in one time zone, in which a rule's remediation may run, and the
 * exception types (comma-joined ExceptionType names) it applies to.
 */
@Entity
@Table(name = "COMPLIANCE_RULE_SCHEDULERS")
@SequenceGenerator(name = "COMPLIANCE_RULE_SCHEDULERS_SEQ", allocationSize = 50)
public class ComplianceRuleScheduler extends BaseEntity {

	private static final long serialVersionUID = 3526915206421519381L;

	/**
	 * Ids come from the COMPLIANCE_RULE_SCHEDULERS_SEQ sequence; with allocationSize 50 the
	 * provider reserves ids in blocks of 50, so saved ids may skip numbers.
	 */
	@Id
	@GeneratedValue(generator = "COMPLIANCE_RULE_SCHEDULERS_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "TIME_ZONE")
	private String timeZone;

	@Column(name = "TYPE")
	private String type;

	/**
	 * TimeFrame owns the link through its scheduler field, so a frame is linked only when that
	 * field is set. With cascade ALL and orphanRemoval, a frame taken out of this list is deleted
	 * when the session flushes.
	 */
	@OneToMany(mappedBy = "scheduler", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TimeFrame> timeFrames = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public ComplianceRuleScheduler setTimeZone(String timeZone) {
		this.timeZone = timeZone;
		return this;
	}

	public String getType() {
		return type;
	}

	public ComplianceRuleScheduler setType(String type) {
		this.type = type;
		return this;
	}

	public List<TimeFrame> getTimeFrames() {
		return timeFrames;
	}

	public ComplianceRuleScheduler setTimeFrames(List<TimeFrame> timeFrames) {
		this.timeFrames = timeFrames;
		return this;
	}
}
