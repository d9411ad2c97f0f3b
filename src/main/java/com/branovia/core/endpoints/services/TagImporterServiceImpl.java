/*
 * Imports tag assignments from a CSV stream. The helper parses the stream into a map from tag name
 * to the servers to tag. Each tag is then found or created as a BRANOVIA tag and added to its
 * servers in batches of at most 100 through EndpointServerService.updateTags. The whole import
 * runs in one transaction and needs the ASSIGN_TAGS authority.
 */
package com.branovia.core.endpoints.services;

import com.branovia.core.endpoints.entities.ImportedServerToTag;
import com.branovia.core.endpoints.utils.ServerToTagFilterBuilder;
import com.branovia.core.endpoints.utils.TagImporterHelper;
import com.branovia.core.tags.services.TagService;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class TagImporterServiceImpl implements TagImporterService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Largest number of servers sent in one updateTags call; each batch becomes one server filter.
	 */
	private static final int MAX_SERVERS_ON_BULK_UPDATE = 100;

	@Autowired
	private EndpointServerService endpointServerService;

	@Autowired
	private TagImporterHelper tagImporterHelper;

	@Autowired
	private TagService tagService;

	@Autowired
	private ServerToTagFilterBuilder filterBuilder;

	/**
	 * Everything runs in one transaction, so a runtime exception on any tag also rolls back
	 * assignments already made for earlier tags in the same import.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('ASSIGN_TAGS')")
	public void importCsv(InputStream csv) {
		final Map<String, Collection<ImportedServerToTag>> tagsToAssign = tagImporterHelper.prepare(csv);

		if (logger.isDebugEnabled()) {
			logger.debug("About to import " + tagsToAssign.size() + " tags.");
		}

		for (Map.Entry<String, Collection<ImportedServerToTag>> entry : tagsToAssign.entrySet()) {
			importTag(entry.getKey(), entry.getValue());
		}
	}

	private void importTag(String tag, Collection<ImportedServerToTag> serversToTag) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Importing tag \"%s\"", tag));
		}
		Tag tagToAssign = readOrCreateTag(tag);

		// i counts servers from 1, and a batch is flushed when the count reaches a multiple of
		// 100: with 250 servers, two batches of 100 go out inside the loop and the remaining 50
		// after it.
		int i = 1;
		Collection<ImportedServerToTag> serversForBulkUpdate = new ArrayList<>(MAX_SERVERS_ON_BULK_UPDATE);
		for (ImportedServerToTag serverToTag : serversToTag) {
			serversForBulkUpdate.add(serverToTag);
			if (i++ % MAX_SERVERS_ON_BULK_UPDATE == 0) {
				// Only adds this tag, since the removal array is empty; a fresh list is started
				// afterwards so flushed servers are not sent again.
				endpointServerService.updateTags(
						filterBuilder.buildFilter(serversForBulkUpdate), false, new Long[]{tagToAssign.getId()}, new Long[0]
				);
				serversForBulkUpdate = new ArrayList<>(MAX_SERVERS_ON_BULK_UPDATE);
			}
		}
		// Sends the last partial batch; skipped when the server count was an exact multiple of 100
		// or the collection was empty.
		if (!serversForBulkUpdate.isEmpty()) {
			endpointServerService.updateTags(
					filterBuilder.buildFilter(serversForBulkUpdate), false, new Long[]{tagToAssign.getId()}, new Long[0]
			);
		}
	}

	/**
	 * Tags are looked up by source and name, so a tag with the same name from another source is
	 * not reused, and a new BRANOVIA tag is created instead.
	 */
	private Tag readOrCreateTag(String tagName) {
		Tag tag = tagService.readBySourceAndName(TagSource.BRANOVIA, tagName);
		if (tag == null) {
			tag = tagService.create(TagSource.BRANOVIA, tagName);
		}
		return tag;
	}
}
