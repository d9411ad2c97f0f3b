/*
 * Declares tag management: search by JSON query, creation, renaming, recoloring and deletion, plus
 * lookups by source and name and two maps keyed by Long ids. Unlike the other create overloads,
 * createWithoutAuthorization takes the creator name as an argument.
 */
package com.branovia.core.tags.services;

import com.branovia.model.DiscoverySource;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public interface TagService {

    /**
     * The default tag color, GRAY, shared by all implementations through the interface.
     */
    TagColor TAG_COLOR_DEFAULT = TagColor.GRAY;

    SearchResult<Tag> search(JsonQuery jsonQuery);

    Tag create(TagSource source, String name);

    Tag create(String name, TagColor color, TagSource source);

    Tag update(Long id, String name, TagColor color);

    Tag createWithoutAuthorization(String name, TagColor color, TagSource source, String createdBy);

    void updateColor(long id, TagColor color);

    String delete(Tag machineTag, boolean ignoreSavedFiltersUsages);

    /**
     * Declares IllegalStateException in its signature, so callers can see it as one outcome of
     * deleting by id.
     */
    String delete(Long id, boolean ignoreNarcissusGroupsUsages) throws IllegalStateException;

    /**
     * Removes tags selected by discovery source and tag source, with the predicate applied as a
     * further filter.
     */
    void delete(DiscoverySource discoverySource, TagSource source, Predicate<Tag> additionalFilter);

    Set<Tag> readBySourceAndNames(TagSource tagSource, String... names);

    Map<Long, Integer> getTagIdToAssignedEndpointsCount();

    Map<Long, List<String>> getTagIdToSavedFilters();

    Tag readBySourceAndName(TagSource tagSource, String name);

    Set<Tag> readByNamesAndVerifyExistence(TagSource tagSource, String... names);

    void deleteOldOrphans();

    Tag updateByTagSourceAndName(TagSource tagSource, String name, String newName);
}
