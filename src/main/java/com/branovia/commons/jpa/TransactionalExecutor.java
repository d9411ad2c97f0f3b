package com.branovia.commons.jpa;

/*
    Executes commands inside a transaction; changes made by a command are flushed to the database,
    and a failing command rolls its transaction back.
 */
public interface TransactionalExecutor {
    /**
     * Runs the command in a writable transaction.
     */
    void execute(RunnableWithException executable);

    /**
     * Same as execute, but the transaction is flagged read-only.
     */
    void executeReadOnly(RunnableWithException executable);

    <T> T invoke(InvokableWithException<T> executable);

    <T> T invokeReadOnly(InvokableWithException<T> executable);
}
