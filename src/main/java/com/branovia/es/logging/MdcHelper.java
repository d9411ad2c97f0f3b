/*
 * Each setter writes one key of the thread's SLF4J MDC and returns the same helper, so calls
 * chain. Some setters share a key ("server", "action", "request"), so the later call overwrites
 * the earlier value. The only state is the snapshot taken at get(); close() replaces the whole MDC
 * with that snapshot.
 */
package com.branovia.es.logging;

import com.branovia.es.data.ActionTypeEnum;

import java.util.Map;

import org.slf4j.MDC;

/**
 * Puts the context of the work at hand (connector, server, request, driver...) into the logging
 * MDC. Used in try-with-resources: closing restores the MDC as it was when {@link #get()} was
 * called.
 */
public final class MdcHelper implements AutoCloseable {

	private final Map<String, String> previous;

	private MdcHelper() {
		// A copy, so later puts do not alter it; it is null when the MDC had no map.
		this.previous = MDC.getCopyOfContextMap();
	}

	public static MdcHelper get() {
		return new MdcHelper();
	}

	private MdcHelper put(String key, Object value) {
		// A null value removes the key instead of storing the text "null".
		if (value == null) {
			MDC.remove(key);
		} else {
			MDC.put(key, String.valueOf(value));
		}
		return this;
	}

	public MdcHelper setIpAndPort(String ip, int port) {
		return put("ip", port > 0 ? ip + ":" + port : ip);
	}

	public MdcHelper setVlinkGuidContext(String vlinkGuid) {
		return put("vlinkGuid", vlinkGuid);
	}

	public MdcHelper setServerId(String serverId) {
		return put("server", serverId);
	}

	public MdcHelper setServerContextById(String serverId) {
		return setServerId(serverId);
	}

	public MdcHelper setServerContext(Object server) {
		return put("server", server);
	}

	public MdcHelper setCustomDefinedActionContext(String action) {
		return put("action", action);
	}

	public MdcHelper setWebCallbackActionContext(ActionTypeEnum action) {
		return put("action", action);
	}

	public MdcHelper setRequestContext(Object request) {
		return put("request", request);
	}

	public MdcHelper setCommandContext(Object command) {
		return put("command", command);
	}

	public MdcHelper setContextForRequestStatusProcessing(Object request) {
		return put("request", request);
	}

	public MdcHelper setDriverContext(Object driver) {
		return put("driver", driver);
	}

	public MdcHelper setConstraintHandle(Object handle) {
		return put("constraint", handle);
	}

	public MdcHelper setLongPollConnectionId(Object connectionId) {
		return put("longPoll", connectionId);
	}

	@Override
	public void close() {
		// No map existed at get(), so every key is cleared, including any set meanwhile by other
		// code on this thread.
		if (previous == null) {
			MDC.clear();
		} else {
			MDC.setContextMap(previous);
		}
	}
}
