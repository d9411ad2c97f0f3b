/*
 * Spring Data JPA repository for WorkFlow keyed by Long. Its query methods are derived from their
 * names: case-insensitive name lookup, lookup by OS, the default workflow per OS, and lookup by
 * name plus OS.
 */
package com.branovia.management.patch.workflow.management.impl.repositories;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.os.OsName;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WorkFlowRepository extends JpaRepository<WorkFlow, Long> {

    @Override
    public List<WorkFlow> findAll();

    public List<WorkFlow> findByNameIgnoreCase(String name);

    public List<WorkFlow> findByOsName(OsName osName);

    public WorkFlow findByOsNameAndIsDefault(OsName osName, boolean isDefault);

    public WorkFlow findByNameAndOsName(String name, OsName osName);
}
