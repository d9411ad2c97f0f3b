/*
 * Looks up and lists the stored per-agent collected data items.
 */
package com.branovia.management.ep_data_collection.repositories;

import com.branovia.management.ep_data_collection.entities.CollectedDataItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface EndpointDataItemRepository extends JpaRepository<CollectedDataItem, Long> {
	
	/**
	 * Exact match on all three columns. The merge uses it to decide between inserting a new item
	 * and updating an existing one.
	 */
	@Query(nativeQuery = true, 
			value = "SELECT * FROM COLLECTED_DATA_ITEM cdi where cdi.name=?1 and cdi.version=?2 and cdi.item_code=?3")
	CollectedDataItem findByNameAndVersionAndItemCode(String name, String version, String itemCode);
	
	@Query("SELECT cdi FROM CollectedDataItem  cdi ORDER BY cdi.name")
	List<CollectedDataItem> findAllOrderByNameAsc();
}
