package com.branovia.model.shared;

/**
 * How the user interface is laid out; the default setting value of SettingsKeys.strategyType.
 */
public enum UIStrategyType {
    USUAL_UI
}
