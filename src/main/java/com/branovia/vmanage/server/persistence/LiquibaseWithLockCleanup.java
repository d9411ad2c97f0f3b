/*
 * Liquibase Spring bean that releases the database change-log lock before running the normal
 * Liquibase startup migration.
 */
package com.branovia.vmanage.server.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import liquibase.Liquibase;
import liquibase.exception.LiquibaseException;
import liquibase.exception.LockException;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiquibaseWithLockCleanup extends SpringLiquibase {

    private static final Logger logger = LoggerFactory.getLogger(LiquibaseWithLockCleanup.class);

    @Override
    public void afterPropertiesSet() throws LiquibaseException {
        // Must run before super.afterPropertiesSet, which performs the update and would otherwise
        // have to acquire a lock that may still be held in the database.
        cleanupLock();
        super.afterPropertiesSet();
    }

    private void cleanupLock() {
        // Try-with-resources closes this connection before the migration starts.
        try (Connection connection = getDataSource().getConnection()) {
            Liquibase liquibase = createLiquibase(connection);
            LockService lockService = LockServiceFactory.getInstance().getLockService(liquibase.getDatabase());
            lockService.releaseLock();
        } catch (LockException e) {
            // A failed release is only logged, so startup continues.
            logger.info("Attempt to clear change log lock just in case was not successful: {}", e.getMessage());
        } catch (SQLException | LiquibaseException e) {
            // Connection or Liquibase setup failures abort bean initialization.
            throw new RuntimeException("Failed to release lock", e);
        }
    }
}
