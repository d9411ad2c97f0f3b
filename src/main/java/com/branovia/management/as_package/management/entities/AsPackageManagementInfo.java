/*
 * JPA entity keeping one AS_PACKAGE_MANAGEMENT row per vagent, recording when it was discovered,
 * whether and how often it was reported, and when and how often a fix was tried. Setters and
 * counter increments return this so updates can be chained, and both counters start at zero and
 * only move up through their inc methods.
 */
package com.branovia.management.as_package.management.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.EndpointVagent;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Ids are taken from AS_PACKAGE_MANAGEMENT_SEQ in blocks of 500, so saved rows can show gaps in id
 * values.
 */
@Entity
@Table(name = "AS_PACKAGE_MANAGEMENT")
@SequenceGenerator(name = "AS_PACKAGE_MANAGEMENT_SEQ", allocationSize = 500)
public class AsPackageManagementInfo extends BaseEntity {

	@Id
	@GeneratedValue(generator = "AS_PACKAGE_MANAGEMENT_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	/**
	 * Eager fetch loads the EndpointVagent together with this row, so getVagent needs no further
	 * lazy load.
	 */
	@OneToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "VAGENT_ID")
	private EndpointVagent vagent;

	@Column(name = "DISCOVERY_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date discoveryTime;

	/**
	 * A primitive boolean, so a row built without setReported starts as not reported.
	 */
	@Column(name = "REPORTED")
	private boolean reported;

	@Column(name = "NUM_REPORTS_SENT")
	private int numReportsSent = 0;


	/**
	 * Stays null until setFirstFixTime is called.
	 */
	@Column(name = "FIRST_FIX_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date firstFixTime;

	@Column(name = "NUM_FIX_ATTEMPTS")
	private int numFixAttempts = 0;


	public Long getId() {
		return id;
	}


	public EndpointVagent getVagent() {
		return vagent;
	}


	public AsPackageManagementInfo setVagent(EndpointVagent vagent) {
		this.vagent = vagent;
		return this;
	}



	public Date getDiscoveryTime() {
		return discoveryTime;
	}


	public AsPackageManagementInfo setDiscoveryTime(Date discoveryTime) {
		this.discoveryTime = discoveryTime;
		return this;
	}


	public boolean isReported() {
		return reported;
	}


	public AsPackageManagementInfo setReported(boolean reported) {
		this.reported = reported;
		return this;
	}


	/**
	 * Returns this, so it can be chained with setReported in one statement.
	 */
	public AsPackageManagementInfo incNumReportsSent() {
		numReportsSent++;
		return this;
	}


	public int getNumReportsSent() {
		return numReportsSent;
	}


	public Date getFirstFixTime() {
		return firstFixTime;
	}


	public AsPackageManagementInfo setFirstFixTime(Date firstFixTime) {
		this.firstFixTime = firstFixTime;
		return this;
	}


	public int getNumFixAttempts() {
		return numFixAttempts;
	}


	public AsPackageManagementInfo incNumFixAttempts() {
		this.numFixAttempts++;
		return this;
	}


}
