/*
 * Spring Data repository for plugin families keyed by a String id, using only the inherited CRUD
 * methods.
 */
package com.branovia.management.tenable.repositories;

import com.branovia.management.tenable.entities.jpa.TenableScPluginFamily;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TenableScPluginFamilyRepository extends JpaRepository<TenableScPluginFamily, String> {
}
