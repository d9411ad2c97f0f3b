package com.branovia.tools.overview.entities;

/**
 * A raw endpoint/tool row together with the state calculated for it, ready to be stored.
 */
public class EndpointToolStateRawDataAndState {

    private final EndpointToolStateRawData rawData;
    private final ToolState toolState;

    public EndpointToolStateRawDataAndState(EndpointToolStateRawData rawData, ToolState toolState) {
        this.rawData = rawData;
        this.toolState = toolState;
    }

    public EndpointToolStateRawData getRawData() {
        return rawData;
    }

    public ToolState getToolState() {
        return toolState;
    }
}
