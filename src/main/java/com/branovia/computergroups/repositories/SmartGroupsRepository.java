/*
 * Spring repository that holds a container-injected JPA EntityManager and declares a lookup of
 * smart group filter DTOs for a saved filter.
 */
package com.branovia.computergroups.repositories;

import com.branovia.computergroups.dtos.SmartGroupFilterDto;
import com.branovia.model.SavedFilter;

import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

@Repository
public class SmartGroupsRepository {

    /**
     * The container fills this field through the persistence context, since no constructor sets
     * it.
     */
    @PersistenceContext
    private EntityManager entityManager;

    public Collection<SmartGroupFilterDto> readFilters(SavedFilter sf) {

        return null;
    }
}
