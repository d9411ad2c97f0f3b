/*
 * Persists one compliance suppression, which links a rule, an endpoint and the user who made it,
 * with a required suppression timestamp and an optional expiration timestamp. Values are set once
 * through the full constructor and then only read through getters, since the class has no setters.
 * JPA fills instances loaded from the table through the no-argument constructor.
 */
package com.branovia.management.compliance.suppression.entities;

import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.EndpointServer;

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
@Table(name = "COMPLIANCE_SUPPRESSION")
@SequenceGenerator(name = "COMPLIANCE_SUPPRESSION_SEQ", allocationSize = 500)
public class ComplianceSuppression extends BaseEntity {

	private static final long serialVersionUID = 8188053789781057186L;

	@Id
	@GeneratedValue(generator = "COMPLIANCE_SUPPRESSION_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@ManyToOne
	@JoinColumn(name = "RULE_ID", nullable = false)
	private ComplianceRule rule;

	@ManyToOne
	@JoinColumn(name = "ENDPOINT_ID", nullable = false)
	private EndpointServer endpoint;

	@ManyToOne
	@JoinColumn(name = "SUPPRESSOR_ID", nullable = false)
	private AppUser suppressor;

	@Column(name = "SUPPRESSION_DATE", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date suppressionDate;

	/**
	 * This is the only nullable column here, so a suppression may be stored with no expiration
	 * date.
	 */
	@Column(name = "EXPIRATION_DATE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date expirationDate;

	/**
	 * JPA needs this to build the instances it loads; every field stays null until then.
	 */
	public ComplianceSuppression() {
	}
	
	public ComplianceSuppression(ComplianceRule rule, EndpointServer endpoint, AppUser suppressor, Date suppressionDate,
			Date expirationDate) {
		super();
		this.rule = rule;
		this.endpoint = endpoint;
		this.suppressor = suppressor;
		this.suppressionDate = suppressionDate;
		this.expirationDate = expirationDate;
	}

	public Long getId() {
		return id;
	}

	public ComplianceRule getRule() {
		return rule;
	}

	public EndpointServer getEndpoint() {
		return endpoint;
	}

	public AppUser getSuppressor() {
		return suppressor;
	}

	public Date getSuppressionDate() {
		return suppressionDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}
}
