/*
 * Serializes work across processes that share one database. lock() must run inside a transaction
 * that is already open. It touches the named ClusteredLock row through the repository's no-op
 * update, and inserts that row when the update matched nothing.
 */
package com.branovia.management.locks.services;

import com.branovia.management.locks.entities.ClusteredLock;
import com.branovia.management.locks.repositories.LockRepository;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This service implementation provide a clustered lock based on DB lock, by locking a row for the duration of the current transaction
 */
@Service
public final class LockServiceImpl implements LockService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private LockRepository repository;

	/**
	 * MANDATORY makes Spring throw when no transaction is active, because the row lock lasts only
	 * as long as one.
	 */
	@PermitAll
	@Transactional(propagation = Propagation.MANDATORY)
	@Override
	public void lock(String lockName) {
		Validate.notEmpty(lockName, "Lock name is null or empty");

		if (logger.isDebugEnabled()) {
			logger.debug("about to lock '{}'", lockName);
		}

		if (repository.lock(lockName) == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Lock '{}' wasn't found and will be created", lockName);
			}

			// Flushing sends the insert now, so the new row is written inside this transaction
			// rather than at commit.
			repository.saveAndFlush(new ClusteredLock(lockName));
		}

		if (logger.isDebugEnabled()) {
			logger.debug("lock '{}' is locked till the end of the transaction", lockName);
		}
	}

}
