/*
 * Keeps one Dropwizard MetricRegistry, publishes it over JMX, and on a fixed schedule copies the
 * entries whose names start with three fixed class-name prefixes into CollectedMetrics. Each entry
 * is filed by source, group and metric. Only names registered through addSource are sampled, and
 * deleteSource drops both the name and its collected group. Each run stamps the time, copies meter
 * rates and timer percentiles (nanoseconds turned into milliseconds), writes zeros for every enum
 * command not seen in that run, and appends the average of the delays reported through addDelay
 * since the previous run. The updated set links the per-metric methods to the completion steps, so
 * it is cleared first and read only after the loop.
 */
package com.branovia.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.WeightedSnapshot;
import com.branovia.metrics.collected.CollectedMetrics;
import com.branovia.metrics.collected.HighLevelCommands;
import com.branovia.metrics.collected.LowLevelVcenterCommands;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class BranoviaMetrics {

    /**
     * Timer snapshots hold nanoseconds, so dividing by this gives milliseconds: 2,500,000 ns / 1e6
     * = 2.5 ms; MetricsRestView uses the same divisor.
     */
    final static Double TO_MS_DIVIZOR = 1000000.0;

    /**
     * The three prefixes are matched with startsWith against registry names, and
     * MetricRegistry.name(cls, ...) builds names that begin with the class's fully qualified name
     * followed by a dot.
     */
    final static String HL_CMD_DIST_CLASS_NAME = "com.branovia.es.sm.RequestState";

    final static String LL_CMD_DIST_CLASS_NAME = "com.branovia.worker.drivers.vsphere.client.VSphereScheduler";

    final static String DS_POLLING_CLASS_NAME = "com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource";

    private static final String MEDIAN = "median";
    private static final String A75TH_PERCENTILE = "75thPercentile";
    private static final String A95TH_PERCENTILE = "95thPercentile";
    private static final String LOW_LEVEL_CMD = "lowLevelCommands";
    private static final String ONE_MINUTE_RATE = "oneMinuteRate";
    private static final String STATUS_POLLING = "vCenterStatusPolling";
    private static final String COMMAND_DELAY = "commandDelay";
    private static final String AVERAGE = "average";

    private MetricRegistry metricRegistry;
    private CollectedMetrics collectedMetrics;

    /**
     * Holds "source:command" keys written during the current run; the completion methods read it
     * to decide which commands get zero rows.
     */
    private Set<String> updated;
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so addSource or deleteSource calls made
     * during a scheduled run cannot break its forEach loops.
     */
    private List<String> sources = new CopyOnWriteArrayList<>();
    /**
     * Holds the delay samples for each group between runs; calculateCommandDelayAverage drains
     * each list once per run.
     */
    private Map<String, List<Long>> delays = new ConcurrentHashMap<>();



    /**
     * Parsed in build and passed to CollectedMetrics; a non-numeric value makes build throw
     * NumberFormatException.
     */
    @Value("${metrics.collect.size:60}")
    String collectSize;

    /**
     * The JMX reporter starts here, so every metric registered later in the registry is also
     * exposed over JMX.
     */
    public BranoviaMetrics() {
        metricRegistry = new MetricRegistry();
        updated = new HashSet<>();

        JmxReporter.forRegistry(metricRegistry).build().start();
    }

    /**
     * collectSize is injected only after construction, so collectedMetrics stays null until this
     * runs.
     */
    @PostConstruct
    public void build() {
        collectedMetrics = new CollectedMetrics(Integer.parseInt(collectSize));
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    public CollectedMetrics getCollectedMetrics() {
        return collectedMetrics;
    }

    /**
     * The registry returns the existing timer for the same name or creates one; the name is the
     * class name plus "." plus timerName.
     */
    public Timer getTimer(Class cls, String timerName) {
        return metricRegistry.timer(MetricRegistry.name(cls, timerName));
    }

    public Meter getMeter(Class cls, String meterName) {
        return metricRegistry.meter(MetricRegistry.name(cls, meterName));
    }

    /**
     * Runs every 60000 ms unless configured otherwise; the order of steps matters because
     * completion relies on updated having been filled by the loop in this same run.
     */
    @Scheduled(fixedRateString = "${metrics.collect.interval:60000}")
    private void collectMetrics() {
        updated.clear();

        collectedMetrics.getTimeLine().add(Instant.now().toEpochMilli());

        getMetricRegistry().getMetrics().entrySet().forEach( mapEntry -> {
            String metricName = mapEntry.getKey();

            if (metricName.startsWith(LL_CMD_DIST_CLASS_NAME)) {
                addLowLevelCommandStats(metricName, mapEntry.getValue());
            } else if (metricName.startsWith(HL_CMD_DIST_CLASS_NAME)) {
                addHighLevelCommandStats(metricName, mapEntry.getValue());
            } else if (metricName.startsWith(DS_POLLING_CLASS_NAME)) {
                addDiscoverySourceCommandStats(metricName, mapEntry.getValue());
            }

        });

        completeLowLevelCommandsMetrics();
        completeHighLevelCommandsMetrics();
        addCommandDelays();
    }

    /**
     * Writes one average row per registered source on each run, including 0.0 for sources that
     * reported no delays.
     */
    private void addCommandDelays() {
        sources.forEach( source-> {
            collectedMetrics.addMetric(source, COMMAND_DELAY, AVERAGE, calculateCommandDelayAverage(source));
        });
    }

    /**
     * The list is a synchronizedList, which locks on itself, so holding its lock while averaging
     * and clearing blocks addDelay in between and loses no sample. For example, delays 10, 20 and
     * 30 give 20.0 and leave the list empty.
     */
    private Double calculateCommandDelayAverage(String source) {
        List<Long> delaysForSource = delays.get(source);
        if (delaysForSource != null) {
            OptionalDouble average;
            synchronized (delaysForSource) {
                average = delaysForSource.stream().mapToDouble(s -> s).average();
                delaysForSource.clear();
            }
            // An empty list has no average, and averages of zero or below are also reported as
            // 0.0.
            return average.isPresent() && average.getAsDouble() > 0 ? average.getAsDouble() : 0.0;
        }
        return 0.0;
    }

    /**
     * The source is the text after the last dot, so "...VCenterDiscoverySource.vc1" gives "vc1".
     * The metric must be a Timer with a WeightedSnapshot, or the casts throw ClassCastException.
     */
    private void addDiscoverySourceCommandStats(String metricName, Metric value) {
        int lastDot = metricName.lastIndexOf('.');
        String sourceName = metricName.substring(lastDot + 1);
        if (sources.contains(sourceName)) {
            Timer timerMetric = (Timer) value;
            WeightedSnapshot snapshot = (WeightedSnapshot) timerMetric.getSnapshot();
            collectedMetrics.addMetric(sourceName, STATUS_POLLING, ONE_MINUTE_RATE, timerMetric.getOneMinuteRate());
            collectedMetrics.addMetric(sourceName, STATUS_POLLING, MEDIAN, snapshot.getMedian() / TO_MS_DIVIZOR);
            collectedMetrics.addMetric(sourceName, STATUS_POLLING, A75TH_PERCENTILE, snapshot.get75thPercentile() / TO_MS_DIVIZOR);
            collectedMetrics.addMetric(sourceName, STATUS_POLLING, A95TH_PERCENTILE, snapshot.get95thPercentile() / TO_MS_DIVIZOR);
        }
    }

    /**
     * Names have the form "<prefix>.<source>:<command>", so "...VSphereScheduler.vc1:cmdA" gives
     * source "vc1" and command "cmdA".
     */
    private void addLowLevelCommandStats(String metricName, Metric value) {
        int lastDot = metricName.lastIndexOf('.');
        int lastColon = metricName.lastIndexOf(':');
        String sourceName = metricName.substring(lastDot + 1, lastColon);
        if (sources.contains(sourceName)) {
            String commandName = metricName.substring(lastColon + 1);
            // The TOTAL entry is neither recorded nor marked as updated.
            if (commandName.equals("TOTAL")) {
                return;
            }
            // The metric must be a Meter; only its one-minute rate is kept, in the
            // lowLevelCommands group.
            collectedMetrics.addMetric(sourceName, LOW_LEVEL_CMD, commandName, ((Meter) value).getOneMinuteRate());
            updated.add(sourceName+":"+commandName);
        }
    }

    /**
     * Uses the same name parsing as the low-level case, but the command name becomes the group and
     * four timer statistics are stored under it.
     */
    private void addHighLevelCommandStats(String metricName, Metric value) {
        int lastDot = metricName.lastIndexOf('.');
        int lastColon = metricName.lastIndexOf(':');
        String sourceName = metricName.substring(lastDot + 1, lastColon);
        if (sources.contains(sourceName)) {
            String commandName = metricName.substring(lastColon + 1);
            Timer timerMetric = (Timer) value;
            WeightedSnapshot snapshot = (WeightedSnapshot) timerMetric.getSnapshot();
            collectedMetrics.addMetric(sourceName, commandName, ONE_MINUTE_RATE, timerMetric.getOneMinuteRate());
            collectedMetrics.addMetric(sourceName, commandName, MEDIAN, snapshot.getMedian() / TO_MS_DIVIZOR);
            collectedMetrics.addMetric(sourceName, commandName, A75TH_PERCENTILE, snapshot.get75thPercentile() / TO_MS_DIVIZOR);
            collectedMetrics.addMetric(sourceName, commandName, A95TH_PERCENTILE, snapshot.get95thPercentile() / TO_MS_DIVIZOR);
            updated.add(sourceName+":"+commandName);
        }
    }

    /**
     * For each source, every HighLevelCommands name not marked updated in this run gets four zero
     * rows, so each run yields a value for every command.
     */
    private void completeHighLevelCommandsMetrics() {
        String[] commands = Stream.of(HighLevelCommands.values()).map(HighLevelCommands::name).toArray(String[]::new);
        sources.forEach( source -> {
            for (String cmd:commands) {
                if (!updated.contains(source+":"+cmd)) {
                    collectedMetrics.addMetric(source, cmd, ONE_MINUTE_RATE, (double)0);
                    collectedMetrics.addMetric(source, cmd, MEDIAN, (double)0);
                    collectedMetrics.addMetric(source, cmd, A75TH_PERCENTILE, (double)0);
                    collectedMetrics.addMetric(source, cmd, A95TH_PERCENTILE, (double)0);
                }
            }
        });
    }

    /**
     * Works like the high-level fill, but gives each missing LowLevelVcenterCommands name a single
     * zero rate under the lowLevelCommands group.
     */
    private void completeLowLevelCommandsMetrics() {
        String[] commands = Stream.of(LowLevelVcenterCommands.values()).map(LowLevelVcenterCommands::name).toArray(String[]::new);
        sources.forEach( source -> {
            for (String cmd:commands) {
                if (!updated.contains(source+":"+cmd)) {
                    collectedMetrics.addMetric(source, LOW_LEVEL_CMD, cmd, (double)0);
                }
            }
        });
    }

    public void deleteSource(String name) {
        // Removing through the iterator avoids ConcurrentModificationException, and every group
        // with a matching name is dropped.
        Iterator<CollectedMetrics.MetricGroup> it = collectedMetrics.getSources().iterator();
        while (it.hasNext()) {
            CollectedMetrics.MetricGroup metricGroup = it.next();
            if (metricGroup.getName().equals(name)) {
                it.remove();
            }
        }

        sources.remove(name);
    }

    /**
     * Duplicates are kept: a name added twice is iterated twice on each run, and deleteSource
     * removes only one occurrence.
     */
    public void addSource(String name) {
        sources.add(name);
    }

    public void addDelay(String group, Long delay) {
        // computeIfAbsent creates at most one synchronized list per group. Delays for a group that
        // is never added as a source are stored but never averaged or drained.
        List<Long> delaysForGroup = delays.computeIfAbsent(group, g -> Collections.synchronizedList(new ArrayList<Long>()));
        delaysForGroup.add(delay);
    }
}
