/*
 * Carries one slice of a log's text together with its start and end positions, the requested
 * portion size and whether more text exists before or after it. All values are set once through
 * the constructor and only read afterwards.
 */
package com.branovia.model;

import java.io.Serializable;

public class LogPortion implements Serializable {

	private static final long serialVersionUID = 4122857895831596165L;

	private long startPosition;
	
	private long endPosition;
	
	private int portionSize;
	
	private String log;
	
	private boolean hasNext;
	
	private boolean hasPrev;
	
	
	/**
	 * The arguments come in a different order from the fields: the log text is the last parameter,
	 * after the two navigation flags.
	 */
	public LogPortion(long startPosition, long endPosition, int portionSize,
			boolean hasNext, boolean hasPrev, String log) {
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.log = log;
		this.portionSize = portionSize;
		this.hasNext = hasNext;
		this.hasPrev = hasPrev;
	}


	public long getStartPosition() {
		return startPosition;
	}


	public long getEndPosition() {
		return endPosition;
	}


	public String getLog() {
		return log;
	}


	public int getPortionSize() {
		return portionSize;
	}


	public boolean hasNext() {
		return hasNext;
	}


	public boolean hasPrev() {
		return hasPrev;
	}
}
