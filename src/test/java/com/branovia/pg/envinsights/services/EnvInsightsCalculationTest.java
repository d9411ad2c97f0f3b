/*
 * Runs the environment-insights calculation against PostgreSQL data created for the test. One
 * transaction saves an admin user, a Windows computer and a patch without a severity that the
 * computer is missing. The admin is then placed in the security context because the calculation
 * works for the signed-in user. The test checks that the registered reports are present, that the
 * compliance insights contain no unfilled "%d" placeholders, and that graph data comes back for
 * several report names. An unregistered report name is refused with an IllegalArgumentException.
 */
package com.branovia.pg.envinsights.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.model.AppUser;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.pg.envinsights.config.Insight;
import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.endpoint.RequestReportQuery;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Environment insights: every registered report gets its insight texts from the data in PostgreSQL,
 * updates without a severity included; graph data is computed per report name, and an unknown name is refused.
 */
@SpringBootTest
@AutoConfigureMockMvc
class EnvInsightsCalculationTest {

    @Autowired
    private EnvInsightsCalculation calculation;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /**
     * The test sets the authentication on the thread's security context directly, so it is cleared
     * after each test to keep it from leaking into other tests on the same thread.
     */
    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void reportsAreCalculatedForTheSignedInUser() {
        AppUser admin = tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("insights-" + UUID.randomUUID());
            u.setFirstName("Env");
            u.setLastName("Insights");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            // an update without a severity, missing on a computer
            String s = u.getUsername().substring(9, 17);
            PgComputer c = new PgComputer().setUid("ei-" + s).setEndpointName("ei-" + s).setOsName(OsName.ALL_WINDOWS);
            em.persist(c);
            UpdatePatch patch = new UpdatePatch().setUpdateUid("ei-" + s).setTitle("No severity " + s);
            em.persist(patch);
            em.persist(new ComputerUpdateStatus().setComputer(c).setUpdate(patch).setStatus(EndpointUpdateStatus.MISSING));
            return u;
        });
        // The admin is set as principal only after the transaction commits, so the calculation
        // sees committed data for that user.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(admin, null, List.of()));

        Map<String, Report> reports = calculation.calculateReports();
        assertThat(reports).containsKeys("patches by age", "patches compliance", "endpoints by groups");
        List<Insight> insights = reports.get("patches compliance").getInsights();
        // Every insight text must be non-blank with its placeholders filled; a leftover "%d" would
        // mean a count was not substituted.
        assertThat(insights).isNotEmpty().allSatisfy(i -> assertThat(i.getText()).isNotBlank().doesNotContain("%d"));

        // " Patches Compliance " has padding and different case, so the lookup must trim and
        // ignore case to find "patches compliance".
        for (String name : List.of(" Patches Compliance ", "endpoints compliance", "patches by age")) {
            // Each report is asked for with a severity filter of CRITICAL; the patch saved above
            // has no severity, yet bins and values must still be non-empty and no value negative.
            ReportGraphDataDto data = calculation.calculateReportData(new RequestReportQuery(name, Map.of("severity", List.of("CRITICAL"))));
            assertThat(data.getBins()).as(name).isNotEmpty();
            assertThat(data.getValues()).as(name).isNotEmpty().allSatisfy(v -> assertThat(v).isNotNegative());
        }
        // A name that no report registers is refused with an exception instead of returning empty
        // data.
        assertThatThrownBy(() -> calculation.calculateReportData(new RequestReportQuery("patches by mood", null)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("not registered");
    }
}
