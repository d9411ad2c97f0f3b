/*
 * Carries paging, sorting and grouping parameters for a request. The sort arrives as a raw string
 * and is parsed into a Spring Sort only when getSort is called. Setters return the instance for
 * chaining. Equality and hashing use page, size and the parsed sort, so groupBy plays no part in
 * them.
 */
package com.branovia.rest.dtos;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;

public class PageRequestDto {

    private int page;
    /**
     * Page size when none is set is 100.
     */
    private int size = 100;
    private String sort;
    /**
     * Starts empty rather than null, so callers can iterate without a check.
     */
    private Collection<String> groupBy = Collections.emptyList();

    public PageRequestDto() {
    }

    public int getPage() {
        return page;
    }

    public PageRequestDto setPage(final int page) {
        this.page = page;
        return this;
    }

    public int getSize() {
        return size;
    }

    public PageRequestDto setSize(final int size) {
        this.size = size;
        return this;
    }

    /**
     * A null or empty sort string gives null, not an unsorted Sort. For example, "name:desc,id"
     * gives DESC on name, then ASC on id, in that order.
     */
    public Sort getSort() {
        if(StringUtils.isEmpty(sort)) {
            return null;
        } else {
            final List<Sort.Order> orders = new ArrayList<>();
            for(final String order : sort.split(",")) {
                orders.add(parseOrder(order));
            }
            return Sort.by(orders);
        }
    }

    public String getSortAsString() {
        return this.sort;
    }

    public Collection<String> getGroupBy() {
        return groupBy;
    }

    public PageRequestDto setGroupBy(Collection<String> groupBy) {
        // A null collection fails here with a NullPointerException, since stream is called on it.
        // Each semicolon becomes a comma, so "a;b" is stored as "a,b".
        this.groupBy = groupBy.stream()
                .map(group -> group.replace(";", ","))
                .collect(Collectors.toList());
        return this;
    }

    public PageRequestDto setSort(final String sort) {
        this.sort = sort;
        return this;
    }

    private Sort.Order parseOrder(final String orderStr) {
        final String[] orderParams = orderStr.split(":");
        // A bare property with no colon defaults to ascending.
        if(orderParams.length == 1) {
            return new Sort.Order(Sort.Direction.ASC, orderStr);
        } else if(orderParams.length == 2) {
            return new Sort.Order(parseDirection(orderParams[1]), orderParams[0]);
        } else {
            // More than one colon, as in "a:b:c", is rejected.
            throw new IllegalArgumentException("Wrong order definition: " + orderStr);
        }
    }

    private Sort.Direction parseDirection(String direction) {
        direction = direction.toLowerCase();
        // Case is ignored, so "DESC" matches; any other word falls through to the throw below.
        switch (direction.toLowerCase()) {
            case "asc":
                return Sort.Direction.ASC;
            case "desc":
                return Sort.Direction.DESC;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public int hashCode() {
        // Rebuilds the Sort on each call, so a malformed sort string makes hashing throw.
        return Objects.hashCode(page, size, getSort());
    }

    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PageRequestDto)) {
            return false;
        }

        PageRequestDto that = (PageRequestDto) obj;

        return this.page == that.page && this.size == that.size
                && Objects.equal(getSort(), that.getSort());
    }
}
