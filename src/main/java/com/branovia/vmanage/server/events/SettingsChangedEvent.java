/*
 * Application event announcing a settings change. It carries the SystemSettings given at
 * construction, readable through getChangedProperties and not replaced afterwards.
 */
package com.branovia.vmanage.server.events;

import com.branovia.model.shared.SystemSettings;

public class SettingsChangedEvent extends BaseServerEvent {
    private static final long serialVersionUID = 9001864595864281714L;
    private SystemSettings changedProperties;

    public SettingsChangedEvent(Object source, SystemSettings changedProperties) {
        super(source);
        this.changedProperties = changedProperties;
    }

    public SystemSettings getChangedProperties() {
        return changedProperties;
    }
}
