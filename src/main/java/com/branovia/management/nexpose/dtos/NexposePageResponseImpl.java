/*
 * Generic Jackson-bound envelope for one page of results, holding the resource list and a
 * NexposePage descriptor. Concrete subclasses fix T, so the element type survives erasure and
 * Jackson can build the right item objects.
 */
package com.branovia.management.nexpose.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NexposePageResponseImpl<T> implements NexposePageResponse<T> {
    private NexposePage page;
    /**
     * Stays null when the JSON has no resources key, and is then omitted on writing.
     */
    private List<T> resources;

    public List<T> getResources() {
        return resources;
    }

    public void setResources(List<T> resources) {
        this.resources = resources;
    }

    public NexposePage getPage() {
        return page;
    }

    public void setPage(NexposePage page) {
        this.page = page;
    }
}
