/*
 * Spring Data JPA repository for each user's saved configuration of a client table, with a read
 * that also loads the column settings and a statement used only to take a row lock.
 */
package com.branovia.core.tableconfiguration.repositories;

import com.branovia.model.AppUser;
import com.branovia.model.TableConfiguration;
import com.branovia.model.shared.ClientTable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TableConfigurationRepository extends JpaRepository<TableConfiguration, Long> {
  /**
   * The fetch join loads the column configurations in the same query; the result is null when the
   * user has no configuration for that table.
   */
  @Query("SELECT tc FROM TableConfiguration tc LEFT JOIN FETCH tc.columnConfigurations WHERE tc.user=?1 AND tc.clientTable=?2")
  TableConfiguration findByUserAndClientTable(AppUser user, ClientTable clientTable);

  // No-op update that makes the database lock the user's table configuration row
  @Modifying
  @Query("UPDATE TableConfiguration t SET t.id = t.id WHERE t.user = ?1 AND t.clientTable = ?2")
  void lock(AppUser user, ClientTable clientTable);

}
