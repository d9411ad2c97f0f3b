package com.branovia.management.discovery.monitoring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;
import com.branovia.management.discovery.monitoring.services.MonitoringThreadWatchdog;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.ConnectionStatus;

import java.net.URI;
import java.util.Date;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.aws.AwsStandIn;

/**
 * The watchdog's scheduled pass restarts the monitor of an active source not monitored for longer
 * than its threshold (30 minutes at least); the restarted monitor then runs its discovery on its
 * own schedule. A source monitored recently, or one that is not active, is left alone.
 */
@SpringBootTest
@AutoConfigureMockMvc
class MonitoringThreadWatchdogTest {

    /**
     * A base-36 suffix of the nanoTime keeps this run's source names, access keys and instance ids
     * apart from those of any other run.
     */
    private final String run = Long.toString(System.nanoTime(), 36);

    @Autowired
    private MonitoringThreadWatchdog watchdog;
    @Autowired
    private DiscoverySourceService discoverySourceService;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private SecureStringService secureStrings;
    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Value("${aws.endpoint}")
    private URI endpoint;

    /** A source saved as the monitors left it, with no monitoring thread behind it. */
    private Long source(String name, String accessKey, ConnectionStatus status, Date lastMonitored) {
        // The entity is persisted inside its own transaction so the generated id is available to
        // return and the row is visible to the watchdog and the services read afterwards.
        return tx.execute(t -> {
            AmazonDiscoverySource source = new AmazonDiscoverySource(name).setAccessKey(accessKey).setSecretKey(secureStrings.secure("secret"))
                    .setTagsImportStrategy(TagsImportStrategy.ALL);
            source.setConnectionStatus(status);
            source.setLastMonitored(lastMonitored);
            em.persist(source);
            return source.getId();
        });
    }

    @Test
    void staleActiveMonitorsAreRestartedAndDiscoverAgain() throws Exception {
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        // The two dates sit on either side of the 30-minute minimum threshold: 3,600,000 ms is one
        // hour and 600,000 ms is ten minutes.
        Date hourAgo = new Date(System.currentTimeMillis() - 3_600_000L);
        Date tenMinutesAgo = new Date(System.currentTimeMillis() - 600_000L);
        AwsStandIn aws = new AwsStandIn(endpoint.getPort());
        // The ids start as nulls and are filled in one at a time, so the finally block deletes
        // only the sources that were actually saved.
        Long[] ids = new Long[3];
        try {
            String[] keys = {"AKIASTALE" + run, "AKIARECENT" + run, "AKIAOFF" + run};
            for (int i = 0; i < keys.length; i++) {
                aws.addAccount("44445555666" + i, keys[i], "secret", "ACTIVE");
                // Index i ties account, key and instance together: account "44445555666" + i owns
                // instance "i-0" + i + run named "watched-" + i, so the stale source's instance is
                // "i-00" + run.
                aws.addInstance("44445555666" + i, "us-east-1", "i-0" + i + run, "running", null, "10.4.0." + i, null, null, Map.of("Name", "watched-" + i));
            }
            ids[0] = source("stale-" + run, keys[0], ConnectionStatus.OK, hourAgo);
            ids[1] = source("recent-" + run, keys[1], ConnectionStatus.OK, tenMinutesAgo);
            ids[2] = source("off-" + run, keys[2], ConnectionStatus.DEACTIVATED, hourAgo);

            // The watchdog bean may be a Spring proxy; unwrapping it to the target object lets
            // ReflectionTestUtils call its non-public "monitor" method, which runs the scheduled
            // pass at once instead of waiting for the schedule.
            Object target = AopTestUtils.getUltimateTargetObject(watchdog);
            ReflectionTestUtils.invokeMethod(target, "monitor");

            DiscoverySource stale = discoverySourceService.readById(ids[0]);
            // Right after the pass the restarted source reads UNKNOWN and has a new last-monitored
            // time later than ten minutes ago; OK only comes back once its restarted monitor has
            // finished discovery.
            assertThat(stale.getConnectionStatus()).isEqualTo(ConnectionStatus.UNKNOWN);
            assertThat(stale.getLastMonitored()).isAfter(tenMinutesAgo);
            DiscoverySource recent = discoverySourceService.readById(ids[1]);
            assertThat(recent.getConnectionStatus()).isEqualTo(ConnectionStatus.OK);
            // The millisecond values must be equal, which shows that the pass wrote nothing to the
            // recent source.
            assertThat(recent.getLastMonitored().getTime()).isEqualTo(tenMinutesAgo.getTime());
            assertThat(discoverySourceService.readById(ids[2]).getConnectionStatus()).isEqualTo(ConnectionStatus.DEACTIVATED);

            // Discovery by the restarted monitor runs asynchronously, so the loop polls for up to
            // 60 × 500 ms, about 30 seconds, until instance "i-00" + run has an endpoint.
            for (int i = 0; i < 60 && endpointServerService.readByInstanceUuid("i-00" + run) == null; i++) {
                Thread.sleep(500);
            }
            assertThat(endpointServerService.readByInstanceUuid("i-00" + run).getName()).isEqualTo("watched-0");
            assertThat(discoverySourceService.readById(ids[0]).getConnectionStatus()).isEqualTo(ConnectionStatus.OK);
            // Neither the recent source's instance "i-01" nor the deactivated source's instance
            // "i-02" is stored, because only the stale source got a running monitor.
            assertThat(endpointServerService.readByInstanceUuid("i-01" + run)).isNull();
            assertThat(endpointServerService.readByInstanceUuid("i-02" + run)).isNull();
        } finally {
            aws.stop();
            // An id is still null when setup failed before its source was saved.
            for (Long id : ids) {
                if (id != null) {
                    mvc.perform(delete("/discovery-sources/v1/" + id).with(admin)).andExpect(status().isOk());
                }
            }
        }
    }
}
