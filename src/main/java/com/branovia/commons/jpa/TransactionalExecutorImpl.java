/*
 * Runs caller-supplied work inside a Spring transaction built for each call from the injected
 * transaction manager, optionally marked read-only. The public methods only pick the read-only
 * flag and hand off to two private helpers. Each helper runs the work, flushes pending changes,
 * and on any Exception logs it and marks the transaction rollback-only instead of rethrowing.
 * Callers therefore never see an exception from failed work, and the invoke variants return null
 * in that case.
 */
package com.branovia.commons.jpa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class TransactionalExecutorImpl implements TransactionalExecutor {

    protected PlatformTransactionManager txManager;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    public TransactionalExecutorImpl(@Qualifier("transactionManager") PlatformTransactionManager txManager) {
        this.txManager = txManager;
    }

    @Override
    public void execute(RunnableWithException executable) {
        execute(executable, false);
    }

    @Override
    public void executeReadOnly(RunnableWithException executable) {
        execute(executable, true);
    }

    private void execute(final RunnableWithException executable, boolean readOnly) {
        // A null executable fails here with a NullPointerException, before any transaction starts.
        Class<? extends RunnableWithException> executableClass = executable.getClass();
        logger.debug("Class {} starts execution in transactional executor {}", executableClass.getName(), getClass().getSimpleName());
        // A fresh template per call keeps one call's read-only flag from affecting another.
        TransactionTemplate tmpl = new TransactionTemplate(txManager);
        tmpl.setReadOnly(readOnly);
        tmpl.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                    logger.debug("Executable from class {} starts execution", executableClass.getName());
                    executable.run();
                    logger.debug("Executable from class {} finished", executableClass.getName());
                    // The flush sits inside the try, so an error while writing pending changes is
                    // also caught and rolled back.
                    status.flush();
                    logger.debug("Transactional executor flushed changes");
                } catch (Exception e) {
                    logger.error("Transaction failed. Changes will be rollback", e);
                    // Rollback-only makes the template roll back at the end instead of committing,
                    // and the exception is swallowed.
                    status.setRollbackOnly();
                }
            }
        });
    }

    @Override
    public <T> T invoke(InvokableWithException<T> executable) {
        return invoke(executable, false);
    }

    @Override
    public <T> T invokeReadOnly(InvokableWithException<T> executable) {
        return invoke(executable, true);
    }

    private <T> T invoke(InvokableWithException<T> executable, boolean readOnly) {
        TransactionTemplate tmpl = new TransactionTemplate(txManager);
        tmpl.setReadOnly(readOnly);
        // Unlike the void helper, this path logs nothing at debug level.
        return tmpl.execute(status -> {
            try {
                T result = executable.invoke();
                status.flush();
                return result;
            } catch (Exception e) {
                logger.error("Transaction failed.", e);
                status.setRollbackOnly();
                // A null here looks the same to the caller as work that legitimately returned
                // null.
                return null;
            }
        });
    }
}
