/*
 * Single-object change event whose payload is a DiscoverySource, with nothing added to the base
 * class.
 */
package com.branovia.event;

import com.branovia.model.DiscoverySource;

public class DiscoverySourceChangeEvent extends SingleObjectChangeEvent<DiscoverySource> {
    public DiscoverySourceChangeEvent(Object source) {
        super(source);
    }
}
