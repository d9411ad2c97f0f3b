package com.branovia.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Component joining the results of registered keys, used as a barrier
 * which is released once every registered key has a result
 *
 */
@Component
public class ConcurrentDataJoin<D, R> {

    /**
     * A null result means "registered, still waiting". Every access holds the
     * instance lock.
     */
    private final Map<D, ResultWrapper<R>> resultMap = new HashMap<>();

    /**
     * Registers a key expected to return some result
     */
    public synchronized void register(D key) {
        resultMap.put(key, new ResultWrapper<>(null));
    }

    /**
     * Returns true if all registered keys have a result
     */
    public synchronized boolean setResult(D key, R result) {
        // The key does not need to be registered first. Passing a null result leaves the key
        // pending.
        resultMap.put(key, new ResultWrapper<>(result));
        return joined();
    }

    /**
     * Returns true if all registered keys have a result
     */
    public synchronized boolean setResult(Predicate<D> condition, R result) {
        if (condition == null) {
            return false;
        }
        // put on an existing key does not change the map's structure, so it is allowed during this
        // iteration.
        resultMap.keySet().forEach(k -> {
            if (condition.test(k)) {
                resultMap.put(k, new ResultWrapper<>(result));
            }
        });
        return joined();
    }

    /**
     * Retrieves all keys whose results pass the provided filter
     */
    public synchronized Set<D> getKeys(Predicate<R> filter) {
        return resultMap
                .entrySet()
                .stream()
                .filter(entry -> filter == null || filter.test(entry.getValue().getResult()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Re-registers all keys having the provided results.
     * Only keys passing the predicate are registered, other keys are removed.
     */
    public synchronized void reRegisterByConditionAndResult(Predicate<D> condition, R result) {
        // Keys that match the condition and currently hold result are reset to pending, and all
        // other keys are dropped. result must be non-null, or equals throws NullPointerException.
        List<D> toRemove = new LinkedList<>();
        for (Map.Entry<D, ResultWrapper<R>> entry : resultMap.entrySet()) {
            boolean conditionTrue = condition == null ? true : condition.test(entry.getKey());
            if (conditionTrue && result.equals(entry.getValue().getResult())) {
                register(entry.getKey());
            } else {
                toRemove.add(entry.getKey());
            }
        }
        // Removal is deferred until after the loop, because removing during entrySet iteration
        // would throw ConcurrentModificationException.
        toRemove.forEach(resultMap::remove);
    }

    public synchronized List<R> getResults() {
        return resultMap.values().stream().map(ResultWrapper::getResult).collect(Collectors.toList());
    }

    /**
     * An empty map counts as joined, because noneMatch on an empty stream is true.
     */
    private boolean joined() {
        return resultMap.values()
                .stream()
                .map(ResultWrapper::getResult)
                .noneMatch(Objects::isNull);//if there is no null result, the barrier is released
    }

    private class ResultWrapper<R> {
        R result;

        public ResultWrapper(R result) {
            this.result = result;
        }

        public R getResult() {
            return result;
        }
    }
}
