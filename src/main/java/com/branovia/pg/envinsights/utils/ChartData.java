/*
 * Holds one chart's type, title, axis labels, bin labels and per-bin values, with setters that
 * return the object for chaining. For histograms, bins holds numeric interval edges, one more than
 * the values. recalculateHistogramData turns per-interval counts into a flat series of sample
 * points that a charting library can re-bin.
 */
package com.branovia.pg.envinsights.utils;

import com.branovia.utils.JsonUtils;

import java.util.LinkedList;
import java.util.List;

public class ChartData {
    public enum Type {
        BARCHART, HISTOGRAM;       
    }
    
    private Type type;
    private String title;
    private List<Double> values;
    private List<Object> bins;    
    private String xAxisLabel;
    private String yAxisLabel;

    public Type getType() {
        return type;
    }

    public ChartData setType(Type type) {
        this.type = type;
        return this;
    }

    public String getTitle() {
        return title;
    }
    
    public ChartData setTitle(String title) {
        this.title = title;
        return this;
    }

    public List<Double> getValues() {
        return values;
    }

    public ChartData setValues(List<Double> values) {
        this.values = values;
        return this;
    }

    public List<Object> getBins() {
        return bins;
    }

    public ChartData setBins(List<Object> bins) {
        this.bins = bins;
        return this;
    }

    public String getxAxisLabel() {
        return xAxisLabel;
    }

    public ChartData setxAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
        return this;
    }

    public String getyAxisLabel() {
        return yAxisLabel;
    }

    public ChartData setyAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
        return this;
    }
    
    public int getHistNumBeans() {
        // Edges, so n edges give n-1 intervals; an empty list gives -1.
        return getBins() == null? 0: getBins().size() - 1;
    }

    /**
     * values[i] is read as the count for the interval from bins[i] to bins[i+1], and that many
     * copies of a point 95% of the way across it are emitted: edges [0,10,20] with counts [2,1]
     * become [9.5,9.5,19.5]. Counts are truncated by intValue. The counts are replaced by samples,
     * so this must run only once per data set.
     */
    public ChartData recalculateHistogramData() {
        List<Double> valuesSeries = new LinkedList<>();
        List<Double> bins = JsonUtils.convertToDoubleList(getBins());
        for (int i = 0; i < values.size(); i++) {
            int numValues = values.get(i).intValue();
            Double value = bins.get(i) + 0.95 * (bins.get(i+1) - bins.get(i));
            for (int v = 0; v < numValues; v++) {
                valuesSeries.add(value);
            }
        }
        setValues(valuesSeries);
        return this;
    }
    
}
