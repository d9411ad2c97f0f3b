/*
 * Bundle of three optional callbacks, for file output, failure and the final result. Each is set
 * through a chained setter and stays null until set, so readers must null-check a callback before
 * invoking it.
 */
package com.branovia.automation.tasks.services;

import com.branovia.utils.TriConsumer;

import java.util.function.BiConsumer;

public class TaskResultListener {

    /**
     * The fields are package-private, so classes in this package can read them directly as well as
     * through the getters.
     */
    BiConsumer<Long, String> onFileOutput = null;
    BiConsumer<Long, String> onFail = null;
    TriConsumer<Long, Long, String> onResult = null;

    public TaskResultListener setOnFileOutput(BiConsumer<Long, String> onFileOutput) {
        this.onFileOutput = onFileOutput;
        return this;
    }

    public TaskResultListener setOnFail(BiConsumer<Long, String> onFail) {
        this.onFail = onFail;
        return this;
    }

    public TaskResultListener setOnResult(TriConsumer<Long, Long, String> onResult) {
        this.onResult = onResult;
        return this;
    }

    public BiConsumer<Long, String> getOnFileOutput() {
        return onFileOutput;
    }

    public BiConsumer<Long, String> getOnFail() {
        return onFail;
    }

    public TriConsumer<Long, Long, String> getOnResult() {
        return onResult;
    }
}
