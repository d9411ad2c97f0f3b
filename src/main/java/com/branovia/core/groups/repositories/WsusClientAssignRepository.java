package com.branovia.core.groups.repositories;

import com.branovia.bulkrun.services.BulkRunType;

import org.springframework.stereotype.Component;

/**
 * Run bulk task repository WSUS Assign repository implementation
 */
@Component
public class WsusClientAssignRepository extends WsusClientRepositoryBase {
    public WsusClientAssignRepository() {
        // false: an endpoint that already has an assign task is not reset but returned as
        // rejected.
        super(BulkRunType.WSUS_ASSIGN, false);
    }
}
