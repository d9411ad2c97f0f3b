/*
 * Evaluates endpoint-tool rows changed since a timestamp. Each row's ToolState is computed from
 * power, connector state, server status, exception severity and installation status. The row then
 * either updates the persisted state for its endpoint and tool or is buffered for batch creation.
 * A lock serializes whole evaluations inside this instance, covering both the scheduled job and
 * the JMX trigger.
 */
package com.branovia.tools.overview.services;

import com.branovia.tools.overview.entities.EndpointToolState;
import com.branovia.tools.overview.entities.EndpointToolStateRawData;
import com.branovia.tools.overview.entities.EndpointToolStateRawDataAndState;
import com.branovia.tools.overview.entities.StatesForEndpointToolStateCalculation;
import com.branovia.tools.overview.entities.ToolState;
import com.branovia.tools.overview.helpers.EndpointToolStateCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The actual implementation of the {@link EndpointToolStateEvaluatorService} that actually performs the periodic evaluation.
 */
@Component
public final class EndpointToolStateEvaluatorServiceImpl implements EndpointToolStateEvaluatorService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private EndpointToolStateDataRetriever dataRetriever;

    @Autowired
    private EndpointToolStateService service;

    @Autowired
    private EndpointToolStateCalculator calculator;

    @Autowired
    private EndpointToolStateDataCreator creator;

    /**
     * The lock covers the fetch as well, so two evaluations in this instance never drop or rebuild
     * the shared ex_tmp table under each other.
     */
    private final Lock lock = new ReentrantLock();

    private final int batchSize = 1000;

    /* (non-Javadoc)
     * @see com.branovia.tools.overview.services.EndpointToolStateEvaluatorService#evaluate(long)
     */
    @Override
    @PermitAll
    public int evaluate(long timestamp) {
        // The lock is taken before the try, so the finally block unlocks only after the lock was
        // actually acquired.
        lock.lock();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting evaluate endpoint-tool-state");
            }
            Collection<EndpointToolStateRawData> endpointToolStatesRawData = dataRetriever.fetchRawData(timestamp);
            List<EndpointToolStateRawDataAndState> toInsertBuffer = new ArrayList<>(batchSize);

            for (EndpointToolStateRawData rawData : endpointToolStatesRawData) {

                // Each row costs one lookup, and the lookup decides between update and insert.
                EndpointToolState persisted = service.readByEndpointIdAndToolId(rawData.getEndpointId(), rawData.getToolId());

                ToolState calculatedState = calculator.calculate(new StatesForEndpointToolStateCalculation(rawData.getEndpointPower())
                        .setConnectorState(rawData.getConnectorState())
                        .setEndpointServerStatus(rawData.getEndpointStatus())
                        .setExceptionSeverity(rawData.getExceptionSeverity())
                        .setInstallationStatus(rawData.getInstallationStatus() != null ? rawData.getInstallationStatus()
                                : rawData.getNativeInstallationStatus()));
                if (persisted == null) {
                    batchInsert(toInsertBuffer, rawData, calculatedState);
                } else {
                    service.update(persisted.getId(), rawData, calculatedState);
                }
            }

            // This flushes whatever is left after the last full batch, and it runs even when the
            // buffer is empty.
            creator.create(toInsertBuffer);
            if (logger.isDebugEnabled()) {
                logger.debug("Done evaluate and persist {} endpoint-tool-states", endpointToolStatesRawData.size());
            }

            // The count covers every fetched row, whether it was inserted or updated.
            return endpointToolStatesRawData.size();

        } finally {
            lock.unlock();
        }
    }

    private void batchInsert(List<EndpointToolStateRawDataAndState> toInsertBuffer, EndpointToolStateRawData rawData, ToolState calculatedState) {
        EndpointToolStateRawDataAndState dataAndState = new EndpointToolStateRawDataAndState(rawData, calculatedState);
        toInsertBuffer.add(dataAndState);
        // The buffer is flushed on every 1000th addition. For example, 2500 new rows give two
        // flushes of 1000 here and a final create of 500 after the loop.
        if (toInsertBuffer.size() % batchSize == 0) {
            creator.create(toInsertBuffer);
            toInsertBuffer.clear();
        }
    }
}
