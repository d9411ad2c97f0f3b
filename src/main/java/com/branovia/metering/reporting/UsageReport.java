/*
 * Records one usage snapshot: a timestamp fixed at construction plus a map from agent count to
 * server count, filled via putServerCount.
 */
package com.branovia.metering.reporting;

import java.util.Map;
import java.util.TreeMap;

public class UsageReport
{
	private long timestampEpochMillis;
	
	private int maxEnpointAgentCount;
	
	private Map<Integer,Integer> endpointCountByNumberOfAgents;

	public UsageReport(long timestampEpochMillis)
	{
		this.timestampEpochMillis = timestampEpochMillis;
		// TreeMap orders entries by ascending agent count; putting an existing key replaces its
		// count.
		this.endpointCountByNumberOfAgents = new TreeMap<Integer, Integer>();
	}
	
	public long getTimestampEpochMillis()
	{
		return timestampEpochMillis;
	}
	
	public int getMaxEnpointAgentCount()
	{
		return maxEnpointAgentCount;
	}
	
	public Map<Integer, Integer> getEndpointCountByNumberOfAgents()
	{
		return endpointCountByNumberOfAgents;
	}
	
	public void putServerCount(int agents, int serverCount)
	{
		endpointCountByNumberOfAgents.put(agents, serverCount);
	}
}
