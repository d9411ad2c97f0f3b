package com.branovia.vmanage.server.rest;

/**
 * A related resource of a REST entity: its relation name and its address.
 */
public class Link {

	private String rel;
	private String href;

	public String getRel() {
		return rel;
	}

	public Link setRel(String rel) {
		this.rel = rel;
		return this;
	}

	public String getHref() {
		return href;
	}

	public Link setHref(String href) {
		this.href = href;
		return this;
	}
}
