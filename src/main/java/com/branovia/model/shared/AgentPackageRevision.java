/*
 * Wraps an agent package revision string, passing it unchanged to the name-based REST parent.
 */
package com.branovia.model.shared;

import com.branovia.model.shared.rest.RestIdentifiableByName;

public class AgentPackageRevision extends RestIdentifiableByName {
    public AgentPackageRevision(String name) {
        super(name);
    }

}
