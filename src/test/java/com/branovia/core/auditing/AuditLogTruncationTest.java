package com.branovia.core.auditing;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.core.auditing.services.LogService;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.LogLevel;
import com.branovia.service.deamon.DatabaseSizeNormalizerService;

import java.util.List;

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
        long count = logService.count();
        try {
            System.setProperty("db.limit.LogEntry", String.valueOf(count));
            normalizer.normalize();
            assertThat(logService.count()).isEqualTo(count);

            LogEntry oldest = logService.readAllByLimit(1).get(0);
            System.setProperty("db.limit.LogEntry", String.valueOf(count - 1));
            normalizer.normalize();
            assertThat(logService.count()).isEqualTo(count - (int) (0.1d * count));
            List<LogEntry> left = logService.readAllByLimit((int) count);
            assertThat(left).extracting(LogEntry::getId).doesNotContain(oldest.getId());
            assertThat(left).extracting(LogEntry::getMessage).contains("truncation entry 19");
        } finally {
            System.clearProperty("db.limit.LogEntry");
        }
    }
}
