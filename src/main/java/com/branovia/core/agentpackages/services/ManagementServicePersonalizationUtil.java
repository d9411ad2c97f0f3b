/*
 * Narrows a search query so that a non-admin user only matches records whose given field holds one
 * of the tool names from ToolService. Admins and the none query pass through unchanged. If
 * ToolService returns no names, the result is JsonQuery.none() instead of the caller's query.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.core.agents.services.ToolService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.utils.PersonalizationUtil;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Personalization logic. A non-admin user should not manage tools that it can't configure or even see.
 *
 */
@Component
public final class ManagementServicePersonalizationUtil implements PersonalizationUtil {

  @Autowired
  private AuthorizationService authorizationService;
  @Autowired
  private MongoStyleQueryUtil mongoStyleQueryUtil;
  @Autowired
  private ToolService toolService;

  @Override
  public JsonQuery personalize(JsonQuery jsonQuery, final String fieldName) {
    JsonQuery result = JsonQuery.none();
    // The none query is returned as is, so no tool filter is added to it.
    if (authorizationService.isAdmin() || JsonQuery.none().equals(jsonQuery)) {
      result = jsonQuery;
    } else {
      List<String> permittedTools = toolService.readNames();

      // With an empty name list, result keeps its initial JsonQuery.none() value.
      if (!permittedTools.isEmpty()) {
        final String permittedToolsSubQuery = mongoStyleQueryUtil.in(fieldName, permittedTools.toArray(new String[]{}));
        // The sub-query is added to the caller's own filter object, so the JsonQuery passed in is
        // changed in place and is also the object returned.
        jsonQuery.getFilter().addSubQueries(permittedToolsSubQuery);
        result = jsonQuery;
      }
    }
    return result;
  }
}
