package com.branovia.amp;

import com.branovia.model.shared.TagSource;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AzureMigrationGroupRepository extends JpaRepository<AzureMigrationGroup, Long>{

    
    Collection<AzureMigrationGroup> findByProjectId(Long projectId);

    /**
     * Expects at most one group per project and ARM URL. Spring Data throws if the query returns
     * more than one.
     */
    AzureMigrationGroup getByProjectIdAndArmUrl(Long projectId, String armUrl);

    /**
     * Find tag names ("group/project") of groups with VMs that have no associated tag of the given source yet.
     */
    @Query(" SELECT DISTINCT CONCAT(grp.name, '/', grp.project.name) "
    		+ " FROM AzureMigrationVm vm JOIN vm.groups grp"
    		+ " WHERE CONCAT(grp.name, '/', grp.project.name) NOT IN (SELECT t.name from Tag t WHERE t.source=?1) ")
    Collection<String> findMissingTagNames(TagSource tagSource);
}
