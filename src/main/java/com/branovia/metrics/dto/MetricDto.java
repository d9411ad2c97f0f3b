package com.branovia.metrics.dto;

//common type for the metric entities
public interface MetricDto {

}
