package com.branovia.amp;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface AzureTenantTokenRepository extends JpaRepository<AzureTenantToken, Long> {

    @Query
    Optional<AzureTenantToken> findByWorkflowIdAndTenantId(Long workflowId, String tenantId);
    
    @Query
    List<AzureTenantToken> findByWorkflowId(Long workflowId);

    /**
     * Tokens whose expiry is strictly before the given date.
     */
    @Query
    List<AzureTenantToken> findByWorkflowIdAndExpiresAtLessThan(Long id, Date currentDate);

    @Query("DELETE from AzureTenantToken t WHERE t.workflow.id=?1 and t.tenantId not in ?2")
    @Modifying
    int deleteTenantsExcept(Long workflowId, String[] tenantsToKeep); 	
    
	/**
	 * Only tokens with a non-empty display id are returned; a null id also fails the LENGTH test.
	 */
	@Query("SELECT t.userDisplayableId from AzureTenantToken t where t.workflow.id=?1 and LENGTH(t.userDisplayableId)>0")
	List<String> findUserDisplayableIds(long workflowid);

}
