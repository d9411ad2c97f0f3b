/*
 * Stores per-source metric time series aligned to a shared timeline of fixed capacity. Data is
 * nested by source name, then group, then type, and each leaf is a ring buffer of doubles; missing
 * levels are created on first lookup. addMetric appends a value to its series, then pads the front
 * with zeros so the series is as long as the timeline, which callers fill through getTimeLine.
 */
package com.branovia.metrics.collected;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CollectedMetrics {

    /**
     * Values below this, including every negative value, are stored as zero; for example 0.0000005
     * becomes 0.
     */
    private static final Double IGNORE_SMALL_LIMIT = 0.000001d;

    /**
     * Map whose getItem creates and stores a fresh item through createItem when the key is absent.
     */
    public abstract class MapWithGet<T> extends HashMap<String, T> {
        public T getItem(String group) {
            T metricType = get(group);
            if (metricType == null) {
                metricType = createItem();
                put(group, metricType);
            }
            return metricType;
        }

        protected abstract T createItem();
    }

    public class MetricGroup {
        private String name;
        private Map<String, MetricType> data = new HashMap<String, MetricType>();

        public MetricGroup(String name) {
            this.name = name;
        }

        public MetricType getMetricType(String group) {
            MetricType metricType = data.get(group);
            if (metricType == null) {
                metricType = new MetricType();
                data.put(group, metricType);
            }
            return metricType;
        }

        public String getName() {
            return name;
        }

        public Map<String, MetricType> getData() {
            return data;
        }
    }

    /**
     * As a non-static inner class it reads the enclosing object's capacity, so every series
     * matches the timeline's capacity.
     */
    public class MetricType extends MapWithGet<CircularCollection<Double>> {
        public MetricType() {
            super();
        }

        public CircularCollection<Double> getCollection(String type) {
            return getItem(type);
        }

        @Override
        protected CircularCollection<Double> createItem() {
            return new CircularCollectionAsLinkedList<Double>(capacity);
        }
    }

    public class DiscoverySourceMetrics extends ArrayList<MetricGroup> {
        public MetricGroup getMetricGroupBy(String source) {
            MetricGroup metricGroup = findMetricGroup(source);

            if (metricGroup == null) {
                metricGroup = new MetricGroup(source);
                add(metricGroup);
            }
            return metricGroup;
        }

        /**
         * Scans the whole list; if several groups share a name, the last match wins.
         */
        private MetricGroup findMetricGroup(String source) {
            MetricGroup metricGroup = null;
            Iterator<MetricGroup> it = iterator();
            while (it.hasNext()) {
                MetricGroup item = it.next();
                if (item.getName().equals(source)) {
                    metricGroup = item;
                }
            }

            return metricGroup;
        }
    }

    private CircularCollection<Long> timeLine;

    public CircularCollection<Long> getTimeLine() {
        return timeLine;
    }

    private DiscoverySourceMetrics sources = new DiscoverySourceMetrics();
    private int capacity = 0;

    public CollectedMetrics(int size) {
        capacity = size;
        timeLine = new CircularCollectionAsLinkedList<Long>(size);
    }

    public DiscoverySourceMetrics getSources() {
        return sources;
    }

    public void addMetric(String source, String group, String type, Double value) {
        CircularCollection<Double> measures = sources.getMetricGroupBy(source).getMetricType(group).getCollection(type);
        measures.add(value.doubleValue() < IGNORE_SMALL_LIMIT ? 0 : value);
        // With a timeline of 5 entries and a new series holding 1 value, 4 zeros are prepended; a
        // negative difference skips the loop.
        int prependWithZeroes = timeLine.size() - measures.size();
        for (int i = 0; i < prependWithZeroes; i++) {
            measures.prepend(0d);
        }
    }
}
