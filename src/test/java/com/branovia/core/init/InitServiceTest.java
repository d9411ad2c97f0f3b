/*
 * Reruns InitService.init after deleting one job configuration row and changing another. It checks
 * that the deleted row comes back with "true" and that the changed row keeps "1234". The
 * out-of-the-box filter and a settings key are checked both before and after the rerun. Finally
 * the changed row gets its earlier value back, so later tests see what start-up wrote.
 */
package com.branovia.core.init;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.repositories.ConfigurationRepository;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.shared.SettingsKeys;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;

/**
 * InitService's start-up steps, run again as at a start: the out-of-the-box "All Servers" filter,
 * settings and job configuration are there; a missing job configuration is recreated with its
 * default, while one an admin changed keeps its value.
 */
@SpringBootTest
@AutoConfigureMockMvc
class InitServiceTest {

    @Autowired
    private InitService initService;
    @Autowired
    private SavedFilterService savedFilterService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private ConfigurationRepository configurations;

    @Test
    @WithMockUser(authorities = "MANAGE_GLOBAL_SMART_GROUPS")
    void startUpStepsCreateWhatIsMissingAndKeepWhatWasChanged() throws Exception {
        assertThat(savedFilterService.readOutOfTheBoxSavedFilter().getFilter()).isEqualTo("{}");
        // Exactly one row exists for this key; the same check after init shows that the rerun adds
        // no duplicate.
        assertThat(settingsService.getPropertiesByKey(SettingsKeys.readinessScriptTimeoutMin)).hasSize(1);

        // With this row gone, init has to create it again.
        configurations.delete(configurations.findByKey("schedulers.compliance.evaluation.enabled"));
        Configuration lastRun = configurations.findByKey("schedulers.tools.overview.last.run");
        // The start-up value is kept so that it can be written back at the end.
        String before = lastRun.getValue();
        lastRun.setValue("1234");
        configurations.save(lastRun);

        initService.init();

        assertThat(configurations.findByKey("schedulers.compliance.evaluation.enabled").getValue()).isEqualTo("true");
        assertThat(configurations.findByKey("schedulers.tools.overview.last.run").getValue()).isEqualTo("1234");
        assertThat(settingsService.getPropertiesByKey(SettingsKeys.readinessScriptTimeoutMin)).hasSize(1);

        // The row is read again before restoring, so the save works on its current state after
        // init.
        lastRun = configurations.findByKey("schedulers.tools.overview.last.run");
        lastRun.setValue(before);
        configurations.save(lastRun);
    }
}
