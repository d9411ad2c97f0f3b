/*
 * Single-object change event for an EndpointServer that also carries a set of Tag values, which
 * stays null until setTags is called.
 */
package com.branovia.event;

import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;

import java.util.Set;

public class EndpointServerTagChangeEvent  extends SingleObjectChangeEvent<EndpointServer> {
    private Set<Tag> tags;

    public EndpointServerTagChangeEvent(Object source) {
        super(source);
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public EndpointServerTagChangeEvent setTags(Set<Tag> tags) {
        this.tags = tags;
        return this;
    }
}
