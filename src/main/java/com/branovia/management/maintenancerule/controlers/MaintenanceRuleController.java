/*
 * Exposes REST endpoints to create, update, delete, reorder and search maintenance rules. Write
 * requests convert the incoming DTO to an entity with MaintenanceRuleConverter, hand it to
 * MaintenanceRuleService and reply with a plain message. Reads merge the page parameters and a
 * JSON query string into a JsonQuery and run it through the service. Each returned business object
 * is then mapped into a response DTO inside a page wrapper.
 */
package com.branovia.management.maintenancerule.controlers;

import com.branovia.dtos.PageDto;
import com.branovia.management.maintenancerule.bos.MaintenanceRuleBo;
import com.branovia.management.maintenancerule.converters.MaintenanceRuleConverter;
import com.branovia.management.maintenancerule.dtos.MaintenanceRuleDto;
import com.branovia.management.maintenancerule.dtos.MaintenanceRuleResponseDto;
import com.branovia.management.maintenancerule.dtos.MaintenanceRulesPrioritiesDto;
import com.branovia.management.maintenancerule.entities.MaintenanceRule;
import com.branovia.management.maintenancerule.services.MaintenanceRuleService;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.rest.dtos.SimpleResponseDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/maintenance/rules")
public class MaintenanceRuleController {
    /**
     * Sort used by read when the request gives none, so rules come back highest priority first.
     */
    private static final String DEFAULT_SORT = "priority:desc";
    /**
     * Created here rather than injected; the converter has no fields, so one instance serves all
     * requests.
     */
    private MaintenanceRuleConverter converter = new MaintenanceRuleConverter();

    @Autowired
    private MaintenanceRuleService service;
    @Autowired
    private JsonQueryConverter jsonQueryConverter;
    @Autowired
    private PageConverter pageConverter;

    @PostMapping
    public ResponseEntity<SimpleResponseDto> createRule(@RequestBody MaintenanceRuleDto dto) {
        // The entity carries only the ids of its maintenance window and smart groups, and the
        // service resolves what it needs from those ids.
        final MaintenanceRule maintenanceRule = converter.toEntity(dto);
        service.create(maintenanceRule);
        return new ResponseEntity<>(new SimpleResponseDto().setMessage("Rule created"), HttpStatus.CREATED);
    }

    @PutMapping("/{id}")
    public ResponseEntity<SimpleResponseDto> updateRule(@RequestBody MaintenanceRuleDto dto, @PathVariable Long id) {
        final MaintenanceRule maintenanceRule = converter.toEntity(dto);
        // The reply is the same whether or not a rule with this id exists, because update only
        // acts when the repository finds one.
        service.update(maintenanceRule, id);
        return ResponseEntity.ok(new SimpleResponseDto().setMessage("Rule updated"));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<SimpleResponseDto> deleteRule(@PathVariable Long id) {
        service.delete(id);
        return ResponseEntity.ok(new SimpleResponseDto().setMessage("Rule deleted"));
    }

    @PatchMapping("/priorities")
    public ResponseEntity<SimpleResponseDto> updatePriorities(@RequestBody MaintenanceRulesPrioritiesDto prioritiesDto) {
        // Both lists hold rule ids, the first in their current order and the second in the wanted
        // order. Priorities are exchanged only among these rules.
        service.updatePriorities(prioritiesDto.getPreviousPriorities(), prioritiesDto.getDesiredPriorities());
        return ResponseEntity.ok(new SimpleResponseDto().setMessage("Priorities updated"));
    }

    @GetMapping
    public ResponseEntity<PageDto<MaintenanceRuleResponseDto>> read(PageRequestDto pageRequest,
                                                                  @RequestParam(defaultValue = "{}", required = false) String query) {
        // A missing sort falls back to DEFAULT_SORT; an explicit sort is kept as given.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_SORT);
        }
        // The page parameters and the query string, which defaults to an empty JSON object, are
        // combined into one JsonQuery.
        final JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        final SearchResult<MaintenanceRuleBo> searchResult = service.searchRules(jsonQuery);
        // Each MaintenanceRuleBo becomes a response DTO, and the page totals are taken from the
        // SearchResult as they are.
        final PageDto<MaintenanceRuleResponseDto> pageDto = pageConverter.toDto(searchResult, rule -> converter.toDTO(rule));
        return new ResponseEntity<>(pageDto, HttpStatus.OK);
    }


}
