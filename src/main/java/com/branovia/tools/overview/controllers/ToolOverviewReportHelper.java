/*
 * Writes the tools status CSV in this order: a preamble with the core server URL, the downloading
 * user's name, the creation timestamp and the total server count; then a blank line; then a header
 * row and one row per tool. The header and the rows both iterate ToolState.values() in the same
 * order, so each count column lines up with its state description.
 */
package com.branovia.tools.overview.controllers;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.queryengine.entities.Filter;
import com.branovia.tools.overview.dtos.ToolStateCount;
import com.branovia.tools.overview.entities.ToolState;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolOverviewReportHelper {
	
	@Autowired
	private SettingsService settingsService;
	@Autowired
	private EndpointServerService endpointServerService;
	@Autowired
	private AuthorizationService authorizationService;

	public void attachCsvReportToResponse(Writer writer, List<ToolStateCount> toolStateCountList, String creationDateTime) throws IOException {

		writer.write("Core Server: " + settingsService.getDefaultPropertyValue(SettingsKeys.coreServerURL) + "\n");
		
		AppUser loggedInUser = authorizationService.readLoggedInUser();
		writer.write("Downloaded by: " + loggedInUser.getFirstName() + " " + loggedInUser.getLastName() + "\n");
		writer.write("Created on: " + creationDateTime + "\n");
		
		// The server total uses an unrestricted filter, so it does not depend on the query that
		// produced the per-tool counts.
		writer.write("Total number of servers: " + endpointServerService.readNumberOfResults(Filter.all()) + "\n");
		writer.write("\n");
		writer.write(formatCsvHeaders());
		for (ToolStateCount toolStateCount : toolStateCountList) {
			writer.write(formatCsvRow(toolStateCount));
		}
		// Flushes but does not close the writer, which stays owned by the caller.
		writer.flush();
	}
	
	private String formatCsvHeaders () {
		List<String> csvRow = new ArrayList<>(ToolState.values().length);
		csvRow.add("Tool Name");
		
		for (ToolState toolState : ToolState.values()) {
			csvRow.add(String.valueOf(toolState.getDescription()));
		}
		
		return StringUtils.join(csvRow.iterator(), ",") + "\n";
	}
	
	private String formatCsvRow(ToolStateCount tool ) {
		List<String> csvRow = new ArrayList<>(ToolState.values().length);
		// Escaped so that a tool name containing a comma or a quote stays in one cell.
		csvRow.add(StringEscapeUtils.escapeCsv(tool.getToolName()));
		
		for (ToolState toolState : ToolState.values()) {
			// A state with no count for this tool is written as 0, so a tool seen only as OK still
			// fills every column.
			csvRow.add(String.valueOf(tool.getToolState().getOrDefault(toolState.name(), 0L)));
		}
		
		return StringUtils.join(csvRow.iterator(), ",") + "\n";
	}
}
