/*
 * Keeps one result listener per task item id in a concurrent map and dispatches agent callbacks to
 * it. File output and failure callbacks consume the listener, so each fires at most once per
 * registration; onResult consumes it only when the result text is non-empty. All three dispatchers
 * are marked @Async, so when called through the Spring proxy they run off the caller's thread.
 */
package com.branovia.automation.tasks.services;

import com.branovia.utils.TriConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * A simple in-memory thread safe implementation.
 * Need to be replaced on distributed implementation in case of horizontal scalability.
 */
@Component
public class AutomationTaskCallbackServiceImpl implements AutomationTaskCallbackService {

    /**
     * Keyed by task item id; adding a listener for an id that already has one replaces the old
     * listener.
     */
    private final Map<Long, TaskResultListener> taskIdToCallbackMap = new ConcurrentHashMap<>();

    @Override
    public void addListener(final long id, final TaskResultListener callBack) {
        taskIdToCallbackMap.put(id, callBack);
    }

    public void removeListener(final long id) {
        taskIdToCallbackMap.remove(id);
    }

    @Async
    public void onFileOutput(final long taskItemId, final String result) {
        // The atomic remove makes the listener one-shot. Any later callback for the same id finds
        // nothing unless a new listener has been added.
        TaskResultListener callback = taskIdToCallbackMap.remove(taskItemId);
        if (callback != null) {

            BiConsumer<Long, String> onFileOutput = callback.getOnFileOutput();
            if (onFileOutput != null) {
                onFileOutput.accept(taskItemId, result);
            }
        }
    }

    @Override
    @Async
    public void onResult(final long taskItemId, final Long exitCode, final String result) {
        // The listener is read without being removed, so a null or empty result leaves it
        // registered and its onResult can fire again.
        TaskResultListener callback = taskIdToCallbackMap.get(taskItemId);
        if (callback != null) {
            // For a non-empty result, remove(key, value) succeeds only if this exact listener is
            // still mapped. If another thread removed or replaced it first, this call returns
            // without notifying, so one listener never receives two final results.
            if (result != null && !result.isEmpty() && !taskIdToCallbackMap.remove(taskItemId, callback)) {
                return;
            }

            // This local holds the listener's onResult consumer, which receives the item id, the
            // exit code and the result.
            TriConsumer<Long, Long, String> onFileOutput = callback.getOnResult();
            if (onFileOutput != null) {
                onFileOutput.accept(taskItemId, exitCode, result);
            }
        }
    }

    @Override
    @Async
    public void onFail(final long taskItemId, final String result) {
        TaskResultListener callback = taskIdToCallbackMap.remove(taskItemId);
        if (callback != null) {

            BiConsumer<Long, String> onFail = callback.getOnFail();
            if (onFail != null) {
                onFail.accept(taskItemId, result);
            }
        }
    }
}
