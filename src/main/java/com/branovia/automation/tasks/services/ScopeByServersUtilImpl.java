/*
 * Narrows queries and reports endpoint visibility by a user's scope. scopeByServers builds a scope
 * query from a saved filter through ScopeJsonQueryUtil, then loads the ids of matching
 * EndpointServer rows through the query engine. It adds an "in" condition on the caller's field to
 * the caller's own query. getAllUserEndpointsScope builds a UserEndpointsScope for a given user
 * or, by default, the logged-in user, optionally with the set of visible endpoint ids.
 * Dependencies come through setter injection, and each setter returns this so calls can be
 * chained.
 */
package com.branovia.automation.tasks.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.entities.ScopeBo;
import com.branovia.core.filters.services.ScopeJsonQueryUtil;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScopeByServersUtilImpl implements ScopeByServersUtil {

	private ScopeJsonQueryUtil scopeJsonQueryUtil;
	private QueryEngineService queryEngine;
	private MongoStyleQueryUtil mongoStyleQueryUtil;

	private AuthorizationService authorizationService;

	@Autowired
	public ScopeByServersUtilImpl setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
		return this;
	}

	@Autowired
	public ScopeByServersUtilImpl setQueryEngine(QueryEngineService queryEngine) {
		this.queryEngine = queryEngine;
		return this;
	}

	@Autowired
	public ScopeByServersUtilImpl setMongoStyleQueryUtil(MongoStyleQueryUtil mongoStyleQueryUtil) {
		this.mongoStyleQueryUtil = mongoStyleQueryUtil;
		return this;
	}

	@Autowired
	public ScopeByServersUtilImpl setScopeJsonQueryUtil(ScopeJsonQueryUtil scopeJsonQueryUtil) {
		this.scopeJsonQueryUtil = scopeJsonQueryUtil;
		return this;
	}


	/**
	 * Handles only queries where serverIdentificationField is in the top level,
	 * e.g not under 'and'.
	 */
	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public JsonQuery scopeByServers(JsonQuery query, String savedFilterQry, String serverIdentificationField) {
		// With projection "id", the first tuple column holds the endpoint id.
		return scopeByServers(query, savedFilterQry, serverIdentificationField, "id");
	}

	/**
	 * Handles only queries where serverIdentificationField is in the top level,
	 * e.g not under 'and'.
	 */
	@Transactional(readOnly = true)
	@PermitAll
	public JsonQuery scopeByServers(JsonQuery query, String savedFilterQry, String serverIdentificationField,
			String projection) {
		// A missing saved filter means all servers.
		JsonQuery savedFilterJsonQry = savedFilterQry == null ? JsonQuery.all() : new JsonQuery(new Filter(savedFilterQry));

		JsonQuery scopeQuery = scopeJsonQueryUtil.scope(savedFilterJsonQry);

		// A null scope means nothing is visible, so the result matches nothing.
		if (scopeQuery == null) {
			return JsonQuery.none();
		}
		// && binds tighter than ||, so the query comes back unchanged when there is no saved
		// filter, or when the filter trims to "{}" and the scope added no subqueries. For example,
		// " {} " with an empty scope passes through.
		if (savedFilterQry == null ||
				 savedFilterQry.trim().equals("{}") && scopeQuery.getFilter().getSubQueries().size() == 0) {
			return query;

		}

		// The first projected column is read as a Long, so the projection must select a Long-typed
		// column first.
		List<Long> ids = queryEngine.toTypedQuery(EndpointServer.class, scopeQuery, true, projection).getResultStream()
				.map(tuple -> tuple.get(0, Long.class)).collect(Collectors.toList());
		// When no servers match, a match-nothing query is returned instead of an empty id list.
		if (ids.isEmpty()) {
			return JsonQuery.none();
		}
		// The caller's query is changed in place and returned. For ids 3 and 7, it gains the
		// condition that serverIdentificationField is in [3, 7].
		query.getFilter().addSubQueries(mongoStyleQueryUtil.in(serverIdentificationField, ids.toArray(new Long[0])));
		return query;

	}



	@Override
	@Measure
	@Transactional(readOnly = true)
	@PermitAll
	public UserEndpointsScope getAllUserEndpointsScope() {
		return getAllUserEndpointsScope(null);
	}

	@Transactional(readOnly = true)
	@PermitAll
	public UserEndpointsScope getAllUserEndpointsScope(AppUser appUser) {
		return getAllUserEndpointsScope(appUser, true);
	}

	@Measure
	@Transactional(readOnly = true)
	@PermitAll
	public UserEndpointsScope getAllUserEndpointsScope(AppUser appUser, boolean fetchEndpoints) {
		// A null user means the currently logged-in user.
		if(appUser == null){
			appUser = authorizationService.readLoggedInUser();
		}

		// The scope comes from a match-all query, so it reflects only what this user may see.
		ScopeBo scope = scopeJsonQueryUtil.scope(JsonQuery.all(), appUser, true);

		// With no scope query, the result carries no ids and no saved filter ids, and its boolean
		// flags differ from the two returns below.
		if (scope.getJsonQuery() == null) {
			return new UserEndpointsScope(appUser.getId(), false, true, null, null, false);
		}

		// With no saved filter ids, the result has an empty id set and no endpoint query runs.
		if (scope.getSavedFilterIds() == null) {
			return new UserEndpointsScope(appUser.getId(), true, false, Collections.emptySet(), null, true);
		}

		// With fetchEndpoints false, the endpoint query is skipped and ids stays null.
		Set<Long> ids = fetchEndpoints ? queryEngine.toTypedQuery(EndpointServer.class, scope.getJsonQuery(), true, "id")
				.getResultStream().map(tuple -> (Long) tuple.get(0)).collect(Collectors.toSet()) : null;

		return new UserEndpointsScope(appUser.getId(), false, false, ids, scope.getSavedFilterIds(), scope.isAllServers());
	}

	
	/**
	 * Indicates whether the given appUser is an SGAdmin
	 */
	@PermitAll
	@Transactional(readOnly = true)
	public boolean isSGAdmin(AppUser appUser) {
		return scopeJsonQueryUtil.isSGAdmin(appUser);
	}

}
