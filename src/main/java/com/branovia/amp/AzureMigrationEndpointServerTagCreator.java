/*
 * Resolves Azure-migration tags by name and creates the ones that are missing, always with the
 * same source and color; failures are logged as warnings instead of being thrown.
 */
package com.branovia.amp;

import ch.lambdaj.Lambda;

import com.branovia.core.tags.services.TagService;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureMigrationEndpointServerTagCreator {

	private static final Logger logger = LoggerFactory.getLogger(AzureMigrationEndpointServerTagCreator.class);

	private static final TagSource TAG_SOURCE = TagSource.AM;

	private static final TagColor TAG_COLOR = TagColor.BLUE;

	private static final int MAX_TAG_LENGTH = 80;

	@Autowired
	TagService tagService;

	/**
	 * Only tags of this source are looked up. Requested names with no such tag are logged and left
	 * out of the map, so looking them up in the map gives null.
	 */
	public Map<String, Tag> getTagsIndex(String[] tagNames) {

		Set<Tag> preexistingTags = tagService.readBySourceAndNames(TAG_SOURCE, tagNames);

		Map<String, Tag> tagsIndex = Lambda.index(preexistingTags, Lambda.on(Tag.class).getName());

		for (String tagName : tagNames) {
			if (!tagsIndex.containsKey(tagName)) {
				logger.warn("Needed tag {} not available, won't attach it to servers", tagName);
			}
		}
		return tagsIndex;
	}

	/**
	 * Names longer than 80 characters are skipped. A failed create is logged and the loop goes on,
	 * so one bad name does not block the rest.
	 */
	public void createMissingTags(Collection<String> missingTagNames) {
		for (String missingTagName : missingTagNames) {
			if (missingTagName.length() > MAX_TAG_LENGTH) {
				logger.warn("Tag {} is too long, ignoring and not creating it.", missingTagName);
				continue;
			}
			try {
				tagService.createWithoutAuthorization(missingTagName, TAG_COLOR,
						TAG_SOURCE, "Azure migration");
			} catch (RuntimeException e) {
				logger.warn("Failed to create tag {}, ignoring it: {}", missingTagName, e.getMessage());
			}
		}
	}

}
