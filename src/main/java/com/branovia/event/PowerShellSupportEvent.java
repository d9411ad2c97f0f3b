/*
 * Single-object change event carrying an EndpointServer, with no members beyond the base class.
 */
package com.branovia.event;

import com.branovia.model.EndpointServer;

public class PowerShellSupportEvent  extends SingleObjectChangeEvent<EndpointServer>{
    public PowerShellSupportEvent(Object source) {
        super(source);
    }
}
