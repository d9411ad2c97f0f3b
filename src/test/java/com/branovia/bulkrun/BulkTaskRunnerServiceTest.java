/*
 * Drives BulkTaskRunnerService with three synthetic endpoint ids served by a stub repository. It
 * shows that triggerRun starts endpoints only up to the configured limit, starts none while that
 * limit is reached, and starts the next one once an endpoint's end time is recorded. Counts are
 * measured against runs of the same type already started and not finished before the test.
 */
package com.branovia.bulkrun;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.bulkrun.services.BulkRunConfiguration;
import com.branovia.bulkrun.services.BulkRunType;
import com.branovia.bulkrun.services.BulkTaskRunnerService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/** A bulk run starts at most maxToRun endpoints at a time and records each one's end. */
@SpringBootTest
@AutoConfigureMockMvc
class BulkTaskRunnerServiceTest {

    @Autowired
    private BulkTaskRunnerService service;

    @Test
    void runsAreLimitedAndFinishedTasksFreeTheirSlots() {
        BulkRunType type = BulkRunType.EP_UPDATE_SCAN;
        // Ids built from nanoTime differ from one test run to the next.
        long base = System.nanoTime();
        List<Long> waiting = LongStream.range(base, base + 3).boxed().collect(Collectors.toCollection(ArrayList::new));
        // The stub returns the first max waiting ids and reads the live list, so removing started
        // ids below changes what later runs are offered.
        BulkRunRepository notStarted = max -> waiting.stream().limit(max).map(BigInteger::valueOf).collect(Collectors.toList());
        BulkRunConfiguration config = new BulkRunConfiguration().setType(type).setMaxToRun(2).setRunFailedAfterMins(60);
        long runningBefore = service.countStartedAndNotFinished(type);

        List<Long> started = new ArrayList<>();
        // The limit is set to the runs already open plus 2, so with three waiting exactly base and
        // base+1 start.
        service.triggerRun(config.setMaxToRun((int) runningBefore + 2), started::add, notStarted);
        assertThat(started).containsExactly(base, base + 1);
        assertThat(service.countStartedAndNotFinished(type)).isEqualTo(runningBefore + 2);

        waiting.removeAll(started);
        started.clear();
        // Both new runs are still open, so nothing starts even though base+2 is still waiting.
        service.triggerRun(config, started::add, notStarted);
        assertThat(started).isEmpty();

        // Ending base with success frees one slot: the next run starts only base+2, and the stored
        // task for base records success true.
        service.setTaskEndTimeForEndpoint(base, type, true);
        service.triggerRun(config, started::add, notStarted);
        assertThat(started).containsExactly(base + 2);
        assertThat(service.findByEndpointIds(List.of(base), type)).singleElement()
                .satisfies(task -> assertThat(task.getSuccess()).isTrue());

        // A null endpoint id is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> service.setTaskEndTimeForEndpoint(null, type, true)).isInstanceOf(IllegalArgumentException.class);
    }
}
