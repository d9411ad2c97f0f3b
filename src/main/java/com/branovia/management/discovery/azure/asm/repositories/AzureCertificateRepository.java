/*
 * Spring Data JPA repository giving standard CRUD access to stored Azure certificates keyed by
 * Long id.
 */
package com.branovia.management.discovery.azure.asm.repositories;

import com.branovia.management.discovery.azure.asm.entities.AzureCertificate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AzureCertificateRepository extends JpaRepository<AzureCertificate, Long> {
}
