/*
 * Contract for model objects that expose a replaceable set of CTag values.
 */
package com.branovia.vmanage.server.client.model;

import java.util.Set;

public interface HasTags {
    Set<CTag> getTags();

    void setTags(Set<CTag> tags);
}
