/*
 * Wraps an agent package name, passing it unchanged to the name-based REST parent.
 */
package com.branovia.model.shared;

import com.branovia.model.shared.rest.RestIdentifiableByName;

public class AgentPackageName extends RestIdentifiableByName {
    public AgentPackageName(String name) {
        super(name);
    }
}
