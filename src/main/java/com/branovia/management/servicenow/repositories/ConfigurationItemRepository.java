/*
 * Spring Data JPA repository for configuration items: it finds rows by a lowercase name prefix or
 * by a list of sys ids, and bulk-deletes rows not updated since a cutoff.
 */
package com.branovia.management.servicenow.repositories;

import com.branovia.management.servicenow.entities.ItsmConfigurationItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ConfigurationItemRepository extends JpaRepository<ItsmConfigurationItem, Long> {
  /**
   * The column is lowercased but the argument is not, so callers pass a lowercase prefix.
   */
  @Query("SELECT ci FROM ItsmConfigurationItem ci WHERE lower(ci.name) LIKE ?1%")
  List<ItsmConfigurationItem> findByNameLikeIgnoreCase(String name);

  List<ItsmConfigurationItem> findBySysIdIn(List<String> sysIds);

  /**
   * Rows with a null lastUpdated count as stale; returns the deleted row count.
   */
  @Modifying
  @Query("DELETE  FROM ItsmConfigurationItem ci WHERE ci.lastUpdated < ?1 OR ci.lastUpdated is null")
  int deleteOlderThen(Long lastRefresh);

  /**
   * The parentheses keep the OR inside the age test, so rows outside the prefix are never deleted.
   */
  @Modifying
  @Query("DELETE  FROM ItsmConfigurationItem ci WHERE lower(ci.name) LIKE ?1% AND" +
      " (ci.lastUpdated < ?2 OR ci.lastUpdated is null)")
  int deleteWithNameStartsAndOlderThen(String nameStartingWith, Long lastRefresh);
}
