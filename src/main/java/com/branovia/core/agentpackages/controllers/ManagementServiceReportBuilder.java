/*
 * Builds an HTML report of agent services by loading a classpath template and replacing its
 * placeholder words with a title, the logged-in user's name, the current date, time and year, a
 * header row and one table row per package. getServiceList reads the packages, pairs each with its
 * tool version's display name and sorts them. insertContent turns those rows into escaped table
 * cells and performs the substitutions. A template that cannot be loaded makes the whole report an
 * empty string.
 */
package com.branovia.core.agentpackages.controllers;

import com.google.common.base.Strings;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.AppUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManagementServiceReportBuilder {
	
	/**
	 * Used only when reading the template fails.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Words expected somewhere in the template; insertContent replaces every occurrence of each
	 * one.
	 */
	private static final String HEADER_PLACEHOLDER = "HEADER_PLACEHOLDER";
	private static final String DATA_PLACEHOLDER = "DATA_PLACEHOLDER";
	private static final String DATE_PLACEHOLDER = "DATE_PLACEHOLDER";
	private static final String TIME_PLACEHOLDER = "TIME_PLACEHOLDER";
	private static final String USER_PLACEHOLDER = "USER_PLACEHOLDER";
	private static final String REPORT_NAME_PLACEHOLDER = "REPORT_NAME_PLACEHOLDER";
	private static final String YEAR_PLACEHOLDER = "YEAR_PLACEHOLDER";
	
	private static final String COLUMN_NUMBER_HEADER = "#";
	private static final String REPORT_TEMPLATE_FILE = "report_template.html";
	private static final String REPORT_TITLE = "Agent Services";
    /**
     * Column titles in the same order as the six cells getServiceList fills; the "#" column is
     * added in front of them separately.
     */
    private static final String[] headers = {"Service Name", "Agent Package", "Revision", "Created", "Created By", "Comments"};
	
	@Autowired
	private AuthorizationService authorizationService;
	@Autowired
	private NewAgentPackageService agentPackageService;

	@Autowired
	private ToolVersionService toolVersionService;



	/**
	 * The template is read and the packages are queried again on every call, so each report
	 * reflects the data at that moment.
	 */
	public String buildHtmlReport() {
		return insertContent(loadHTML());
	}

	
	private String insertContent(String data) {
		if (data == null) {
			return "";
		}
		
		// Header row: a "#" cell followed by one cell per title; these constant titles are
		// inserted without escaping.
		StringBuilder headerBuilder = new StringBuilder();
		headerBuilder.append("<TR>");
		headerBuilder.append("\n");
		generateColumnNumberHeader(headerBuilder);
		for (String header : headers) {
			headerBuilder.append("<TD>");
			headerBuilder.append(header);
			headerBuilder.append("</TD>");
			headerBuilder.append("\n");
		}
		headerBuilder.append("</TR>");
		headerBuilder.append("\n");
		
		StringBuilder dataBuilder = new StringBuilder();
		// A running row number starting at 1, shown in the "#" column.
		int columnNumber = 1;
		// Each row gets its running number and then its six data cells, so the third sorted
		// package shows "3" in its first cell.
		for (String[] element : getServiceList()) {
			dataBuilder.append("<TR>");
			dataBuilder.append("\n");
			
			generateColumnNumber(dataBuilder, columnNumber);
			for (String column : element) {
				dataBuilder.append("<TD>");
				// String.valueOf turns a null cell into the text "null" before escaping.
				dataBuilder.append(escapeHtml(String.valueOf(column)));
				dataBuilder.append("</TD>");
				dataBuilder.append("\n");
			}
			dataBuilder.append("</TR>");
			dataBuilder.append("\n");
			
			columnNumber++;
		}

		// replaceAll treats its arguments as regex. The placeholder names are plain words, so they
		// match literally.
		data = data.replaceAll(REPORT_NAME_PLACEHOLDER, REPORT_TITLE);
		// The user's name is escaped for HTML and then quoted, so '$' or '\' in it are not read as
		// group references by replaceAll.
		AppUser appUser = authorizationService.readLoggedInUser();
		data = data.replaceAll(USER_PLACEHOLDER, Matcher.quoteReplacement(escapeHtml(getFullName( appUser))));
		// Date, time and year are each formatted from their own new Date().
		data = data.replaceAll(DATE_PLACEHOLDER, getDate());
		data = data.replaceAll(TIME_PLACEHOLDER, getTime());
		data = data.replaceAll(YEAR_PLACEHOLDER, getYear());
		data = data.replaceAll(HEADER_PLACEHOLDER, headerBuilder.toString());
		// DATA is replaced last, so placeholder words inside service data are not substituted
		// again. quoteReplacement keeps '$' and '\' in that data literal.
		data = data.replaceAll(DATA_PLACEHOLDER, Matcher.quoteReplacement(dataBuilder.toString()));
		
		return data;
	}
    /**
     * Joins first and last name with one space; used both for the logged-in user and for each
     * package's creator.
     */
    private String getFullName(AppUser appUser) {
        return appUser.getFirstName() + " " + appUser.getLastName();
    }



	/**
	 * Packages whose tool version cannot be found are left out. Rows are sorted case-insensitively
	 * by display name (index 1), then by service name (index 0).
	 */
	private List<String[]> getServiceList() {
		// Both comparators read cells of the six-element rows, so they depend on the cell order
		// set below.
		Comparator<String[]> displayNameComparing = Comparator.comparing(packageData -> packageData[1], String.CASE_INSENSITIVE_ORDER);
		Comparator<String[]> nameComparing = Comparator.comparing(packageData -> packageData[0], String.CASE_INSENSITIVE_ORDER);
		return agentPackageService.read().stream()
											   .map(agentPackage -> {
												   // Six cells, in the order of the headers array.
												   String[] packageDataRow = new String[6];
												   Agent agent = agentPackage.getAgent();
												   // One lookup per package by agent name and version;
												   // a null result becomes a null row, which the filter
												   // below removes.
												   ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion());
												   if(toolVersionBo == null) {
												   	return null;
												   }
												   packageDataRow[0] = agentPackage.getName();
												   packageDataRow[1] = toolVersionBo.getDisplayName();
												   packageDataRow[2] = agentPackage.getRevision();
												   packageDataRow[3] = formatCreateDate(agentPackage.getCreateDate());
												   packageDataRow[4] = getFullName(agentPackage.getCreateUser());
												   packageDataRow[5] = Strings.nullToEmpty(agentPackage.getComment());
												   return packageDataRow;
											   }).filter(Objects::nonNull)
											   .sorted(displayNameComparing.thenComparing(nameComparing))
											   .collect(Collectors.toList());
	}

	private String formatCreateDate(Date createDate) {
		// A formatter is created on each call because SimpleDateFormat is not thread-safe and this
		// component is a shared singleton.
		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aaa");
		// The result goes into cell 3, under the "Created" header.
		return fmt.format(createDate);
	}

	private void generateColumnNumberHeader(StringBuilder headerBuilder) {
		headerBuilder.append("<TD>");
		headerBuilder.append(COLUMN_NUMBER_HEADER);
		headerBuilder.append("</TD>");
		headerBuilder.append("\n");
		
	}
	
	/**
	 * Writes the row-number cell; the number is escaped like every other data cell.
	 */
	private void generateColumnNumber(StringBuilder dataBuilder, int columnNumber) {
		
		dataBuilder.append("<TD>");
		dataBuilder.append(escapeHtml(String.valueOf(columnNumber)));
		dataBuilder.append("</TD>");
		dataBuilder.append("\n");
	}

	private String getDate() {
		// Abbreviated month name, two-digit day and four-digit year.
		SimpleDateFormat fmt = new SimpleDateFormat("MMM dd, yyyy");
		return fmt.format(new Date());
	}

	private String getTime() {
		// Twelve-hour clock with an AM/PM marker.
		SimpleDateFormat fmt = new SimpleDateFormat("hh:mm aaa");
		return fmt.format(new Date());
	}

	private String getYear() {
		// Four-digit year only.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy");
		return fmt.format(new Date());
	}
	
	/**
	 * '&' must be replaced first; otherwise the '&' of the entities added afterwards would be
	 * escaped again.
	 */
	private String escapeHtml(String content) {
		return content
				.replaceAll("&", "&amp;")
				.replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;")
				.replaceAll("\"", "&quot;")
				.replaceAll("\"", "&quot;");
	}

	/**
	 * Returns null when the template is not on the classpath or reading it fails. buildHtmlReport
	 * then yields "".
	 */
	private String loadHTML() {
		String html = null;
		// The class loader resolves the name from the classpath root, not relative to this class's
		// package.
		InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(REPORT_TEMPLATE_FILE);
		if (resourceAsStream != null) {

			// try-with-resources closes the reader and the wrapped stream even when reading fails.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8))) {

				// Lines are joined with the platform line separator.
				html = br.lines().collect(Collectors.joining(System.lineSeparator()));

			} catch (IOException e) {
				// The error is logged and html stays null, so insertContent returns an empty
				// string.
				logger.error("Cannot load HTML", e);
			}
		}

		return html;
	}
}
