package com.branovia.vmanage.server.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the REST resources: the resource's own address and the links to its related resources.
 */
public class Entity {

	private String url;
	private List<Link> links = new ArrayList<>();

	public String getUrl() {
		return url;
	}

	public Entity setUrl(String url) {
		this.url = url;
		return this;
	}

	public List<Link> getLinks() {
		return links;
	}

	public Entity setLinks(List<Link> links) {
		this.links = links;
		return this;
	}

	public Entity addLink(String rel, String href) {
		if (links == null) {
			links = new ArrayList<>();
		}
		links.add(new Link().setRel(rel).setHref(href));
		return this;
	}
}
