/*
 * Converts patch limitation rules between entities and DTOs and decides whether a user may edit a
 * rule. toDto turns saved filters into id and name pairs and patch filters into slim DTOs, then
 * computes the read-only flag from those pairs. toEntity resolves the DTO's ids back to entities
 * through the patch filter and saved filter services. Affected computer ids come from the rules
 * service.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.model.AppUser;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.services.PatchFilterService;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleAffectedComputersDto;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleDto;
import com.branovia.pg.patchlimit.dtos.SlimPatchFilterDto;
import com.branovia.pg.patchlimit.dtos.SlimPatchLimitationRuleDto;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.rest.dtos.BaseDto;
import com.branovia.rest.dtos.SimpleDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PatchLimitationConverterImpl implements PatchLimitationConverter {

    private static final Logger log = LoggerFactory.getLogger(PatchLimitationConverterImpl.class);
    @Autowired
    private PatchFilterService patchFilterService;

    @Autowired
    private PatchLimitationRulesService patchLimitService;

    @Autowired
    private SavedFilterService savedFilterService;

    @Override
    public PatchLimitationRuleDto toDto(PatchLimitationRule patchLimitationRule, Set<Long> scopeIds, AppUser appUser) {
        if (patchLimitationRule == null) {
            throw new IllegalArgumentException("The patch limitation rule does not exist");
        }
        // Stays empty when the rule has no saved filters, so the read-only check receives no
        // filter ids.
        List<SimpleDto> savedFilterDtos = Collections.emptyList();

        if (patchLimitationRule.getSavedFilters() != null) {
            savedFilterDtos = patchLimitationRule.getSavedFilters().stream().map(filter ->
                    new SimpleDto()
                            .setId(filter.getId())
                            .setDisplayName(filter.getName())
            ).collect(Collectors.toList());
        }

        return new PatchLimitationRuleDto()
                .setId(patchLimitationRule.getId())
                .setName(patchLimitationRule.getName())
                .setDescription(patchLimitationRule.getDescription())
                .setEnabled(patchLimitationRule.getEnabled())
                .setModificationTime(patchLimitationRule.getModificationTime().getTime())
                .setSmartGroups(savedFilterDtos)
                .setPatchFilters(patchLimitationRule.getPatchFilters().stream()
                        .map(this::toDto).collect(Collectors.toList())
                )
                .setReadOnly(isPatchLimitationRuleReadOnly(
                        scopeIds, savedFilterDtos, appUser, patchLimitationRule.getCreatedBy()
                ));
    }

    @Override
    public PatchLimitationRuleAffectedComputersDto toAffectedComputersDto(PatchLimitationRule patchLimitationRule) {
        // The count is always the size of this same id list.
        List<Long> affectedComputersIds = patchLimitService.getAffectedComputersIds(patchLimitationRule);
        return new PatchLimitationRuleAffectedComputersDto()
                .setRuleId(patchLimitationRule.getId())
                .setAffectedComputers(affectedComputersIds)
                .setNumAffectedComputers(affectedComputersIds.size());
    }

    @Override
    public boolean isPatchLimitationRuleReadOnly(
            Set<Long> scopeIds,
            List<SimpleDto> savedFilterDtos,
            AppUser appUser,
            AppUser createdBy
    ) {
        // Admins and the rule's creator are never read-only, whatever their scope; only other
        // users are checked against their scope.
        if (appUser.isAdmin()) {
            return false;
        }
        if (Objects.equals(appUser.getId(), createdBy.getId())) {
            return false;
        }

        List<Long> assignedSavedFilterIds = savedFilterDtos.stream().map(BaseDto::getId).collect(Collectors.toList());

        // A user with no scope gets a read-only rule; otherwise every assigned saved filter must
        // be in scope. With scope {1, 2} and groups {1, 3} the result is true, and a rule with no
        // groups is editable because containsAll on an empty list is true.
        return scopeIds == null || !scopeIds.containsAll(assignedSavedFilterIds);
    }

    @Override
    public PatchLimitationRule toEntity(PatchLimitationRuleDto ruleDto) {
        if (ruleDto == null) {
            throw new IllegalArgumentException("The patch limitation rule data is null");
        }

        // A filter the user may not read is logged and skipped instead of failing the conversion,
        // so the entity can end up with fewer patch filters than the DTO listed.
        List<PatchFilter> filters = new ArrayList<>(ruleDto.getPatchFilters().size());
        PatchFilter patchFilter;
        for (SlimPatchFilterDto slimPatchFilterDto : ruleDto.getPatchFilters()) {
            // Reset on each pass so a failed read leaves null instead of the previous filter.
            patchFilter = null;
            try {
                patchFilter = patchFilterService.read(slimPatchFilterDto.getId());
            } catch (PermissionException e) {
                log.warn(e.getMessage());
            }
            if (patchFilter != null) {
                filters.add(patchFilter);
            }
        }

        // A null smart group list stays null instead of becoming an empty list.
        List<SavedFilter> savedFilters = ruleDto.getSmartGroups() == null ? null
                : savedFilterService.readByIds(ruleDto.getSmartGroups().stream()
                .map(BaseDto::getId)
                .collect(Collectors.toList()));
        // This method sets no id, creator or modification time on the returned entity.
        return new PatchLimitationRule()
                .setName(ruleDto.getName())
                .setDescription(ruleDto.getDescription())
                .setSavedFilters(savedFilters)
                .setEnabled(ruleDto.getEnabled())
                .setPatchFilters(filters);
    }

    /**
     * Public overload used by toDto through its method reference when mapping patch filters.
     */
    public SlimPatchFilterDto toDto(PatchFilter filter) {
        return new SlimPatchFilterDto()
                .setId(filter.getId())
                .setName(filter.getName())
                .setValid(filter.isValid())
                ;
    }

    /**
     * Copies only the id and name.
     */
    public SlimPatchLimitationRuleDto toSlimDto(PatchLimitationRule patchLimitationRule) {
        if (patchLimitationRule == null) {
            throw new IllegalArgumentException("The patch limitation rule does not exist");
        }

        return new SlimPatchLimitationRuleDto()
                .setId(patchLimitationRule.getId())
                .setName(patchLimitationRule.getName());
    }
}
