package com.branovia.core.auditing;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.core.auditing.services.LogService;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.LogLevel;
import com.branovia.service.deamon.DatabaseSizeNormalizerService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The nightly DB clean-up trims the audit log once it holds more entries than db.limit.LogEntry:
 * a tenth of the entries, the oldest first; at or under the limit nothing is deleted.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AuditLogTruncationTest {

    @Autowired
    private LogService logService;
    @Autowired
    private DatabaseSizeNormalizerService normalizer;

    @Test
    void cleanUpTrimsTheOldestTenthAboveTheLimit() {
        for (int i = 0; i < 20; i++) {
            logService.log(LogLevel.AUDIT, "truncation entry " + i, null, null);
        }
        // jobs of the running server may log meanwhile: the entries held now are the ones followed, read among all
        long count = logService.count();
        List<Long> held = logService.readAllByLimit((int) count).stream().map(LogEntry::getId).collect(Collectors.toList());
        try {
            System.setProperty("db.limit.LogEntry", String.valueOf(count + 1000));
            normalizer.normalize();
            assertThat(logService.readAllByLimit((int) count + 1000)).extracting(LogEntry::getId).containsAll(held);

            System.setProperty("db.limit.LogEntry", String.valueOf(count - 1));
            normalizer.normalize();
            List<Long> left = logService.readAllByLimit((int) count + 1000).stream().map(LogEntry::getId).collect(Collectors.toList());
            long added = logService.count() - count;
            int deleted = (int) held.stream().filter(id -> !left.contains(id)).count();
            // a tenth of what the table held when trimmed, the oldest first
            assertThat(deleted).isBetween((int) (0.1d * count), (int) (0.1d * (count + added + deleted)));
            assertThat(left).doesNotContain(held.get(0));
            assertThat(logService.readAllByLimit((int) count + 1000)).extracting(LogEntry::getMessage).contains("truncation entry 19");
        } finally {
            System.clearProperty("db.limit.LogEntry");
        }
    }
}
