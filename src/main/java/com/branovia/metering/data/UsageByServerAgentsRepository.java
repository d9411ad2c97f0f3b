/*
 * Declares one query, findAll, which returns agent and server count pairs as a list.
 */
package com.branovia.metering.data;

import java.util.List;

public interface UsageByServerAgentsRepository {

	List<UsageByServerAgents> findAll();
}
