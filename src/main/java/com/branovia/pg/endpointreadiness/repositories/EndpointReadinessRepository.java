/*
 * Spring Data repository for endpoint readiness rows, with JPQL and native SQL statements that
 * delete single rows, delete rows whose endpoint is gone, and load rows for a set of server ids.
 */
package com.branovia.pg.endpointreadiness.repositories;

import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EndpointReadinessRepository extends JpaRepository<EndpointReadiness, Long> {
    @Query("DELETE from EndpointReadiness er WHERE er.id=?1")
    @Modifying
    int deleteByEndpointId(Long endpointId);

    /**
     * Removes readiness rows whose endpoint_id no longer appears in endpoint_server, for example
     * after endpoints were deleted without their readiness rows. The native SQL bypasses the
     * persistence context.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from pg_endpoint_readiness where endpoint_id not in (select id from endpoint_server)")
    void deleteOrphans();


    /**
     * Rows whose wsusUrl is null are left out, so a server without WSUS data gets no row back.
     */
    @Query("select er from EndpointReadiness er where er.id in (:serverIds) and er.wsusUrl is not null")
    List<EndpointReadiness> findByEndpointServerIds(@Param("serverIds") Set<Long> serverIds);
}
