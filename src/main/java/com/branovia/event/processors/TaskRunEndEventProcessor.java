/*
 * Declares a single callback that receives a TaskRunEndEvent.
 */
package com.branovia.event.processors;

import com.branovia.event.TaskRunEndEvent;

public interface TaskRunEndEventProcessor {
    void onTaskRunEnd(TaskRunEndEvent event);
}
