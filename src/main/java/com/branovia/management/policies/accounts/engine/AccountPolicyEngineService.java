/*
 * Declares a single operation that applies a rule to endpoint servers.
 */
package com.branovia.management.policies.accounts.engine;

import com.branovia.model.EndpointServer;

public interface AccountPolicyEngineService {
    /**
     * Varargs lets callers pass zero servers, several servers, or an array.
     */
    void applyRule(EndpointServer... servers);
}
