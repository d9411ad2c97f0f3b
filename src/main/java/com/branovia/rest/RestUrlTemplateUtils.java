/*
 * Fills URL templates such as "/devices/{id}/ports/{port}" with identifiers taken from objects.
 * Each brace placeholder, optionally written as {name:.+}, is replaced in order by the next
 * object's toRestIdentifier value. The placeholder count must equal the number of objects;
 * otherwise an IllegalArgumentException lists the template, both counts and the given objects.
 */
package com.branovia.rest;

import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class RestUrlTemplateUtils {

	/**
	 * Group 1 captures the word-character name. The optional suffix matches the literal text
	 * ":.+", not a regex.
	 */
	private static final Pattern	urlTemplateParsePattern	= Pattern.compile("\\{(\\w+)(\\:\\.\\+)?\\}");

	public static String applyRestUrlTemplate(String urlTemplate, RestIdentifiable... restObjects) {
		validateNumberOfTemplateArguments(urlTemplate, restObjects);
		// convert template format into Java String.format format
		String stringFormatTemplate = restUrlTemplateToJavaStringFormat(urlTemplate);
		// generate relative relativeUrl
		Object[] identifiers = toStringIds(restObjects);
		// Every placeholder has already become %s, and any other % in the template is also read by
		// String.format as a conversion.
		String relativeUrl = String.format(stringFormatTemplate, identifiers);

		return relativeUrl;
	}

	private static Object[] toStringIds(RestIdentifiable... restObjects) {
		Object[] identifiers = new String[restObjects.length];
		for (int i = 0; i < identifiers.length; i++) {
			identifiers[i] = restObjects[i].toRestIdentifier();
		}
		return identifiers;
	}

	private static String restUrlTemplateToJavaStringFormat(String urlTemplate) {
		return urlTemplateParsePattern.matcher(urlTemplate).replaceAll("%s");
	}

	private static void validateNumberOfTemplateArguments(String urlTemplate, RestIdentifiable... restObjects) {
		int numTemplateVariables = countTemplateVariables(urlTemplate);
		if (numTemplateVariables != restObjects.length) {
			StringBuilder sb = new StringBuilder();
			sb.append("Number of template arguments doesn't match number of given arguments:\n");
			sb.append("Template: ").append(urlTemplate).append("\n");
			sb.append("Number of template arguments: ").append(numTemplateVariables).append("\n");
			sb.append("Number of provided arguments: ").append(restObjects.length).append("\n");
			if (restObjects.length > 0) {
				sb.append("Provided arguments: \n");
				for (RestIdentifiable arg : restObjects) {
					sb.append("  ").append(arg.getClass().getSimpleName()).append(": ").append(arg);
				}
			}
			throw new IllegalArgumentException(sb.toString());
		}
	}

	/**
	 * Counts non-overlapping placeholders by restarting each search at the end of the previous
	 * match, e.g. "/a/{x}/b/{y:.+}" gives 2.
	 */
	static int countTemplateVariables(String urlTemplate) {
		int start = 0, count = 0;
		final Matcher matcher = urlTemplateParsePattern.matcher(urlTemplate);
		while (true) {
			boolean haveMatch = matcher.find(start);
			if (haveMatch) {
				count++;
				start = matcher.end();
			} else {
				break;
			}
		}
		return count;
	}

	/**
	 * Uses the same scan as countTemplateVariables but collects group 1, so the same example
	 * yields [x, y].
	 */
	static List<String> getTemplateVariableNames(String urlTemplate) {
		int start = 0;
		List<String> names = new ArrayList<>();
		final Matcher matcher = urlTemplateParsePattern.matcher(urlTemplate);
		while (true) {
			boolean haveMatch = matcher.find(start);
			if (haveMatch) {
				String name = matcher.group(1);
				names.add(name);
				start = matcher.end();
			} else {
				break;
			}
		}
		return names;
	}
}
