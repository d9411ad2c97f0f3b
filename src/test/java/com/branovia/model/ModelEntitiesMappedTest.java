/*
 * Runs inside the started application, in a transaction that the Spring test framework rolls back
 * after each test. It checks that the expected entities are known and that a count query runs for
 * every entity. It then stores a role, a tag and a log entry and reads them back from the
 * database, and shows that a tag name must be unique within its source.
 */
package com.branovia.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.metamodel.EntityType;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/** The started server maps every entity to a PostgreSQL table; the core model is stored and read back. */
@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class ModelEntitiesMappedTest {

    @PersistenceContext
    private EntityManager em;

    @Test
    void everyEntityReadsFromItsTable() {
        // contains, not containsExactly, so other entities may exist beside these.
        assertThat(em.getMetamodel().getEntities()).extracting(EntityType::getName)
                .contains("Tag", "Role", "LdapUser", "AgentTask", "AgentTaskLogEntry", "ColumnConfiguration",
                        "Category", "Configuration", "OrchestrationScript", "PgWsusServer", "EndpointServer");
        // The count query fails for an entity whose table or columns do not match; isNotNull
        // mainly makes the query run.
        for (EntityType<?> entity : em.getMetamodel().getEntities()) {
            assertThat(em.createQuery("select count(e) from " + entity.getName() + " e").getSingleResult())
                    .as(entity.getName()).isNotNull();
        }
    }

    @Test
    void modelIsStoredAndReadBack() {
        Role role = new Role();
        role.setName("operators");
        role.setPermissions(Arrays.asList(Permission.RUN_TASK, Permission.MANAGE_TAGS));
        em.persist(role);

        Tag tag = new Tag();
        tag.setName("prod");
        tag.setSource(TagSource.AWS);
        tag.setColor(TagColor.ORANGE);
        tag.setCreationDate(new Date());
        em.persist(tag);

        AgentTaskLogEntry entry = new AgentTaskLogEntry();
        entry.setLevel(LogLevel.AUDIT);
        entry.setMessage("started");
        entry.setCategory("tasks");
        entry.setAgent(new Agent("tool", "1.2"));
        em.persist(entry);
        // Flushing writes the rows, and clearing empties the persistence context, so the reads
        // below come from the database and not from the same in-memory instances.
        em.flush();
        em.clear();

        assertThat(em.find(Role.class, role.getId()).getPermissions())
                .containsExactlyInAnyOrder(Permission.RUN_TASK, Permission.MANAGE_TAGS);
        assertThat(em.createQuery("select t from Tag t where t.source = ?1 and t.name = ?2", Tag.class)
                .setParameter(1, TagSource.AWS).setParameter(2, "prod").getSingleResult().getColor())
                .isEqualTo(TagColor.ORANGE);
        // The query is over LogEntry, yet it returns the stored AgentTaskLogEntry, so it shows
        // that the subclass is read back through the base type.
        List<LogEntry> entries = em.createQuery("select l from LogEntry l where l.category in ?1", LogEntry.class)
                .setParameter(1, Arrays.asList("tasks")).getResultList();
        assertThat(entries).hasSize(1).first().isInstanceOf(AgentTaskLogEntry.class);
        // The agent is compared by value with a fresh Agent of the same name and version.
        assertThat(((AgentTaskLogEntry) entries.get(0)).getAgent()).isEqualTo(new Agent("tool", "1.2"));
    }

    @Test
    void aTagNameIsUniqueWithinItsSource() {
        em.persist(tag(TagSource.BRANOVIA, "web"));
        // The same name under a different source is allowed, so this flush succeeds.
        em.persist(tag(TagSource.AWS, "web"));
        em.flush();

        em.persist(tag(TagSource.BRANOVIA, "web"));
        // The duplicate is only inserted at flush, so that call is where the PersistenceException
        // appears, not at persist.
        assertThatThrownBy(() -> em.flush()).isInstanceOf(PersistenceException.class);
    }

    /**
     * Builds an unsaved tag with a grey colour and no creation date.
     */
    private static Tag tag(TagSource source, String name) {
        Tag tag = new Tag();
        tag.setSource(source);
        tag.setName(name);
        tag.setColor(TagColor.GRAY);
        return tag;
    }
}
