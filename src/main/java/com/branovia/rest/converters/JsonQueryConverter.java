/*
 * Builds queryengine JsonQuery objects from a filter string and optional subqueries. The paged
 * form turns page and size into offset and limit, maps each Spring Sort order to a SortField, and
 * adds one facet per requested group-by field. The plain form carries only the filter.
 */
package com.branovia.rest.converters;

import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.entities.SortField;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class JsonQueryConverter {

    public JsonQuery toJsonQuery(PageRequestDto pageRequest, String query,
                                 String... subqueries) {
        // The offset is page times size, so page 2 with size 20 starts at 40. Pages are
        // zero-based.
        JsonQuery result = new JsonQuery(new Filter(query, subqueries))
                .setOffset(pageRequest.getPage() *  pageRequest.getSize())
                .setLimit(pageRequest.getSize());
        List<SortField> sortFields = toSortFields(pageRequest);
        // With no Sort in the request, the query keeps whatever default sort JsonQuery has.
        if (sortFields != null) {
            result.setSortFields(sortFields);
        }
        Collection<String> groupBy = pageRequest.getGroupBy();
        // getGroupBy must not be null here, since isEmpty is called on it directly. Each name
        // becomes a facet.
        if (!groupBy.isEmpty()) {
            result.addFacets(groupBy.toArray(new String[]{}));
        }
        return result;
    }

    public JsonQuery toJsonQuery(String query)
    {
        return new JsonQuery(new Filter(query, new String[0]));
    }

    private List<SortField> toSortFields(PageRequestDto pageRequest) {
        Sort sort = pageRequest.getSort();
        if (sort == null) {
            // Returning null rather than an empty list tells toJsonQuery to leave the sort
            // untouched.
            return null;
        }
        List<SortField> sortFields = new ArrayList<>();
        for(Sort.Order order : sort) {
            sortFields.add(new SortField(order.getProperty(),toSortDirection(order.getDirection())));
        }
        return sortFields;
    }

    private SortDirection toSortDirection(Sort.Direction direction) {
        SortDirection result;
        // Spring's ASC and DESC map one to one onto the queryengine's ASCENDING and DESCENDING.
        switch (direction) {
            case ASC:
                result = SortDirection.ASCENDING;
                break;
            case DESC:
                result = SortDirection.DESCENDING;
                break;
            default:
                throw new IllegalArgumentException("Illegal sort direction: " + direction);
        }
        return result;
    }

}
