/*
 * Maps each result to an agent task item status. The from method looks the status up in reverse
 * and returns null for a status with no mapping, so from(DONE) gives Success.
 */
package com.branovia.es.data;

import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.HashMap;
import java.util.Map;

public enum ResultTypeEnum{
    InProcess(AgentTaskItemStatus.QUEUED),
    Success(AgentTaskItemStatus.DONE),
    Failed(AgentTaskItemStatus.FAILED);

    final AgentTaskItemStatus modelValue;

    ResultTypeEnum(final AgentTaskItemStatus modelValue) {
        this.modelValue = modelValue;
        // Enum constants are created before the enum's own static fields are set, so the reverse
        // map lives in a nested holder class that is initialized the first time it is used.
        Conversion.backwards.put(modelValue, this);
    }

    public AgentTaskItemStatus getModelValue() {
        return modelValue;
    }

    public static ResultTypeEnum from(AgentTaskItemStatus agentTaskItemStatus) {
        return Conversion.backwards.get(agentTaskItemStatus);
    }

    private static final class Conversion {
        private static final Map<AgentTaskItemStatus, ResultTypeEnum> backwards = new HashMap<>();
    }
}
