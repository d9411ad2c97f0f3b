/*
 * Scopes changes to the per-thread MdcLogContext: get() captures a copy of the current property
 * map, and close() puts it back, so a try-with-resources block undoes whatever the setters changed
 * inside it. The static block fixes the order in which the properties appear in the context
 * string. Setters ignore null or empty input.
 */
package com.branovia.logging;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MgmtMdcHelper implements AutoCloseable{
	private static final Logger logger = LoggerFactory.getLogger(MgmtMdcHelper.class);

	private static final Property PROP_USER = new Property("User", "U");
	private static final Property PROP_SERVER = new Property("Server", "S");
	private static final Property PROP_TASK = new Property("Task", "TS");
	private static final Property PROP_ACTION = new Property("Action", "OP");
	private static final Property PROP_IP = new Property("IP", "IP");
	private static final Property PROP_REMEDIATION_PLAN = new Property("RemediationPlan", "RP");
	private static final Property PROP_COMPUTER = new Property("Computer", "C");
	
	static {
		// note: this defines the order of the properties as they appear in the log context (MDC)
		Property.setPropertiesOrder(
			PROP_TASK, 
			PROP_USER, 
			PROP_SERVER, 
			PROP_IP, 
			PROP_REMEDIATION_PLAN, 
			PROP_COMPUTER,
			PROP_ACTION);
	}

	// snapshot for 'finally' clean (done automatically by client using a try-with statement)
	private final Object snapshot;

	/**
	 * Must be called before any setter, since the snapshot is taken from the context as it stands
	 * at this moment.
	 */
	public static MgmtMdcHelper get() {
		Object snapshot = MdcLogContext.get().getSnapshot();
		return new MgmtMdcHelper(snapshot);
	}

	private MgmtMdcHelper(Object snapshot) {
		this.snapshot = snapshot;
	}

	@Override
	public void close() {
		// Replaces the property map with the snapshot and rewrites the context string, without the
		// trace log line that setProperty emits.
		MdcLogContext.get().restoreSnapshot(snapshot);
	}

	/**
	 * Keeps a server already present in the context, so an outer scope's value wins; resetServerId
	 * below overwrites it instead.
	 */
	public void setServerId(String coreId) {
		if (!Strings.isNullOrEmpty(coreId)) {
			MdcLogContext.get().setPropertyIfNotSet(PROP_SERVER, coreId, ensureShortId(coreId));
		}
	}
	

	public void resetServerId(String coreId) {
		if (!Strings.isNullOrEmpty(coreId)) {
			MdcLogContext.get().setProperty(PROP_SERVER, coreId, ensureShortId(coreId));
		}
	}

	public void setRemediationPlan(Long rpId)
	{
		if(rpId != null){
			// The short value carries a leading "#", e.g. 42 gives long value "42" and short value
			// "#42".
			MdcLogContext.get().setPropertyIfNotSet(PROP_REMEDIATION_PLAN, Long.toString(rpId), "#" + Long.toString(rpId));
		}
	}

	public void setComputer(String computer) {
		if (!Strings.isNullOrEmpty(computer)) {
			// Unlike setServerId, this always overwrites an existing computer value.
			MdcLogContext.get().setProperty(PROP_COMPUTER, computer, ensureShortId(computer));
		}
	}

	/**
	 * Log the MDC change if this is done in an API. Do not log for automatic processes
	 */
	public void logMdcChange() {
		MdcLogContext.get().logMdcStateAsInfo(logger);
	}
	
	/**
	 * Ids longer than 9 characters are cut to their first 8 plus ">", e.g. "abcdefghij" (10)
	 * becomes "abcdefgh>"; ids of 9 or fewer characters pass through unchanged.
	 */
	private String ensureShortId(String id) {
		if (id != null && id.length() > 9) {
			return id.substring(0, 8) + ">";
		}

		return id;
	}
}
