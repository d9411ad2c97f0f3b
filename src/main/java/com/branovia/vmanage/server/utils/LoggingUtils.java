/*
 * Formats a LogEntry as text, either as one comma-separated line or as one CRLF-terminated field
 * per line. Both forms go through a shared append that drops null or empty fields and puts a
 * separator only between the fields it emits. Agent task entries add ticket, task and tool fields
 * between the server and the message. Example: no timestamp, level INFO, user "admin" gives "INFO,
 * USER: admin".
 */
package com.branovia.vmanage.server.utils;

import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.LogEntry;

import java.text.SimpleDateFormat;

public class LoggingUtils {

	private static final String FIELD_SEPARATOR = ", ";
	private static final String LINE_SEPARATOR = "\r\n";

	//generate single line string, fields separated by commas
	public static String toSingleLineString(LogEntry entry) {
		StringBuilder line = new StringBuilder();
		// Timestamp and level have no header, so they appear bare. The entry and its level must be
		// non-null, or toString() throws.
		singleLineAppend(line, null, formatTimestamp(entry));
		singleLineAppend(line, null, entry.getLevel().toString());
		singleLineAppend(line, "USER: ", entry.getUser());
		singleLineAppend(line, "SERVER: ", entry.getVmName());
		if (entry instanceof AgentTaskLogEntry) {
			AgentTaskLogEntry agentTaskLogEntry = (AgentTaskLogEntry) entry;
			singleLineAppend(line, "TICKET: ", agentTaskLogEntry.getTicketId());
			if (agentTaskLogEntry.getAction() != null) {
				// The action is lower-cased, so an action whose toString() is INSTALL prints as
				// "install".
				singleLineAppend(line, "TASK: ", agentTaskLogEntry.getAction().toString().toLowerCase());
			}
			if (agentTaskLogEntry.getAgent() != null) {
				singleLineAppend(line, "TOOL: ", agentTaskLogEntry.getAgent().getNameAndVersion());
			}
		}
		singleLineAppend(line, "MESSAGE: ", entry.getMessage());
		singleLineAppend(line, "DETAILS: ", entry.getDetails());
		return line.toString();
	}

	//generate multi line string, one field per line
	public static String toMultipleLineString(LogEntry entry) {
		StringBuilder msg = new StringBuilder();
		multipleLineAppend(msg, "Time: ", formatTimestamp(entry));
		multipleLineAppend(msg, "Type: ", entry.getLevel().toString());
		multipleLineAppend(msg, "User: ", entry.getUser());
		multipleLineAppend(msg, "Server: ", entry.getVmName());
		if (entry instanceof AgentTaskLogEntry) {
			AgentTaskLogEntry agentTaskLogEntry = (AgentTaskLogEntry) entry;
			multipleLineAppend(msg, "Ticket: ", agentTaskLogEntry.getTicketId());
			if (agentTaskLogEntry.getAction() != null) {
				multipleLineAppend(msg, "Task: ", agentTaskLogEntry.getAction().toString().toLowerCase());
			}
			if (agentTaskLogEntry.getAgent() != null) {
				multipleLineAppend(msg, "Tool: ", agentTaskLogEntry.getAgent().getNameAndVersion());
			}
		}
		multipleLineAppend(msg, "Description: ", entry.getMessage());
		multipleLineAppend(msg, "Details: ", entry.getDetails());
		return msg.toString();
	}

	private static void singleLineAppend(StringBuilder sb, String header, final CharSequence input) {
		append(sb, header, input, FIELD_SEPARATOR);
	}

	private static void append(StringBuilder sb, String header, final CharSequence input, String separator) {
		// Only null or zero-length input is dropped; whitespace-only text is still appended.
		if (input == null || input.length() == 0) {
			return;
		}
		// The separator goes before a field only when something precedes it, so the output has no
		// leading or trailing separator.
		if (sb.length() > 0) {
			sb.append(separator);
		}
		if (header != null) {
			sb.append(header);
		}
		sb.append(input);
	}

	private static void multipleLineAppend(StringBuilder sb, String header, final CharSequence input) {
		append(sb, header, input, LINE_SEPARATOR);
	}

	private static CharSequence formatTimestamp(LogEntry entry) {
		if (entry.getTimestamp() == null) {
			return null;
		} else {
			// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
			// The pattern ends with the default zone's offset, as in "+0200".
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			return df.format(entry.getTimestamp());
		}
	}

}
