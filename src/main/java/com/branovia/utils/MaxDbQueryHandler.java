/*
 * Feeds a list to a consumer in batches of at most MAX items.
 */
package com.branovia.utils;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class MaxDbQueryHandler {

    private static final int MAX = 32766;

    public <T> void doWork(List<T> items, Consumer<List<T>> consumer) {

        // Null or empty input still calls the consumer once, with an empty list.
        if (items == null || items.isEmpty()) {
            consumer.accept(Collections.emptyList());
            return;
        }

        int size = items.size();
        if (size > MAX) {

            // E.g. 70000 items give batches of 32766, 32766 and 4468; each batch is a subList
            // view.
            for (int i = 0; i < size; i += MAX) {
                consumer.accept(items.subList(i, Math.min(i + MAX, size)));
            }
        } else {
            consumer.accept(items);
        }
    }
}
