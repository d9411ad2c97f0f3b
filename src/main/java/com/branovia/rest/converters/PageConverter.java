/*
 * Converts query-engine SearchResults and Spring Data Pages into PageDto objects for REST
 * responses, and turns PageRequestDto into a Spring Pageable. Search results also turn field
 * facets into named groups of value counts. A facet whose name holds one comma is built as a
 * nested two-level group through Jackson ObjectNodes from the injected ObjectMapper. In every
 * conversion the content passes through a caller-supplied converter, and elements that convert to
 * null are dropped.
 */
package com.branovia.rest.converters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branovia.core.localization.services.Messages;
import com.branovia.dtos.PageDto;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class PageConverter {
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * The total comes from the search engine, while null-converted items are dropped from the
     * content, so the content can be shorter than total suggests.
     */
    public <E,D> PageDto<D> toDto(SearchResult<E> searchResult, Function<E,D> converter) {
        PageDto<D> page = createPageWithGroups(searchResult.getFieldFacets());
        return page.setTotal(searchResult.getTotalResults())
                   .setContent(getContent(searchResult.getResults(), converter));
    }

    /**
     * Same as toDto, except the caller supplies content that has already been converted.
     */
    public <E,D> PageDto<D> toDtoWithContent(SearchResult<E> searchResult,List<D> content){
        PageDto<D> page = createPageWithGroups(searchResult.getFieldFacets());
        return page.setTotal(searchResult.getTotalResults())
                .setContent(content);
    }

    /**
     * Spring Data pages carry no facets, so this PageDto gets no groups.
     */
    public <E,D> PageDto<D> toDto(Page<E> page, Function<E,D> converter) {
        return new PageDto<D>()
            .setTotal(page.getTotalElements())
            .setContent(getContent(page.getContent(),converter));
    }

    public Pageable toPageable(PageRequestDto pageRequest) {
        // PageRequest.of expects a zero-based page index and a positive size, and a null sort
        // becomes Sort.unsorted().
        return PageRequest.of(pageRequest.getPage(),pageRequest.getSize(),
                pageRequest.getSort() != null ? pageRequest.getSort() : Sort.unsorted());
    }
    
    private <D> PageDto<D> createPageWithGroups(Collection<FieldFacet> fieldFacets) {
        PageDto<D> pageDto = new PageDto<>();
        for (FieldFacet fieldFacet : fieldFacets) {
            Map<String, Object> group = new HashMap<>();
            // A comma in the facet name marks two-level grouping, and the group is stored under
            // the part before the comma.
            if (fieldFacet.getName().contains(",")) {
                group = twoLevelGrouping(fieldFacet);
                pageDto.addGroup(fieldFacet.getName().split(",")[0],group);
                continue;
            }
            for (Map.Entry<Object, Long> entry : fieldFacet.getValues().entrySet()) {
                // Facet values with a null key are skipped, so they never appear in the group.
                if (entry.getKey() != null) {
                    group.put(entry.getKey().toString(), entry.getValue());
                }
            }
            pageDto.addGroup(fieldFacet.getName(),group);
        }
        return pageDto;
    }
    
    public <E,D> List<D> getContent(List<E> content, Function<E, D> converter) {
        // Items that the converter maps to null are filtered out, and the order of the rest is
        // kept.
        return content.stream().map(converter).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private Map<String, Object> twoLevelGrouping(FieldFacet fieldFacet) {
        // Only exactly two levels are allowed, so a name such as "a,b,c" is rejected with a
        // localized IllegalArgumentException.
        if (fieldFacet.getName().split(",").length != 2) {
            throw new IllegalArgumentException(Messages.message("rest_nest_grouping_not_supported", new String[0]));
        }
        Map<String, List<Pair<String,Long>>> mapped = new HashMap<>();
        for (Map.Entry<Object, Long> entry : fieldFacet.getValues().entrySet()) {
            // Each value key is expected in the form "first,second", the first part naming the
            // outer entry and the second the inner count key.
            String[] attributes = entry.getKey().toString().split(",");
            String levelOneAttribute = attributes[0];
            ImmutablePair<String, Long> pair = new ImmutablePair<>(attributes[1], entry.getValue());
            // Pairs are collected per first-level value in the order the facet map iterates.
            mapped.computeIfAbsent(levelOneAttribute, k -> new LinkedList<>()).add(pair);
        }
        // Example: facet "os,state" with {"win,open":3, "win,closed":1} gives {"win": {"state":
        // {"open":3, "closed":1}}}, which is stored under group "os".
        String[] roots = fieldFacet.getName().split(",");
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, List<Pair<String, Long>>> entry : mapped.entrySet()) {
            ObjectNode countNode = objectMapper.createObjectNode();
            // If one first-level value repeats a second-level key, put keeps the later count.
            entry.getValue().forEach(stringLongPair -> countNode.put(stringLongPair.getLeft(), stringLongPair.getRight()));
            ObjectNode secondLevelNode = objectMapper.createObjectNode();
            secondLevelNode.replace(roots[1],countNode);
            result.put(entry.getKey(),secondLevelNode);
        }
        return result;
    }
}
