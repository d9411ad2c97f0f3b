package com.branovia.tools.overview.services;

public interface EndpointToolStateEvaluatorService {
    /**
     * Evaluates tool states for the changes made after the given timestamp and returns an int.
     */
    int evaluate(long timestamp);
}
