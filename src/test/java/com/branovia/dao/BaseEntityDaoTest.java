package com.branovia.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.model.LogEntry;
import com.branovia.model.shared.LogLevel;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/** The DAO base the DAOs of the started server build on: store, look up by key and by field values, remove. */
@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class BaseEntityDaoTest {

    @Autowired
    private LogDao logDao;

    @Test
    void storesFindsAndRemovesEntities() {
        LogEntry first = logDao.createLogEntry(LogLevel.INFO, "dao-test first", null, "tester");
        LogEntry second = logDao.createLogEntry(LogLevel.INFO, "dao-test second", "details", "tester");
        assertThat(first.getId()).isNotNull();

        assertThat(logDao.get(first.getId())).isSameAs(first);
        assertThat(logDao.getEntityList(Arrays.asList(first.getId(), second.getId()))).containsExactlyInAnyOrder(first, second);
        assertThat(logDao.getEntityList(Collections.emptyList())).isEmpty();
        assertThat(logDao.getAll()).contains(first, second);

        assertThat(logDao.findEntities(LogEntry.class, "user", "tester", "message", "dao-test second")).containsExactly(second);
        assertThat(logDao.findEntity(LogEntry.class, "message", "dao-test first")).isSameAs(first);
        assertThat(logDao.findEntity(LogEntry.class, "message", "no such message")).isNull();
        assertThat(logDao.findEntity(LogEntry.class, "details", null)).isNull();
        assertThat(logDao.findEntitiesLike(LogEntry.class, "message", "dao-test")).containsExactlyInAnyOrder(first, second);

        logDao.delete(first);
        assertThat(logDao.get(first.getId())).isNull();
    }
}
