/*
 * Turns imported server-to-tag rows into one query filter: each server's non-blank IP, name and
 * host name become clauses AND-ed together, and the servers are OR-ed together.
 */
package com.branovia.core.endpoints.utils;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.branovia.core.endpoints.entities.ImportedServerToTag;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerToTagFilterBuilder {

	private static final String IP_QUERY_TEMPLATE = "{\"ip\":{\"$like\":\"%s\"}}";
	private static final String NAME_QUERY_TEMPLATE = "{\"name\":{\"$eq_nocase\":\"%s\"}}";
	private static final String HOST_NAME_QUERY_TEMPLATE = "{\"hostname\":{\"$eq_nocase\":\"%s\"}}";

	@Autowired
	private MongoStyleQueryUtil mongoStyleQueryUtil;

	/**
	 * An empty or null collection is rejected, so the filter always has at least one server
	 * branch.
	 */
	public Filter buildFilter(final Collection<ImportedServerToTag> serverToTags) {
		if (CollectionUtils.isEmpty(serverToTags)) {
			throw new IllegalArgumentException("Cannot build a filter on an empty collection of servers");
		}

		List<String> serverQuery = new ArrayList<>(serverToTags.size());
		for (ImportedServerToTag serverToTag : serverToTags) {
			final List<String> serverFields = buildQuery(serverToTag);
			serverQuery.add(mongoStyleQueryUtil.and(serverFields.toArray(new String[serverFields.size()])));
		}

		return new Filter(mongoStyleQueryUtil.or(serverQuery.toArray(new String[serverQuery.size()])), new String[0]);
	}

	/**
	 * IP uses a like match, while name and host name use case-insensitive equality. Blank fields
	 * add no clause, so a row with only an IP matches on the IP alone.
	 */
	private List<String> buildQuery(final ImportedServerToTag serverToTag) {
		final List<String> fieldQueries = new ArrayList<>(3);
		if (StringUtils.isNotBlank(serverToTag.getIp())) {
			fieldQueries.add(String.format(IP_QUERY_TEMPLATE, jsonEscape(serverToTag.getIp())));
		}

		if (StringUtils.isNotBlank(serverToTag.getName())) {
			fieldQueries.add(String.format(NAME_QUERY_TEMPLATE, jsonEscape(serverToTag.getName())));
		}

		if (StringUtils.isNotBlank(serverToTag.getHostName())) {
			fieldQueries.add(String.format(HOST_NAME_QUERY_TEMPLATE, jsonEscape(serverToTag.getHostName())));
		}
		
		return fieldQueries;
	}

	/**
	 * Escapes quotes, backslashes and control characters without adding surrounding quotes, so the
	 * value fits inside the templates' quoted slot.
	 */
	private static String jsonEscape(final String value) {
		return new String(JsonStringEncoder.getInstance().quoteAsString(value));
	}
}
