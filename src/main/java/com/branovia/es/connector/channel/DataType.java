package com.branovia.es.connector.channel;

/**
 * The kinds of data exchanged through a connector's channel folder; each has its own sub-folder.
 */
public enum DataType {
    COMMAND("commands"),
    STATUS("status"),
    FILES("files"),
    CONNECTOR_LOCATION("location");

    private final String dataType;

    DataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }
}
