/*
 * Spring Data JPA repository for LogEntry rows: a paged query by category and age that feeds
 * truncation, a lookup by machine, and a count by exact message.
 */
package com.branovia.core.auditing.repositories;

import com.branovia.model.LogEntry;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface LogRepository extends JpaRepository<LogEntry, Long> {
    @Query(value = "select l from LogEntry l where l.category in ?1 and l.createDate < ?2")
    Page<LogEntry> findByCategoryInAndBeforeCreationDate(String[] categories, Date limitDate, Pageable page);

    /**
     * Spring Data splits the derived name at Or, so this matches entries whose vmUuid and vcenter
     * are non-null and equal to the arguments, or whose coreServerId equals the third argument,
     * newest first.
     */
    List<LogEntry> findByVmUuidNotNullAndVmUuidAndVcenterNotNullAndVcenterOrCoreServerIdOrderByCreateDateDesc(String uuid, String discoverySourceName, String coreServerId);

    Long countByMessage(String message);

}
