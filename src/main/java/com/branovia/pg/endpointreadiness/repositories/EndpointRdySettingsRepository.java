/*
 * Spring Data repository for readiness settings repo rows, with one native SQL lookup that picks
 * repos by operating system and by the endpoint's IP text.
 */
package com.branovia.pg.endpointreadiness.repositories;

import com.branovia.pg.endpointreadiness.entities.EndpointRdySettingsRepo;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface EndpointRdySettingsRepository extends JpaRepository<EndpointRdySettingsRepo, Long> {

    @Query(nativeQuery = true, value = "SELECT DISTINCT repo.* FROM PG_RDY_SETTINGS_REPO repo " +
            "JOIN PG_RDY_SETTINGS_CIDR cidr ON cidr.repo_id = repo.id " +
            "WHERE repo.os = ?1 AND strpos(?2, cidr.CIDR) = 1")
    Collection<EndpointRdySettingsRepo> findByOsNameAndCidrMatchingIp(String os, String ip);

}
