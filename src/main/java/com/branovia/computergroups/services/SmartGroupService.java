/*
 * Declares the smart-group service contract, where a smart group is a SavedFilter linked to
 * internal and WSUS ComputerGroups and their Tags. It covers group lookup and creation, tag
 * lookup, importing groups, WSUS membership updates, recovery of unfinished deletions, reports and
 * filter reading. Several operations declare PermissionException, so callers must be ready for a
 * denied operation.
 */
package com.branovia.computergroups.services;

import com.branovia.computergroups.dtos.SmartGroupFilterDto;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.Tag;
import com.branovia.model.events.EntityAction;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.reports.dto.SmartGroupReportDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/** Todo: Should be refactored, split Smart Group CRUD from an util methods and helpers
 * todo: working directly and updating Endpoint Server is not a responsibility of this class  */
public interface SmartGroupService {

    ComputerGroupsService getComputerGroupsService();

    /**
     * Takes a Supplier rather than a ComputerGroup, so building the group is left to the
     * implementation instead of being done up front.
     */
    SavedFilter getOrCreateDefaultGroup(Supplier<ComputerGroup> computerGroupSupplier);

    /**
     * Ids arrive as a boxed Long array, so at the type level single elements may be null.
     */
    List<SavedFilter> findGroupsByIdIn(Long[] targetCustomGroupIds);

    /**
     * Both loadOrCreate methods take create and may throw PermissionException, so callers
     * must handle a denied operation.
     */
    ComputerGroup loadOrCreateInternalGroupFor(SavedFilter smartGroup, boolean create) throws PermissionException;

    ComputerGroup loadOrCreateWsusGroupFor(SavedFilter smartGroup, boolean create) throws PermissionException;

    /**
     * Takes the smart-group definition, not a ComputerGroup.
     */
    void markComputerGroupsDeleted(SavedFilter sgDefinition);

    List<Tag> extractTags(SavedFilter smartGroup);

    Tag getOrCreateTagByComputerGroup(ComputerGroup group);

    /**
     * Unlike getOrCreateTagByComputerGroup, this lookup declares PermissionException.
     */
    Tag getComputerGroupTag(ComputerGroup computerGroup) throws PermissionException;

    void importComputerGroups() throws PermissionException;

    /**
     * The handler receives each ComputerGroup paired with a Tag; the no-argument overload takes no
     * such callback.
     */
    void importComputerGroups(BiConsumer<ComputerGroup, Tag> computerGroupImportHandler) throws PermissionException;

    void importSmartGroups();

    /**
     * Maps each ComputerGroup to a list of endpoints, so one endpoint may appear under several
     * groups.
     */
    void initializeAssignComputerToComputerGroups(Map<ComputerGroup, List<EndpointServer>> groupEndpointList);

    void updateWsusGroups(List<PgComputer> computers);

    Tag getOrCreateTag(String tagName, TagSource tagSource);

    void updateWsusServerGroup(PgWsusServer wsusServer, EntityAction action);

    /**
     * The set gives the ids to exclude.
     */
    void removeWsusServersGroupAttrExcluding(Set<Long> ids) throws PermissionException;

    void continueBrokenDeletions();

    Collection<SmartGroupFilterDto> readFilters(String name);

    /**
     * Results are narrowed by both the JSON query and the list of group statuses.
     */
    List<SmartGroupReportDto> getReportDtos(JsonQuery jsonQuery, List<GroupStatus> filteredStatuses);

    void deleteDeletingGroups();

    /**
     * Returns only group names, not SavedFilter entities.
     */
    List<String> getSmartGroupNamesWithFilterByTagName(String tagName);

    void normalizeFilterExpression();
}
