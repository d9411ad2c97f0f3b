package com.branovia.core.groups.repositories;

import com.branovia.bulkrun.services.BulkRunType;

import org.springframework.stereotype.Component;

/**
 * Run bulk task repository WSUS Communicate repository implementation
 */
@Component
public class WsusClientCommunicateRepository extends WsusClientRepositoryBase {
    public WsusClientCommunicateRepository() {
        // true: an existing communicate task is reset and reused instead of being rejected.
        super(BulkRunType.WSUS_COMMUNICATE, true);
    }
}
