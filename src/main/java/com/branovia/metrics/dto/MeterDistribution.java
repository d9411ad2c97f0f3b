/*
 * Metric DTO mapping names to further metric DTOs, which may themselves be distributions.
 */
package com.branovia.metrics.dto;

import java.util.HashMap;

public class MeterDistribution extends HashMap<String, MetricDto> implements MetricDto {
}
