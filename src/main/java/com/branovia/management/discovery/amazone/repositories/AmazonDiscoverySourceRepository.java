package com.branovia.management.discovery.amazone.repositories;

import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository from which we can get and save {@link AmazonDiscoverySource } entities.
 *
 */
public interface AmazonDiscoverySourceRepository extends JpaRepository<AmazonDiscoverySource, Long> {

	/**
	 * Find {@link AmazonDiscoverySource } by its access key.
	 * 
	 * @param accessKey to find the Amazon discovery source
	 * @return {@link AmazonDiscoverySource} or null
	 */
	AmazonDiscoverySource findByAccessKey(String accessKey);
}
