/*
 * Spring Data JPA repository for WSUS server entities. Derived finders split masters from replicas
 * by whether parentWsus is set, and look servers up by discovery source, uid or endpoint server.
 * Three bulk JPQL deletes remove a parent's replicas, or every server of one discovery source.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.entities.PgWsusServer;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The master WSUS server has no parent; replicas point at it through parentWsus.
 */
public interface PgWsusServerRepository extends JpaRepository<PgWsusServer, Long> {

    List<PgWsusServer> findByParentWsusIsNull();

    List<PgWsusServer> findByParentWsusIsNotNull();

    long countByParentWsusIsNotNull();

    List<PgWsusServer> findByDiscoverySource(DiscoverySource discoverySource);

    /**
     * Returns the first match, or null when there is none; with duplicate uids, no ordering fixes
     * which one comes first.
     */
    PgWsusServer findFirstByUid(String uid);

    @Query("select w from PgWsusServer w where w.endpointServer.id = :epId")
    List<PgWsusServer> findByEndpointServerId(@Param("epId") Long endpointServerId);

    List<PgWsusServer> findByEndpointServer(EndpointServer endpointServer);

    /**
     * distinct yields each endpoint server id once even when several WSUS servers share it;
     * servers without an endpoint server are left out.
     */
    @Query("select distinct w.endpointServer.id from PgWsusServer w where w.endpointServer is not null")
    List<Long> findAllEndpointServerIds();

    @Modifying
    @Query("delete from PgWsusServer w where w.parentWsus = :parent")
    int deleteByParent(@Param("parent") PgWsusServer parent);

    /**
     * Keeps the parent's replicas whose uid is listed and deletes the rest: with uids {a, b} and
     * replicas a, b and c, only c is removed.
     */
    @Modifying
    @Query("delete from PgWsusServer w where w.parentWsus = :parent and w.uid not in :uids")
    int deleteByParentAndUidNotIn(@Param("parent") PgWsusServer parent, @Param("uids") Collection<String> uids);

    @Modifying
    @Query("delete from PgWsusServer w where w.discoverySource = :ds")
    int deleteByDiscoverySource(@Param("ds") DiscoverySource discoverySource);
}
