/*
 * Fluent set of flags that names which related parts of a patch to load, such as OS, score, CVE,
 * KB article, product, dependencies, supersession, origin and statuses. Every flag starts false,
 * so a fresh instance asks for nothing extra. Each setter returns this so calls chain: new
 * FetchPatchComponentsCfg().setOs(true).setCve(true) turns on only those two.
 */
package com.branovia.patchgovernance.services;

public class FetchPatchComponentsCfg {
	/**
	 * The fields are package-private with no getters, so only code in this package can read the
	 * choices.
	 */
	boolean os = false;
	boolean score = false;
	boolean cve = false;
	boolean kbArticle = false;
	boolean product = false;
	boolean productFamily = false;
	boolean dependency = false;
	boolean supersession = false;
	boolean origin = false;
	boolean remediationPlanStatus = false;
	boolean computerStatuses = false;

	public FetchPatchComponentsCfg setOs(boolean os) {
		this.os = os;
		return this;
	}

	public FetchPatchComponentsCfg setScore(boolean score) {
		this.score = score;
		return this;
	}

	public FetchPatchComponentsCfg setKbArticle(boolean kbArticle) {
		this.kbArticle = kbArticle;
		return this;
	}

	public FetchPatchComponentsCfg setProduct(boolean product) {
		this.product = product;
		return this;
	}

	public FetchPatchComponentsCfg setProductFamily(boolean productFamily) {
		this.productFamily = productFamily;
		return this;
	}

	public FetchPatchComponentsCfg setDependency(boolean dependency) {
		this.dependency = dependency;
		return this;
	}

	public FetchPatchComponentsCfg setSupersession(boolean supersession) {
		this.supersession = supersession;
		return this;
	}

	public FetchPatchComponentsCfg setOrigin(boolean origin){
		this.origin = origin;
		return this;
	}

	public FetchPatchComponentsCfg setRemediationPlanStatus(boolean status){
		this.remediationPlanStatus = status;
		return this;
	}

	/**
	 * Despite the singular setter name, this sets the computerStatuses field.
	 */
	public FetchPatchComponentsCfg setComputerStatus(boolean status){
		this.computerStatuses = status;
		return this;
	}

	public FetchPatchComponentsCfg setCve(boolean cve){
		this.cve = cve;
		return this;
	}
}
