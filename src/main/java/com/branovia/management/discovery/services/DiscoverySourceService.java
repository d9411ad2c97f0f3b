/*
 * Declares the operations on discovery sources: search by a JSON query, lookups by id, name or
 * type, and updates to connection status, activation, last monitored time and error message.
 */
package com.branovia.management.discovery.services;

import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.Date;
import java.util.List;

public interface DiscoverySourceService {

	/**
	 * Returns matches wrapped in a SearchResult rather than the bare list that readAll and
	 * readByType give.
	 */
	public SearchResult<DiscoverySource> search(JsonQuery jsonQuery);
	List<DiscoverySource> readAll();
	DiscoverySource readById(Long id);
	DiscoverySource readByName(String name);
    List<DiscoverySource> readByType(DiscoverySourceType type);
    void updateStatus(Long id, ConnectionStatus status);
	/**
	 * Delete, deactivate and activate each come as a pair of overloads, one keyed by name and one
	 * by id.
	 */
	void delete(String name);
	void delete(Long id);
	boolean isExistsByName(String name);
	void deactivate(String name);
	void deactivate(Long id);
	void activate(String name);
	void activate(Long id);
	void updateLastMonitored(Long id, Date date);
	void updateErrorMsg(Long id, String errorMsg);
}
