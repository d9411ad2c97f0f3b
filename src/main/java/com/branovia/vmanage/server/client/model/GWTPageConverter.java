/*
 * Spring component that turns a PageResult into an ExtendedPageDto (toDto) and turns a page
 * request plus JSON filter strings into a PageQuery (convert). Both cap the page size at
 * HARD_LIMIT, 10000 rows.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class GWTPageConverter extends PageConverter {

    private static final int HARD_LIMIT = 10000;

    public <E extends CBaseEntity, D> ExtendedPageDto<D> toDto(PageResult<E> searchResult, Function<E, D> converter) {
        ExtendedPageDto<D> extendedPageDto = new ExtendedPageDto<D>().setHardLimit(HARD_LIMIT);
        // A null result still yields a DTO carrying the hard limit, with total and content left
        // unset.
        if (searchResult != null) {
            extendedPageDto.setTotal(searchResult.getTotalCount())
            .setContent(super.getContent(searchResult.getEntries(), converter));
        }
        return extendedPageDto;
    }

    public <E extends CBaseEntity> PageQuery<E> convert(PageRequestDto pageRequestDto, String query, String subQuery) {
        PageQuery<E> pageQuery = new PageQuery<>();
        int size = pageRequestDto.getSize();
        // A size of zero or less falls back to the cap; e.g. 50 stays 50, while 0 and 20000 both
        // become 10000.
        int limit = size <= 0 ? HARD_LIMIT : Math.min(size, HARD_LIMIT);
        pageQuery.setLimit(limit);
        int page = pageRequestDto.getPage();
        // Offset counts rows, not pages: page 3 with limit 50 starts at row 150, and a negative
        // page starts at 0.
        pageQuery.setOffset(page < 0 ? 0 : (page * limit));
        pageQuery.setJsonSort(pageRequestDto.getSortAsString());
        JSONQueryFilter filter = new JSONQueryFilter().setJsonFilter(query);
        if (subQuery != null && !subQuery.isEmpty()) {
            filter.getJsonSubFilters().add(subQuery);
        }
        pageQuery.setJsonQueryFilter(filter);
        return pageQuery;
    }
}
