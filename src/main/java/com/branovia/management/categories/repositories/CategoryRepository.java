/*
 * Spring Data JPA repository giving CRUD and flush operations for Category entities keyed by Long.
 */
package com.branovia.management.categories.repositories;

import com.branovia.management.categories.entities.Category;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoryRepository extends JpaRepository<Category, Long> {

}
