/*
 * Declares one search over native endpoint agents: a JsonQuery in, a SearchResult of
 * EndpointNativeAgent out.
 */
package com.branovia.core.installations.services;

import com.branovia.model.EndpointNativeAgent;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

public interface NativeInstallationService {

    SearchResult<EndpointNativeAgent> search(JsonQuery jsonQuery);

}
