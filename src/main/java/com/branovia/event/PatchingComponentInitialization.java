/*
 * A named component with an init step that can be forced and an order that defaults to zero.
 */
package com.branovia.event;

public interface PatchingComponentInitialization {

    default int order() {
        return 0;
    }

    void init(boolean force);

    String name();
}
