package com.branovia.tools.overview.services;

public interface EndpointToolStateEvaluatorService {
    /**
     * Evaluates tool states for the server with the given id and returns an int.
     */
    int evaluate(long serverId);
}
