/*
 * Records a timer and a meter in the registry and checks how /metrics/instant renders them as
 * JSON. It then registers a source, runs the private collectMetrics directly instead of waiting
 * for its schedule, and checks the last point of the collected series. The mock user holds the
 * MANAGE_DISCOVERY_SOURCE authority needed for these requests.
 */
package com.branovia.metrics;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/** /metrics serves the registry's timers and meters, and the series BranoviaMetrics' schedule collects. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser(authorities = "MANAGE_DISCOVERY_SOURCE")
class MetricsRestViewTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private BranoviaMetrics metrics;

    @Test
    void commandTimersNestUnderTheirSourceAndTheScheduleCollectsThem() throws Exception {
        // In the JSON, the part after the colon becomes an inner key under "<class>.src1". One 4
        // ms update therefore gives Deploy a count of 1 and a max of 4.0.
        metrics.getMetricRegistry().timer(BranoviaMetrics.HL_CMD_DIST_CLASS_NAME + ".src1:Deploy")
                .update(4, TimeUnit.MILLISECONDS);
        // The meter is keyed by the class's full name plus ".calls"; mark(3) gives a count of 3.
        metrics.getMeter(MetricsRestViewTest.class, "calls").mark(3);

        mvc.perform(get("/metrics/instant")).andExpect(status().isOk())
                .andExpect(jsonPath("$['" + BranoviaMetrics.HL_CMD_DIST_CLASS_NAME + ".src1'].Deploy.count").value(1))
                .andExpect(jsonPath("$['" + BranoviaMetrics.HL_CMD_DIST_CLASS_NAME + ".src1'].Deploy.max").value(4.0))
                .andExpect(jsonPath("$['com.branovia.metrics.MetricsRestViewTest.calls'].count").value(3));

        metrics.addSource("src1");
        ReflectionTestUtils.invokeMethod(metrics, "collectMetrics");

        // [-1:] takes the last collected point. START reports a median of 0.0 even though no START
        // timer was recorded.
        mvc.perform(get("/metrics/collected")).andExpect(status().isOk())
                .andExpect(jsonPath("$.sources[?(@.name == 'src1')].data.Deploy.median[-1:]").value(4.0))
                .andExpect(jsonPath("$.sources[?(@.name == 'src1')].data.START.median[-1:]").value(0.0));
        // The source is removed so src1 does not stay registered for other tests.
        metrics.deleteSource("src1");
    }
}
