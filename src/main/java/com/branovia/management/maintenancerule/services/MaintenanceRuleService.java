/*
 * Declares the maintenance-rule operations that callers program against: creating, updating and
 * deleting rules by id, searching them with a JSON query into a result of rule business objects,
 * changing priorities in bulk, and looking rules up by maintenance window or saved filters.
 */
package com.branovia.management.maintenancerule.services;

import com.branovia.management.maintenancerule.bos.MaintenanceRuleBo;
import com.branovia.management.maintenancerule.entities.MaintenanceRule;
import com.branovia.model.SavedFilter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.Collection;
import java.util.List;

import org.springframework.data.util.Pair;

public interface MaintenanceRuleService {

    void create (MaintenanceRule rule);

    void update(MaintenanceRule maintenanceRule,Long id);

    void delete(Long id);

    SearchResult<MaintenanceRuleBo> searchRules(JsonQuery query);

    void updatePriorities(List<Long> ids,List<Long> priorities);

    List<Pair<String, Boolean>> getByMaintenanceWindow(Long maintenanceWindowId);

    List<MaintenanceRule> getBySavedFilters(Collection<SavedFilter> savedFilters);
}
