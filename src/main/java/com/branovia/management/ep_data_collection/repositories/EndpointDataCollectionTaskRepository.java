/*
 * Native queries that pick connected ENDPOINT_SERVER rows whose comma-separated vlink_flags
 * include ENDPOINT_DATA_COLLECTION, either counting them or listing ids that have no started
 * EP_DATA_COLLECTION task. The interface is also passed as the BulkRunRepository when the data
 * collection service starts a bulk run.
 */
package com.branovia.management.ep_data_collection.repositories;

import com.branovia.bulkrun.BulkRunRepository;
import com.branovia.bulkrun.entities.BulkRunTask;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface EndpointDataCollectionTaskRepository extends BulkRunRepository, JpaRepository<BulkRunTask, Long> {
	
	/**
	 * Counts connected endpoints whose comma-separated vlink_flags hold ENDPOINT_DATA_COLLECTION
	 * after another flag, between two flags, before another flag, or as the only flag.
	 */
	@Query(nativeQuery = true, 
			value = "SELECT COUNT(ID) FROM ENDPOINT_SERVER WHERE vlink_state = 'CONNECTED' AND "
					+ "(vlink_flags LIKE '%,ENDPOINT_DATA_COLLECTION' "
					+ "OR vlink_flags LIKE '%,ENDPOINT_DATA_COLLECTION,%' "
					+ "OR vlink_flags LIKE 'ENDPOINT_DATA_COLLECTION,%' "
					+ "OR vlink_flags = 'ENDPOINT_DATA_COLLECTION') ")
	long countEndpointsConnectedAndAbleToCollectData();
	
	/**
	 * Left-joins each capable, connected endpoint to its EP_DATA_COLLECTION tasks only, so ids
	 * come back both for endpoints with no task row and for endpoints whose task has a null
	 * START_TIME. At most limit ids are returned, in no stated order.
	 */
	@Query(nativeQuery = true, value = "SELECT es.id FROM ENDPOINT_SERVER AS es "
					 + " LEFT OUTER JOIN (SELECT * FROM BULK_RUN_TASK WHERE type = 'EP_DATA_COLLECTION') AS ct ON ct.endpoint_id = es.id "
					 + " WHERE es.vlink_state = 'CONNECTED' AND (es.vlink_flags LIKE '%,ENDPOINT_DATA_COLLECTION' "
					 + "OR es.vlink_flags LIKE '%,ENDPOINT_DATA_COLLECTION,%' "
					 + "OR es.vlink_flags LIKE 'ENDPOINT_DATA_COLLECTION,%' "
					 + "OR es.vlink_flags = 'ENDPOINT_DATA_COLLECTION') "
					 + "AND ct.START_TIME IS NULL LIMIT ?1")
	List<BigInteger> findEndpointIdNotStartedWithLimit(int limit);
}
