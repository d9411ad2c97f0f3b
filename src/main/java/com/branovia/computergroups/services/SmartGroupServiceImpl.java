/*
 * Keeps smart groups (saved endpoint filters), the INTERNAL and WSUS computer groups attached to
 * them, and the tags on endpoint servers consistent with one another. The load-or-create methods
 * find a computer group by name and source and attach it to its smart group. getComputerGroupTag
 * works the other way: it turns a computer group into a tag and, when no global smart group of
 * that name exists, creates a tag-filtered one. The WSUS sync entry points build on these: orphan
 * import, first tag assignment to endpoint servers, and pending add/remove operations.
 * importSmartGroups recomputes which smart groups match each endpoint, guarded by a flag shared
 * across calls, and getReportDtos converts visible smart groups to report rows on worker threads
 * that carry the caller's security context.
 */
package com.branovia.computergroups.services;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.computergroups.dtos.ComputerGroupOperationsDto;
import com.branovia.computergroups.dtos.SmartGroupFilterDto;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.filters.services.SavedFilterReadGlobalService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.filters.services.dto.SavedFilterForSmartGroupDto;
import com.branovia.core.tags.services.TagService;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointAttribute;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.Tag;
import com.branovia.model.events.EntityAction;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.reports.dto.SmartGroupReportDto;
import com.branovia.utils.MaxDbQueryHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean wired through setters. Apart from the injected collaborators, the only mutable state
 * shared between calls is the import flag and the cached default group.
 */
@Service
public class SmartGroupServiceImpl implements SmartGroupService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Set while importSmartGroups runs. getAndSet(true) lets a single caller through, and a
     * finally block clears it, so an import that throws does not block later imports.
     */
    private final AtomicBoolean smartGroupImportActive = new AtomicBoolean(false);
    /**
     * Cached "Default for Patching" smart group, null until first loaded. It is read only when
     * getOrCreateDefaultGroup gets a null supplier, and every call that reaches the database
     * overwrites it.
     */
    private final AtomicReference<SavedFilter> defaultGroup = new AtomicReference<>(null);

    private SavedFilterService savedFilterService;
    private SavedFilterReadGlobalService savedFilterReadGlobalService;
    private ComputerGroupsService computerGroupsService;
    private ComplianceRuleService complianceRuleService;
    private PgComputerService computerService;
    private WsusGroupsHelper wsusGroupsHelper;
    private TagService tagService;
    private SmartGroupFilterUtil filterUtil;
    private SmartGroupUtil smartGroupUtil;
    private SmartGroupConversionUtil smartGroupConversionUtil;
    private EndpointServerService endpointServerService;
    private ScopeByServersUtil scopeByServersUtil;
    private AuthorizationService authorizationService;
    private MaxDbQueryHandler maxDbQueryHandler;
    private SmartGroupFilterUtil smartGroupFilterUtil;
    LogService logService;
    BranoviaProperties branoviaProperties;

    @Autowired
    public void setSavedFilterService(SavedFilterService savedFilterService) {
        this.savedFilterService = savedFilterService;
    }

    @Autowired
    public void setSavedFilterReadGlobalService(SavedFilterReadGlobalService savedFilterReadGlobalService) {
        this.savedFilterReadGlobalService = savedFilterReadGlobalService;
    }

    @Autowired
    public void setTagService(@Lazy TagService tagService) {
        this.tagService = tagService;
    }

    @Autowired
    public void setFilterUtil(SmartGroupFilterUtil filterUtil) {
        this.filterUtil = filterUtil;
    }

    @Autowired
    public void setWsusGroupsService(WsusGroupsHelper wsusGroupsHelper) {
        this.wsusGroupsHelper = wsusGroupsHelper;
    }

    @Autowired
    public void setSmartGroupUtil(SmartGroupUtil smartGroupUtil) {
        this.smartGroupUtil = smartGroupUtil;
    }

    @Autowired
    public void setComputerService(PgComputerService computerService) {
        this.computerService = computerService;
    }

    @Autowired
    public void setEndpointServerService(EndpointServerService endpointServerService) {
        this.endpointServerService = endpointServerService;
    }

    public ComputerGroupsService getComputerGroupsService() {
        return computerGroupsService;
    }

    @Autowired
    public void setComputerGroupsService(ComputerGroupsService computerGroupsService) {
        this.computerGroupsService = computerGroupsService;
    }

    @Autowired
    public void setComplianceRuleService(ComplianceRuleService complianceRuleService) {
        this.complianceRuleService = complianceRuleService;
    }

    /**
     * A null supplier returns the cached filter when one exists. Otherwise the global "Default for
     * Patching" smart group is read, or created when absent, and the supplied computer group is
     * attached to it. A non-null supplier always skips the cache, so the group it yields is always
     * attached and the cache is refreshed.
     */
    @Transactional
    @PermitAll
    public SavedFilter getOrCreateDefaultGroup(Supplier<ComputerGroup> computerGroupSupplier) {
        if (computerGroupSupplier == null) {
            SavedFilter defaultGroupFilter = defaultGroup.get();
            if (defaultGroupFilter != null) {
                return defaultGroupFilter;
            }
        }
        // Without a caller-supplied group, the INTERNAL computer group named "Default for
        // Patching" is used, created if absent. A PermissionException from that lookup surfaces as
        // IllegalStateException.
        Supplier<ComputerGroup> supplier = (computerGroupSupplier == null)
                ? () -> getInternalGroupWithName("Default for Patching")
                : computerGroupSupplier;
        SavedFilter defaultGroupFilter = getOrCreateSystemGroup("Default for Patching", true, supplier);
        defaultGroup.set(defaultGroupFilter);
        return defaultGroupFilter;
    }

    /**
     * Joins the ids with commas into a query-engine filter. For example, ids 3 and 7 give
     * {"id":{"$in":[3,7]}}.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public List<SavedFilter> findGroupsByIdIn(Long[] groupId) {
        return savedFilterService
                .search(new JsonQuery(
                        new com.branovia.queryengine.entities.Filter("{\"id\":{\"$in\":[" + StringUtils.join(groupId, ',') + "]}}")))
                .getResults();
    }

    /**
     * Only groups whose source is INTERNAL count, and the name match ignores case. If several
     * qualify, findAny returns any one of them. A found or newly created group is attached to
     * savedFilter. When none is found and create is false, null is returned and the filter is left
     * unchanged.
     */
    @Transactional
    @PermitAll
    public ComputerGroup loadOrCreateInternalGroupFor(SavedFilter savedFilter, boolean create) throws PermissionException {
        String name = savedFilter.getName();

        ComputerGroup persisted = computerGroupsService
                .findByExactNameIgnoreCase(name, null)
                .stream()
                .filter(cg -> cg.getSource() == ComputerGroupSource.INTERNAL)
                .findAny()
                .orElse(null);

        if (persisted == null) {
            if (create) {
                // A new group starts READY. Its uid is the name cut to 64 characters, so a
                // 70-character name keeps its first 64.
                ComputerGroup newGroup = new ComputerGroup()
                        .setName(name)
                        .setDescription(savedFilter.getDescription())
                        .setSavedFilter(savedFilter)
                        .setStatus(GroupStatus.READY)
                        .setSource(ComputerGroupSource.INTERNAL)
                        .setUid(cutString(name, 64));
                persisted = computerGroupsService.create(newGroup);
                savedFilter.addComputerGroup(persisted);
            }
        } else {
            savedFilter.addComputerGroup(persisted);
        }

        return persisted;
    }

    /**
     * Returns the name unchanged when it has at most size characters, otherwise the first size
     * characters. A null name throws NullPointerException.
     */
    private String cutString(String name, int size) {
        return name.length() <= size ? name : name.substring(0, size);
    }

    @Transactional
    @PermitAll
    public ComputerGroup loadOrCreateWsusGroupFor(SavedFilter smartGroup, boolean create) throws PermissionException {
        // The default smart group corresponds to the WSUS group "Unassigned Computers". Every
        // other smart group uses its own name. This comparison is exact, while the lookup below
        // ignores case.
        String groupName = "Default for Patching".equals(smartGroup.getName()) ? "Unassigned Computers" : smartGroup.getName();

        ComputerGroup persisted = computerGroupsService
                .findByExactNameIgnoreCase(groupName, null)
                .stream()
                .filter(cg -> cg.getSource() == ComputerGroupSource.WSUS)
                .findAny()
                .orElse(null);

        if (persisted == null) {
            if (create) {
                // The uid is the name cut to 59 characters plus "-WSUS", so it never exceeds 64.
                // For example, an 80-character name gives 59 + 5 = 64 characters. Creation goes
                // through wsusGroupsHelper, not computerGroupsService.
                ComputerGroup newGroup = new ComputerGroup()
                        .setName(groupName)
                        .setDescription(smartGroup.getDescription())
                        .setSavedFilter(smartGroup)
                        .setUid(cutString(groupName, 59) + "-WSUS");
                persisted = wsusGroupsHelper.create(newGroup);
                smartGroup.addComputerGroup(persisted);
            }
        } else {
            smartGroup.addComputerGroup(persisted);
        }

        return persisted;
    }

    /**
     * Each attached computer group is marked according to its source. The groups stay in the
     * filter's collection.
     */
    @Override
    @Transactional
    @PermitAll
    public void markComputerGroupsDeleted(SavedFilter savedFilter) {
        for (ComputerGroup computerGroup : savedFilter.getComputerGroups()) {
            markComputerGroupDeleted(computerGroup);
        }
    }

    /**
     * Gets or creates the INTERNAL group by name. The checked PermissionException is rethrown
     * unchecked so the method can serve as a Supplier.
     */
    private ComputerGroup getInternalGroupWithName(String groupName) {
        try {
            return computerGroupsService.getOrCreateByNameAndSource(groupName, ComputerGroupSource.INTERNAL);
        } catch (PermissionException e) {
            throw new IllegalStateException(e);
        }
    }

    private ComputerGroup getWsusGroupWithName(String groupName) {
        try {
            return computerGroupsService.getOrCreateByNameAndSource(groupName, ComputerGroupSource.WSUS);
        } catch (PermissionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * INTERNAL groups only get their status set to DELETED. WSUS groups go to
     * wsusGroupsHelper.deleteAndChangeStatus. Groups from any other source are left as they are.
     */
    private void markComputerGroupDeleted(ComputerGroup computerGroup) {
        ComputerGroupSource source = computerGroup.getSource();
        if (ComputerGroupSource.INTERNAL == source) {
            computerGroupsService.readAndUpdate(computerGroup.getId(), g -> g.setStatus(GroupStatus.DELETED));
        }
        if (ComputerGroupSource.WSUS == source) {
            wsusGroupsHelper.deleteAndChangeStatus(computerGroup.getId());
        }
    }

    /**
     * Returns tags only when every filter of the smart group is a tag filter; a single other
     * condition makes the result null rather than empty. Each value's first element holds
     * "SOURCE,name". For example, "BRANOVIA,Finance group" looks up source BRANOVIA and name
     * "Finance group". Tags that do not exist are skipped. A source unknown to TagSource.valueOf
     * throws, and so does a value with no comma. Filters are read by the smart group's name.
     */
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<Tag> extractTags(SavedFilter smartGroup) {
        List<Tag> tags = new LinkedList<>();
        for (SmartGroupFilterDto filter : filterUtil.readFilters(smartGroup.getName())) {
            if (!filter.getKey().equals("source,tagName")) {
                return null;
            }

            for (String[] value : filter.getValues()) {
                String[] sourceAndName = value[0].split(",");
                TagSource tagSource = TagSource.valueOf(sourceAndName[0]);
                Tag tag = tagService.readBySourceAndName(tagSource, sourceAndName[1]);
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    /**
     * Creates the tag without touching smart groups. "Unassigned Computers" yields the tag
     * "Default for Patching group", and "All Computers" yields null.
     */
    @Transactional
    @PermitAll
    public Tag getOrCreateTagByComputerGroup(ComputerGroup group) {
        String groupName = translateGroupName(group.getName());
        if (groupName == null) {
            return null;
        }
        return getOrCreateTag(groupName + " group", TagSource.BRANOVIA);
    }

    /**
     * Resolves the tag that stands for a computer group and links the group to a smart group along
     * the way. The name is translated first, so "Unassigned Computers" takes the default-group
     * branch. That branch only attaches the group and returns null, as do "All Computers" and
     * special WSUS groups.
     */
    @Transactional
    @PermitAll
    public Tag getComputerGroupTag(ComputerGroup group) {
        String groupName = translateGroupName(group.getName());
        if (groupName == null) {
            log.warn("Requested Tag for null group name");
            return null;
        }

        if (ComputerGroup.isSpecialWsusGroup(groupName)) {
            log.warn("Requested Tag for special WSUS group: {}", groupName);
            return null;
        }

        Tag groupTag = null;

        if ("Default for Patching".equals(groupName)) {
            // Passing the group as supplier re-reads the default smart group, attaches this group
            // and refreshes the cache. groupTag stays null on this path.
            getOrCreateDefaultGroup(() -> group);
        } else {
            TagSource tagSource = TagSource.BRANOVIA;

            GroupStatus groupStatus = group.getStatus();
            // An INTERNAL group with no status becomes READY. Every other group keeps its current
            // status, even when that status is null.
            group.setStatus((groupStatus == null) && (group.getSource() == ComputerGroupSource.INTERNAL) ? GroupStatus.READY : groupStatus);

            Collection<SavedFilter> smartGroups = savedFilterReadGlobalService.readGlobalByName(groupName);
            // With no global smart group of this name, a tag "<name> group" is created together
            // with a global smart group that filters on it. For example, group "Finance" gives tag
            // "Finance group" and the value pair ["BRANOVIA,Finance group", "Finance group"].
            if (smartGroups.isEmpty()) {
                groupTag = getOrCreateTag(groupName + " group", tagSource);
                String tagName = groupTag.getName();

                SmartGroupFilterDto tagFilter = new SmartGroupFilterDto()
                        .setKey("source,tagName")
                        .setValues(
                                Collections.singletonList(new String[]{tagSource.name() + ',' + tagName, tagName})
                        )
                        .setReadOnly(false);
                log.info("Creating new Smart Group Filter {} for group name {}", tagFilter, groupName);

                List<SmartGroupFilterDto> filters = Collections.singletonList(tagFilter);
                // The left side of the pair returned by createQuery is the query string stored on
                // the smart group. The filter values are saved after create, against the entity
                // that create returns.
                String filterQuery = filterUtil.createQuery(filters).getLeft();
                SavedFilter smartGroup = new SavedFilter()
                        .setName(groupName)
                        .setFilter(filterQuery)
                        .addComputerGroup(group)
                        .setForPatching(true)
                        .setDescription(groupName + " group")
                        .setType(SavedFilterType.GLOBAL);
                // The returned entity replaces the local one, so the filter values below attach to
                // the persisted smart group.
                smartGroup = savedFilterService.create(smartGroup);
                filterUtil.saveFilterValues(smartGroup, Collections.singletonList(tagFilter));
            } else {
                // When this property is off, an existing smart group other than the group's own is
                // left untouched, the group is not linked to it, and null is returned; the group's
                // own smart group always gives its tag.
                if (branoviaProperties.getSyncChangedComputersAssigmentFromWsus() || smartGroups.contains(group.getSavedFilter())) {
                    // When several global smart groups share the name, the first one the
                    // collection yields is used. The group is attached to it even if the group's
                    // own saved filter is a different one of them.
                    SavedFilter smartGroup = smartGroups.iterator().next();
                    smartGroup.addComputerGroup(group);

                    // The group is already attached at this point, so it stays linked even when a
                    // check below returns null.
                    List<SmartGroupFilterDto> smartGroupFilterDtos = new ArrayList<>(filterUtil.readFilters(smartGroup.getName()));
                    if (CollectionUtils.isEmpty(smartGroupFilterDtos)) {
                        log.warn(
                                "No Smart Group Filters found for group name {}. Smart Group returns ALL computers. It cannot be rewritten within WSUS sync process",
                                groupName
                        );
                        return null;
                    }
                    // Only a smart group with exactly one condition can yield a tag, and that
                    // condition must be a tag filter holding exactly one tag. Any other shape logs
                    // a warning and returns null.
                    if (smartGroupFilterDtos.size() > 1) {
                        log.warn(
                                "Smart Group {} contains of more then 1 conditions. It cannot be rewritten within WSUS sync process",
                                groupName
                        );
                        return null;
                    }

                    SmartGroupFilterDto filter = smartGroupFilterDtos.get(0);
                    if (!"source,tagName".equals(filter.getKey())) {
                        log.warn(
                                "Smart Group {} is not based on tag. It cannot be rewritten within WSUS sync process",
                                groupName
                        );
                        return null;
                    }

                    List<String[]> tagFilterValues = filter.getValues();
                    if (!CollectionUtils.isNotEmpty(tagFilterValues)) {
                        log.warn("There is no tag defined in filter expression of Smart Group {}", groupName);
                        return null;
                    }
                    if (tagFilterValues.size() > 1) {
                        log.warn(
                                "Smart Group {} contains of filtering by more than 1 Tag. It cannot be rewritten/used within WSUS sync process",
                                groupName
                        );
                        return null;
                    }

                    if (tagFilterValues.size() == 1) {
                        // The tag is looked up by the display name, the second element of the
                        // pair, and always with source BRANOVIA. The source written in the first
                        // element is not consulted.
                        return getOrCreateTag(tagFilterValues.get(0)[1], tagSource);
                    }
                }
            }
        }
        // Non-null only on the branch that created a new smart group. Every other path ends with
        // null here or returned earlier.
        return groupTag;
    }

    /**
     * Every saved filter is passed to removeDuplicatedTagsForSavedFilter, and only those for which
     * it returns true are written back with update.
     */
    @Override
    @Transactional
    public void normalizeFilterExpression() {
        savedFilterService.read()
                .forEach(savedFilter -> {
                    boolean saved = smartGroupFilterUtil.removeDuplicatedTagsForSavedFilter(savedFilter);
                    if (saved) {
                        savedFilterService.update(savedFilter);
                    }
                });
    }

    private static boolean compareFilterValues(List<String[]> filter, List<String[]> tagFilter) {
        return filter.stream()
                .allMatch(filterArray -> tagFilter
                        .stream()
                        .anyMatch(tagArray -> Arrays.equals(filterArray, tagArray)));
    }

    @Override
    @Transactional
    @PermitAll
    public void importComputerGroups() {
        // The default updater adds the group's tag to the endpoint server of every computer in the
        // group. Computers without an endpoint server, and groups without a tag, are skipped.
        importComputerGroups((group, tag) -> computerService
                .getComputersByGroup(group)
                .stream()
                .map(PgComputer::getEndpointServer)
                .filter(endpointServer -> endpointServer != null && tag != null)
                .forEach(endpointServer -> endpointServer.getTags().add(tag))
        );
    }

    /**
     * Every group that readOrphans returns is set READY and has its tag resolved through
     * getComputerGroupTag, which can create tags and smart groups. The updater then runs once per
     * list entry and may receive a null tag. Equal groups are resolved only once, because
     * computeIfAbsent keeps the first mapping. A null tag is never stored, so get returns null for
     * it. With a null updater only the status and tag resolution happen.
     */
    @Transactional
    @PermitAll
    public void importComputerGroups(BiConsumer<ComputerGroup, Tag> updater) {
        List<ComputerGroup> computerGroups = computerGroupsService.readOrphans();

        Map<ComputerGroup, Tag> cgTags = new HashMap<>(computerGroups.size());
        computerGroups.forEach(cg -> {
            // The status is set before the tag lookup, so getComputerGroupTag's fallback for a
            // missing status never applies here.
            cg.setStatus(GroupStatus.READY);
            cgTags.computeIfAbsent(cg, this::getComputerGroupTag);
        });

        if (updater != null) {
            computerGroups.forEach(cg -> updater.accept(cg, cgTags.get(cg)));
        }
    }

    /**
     * The groups are reloaded by the ids of the map's keys. Unnamed groups, special WSUS groups
     * and groups without a tag are dropped, and each remaining group's tag is added to its
     * endpoint servers. A reloaded group that is not an equal key of epsByGroup gets an empty list
     * inserted into the caller's map and adds nothing. Collectors.toMap throws
     * IllegalStateException if the same group is read twice.
     */
    @Transactional
    @PermitAll
    public void initializeAssignComputerToComputerGroups(Map<ComputerGroup, List<EndpointServer>> epsByGroup) {
        computerGroupsService.read(epsByGroup.keySet().stream().map(ComputerGroup::getId).collect(Collectors.toList()))
                .stream()
                .filter(cg -> cg.getName() != null)
                .filter(cg -> !ComputerGroup.isSpecialWsusGroup(cg.getName()))
                .map(cg -> Pair.of(cg, getComputerGroupTag(cg)))
                .filter(pair -> pair.getRight() != null)
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight))
                .forEach((BiConsumer<ComputerGroup, Tag>) (group, groupTag) -> epsByGroup.computeIfAbsent(group, g -> Collections.emptyList())
                        .forEach(endpointServer -> {
                            // Only servers that lack the tag produce an audit entry; the add below
                            // runs for every server.
                            if ((groupTag != null) && !endpointServer.getTags().contains(groupTag)) {
                                String message = String.format("Tag %s was added to endpoint %s because of synchronization with WSUS groups",
                                        groupTag.getName(), endpointServer.getName());
                                logService.logBySystemUser(
                                        LogLevel.AUDIT,
                                        endpointServer.getObjectDescription(),
                                        endpointServer.getMachineId(),
                                        message,
                                        message
                                );
                            }
                            endpointServer.getTags().add(groupTag);
                        })
                );
    }

    /**
     * smartGroupUtil sorts the changed computers into immediate and delayed add/remove maps keyed
     * by group, reading each group through computerGroupsService. Non-WSUS groups and "Unassigned
     * Computers" are removed from all four maps before wsusGroupsHelper turns what remains into
     * group operation actions.
     */
    @Transactional
    @PermitAll
    public void updateWsusGroups(List<PgComputer> changed) {
        ComputerGroupOperationsDto immediateOperations = new ComputerGroupOperationsDto();
        ComputerGroupOperationsDto delayedOperations = new ComputerGroupOperationsDto();
        smartGroupUtil.collectComputersByGroups(changed, immediateOperations, delayedOperations, g -> computerGroupsService.read(g.getId()));
        deleteNonWsusAndSpecial(immediateOperations.getAdd());
        deleteNonWsusAndSpecial(immediateOperations.getRemove());
        deleteNonWsusAndSpecial(delayedOperations.getAdd());
        deleteNonWsusAndSpecial(delayedOperations.getRemove());
        wsusGroupsHelper.createGroupOperationActions(immediateOperations, delayedOperations);
    }

    @Override
    @Transactional
    @PermitAll
    public void deleteDeletingGroups() {
        // Only the status field of each returned group is changed; no save call is made here.
        computerGroupsService.readByStatus(GroupStatus.DELETING).forEach(group -> group.setStatus(GroupStatus.DELETED));
    }

    /**
     * Edits the map in place. Keys are collected first and removed afterwards, because removing
     * entries while iterating entrySet with for-each would throw ConcurrentModificationException.
     * The name comparison is exact and case-sensitive.
     */
    private void deleteNonWsusAndSpecial(Map<ComputerGroup, Collection<PgComputer>> map) {
        if (map.isEmpty()) {
            return;
        }
        List<ComputerGroup> toDelete = new LinkedList<>();
        for (Map.Entry<ComputerGroup, Collection<PgComputer>> entry : map.entrySet()) {
            ComputerGroup group = entry.getKey();
            if (group.getSource() != ComputerGroupSource.WSUS) {
                toDelete.add(group);
                continue;
            }
            if (group.getName().equals("Unassigned Computers")) {
                toDelete.add(group);
            }
        }
        toDelete.forEach(map::remove);
    }

    /**
     * For "WSUS Server" this gives {"attName":"group","attValue":"WSUS Server"}, matching
     * endpoints whose group attribute has that value.
     */
    private String createGroupFilter(String groupName) {
        return "{\"attName\":\"group\",\"attValue\":\"" + groupName + "\"}";
    }

    /**
     * A tag is created only when no tag with this source and name exists. Repeated calls therefore
     * return the same tag.
     */
    @Transactional
    @PermitAll
    public Tag getOrCreateTag(String tagName, TagSource tagSource) {
        Tag defaultGroupTag = tagService.readBySourceAndName(tagSource, tagName);
        if (defaultGroupTag == null) {
            defaultGroupTag = tagService.create(tagSource, tagName);
        }
        return defaultGroupTag;
    }

    /**
     * A server with no parent counts as main and maps to "WSUS Server"; every other server maps to
     * "WSUS Replicas". The matching system smart group is ensured first, and a PermissionException
     * is ignored so the attribute update still runs.
     */
    @Override
    @Transactional
    @PermitAll
    public void updateWsusServerGroup(PgWsusServer wsusServer, EntityAction action) {
        boolean mainWsusServer = wsusServer.getParentWsus() == null;

        try {
            if (mainWsusServer) {
                getOrCreateWsusServerSmartGroup(true);

            } else {
                getOrCreateWsusReplicasSmartGroup(true);
            }
        } catch (PermissionException ignored) {
        }

        // Only PERSIST and REMOVE touch the endpoint. Any other action only ensures that the smart
        // group exists.
        switch (action) {
            case PERSIST:
            case REMOVE:
                // The attribute value equals the system smart group's name, which its filter
                // matches on. Adding the attribute on PERSIST puts the endpoint into that smart
                // group, and removing it on REMOVE takes it out.
                EndpointAttribute groupAttribute = EndpointAttribute.groupAttr().setValue(mainWsusServer ? "WSUS Server" : "WSUS Replicas");
                Consumer<EndpointServer> update = action == EntityAction.PERSIST
                        ? es -> es.addAttribute(groupAttribute)
                        : es -> es.removeAttribute(groupAttribute);
                endpointServerService.readAndUpdate(wsusServer.getEndpointServer(), update);
                break;
        }
    }

    /**
     * endpointIds are the endpoints to keep. Every endpoint currently matched by either system
     * smart group but missing from the set loses that group attribute. For example, if the filter
     * matches 1, 2 and 3 and the set is {2}, endpoints 1 and 3 lose it. A system group that does
     * not exist is skipped, since create is false.
     */
    @Override
    @Transactional
    @PermitAll
    public void removeWsusServersGroupAttrExcluding(Set<Long> endpointIds) throws PermissionException {
        SavedFilter wsusServerSf = getOrCreateWsusServerSmartGroup(false);
        if (wsusServerSf != null) {
            removeAttr(endpointIds, wsusServerSf.getFilter(), "WSUS Server");
        }
        SavedFilter wsusReplicasSf = getOrCreateWsusReplicasSmartGroup(false);
        if (wsusReplicasSf != null) {
            removeAttr(endpointIds, wsusReplicasSf.getFilter(), "WSUS Replicas");
        }
    }

    /* the active flag keeps concurrent imports from running at the same time */
    @Override
    @Transactional
    @PermitAll
    public void importSmartGroups() {
        // A concurrent caller returns at once with a warning instead of waiting. The flag belongs
        // to this bean instance.
        if (smartGroupImportActive.getAndSet(true)) {
            log.warn("The import smart groups process is active");
            return;
        }
        try {
            // Runs every smart group's filter except "All Servers" against endpoint servers and
            // groups the matches by endpoint id. For example, group A matching {1,2} and group B
            // matching {2} give 1→[A] and 2→[A,B]. Endpoints that match no group do not appear.
            Map<Long, List<SavedFilter>> smartGroups = savedFilterService.search(JsonQuery.all())
                    .getResults()
                    .stream()
                    .filter(sg -> !sg.getName().equals("All Servers"))
                    .flatMap(sg -> endpointServerService.readIds(new JsonQuery(new Filter(sg.getFilter())))
                            .stream()
                            .map(id -> Pair.of(sg, id)))
                    .collect(Collectors.groupingBy(Pair::getRight, Collectors.mapping(Pair::getLeft, Collectors.toList())));
            Set<Long> idSet = smartGroups.keySet();
            if (!idSet.isEmpty()) {
                Map<com.branovia.utils.Pair<Long, Long>, List<Long>> computerSmartGroupMap = new HashMap<>();
                List<Long> endpointIds = new ArrayList<>(idSet);
                // The id list goes to maxDbQueryHandler, and every result map is merged into one.
                // Each key pairs a computer id (first) with its endpoint server id (second), and
                // each value lists the saved-filter ids currently assigned to that computer.
                maxDbQueryHandler.doWork(endpointIds, p -> computerSmartGroupMap.putAll(computerService.getComputerIdsAndSavedFiltersByEndpointServerIds(p)));

                // A computer needs resolving when its current saved-filter ids differ from the
                // matching smart groups' ids. isEqualCollection ignores order but counts repeats,
                // so [5,9] against [9,5] is skipped, while [5] against [5,9] is resolved.
                List<Long> computerIdsToResolve = computerSmartGroupMap.entrySet()
                        .stream()
                        .filter(entry -> !CollectionUtils.isEqualCollection(
                                entry.getValue(),
                                smartGroups.get(entry.getKey().getSec())
                                        .stream()
                                        .map(SavedFilter::getId)
                                        .collect(Collectors.toList())
                        ))
                        .map(entry -> entry.getKey().getFirst())
                        .collect(Collectors.toList());

                if (!computerIdsToResolve.isEmpty()) {
                    List<PgComputer> computers = computerService.readById(computerIdsToResolve);
                    for (PgComputer computer : computers) {
                        // The computer's groups are replaced as a whole, so groups whose smart
                        // group no longer matches are dropped from it.
                        List<SavedFilter> endpointSavedFilters = smartGroups.get(computer.getEndpointServer().getId());
                        computer.setGroups(resolveComputerGroupsCreateIfAbsent(computer, endpointSavedFilters));
                    }
                }
            }
        } finally {
            smartGroupImportActive.set(false);
        }
    }

    @Override
    @Transactional
    @PermitAll
    public void continueBrokenDeletions() {
        // "All Computers" is never marked. Every other disconnected group is marked deleted
        // according to its source.
        for (ComputerGroup group : computerGroupsService.readDisconnectedGroups()) {
            if ("All Computers".equals(group.getName())) {
                continue;
            }
            markComputerGroupDeleted(group);
        }
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Collection<SmartGroupFilterDto> readFilters(String name) {
        return filterUtil.readFilters(name);
    }

    /**
     * Endpoints matching the filter lose the group attribute with value attr unless their id is in
     * endpointIds. The entities are changed directly, with no update call.
     */
    private void removeAttr(Set<Long> endpointIds, String filter, String attr) {
        endpointServerService.search(new JsonQuery(new Filter(filter)))
                .getResults()
                .stream()
                .filter(endpointServer -> !endpointIds.contains(endpointServer.getId()))
                .forEach(endpointServer -> endpointServer.removeAttribute(
                        EndpointAttribute.groupAttr()
                                .setValue(attr)
                ));
    }

    /**
     * Reads the first global smart group with this name. When none exists and create is true, one
     * is created that filters on the group attribute. Its filter values are saved as the pair
     * ["group,<name>", "<name>"], for example ["group,WSUS Server", "WSUS Server"]. The supplier's
     * group is attached in both the created and the found case. When no group exists and create is
     * false, null is returned and the supplier is never called.
     */
    private SavedFilter getOrCreateSystemGroup(String groupName, boolean create, Supplier<ComputerGroup> groupSupplier) {
        SavedFilter smartGroup = savedFilterReadGlobalService.readGlobalByName(groupName).stream().findFirst().orElse(null);
        if (smartGroup == null) {
            if (create) {
                smartGroup = new SavedFilter()
                        .setName(groupName)
                        .setDescription(groupName)
                        .setFilter(createGroupFilter(groupName))
                        .setStatus(GroupStatus.READY)
                        .setForPatching(true);
                smartGroup = savedFilterService.create(smartGroup);
                if (groupSupplier != null) {
                    smartGroup.addComputerGroup(groupSupplier.get());
                }
                filterUtil.saveFilterValues(
                        smartGroup,
                        Collections.singletonList(
                                new SmartGroupFilterDto()
                                        .setKey("attName,attValue")
                                        .setValues(Collections.singletonList(new String[]{"group," + groupName, groupName}))
                                        .setReadOnly(false)
                        )
                );
            }
        } else if (groupSupplier != null) {
            smartGroup.addComputerGroup(groupSupplier.get());
        }

        return smartGroup;
    }

    /**
     * Resolves one group per smart group, with creation allowed. A PermissionException is logged
     * and that group left out, while the others are kept.
     */
    private List<ComputerGroup> resolveComputerGroupsCreateIfAbsent(PgComputer computer, List<SavedFilter> savedFilters) {
        return savedFilters.stream()
                .map(sf -> {
                    try {
                        return computerService.resolveGroupForComputer(computer, sf, true);
                    } catch (PermissionException e) {
                        log.error("Cannot resolve group {} for computer {}", sf, computer);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Maps the WSUS name "Unassigned Computers" to "Default for Patching" and "All Computers" to
     * null, and returns any other name unchanged. A null name throws NullPointerException.
     */
    private String translateGroupName(String name) {
        if (name.equals("Unassigned Computers")) {
            return "Default for Patching";
        }
        if (name.equals("All Computers")) {
            return null;
        }
        return name;
    }

    /**
     * Returns report rows for the smart groups the logged-in user may see. The query results are
     * filtered by scope, given a remediation-plan flag and a status map, optionally filtered by
     * status, and then converted in parallel.
     */
    @Override
    @Transactional(readOnly = true)
    public List<SmartGroupReportDto> getReportDtos(JsonQuery query, List<GroupStatus> endpointStatuses) {
        AppUser appUser = authorizationService.readLoggedInUser();
        UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope(appUser, true);

        // A forbidden scope returns an empty list before any search runs.
        if (userScope.isForbidden()) {
            return Collections.emptyList();
        }

        List<SavedFilterForSmartGroupDto> smartGroupDtos = savedFilterService.searchForDto(query)
                .stream()
                .filter(dto -> {
                    if ("All Servers".equals(dto.getName())) {
                        return false;
                    }
                    if (userScope.managesSmartGroups()) {
                        return dto.getType() == SavedFilterType.GLOBAL;
                    }
                    return dto.getCreator() != null && userScope.getUserId() == dto.getCreator().getAppUserId()
                            || dto.getType() == SavedFilterType.GLOBAL && userScope.getSavedFilters().contains(dto.getId());
                })
                .distinct()
                .collect(Collectors.toList());

        smartGroupDtos.forEach(
                sg -> {
                    // The flag is true when the group's computer groups have at least one active
                    // remediation plan between them.
                    sg.setInActivatedRp(computerGroupsService.countActiveRemediationPlansByComputerGroupId(sg.getComputerGroupIds()) > 0);
                    sg.setGroupStatusMap(smartGroupConversionUtil.getGroupStatusMap(
                            sg.getComputerGroupIds(),
                            userScope.getEpIds(),
                            scopeByServersUtil.isSGAdmin(appUser)
                    ));
                }
        );

        if (endpointStatuses != null) {
            // A smart group is kept only when its status map holds at least one requested status.
            // A null list turns this filter off, and an empty list removes every group because
            // noneMatch on an empty stream is true.
            smartGroupDtos.removeIf(
                    sg -> (sg.getGroupStatusMap() == null)
                            || endpointStatuses.stream().noneMatch(sg.getGroupStatusMap().keySet()::contains)
            );
        }

        List<SmartGroupReportDto> reportData = new ArrayList<>();
        if (CollectionUtils.isEmpty(smartGroupDtos)) {
            return reportData;
        }

        // One thread per smart group. The submitted task runs the parallel stream, and get()
        // blocks until every row has been converted.
        ExecutorService responseFixedThreadPool = Executors.newFixedThreadPool(smartGroupDtos.size());
        try {
            reportData = responseFixedThreadPool
                    .submit(
                            () -> smartGroupDtos
                                    .stream()
                                    .parallel()
                                    .peek((Consumer<SavedFilterForSmartGroupDto>) dto -> addAppUserIntoThread(appUser))
                                    .map(dto -> {
                                        try {
                                            return convertToDto(dto);
                                        } finally {
                                            SecurityContextHolder.clearContext();
                                        }
                                    })
                                    .collect(Collectors.toList())
                    )
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            // On failure, reportData still holds the empty list assigned earlier, and that is
            // returned. For an interrupt, the thread's interrupt flag is restored.
            log.error("Preparing smart group dto to be ready for report constructing failed: [{}]", e.getMessage(), e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return reportData;
        } finally {
            // Shutting the pool down in finally lets its threads end after every call, whether it
            // succeeds or fails.
            responseFixedThreadPool.shutdown();
        }
        return reportData;
    }

    private SavedFilter getOrCreateWsusServerSmartGroup(boolean create) throws PermissionException {
        return getOrCreateSystemGroup("WSUS Server", create, null);
    }

    private SavedFilter getOrCreateWsusReplicasSmartGroup(boolean create) throws PermissionException {
        return getOrCreateSystemGroup("WSUS Replicas", create, null);
    }

    /**
     * Replaces any context on the current thread with a token built from the user, the user's
     * password and authorities.
     */
    private void addAppUserIntoThread(AppUser appUser) {
        SecurityContext secCtx = new SecurityContextImpl();
        secCtx.setAuthentication(new UsernamePasswordAuthenticationToken(appUser, appUser.getPassword(), appUser.getAuthorities()));
        SecurityContextHolder.setContext(secCtx);
    }

    /**
     * A null input gives an empty dto. Otherwise the group status map and status must be non-null,
     * or this throws NullPointerException.
     */
    private SmartGroupReportDto convertToDto(SavedFilterForSmartGroupDto sf) {
        SmartGroupReportDto  smartGroupDto = new SmartGroupReportDto();

        if (sf == null) {
            return smartGroupDto;
        }

        // Each entry becomes "<display name>-<count>", joined by commas. For example, a status
        // shown as X with count 3 and one shown as Y with count 1 give "X-3,Y-1".
        String endpointStatuses = sf.getGroupStatusMap()
                .entrySet()
                .stream()
                .map(entry -> String.format("%s-%d", entry.getKey().getEndpointGroupStatusDisplayName(), entry.getValue()))
                .collect(Collectors.joining(","));

        SavedFilterForSmartGroupDto.AppUserDto createdBy = sf.getCreator();
        SavedFilterForSmartGroupDto.AppUserDto updatedBy = sf.getUpdatedBy();

        Collection<SmartGroupFilterDto> filters = filterUtil.readFilters(sf.getName());

        smartGroupDto.setId(sf.getId());
        smartGroupDto.setName(sf.getName());
        smartGroupDto.setDescription(sf.getDescription());
        smartGroupDto.setStatus(sf.getStatus().getSmartGroupStatusDisplayName());
        smartGroupDto.setSupportPatchActivities(sf.getIsForPatching());
        // The name is the first and last name joined by a space; without a creator or modifier it
        // is the empty string.
        smartGroupDto.setCreator(createdBy != null ? createdBy.getFirstName() + ' ' + createdBy.getLastName() : "");
        smartGroupDto.setModifier(updatedBy != null ? updatedBy.getFirstName() + ' ' + updatedBy.getLastName() : "");
        smartGroupDto.setEndpointStatuses(endpointStatuses);


        filters.forEach(
                f -> {
                    // Only the first element of each non-null value pair is used.
                    Stream<String> stringStream = f.getValues().stream().filter(Objects::nonNull).map(v -> v[0]).filter(Objects::nonNull);
                    // For tag filters, the label is the key's second part, "tagName", and the
                    // value is the tag name taken from "SOURCE,name". So "BRANOVIA,Finance group"
                    // adds ("tagName", "Finance group"), and values with no comma are skipped. For
                    // other filters, the key is the label and the first element is the value.
                    if ("source,tagName".equals(f.getKey())) {
                        stringStream.map(s -> s.split(","))
                                .filter(array -> array.length >= 2)
                                .forEach(sourceAndName -> {
                                            String customTagName = f.getKey().split(",")[1];
                                            smartGroupDto.addFilter(customTagName, sourceAndName[1]);
                                        }
                                );
                    } else {
                        stringStream.forEach(name -> smartGroupDto.addFilter(f.getKey(), name));
                    }
                }
        );

        return smartGroupDto;
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getSmartGroupNamesWithFilterByTagName(String tagName) {
        // filterUtil builds a map from tag name to smart group names on each call. A tag with no
        // entry gives an empty list.
        return filterUtil.getTagsFromSavedFilterWithFilterByTagNames().getOrDefault(tagName, Collections.emptyList());
    }

    /**
     * This is a second reference of the same type as filterUtil; only normalizeFilterExpression
     * uses it.
     */
    @Autowired
    public void setSmartGroupFilterUtil(SmartGroupFilterUtil smartGroupFilterUtil) {
        this.smartGroupFilterUtil = smartGroupFilterUtil;
    }

    @Autowired
    public void setSmartGroupConversionUtil(
            final SmartGroupConversionUtil smartGroupConversionUtil
    ) {
        this.smartGroupConversionUtil = smartGroupConversionUtil;
    }

    @Autowired
    public void setScopeByServersUtil(final ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;
    }

    @Autowired
    public void setAuthorizationService(final AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Autowired
    public void setMaxDbQueryHandler(final MaxDbQueryHandler maxDbQueryHandler) {
        this.maxDbQueryHandler = maxDbQueryHandler;
    }

    @Autowired
    public void setLogService(final LogService logService) {
        this.logService = logService;
    }

    @Autowired
    public void setBranoviaProperties(final BranoviaProperties branoviaProperties) {
        this.branoviaProperties = branoviaProperties;
    }
}
