/*
 * Spring Data repository for assets: derived lookups, deletes by sync time, paging and a native
 * query that finds duplicates. The update query must run before the time-based delete.
 */
package com.branovia.management.tenable.repositories;

import com.branovia.management.tenable.entities.jpa.TenableScAsset;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface TenableScAssetRepository extends JpaRepository<TenableScAsset, Long> {

    /**
     * It returns null when no asset matches all three values.
     */
    TenableScAsset findByIpAndDnsNameAndRepository(String ip, String dnsName, String repository);

    /**
     * Only assets whose last sync is strictly earlier than the given time are removed.
     */
    void deleteAllByLastSyncTimeBefore(Date lastSyncTime);

    /**
     * A computer shares its asset's compliance row; it lets go of it before the asset, and the
     * row with it, is deleted.
     */
    @Modifying
    @Query("update PgComputer c set c.tenableScComputerCompliance = null where c.tenableScComputerCompliance in "
            + "(select a.tenableScComputerCompliance from TenableScAsset a where a.lastSyncTime < ?1)")
    void unlinkComputersOfAssetsSyncedBefore(Date lastSyncTime);

    /**
     * It returns every asset whose ip occurs in more than one row, joined to its compliance row,
     * so assets without one are left out. Rows for one ip are adjacent, and within a DNS name the
     * highest score comes first: two rows for one ip and name with scores 7 and 3 come back as 7,
     * then 3.
     */
    @Query(
            nativeQuery = true,
            value = "select * from tenable_sc_asset tsa "
            + "inner join tenable_sc_computer_compliance tscc on tscc.id=tsa.tenable_sc_compliance_id "
            + "where tsa.ip in (select tsa.ip from tenable_sc_asset tsa group by tsa.ip having count(tsa.ip) > 1) "
            + "order by ip asc, dns_name asc, tscc.score desc"
    )
    List<TenableScAsset> getDuplicatesOrdered();

    Page<TenableScAsset> getAllByLastSyncTimeAfter(Date lastSyncTime, Pageable pageable);

    /**
     * It returns null when no asset is linked to the computer.
     */
    TenableScAsset findTenableScAssetByComputer(PgComputer computer);
}
