/*
 * Declares the service contract for per-endpoint patching readiness records. It covers reading,
 * updating, deleting and searching the records, starting readiness polling and automation tasks
 * for the endpoints a JsonQuery selects, computing a readiness ratio array for a Filter, and
 * building report, download and export data.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.core.endpoints.dto.EndpointRepositoryDto;
import com.branovia.dtos.PageDto;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.pg.endpointreadiness.dtos.EndpointReadinessDto;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.reports.dto.EPReadinessReportDto;
import com.branovia.utils.Pair;

import java.util.List;

public interface EndpointReadinessService {

	EndpointReadiness readOne(Long id);

	/**
	 *
	 * test against repositories only if endpoint repositories change. return
	 * true if tested
	 */
	Pair<EndpointReadiness, Boolean> update(EndpointReadiness pgComputer);

	void deleteByEndpointServer(EndpointServer endpointServer);

	SearchResult<EndpointReadiness> search(JsonQuery jsonQuery);

	void initiateReadinessPollingNow(JsonQuery jsonQuery);

	void initiateReadinessAutomationTask(JsonQuery jsonQuery);

	void updatePollingDelayAndScriptIfNeeded(EndpointReadiness endpointReadiness, Long after, String ipAddress);

	/**
	 * Returns an array of floats rather than one value, computed for the endpoints that the Filter
	 * matches.
	 */
	float[] calculateTotalReadinessRatio(Filter filter);

	void publishReadinessReset(EndpointServer endpointServer);

	public List<EPReadinessReportDto> getReportForDownload(JsonQuery jsonQuery);
	/**
	 * The boolean lets one method serve both paged display and export, returning a PageDto in
	 * either case.
	 */
	public PageDto<EndpointReadinessDto> getReport(JsonQuery query, boolean isForExport);
	/**
	 * PermissionException is checked here, so callers must catch it or declare it themselves.
	 */
	public List<EndpointRepositoryDto> getRepositories(JsonQuery query)
			throws PermissionException;

	/**
	 * Takes the record id and a timestamp, both as Long, rather than a whole EndpointReadiness.
	 */
	void updateLastTested(Long id, Long timestamp);

	/**
	 * For export: Patching Readiness xls
	 * @return list with readiness data: os, repos...
     */
	List<EndpointReadinessDto> getEndpointReadinessStatus(JsonQuery jsonQuery);
}
