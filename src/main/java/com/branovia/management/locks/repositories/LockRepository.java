/*
 * Spring Data JPA repository for ClusteredLock rows, keyed by their String name.
 */
package com.branovia.management.locks.repositories;

import com.branovia.management.locks.entities.ClusteredLock;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface LockRepository extends JpaRepository<ClusteredLock, String> {
	/**
	 * The self-assigning update changes nothing but locks the named row in the database; it
	 * returns 0 when no such row exists.
	 */
	@Modifying
	@Query("update ClusteredLock l set l.name = l.name where l.name = ?1")
	int lock(String lockName);
}
