/*
 * Spring Data JPA repository for SProperty entities, adding a derived query that returns every row
 * stored under one settings key.
 */
package com.branovia.management.settings.repositories;

import com.branovia.management.settings.entities.SProperty;
import com.branovia.model.shared.SettingsKeys;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SPropertyRepository extends JpaRepository<SProperty, Long> {

	List<SProperty> findByKey(SettingsKeys key);
}
