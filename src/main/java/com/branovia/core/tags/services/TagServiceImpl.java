/*
 * Manages tags through Spring, covering creation, renaming, recoloring, deletion, lookups and
 * usage reports. Tags are cached in "tagsCache" under the key name + "_" + source. The create
 * methods put into that cache and readBySourceAndName reads through it, while the rename and
 * delete paths evict by hand using the same key shape. Creation runs through doCreate, which
 * validates the name and checks uniqueness, defaults the color, stamps the date and the logged-in
 * user, saves, then publishes an ADD event. Deleting one tag first asks the TagRemoveConfirmation
 * beans unless forced, then publishes DELETE, removes the row and writes an audit entry.
 */
package com.branovia.core.tags.services;

import com.branovia.commons.jpa.JpaUtil;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.tags.repositories.TagRepository;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.EventType;
import com.branovia.event.TagChangeEvent;
import com.branovia.event.confirmation.TagRemoveConfirmation;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityExistsException;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.persistence.Tuple;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TagServiceImpl implements TagService {

    /**
     * Cache entries are keyed like "prod_BRANOVIA" for tag "prod" of source BRANOVIA, and the
     * manual evictions below build the same string with String.format.
     */
    private static final String TAG_CACHE_MANAGER_NAME = "tagsCache";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private TimeService timeService;

    @Autowired
    private TagValidator inputValidator;

    @Autowired
    private TagRepository repository;

    @Autowired
    private LogService logService;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private QueryEngineService queryEngineService;

    /**
     * Injected as a lazy proxy, so the authorization bean is resolved on first call instead of
     * when this service is built.
     */
    @Lazy
    @Autowired
    private AuthorizationService authorizationService;

    @PersistenceUnit
    private EntityManagerFactory entityManagerFactory;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Holds every TagRemoveConfirmation bean; a non-forced delete stops at the first one that
     * refuses.
     */
    @Autowired
    private List<TagRemoveConfirmation> confirmations;

    @Autowired
    private SavedFilterService savedFilterService;

    @Autowired
    private CacheManager cacheManager;

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public SearchResult<Tag> search(JsonQuery query) {
        // The filter is normalized into the query engine's mongo-style form before the query runs
        // against Tag.
        JsonQuery normalizedQuery = query.setQuery(mongoStyleQueryUtil.normalize(query.getFilter()));
        return queryEngineService.executeQuery(Tag.class, normalizedQuery);
    }

    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    @Transactional
    @CachePut(value = TAG_CACHE_MANAGER_NAME, key = "#name + '_' + #source.name()")
    public Tag create(TagSource source, String name) {
        // Calling create on this does not pass through the Spring proxy, so the authority check
        // and cache put come from this method's own annotations. The system-user check still runs
        // because it sits in the body of the three-argument create.
        return create(name, TAG_COLOR_DEFAULT, source);
    }

    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    @Transactional
    @CachePut(value = TAG_CACHE_MANAGER_NAME, key = "#name + '_' + #source.name()")
    @Override
    public Tag create(String name, TagColor color, TagSource source) {
        // Tags from any source other than BRANOVIA may be created only by the system user, on top
        // of the MANAGE_TAGS authority.
        if (!TagSource.BRANOVIA.equals(source) && !authorizationService.isSystemUser()) {
            throw new AccessDeniedException(Messages.message("log_TagService_saveTag_notPermissted_byNonSystem"));
        }

        Tag tag = doCreate(name, color, source);

        // The audit entry is written only after doCreate has saved the tag and published the ADD
        // event.
        logService.auditByLoggedInUser(Messages.message("logs_TagService_saveTag", name));
        return tag;
    }

    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    @Transactional
    @Override
    public Tag update(Long id, String name, TagColor color) {
        Tag tag = repository.getById(id);
        // The old name is kept because the cache key contains the name. After a rename the entry
        // under the old key must be evicted. The new key is filled on the next
        // readBySourceAndName.
        String oldName = tag.getName();
        tag.setName(name);
        tag.setColor(color);
        repository.save(tag);
        final Cache cache = cacheManager.getCache(TAG_CACHE_MANAGER_NAME);
        if (null != cache) {
            cache.evictIfPresent(String.format("%s_%s", oldName, tag.getSource().name()));
        }
        // The CHANGE event carries the renamed entity after it has been saved.
        eventPublisher.publishEvent(new TagChangeEvent(this).setType(EventType.CHANGE).setObject(tag));
        return tag;
    }

    @PermitAll
    @Transactional
    @CachePut(value = TAG_CACHE_MANAGER_NAME, key = "#name + '_' + #source.name()")
    public Tag createWithoutAuthorization(String name, TagColor color, TagSource source, String createdFor) {
        // Runs the same doCreate path, but without the non-BRANOVIA system-user check and without
        // an audit entry.
        return doCreate(name, color, source);
    }

    private Tag doCreate(String name, TagColor color, TagSource source) {
        // Validation comes first, so an empty, null, over-long or duplicate name throws before
        // anything is saved or published.
        validateInputBeforeCreateNewTag(name, source);

        TagColor tagColor = color != null ? color : TAG_COLOR_DEFAULT;

        Tag tag = createTag(name, tagColor, source);
        // The saved instance replaces the local one so that the returned tag and the event carry
        // what the repository returned.
        tag = repository.save(tag);
        eventPublisher.publishEvent(new TagChangeEvent(this).setType(EventType.ADD).setObject(tag));
        return  tag;
    }

    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    @Transactional
    @Override
    public void deleteOldOrphans() {
        final Cache cache = cacheManager.getCache(TAG_CACHE_MANAGER_NAME);
        for (TagSource source : TagSource.values()) {
            // Sources that allow orphans are skipped, so only the remaining sources are purged.
            if (source.isOrphanAllowed()) {
                continue;
            }

            // The cutoff is exactly one day before now; called at 10:00, it is 10:00 the previous
            // day.
            List<Tag> orphans = repository.findOrphanBySource(source, yesterday());
            if (!orphans.isEmpty()) {
                logger.debug("Deleting {} old orphan tags of source {}", orphans.size(), source);
            }
            // deleteAll also runs on an empty list; only the debug line is conditional. Each
            // deleted tag's cache key is then evicted.
            repository.deleteAll(orphans);
            orphans.forEach(tag -> {
                if (null != cache) {
                    cache.evictIfPresent(String.format("%s_%s", tag.getName(), tag.getSource().name()));
                }
            });
        }
    }

    public Tag updateByTagSourceAndName(TagSource tagSource, String tagName, final String newTagName) {

        // The lookup is a call on this, so the @Cacheable proxy is not involved and the repository
        // is queried directly.
        Tag tag = readBySourceAndName(tagSource, tagName);

        if (tag == null) {
            throw new IllegalStateException(String.format("Tag with source: %s and name: %s must exist", tagSource, tagName));
        }

        // The color is always reset to ORANGE, whatever the tag had before.
        return update(tag.getId(), newTagName, TagColor.ORANGE);
    }

    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    @Transactional
    @Override
    public void updateColor(long id, TagColor newColor) {
        TagColor colorToSet = newColor;
        if (null == newColor) {
            colorToSet = TAG_COLOR_DEFAULT;
        }

        // Throws IllegalArgumentException when the id is unknown.
        Tag tag = getTagByIdIfExists(id);

        // Only BRANOVIA tags pass this check; others throw IllegalArgumentException.
        inputValidator.validateUpdatable(tag);

        // No explicit save is made: the tag is a managed entity in this transaction, so the change
        // is flushed at commit. The cache entry is not touched here.
        tag.setColor(colorToSet);

        logService.auditByLoggedInUser(Messages.message("logs_TagService_updateTag", tag.getName()));
    }

    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    @Transactional
    @CacheEvict(value = TAG_CACHE_MANAGER_NAME, key = "#tag.getName() + '_' + #tag.getSource().name()")
    @Override
    public String delete(Tag tag, boolean force) {
        // A null tag is ignored and yields "", the same value as a successful delete.
        if (tag != null) {
            if (!force) {
                // Unless forced, the first confirmation whose confirm returns false blocks the
                // delete, and its message is returned with nothing removed.
                Optional<TagRemoveConfirmation> confirmation = confirmations.stream().filter(c -> !c.confirm(tag)).findFirst();
                if (confirmation.isPresent()) {
                    return confirmation.get().getMessage();
                }
            }
            // The DELETE event is published before the row is removed.
            eventPublisher.publishEvent(new TagChangeEvent(this).setType(EventType.DELETE).setObject(tag));

            repository.deleteById(tag.getId());
            logService.auditByLoggedInUser(Messages.message("logs_TagService_removeTag", tag.getName()));
            
        }
        // An empty string means the tag was deleted (or was null); a non-empty string from above
        // means it was blocked.
        return "";
    }

    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    @Transactional
    @Override
    public String delete(Long id, boolean forceDelete) throws IllegalStateException {
        // An unknown id returns "" without any checks.
        return repository.findById(id).map(tag -> {

            // A tag whose name is found in a saved filter cannot be deleted, even with forceDelete
            // set.
            if (savedFilterService.existsWithTagNameInFilter(tag.getName())) {
                throw new IllegalStateException(Messages.message("tag.used.in.smart.group.error"));
            }
            // The result is either the blocking confirmation message or "". Because this internal
            // call skips the @CacheEvict proxy, the eviction below is needed.
            String deletedTagName = delete(tag, forceDelete);
            final Cache cache = cacheManager.getCache(TAG_CACHE_MANAGER_NAME);
            if (null != cache) {
                cache.evictIfPresent(String.format("%s_%s", tag.getName(), tag.getSource().name()));
            }
            return deletedTagName;
        }).orElse("");
    }

    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    @Transactional
    public void delete(DiscoverySource discoverySource, TagSource tagSource, Predicate<Tag> filter) {
        // Loads the tags of tagSource tied to endpoint servers of the discovery source, then keeps
        // only those the caller's predicate accepts.
        List<Tag> tagsToDelete = repository.findByEndpointServerDiscoverySourceAndSource(discoverySource, tagSource)
                .stream()
                .filter(filter)
                .collect(Collectors.toList());

        if (!tagsToDelete.isEmpty()) {
            repository.deleteAll(tagsToDelete);
            final Cache cache = cacheManager.getCache(TAG_CACHE_MANAGER_NAME);
            // peek evicts each cache key while collect builds the comma-separated name list for
            // the audit details; collect is the terminal step that makes peek run.
            String names = tagsToDelete
                    .stream()
                    .peek(tag -> {
                        if (null != cache) {
                            cache.evictIfPresent(String.format("%s_%s", tag.getName(), tagSource.name()));
                        }
                    })
                    .map(Tag::getName)
                    .collect(Collectors.joining(","));

            logService.auditByLoggedInUser(Messages.message("logs_TagService_bulkDelete"),
                    Messages.message("logs_TagService_bulkDelete_details", tagSource.name(), names));

            // Drops every EndpointServer entry from the JPA second-level cache, so later reads
            // load those servers from the database.
            entityManagerFactory.getCache().evict(EndpointServer.class); // need to evict cache
        }
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Set<Tag> readBySourceAndNames(TagSource source, String... names) {
        // A null or empty names array returns an empty immutable set without querying.
        Set<Tag> result = Collections.emptySet();
        if (ArrayUtils.isNotEmpty(names)) {
            result = repository.findBySourceAndNamesIn(source, Arrays.asList(names));
        }
        return result;
    }

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public Map<Long, Integer> getTagIdToAssignedEndpointsCount() {
            List<Object[]> tagIdToAssignedEndpointsCount = repository.getTagIdToAssignedEndpointsCount();
        // Each row is [tagId, count], converted through JpaUtil. Collectors.toMap throws
        // IllegalStateException if a tag id appears twice.
        return tagIdToAssignedEndpointsCount.stream().collect(Collectors.toMap(obj -> JpaUtil.castToLong(obj[0]), obj -> JpaUtil.castToInteger(obj[1])));
    }

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public Map<Long, List<String>> getTagIdToSavedFilters() {
        // Selects saved filters by applying $like_nocase with the value tagName to their filter
        // field.
        JsonQuery jsonQuery = new JsonQuery(new Filter("{\"filter\":{\"$like_nocase\":\"tagName\"}}"));

        // Each tuple holds the saved filter's name at index 0 and its filter text at index 1.
        final List<Tuple> searchResult = queryEngineService.toTypedQuery(SavedFilter.class, jsonQuery, false, "name", "filter").getResultList();

        List<Tag> tags = repository.findAll();

        // The non-greedy group captures each quoted tag name value; {"tagName":"prod"} yields
        // prod.
        Pattern pattern = Pattern.compile("\"tagName\":\"(.*?)\"");
        final List<Pair<String, List<String>>> sgNameToTagNames = searchResult.stream().map(t -> Pair.of((String) t.get(0), getTagNamesFromFilter(pattern, (String) t.get(1)))).collect(Collectors.toList());

        final Map<Long,List<String>> tagIdToSavedFiltersMap = new HashMap<>();

        // Matching is by name alone, so same-named tags from different sources get the same saved
        // filters. Only tags named in at least one filter get a map entry.
        tags.forEach(tag -> {
            final List<String> filtersWithTag = sgNameToTagNames.stream()
                    .filter(pair -> pair.getSec().contains(tag.getName()))
                    .map(Pair::getFirst)
                    .collect(Collectors.toList());
            if (!filtersWithTag.isEmpty()) {
                tagIdToSavedFiltersMap.put(tag.getId(), filtersWithTag);
            }
        });

        return tagIdToSavedFiltersMap;
    }

    private List<String> getTagNamesFromFilter(Pattern pattern, String filter) {
        final Matcher matcher = pattern.matcher(filter);
        final List<String> tags = new ArrayList<>();
        // Every match is collected, so a filter naming several tags lists them all.
        while (matcher.find()){
            tags.add(matcher.group(1));
        }
        return tags;
    }

    @PermitAll
    @Transactional(readOnly = true)
    @Cacheable(value = TAG_CACHE_MANAGER_NAME, key = "#name + '_' + #source.name()")
    public Tag readBySourceAndName(TagSource source, String name) {
        // Results are cached under the name_SOURCE key, which the create methods refresh and the
        // rename and delete paths evict.
        return repository.findBySourceAndName(source, name);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Set<Tag> readByNamesAndVerifyExistence(TagSource source, String... names) {
        Set<Tag> result = readBySourceAndNames(source, names);

        // A null array expects 0 results. Any missing name throws, and so do duplicate names:
        // {"a","a"} expects 2 but the set holds at most 1.
        verifyResultSize(result, null != names ? names.length : 0);

        return result;
    }

    private void verifyResultSize(Set<Tag> result, int expectedSize) {
        if (expectedSize != result.size()) {
            throw new IllegalArgumentException(Messages.message("logs_TagService_not_existing_tags"));
        }
    }

    private void validateInputBeforeCreateNewTag(String name, TagSource source) {
        inputValidator.validateName(name);

        // Uniqueness is per source, so one name can exist under several sources.
        if (null != repository.findBySourceAndName(source, name)) {
            String errorMessage = Messages.message("tags_name_in_use", name);
            logger.debug(errorMessage);
            throw new EntityExistsException(errorMessage);
        }
    }

    private Tag getTagByIdIfExists(long id) {
        Tag tag = repository.findById(id).orElse(null);
        if (null == tag) {
            String errorMessage = Messages.message("tags_id_not_found");
            logger.debug(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        return tag;
    }

    private Tag createTag(String name, TagColor color, TagSource source) {
        Tag tag = new Tag();
        tag.setColor(color);
        tag.setName(name);
        tag.setCreationDate(timeService.readCurrentDate());
        tag.setCreatedBy(authorizationService.readLoggedInUser());
        tag.setSource(source);
        return tag;
    }
    private Date yesterday() {
        // Used by deleteOldOrphans as the cutoff of now minus one calendar day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }
}
