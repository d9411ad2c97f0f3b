package com.branovia.automation.tasks.services;

public interface AutomationTaskCallbackService {
    /**
     * Listeners are keyed by agent task item id, and removal takes only that id.
     */
    void addListener(long agentTaskItemId, TaskResultListener listener);

    void removeListener(long agentTaskItemId);

    void onFileOutput(long agentTaskItemId, String output);

    /**
     * exitCode is boxed and may be null, unlike the primitive id.
     */
    void onResult(long agentTaskItemId, Long exitCode, String result);

    void onFail(long agentTaskItemId, String output);

}
