/*
 * Maps a JSON object with keys filter, action and change onto a filter string, an
 * UpdateSetActionType and an UpdateSetChangeDto. Each field is package-private and bound to its
 * JSON key with an explicit JsonProperty. toString wraps the filter in single quotes, so an empty
 * filter prints as '' and a null one prints as 'null'.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.branovia.patchgovernance.entities.UpdateSetActionType;

public class ChangesDto {
    @JsonProperty("filter")
    String filter;

    @JsonProperty("action")
    UpdateSetActionType action;
    @JsonProperty("change")
    UpdateSetChangeDto change;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public UpdateSetActionType getAction() {
        return action;
    }

    public void setAction(UpdateSetActionType action) {
        this.action = action;
    }

    public UpdateSetChangeDto getChange() {
        return change;
    }

    public void setChange(UpdateSetChangeDto change) {
        this.change = change;
    }

    @Override
    public String toString() {
        return "ChangesDto{" +
                "filter='" + filter + '\'' +
                ", action=" + action +
                ", change=" + change +
                '}';
    }
}
