/*
 * Shows that LockService.lock makes a second transaction wait until the first transaction holding
 * the same name has ended, and that calling it with no transaction throws
 * IllegalTransactionStateException. Each contender runs lock inside its own TransactionTemplate
 * transaction on a CompletableFuture worker. Two latches set the order: the first holder signals
 * once it has the lock, then stays inside its transaction until released. The second holder's
 * finish time is compared with the moment of release.
 */
package com.branovia.management.locks;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.management.locks.services.LockService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.support.TransactionTemplate;

/** A clustered lock is a database row held until the transaction that took it ends. */
@SpringBootTest
@AutoConfigureMockMvc
class LockServiceTest {

    @Autowired
    private LockService lockService;
    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void secondHolderWaitsForTheFirstTransactionAndNoTransactionIsRefused() throws Exception {
        // The nanoTime suffix gives each run its own lock name, so rows left by other runs cannot
        // interfere.
        String name = "test-lock-" + System.nanoTime();
        // This is done in its own committed transaction, so both contenders later find the row
        // already present.
        transactionTemplate.executeWithoutResult(s -> lockService.lock(name)); // creates the row
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> transactionTemplate.executeWithoutResult(s -> {
            lockService.lock(name);
            locked.countDown();
            // Waiting here keeps the first transaction, and so the lock, open until the test
            // counts release down.
            await(release);
        }));
        // The second contender starts only once the first surely holds the lock.
        assertThat(locked.await(20, TimeUnit.SECONDS)).isTrue();
        CompletableFuture<Long> second = CompletableFuture.supplyAsync(() -> transactionTemplate.execute(s -> {
            lockService.lock(name);
            return System.nanoTime();
        }));
        // The sleep gives the second transaction time to reach lock and block. The timestamp is
        // taken just before release, so a second holder that did not wait would return an earlier
        // time and fail the check below.
        Thread.sleep(300);
        long released = System.nanoTime();
        release.countDown();
        first.get(20, TimeUnit.SECONDS);
        assertThat(second.get(20, TimeUnit.SECONDS)).isGreaterThan(released);

        // This runs on the test thread outside any transaction, which is the case that must be
        // refused.
        assertThatThrownBy(() -> lockService.lock(name)).isInstanceOf(IllegalTransactionStateException.class);
    }

    /**
     * Waits up to 20 seconds and restores the interrupt flag instead of throwing, because the
     * lambda that calls it cannot throw checked exceptions.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
