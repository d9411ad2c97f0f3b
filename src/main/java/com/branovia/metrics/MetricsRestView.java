/*
 * Spring MVC controller with two JSON GET endpoints under /metrics: "instant" converts the live
 * registry into DTOs on each call, and "collected" returns the CollectedMetrics object as is. In
 * the instant view, names with the high- or low-level command prefixes are grouped by the part
 * before their last colon into MeterDistribution entries, and other names stay keyed by their full
 * name. Timer statistics are divided into milliseconds, while rates are left unchanged.
 */
package com.branovia.metrics;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Timer;
import com.codahale.metrics.WeightedSnapshot;
import com.branovia.metrics.collected.CollectedMetrics;
import com.branovia.metrics.dto.MeterDistribution;
import com.branovia.metrics.dto.MeterMetricDto;
import com.branovia.metrics.dto.MetricDto;
import com.branovia.metrics.dto.TimerMetricDto;
import com.branovia.metrics.service.BranoviaMetricsService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/metrics")
public final class MetricsRestView {

    /**
     * Supplies both the live registry and the collected history served by the two endpoints.
     */
    @Autowired
    private BranoviaMetricsService branoviaMetrics;

    @RequestMapping(value = "instant", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, MetricDto>> listMetricsInstant() {
        // Builds a new DTO map on every request from the registry's current metrics.
        return new ResponseEntity<>(convertToDto(branoviaMetrics.getMetricRegistry().getMetrics()), HttpStatus.OK);
    }

    @RequestMapping(value = "collected", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<CollectedMetrics> listMetricsCollected() {
        return new ResponseEntity<>(branoviaMetrics.getCollectedMetrics(), HttpStatus.OK);
    }

    private Map<String, MetricDto> convertToDto(final Map<String, Metric> metrics) {
        final Map<String, MetricDto> dtoMap = new HashMap<>();

        metrics.entrySet().forEach(mapEntry -> {
            final String metricName = mapEntry.getKey();
            // Command metrics from either class are nested by distribution name, while all other
            // metrics go in flat under their full registry name.
            if (metricName.startsWith(BranoviaMetrics.HL_CMD_DIST_CLASS_NAME) || metricName.startsWith(BranoviaMetrics.LL_CMD_DIST_CLASS_NAME)) {
                addToDistributionMap(dtoMap, metricName, convertToDto(mapEntry.getValue()));
            } else {
                dtoMap.put(metricName, convertToDto(mapEntry.getValue()));
            }
        });

        return dtoMap;
    }

    // Groups "<name>:<command>" metrics under a single distribution entry keyed by "<name>"
    private void addToDistributionMap(Map<String, MetricDto> distMap, String metricName, MetricDto metricDto) {
        // "...RequestState.vc1:cmdA" gives distName "...RequestState.vc1" and the entry key
        // "cmdA"; a name without ':' makes substring throw.
        String distName = metricName.substring(0, metricName.lastIndexOf(':'));
        MeterDistribution meterDistribution = (MeterDistribution) distMap.get(distName);
        if (meterDistribution == null) {
            meterDistribution = new MeterDistribution();
            distMap.put(distName, meterDistribution);
        }
        meterDistribution.put(metricName.substring(distName.length()+1), metricDto);
    }

    /**
     * Only Timer and Meter are converted, so any other metric type maps to a null DTO, which is
     * still put into the map.
     */
    private MetricDto convertToDto(Metric metric) {
        MetricDto metricDto = null;
        if (metric instanceof Timer) {
            TimerMetricDto timerMetricDto = new TimerMetricDto();
            Timer timer = (Timer)metric;
            timerMetricDto.setCount(timer.getCount());
            timerMetricDto.setMeanRate(timer.getMeanRate());
            timerMetricDto.setFifteenMinuteRate(timer.getFifteenMinuteRate());
            timerMetricDto.setFiveMinuteRate(timer.getFiveMinuteRate());
            timerMetricDto.setOneMinuteRate(timer.getOneMinuteRate());
            // The snapshot must be a WeightedSnapshot or the cast throws; min, max, stdDev, mean
            // and percentiles go from nanoseconds to milliseconds.
            WeightedSnapshot snapshot = (WeightedSnapshot) timer.getSnapshot();
            timerMetricDto.setMin(snapshot.getMin() / BranoviaMetrics.TO_MS_DIVIZOR);
            timerMetricDto.setMax(snapshot.getMax() / BranoviaMetrics.TO_MS_DIVIZOR);
            timerMetricDto.setStdDev(snapshot.getStdDev() / BranoviaMetrics.TO_MS_DIVIZOR);
            timerMetricDto.setMean(snapshot.getMean() / BranoviaMetrics.TO_MS_DIVIZOR);
            timerMetricDto.setMedian(snapshot.getMedian() / BranoviaMetrics.TO_MS_DIVIZOR);
            timerMetricDto.set75thPercentile(snapshot.get75thPercentile() / BranoviaMetrics.TO_MS_DIVIZOR);
            timerMetricDto.set95thPercentile(snapshot.get95thPercentile() / BranoviaMetrics.TO_MS_DIVIZOR);
            metricDto = timerMetricDto;
        } else if (metric instanceof Meter) {
            MeterMetricDto meterMetricDto = new MeterMetricDto();
            Meter meter = (Meter) metric;
            meterMetricDto.setCount(meter.getCount());
            meterMetricDto.setMeanRate(meter.getMeanRate());
            meterMetricDto.setFifteenMinuteRate(meter.getFifteenMinuteRate());
            meterMetricDto.setFiveMinuteRate(meter.getFiveMinuteRate());
            meterMetricDto.setOneMinuteRate(meter.getOneMinuteRate());
            metricDto = meterMetricDto;
        }
        return metricDto;
    }

}
