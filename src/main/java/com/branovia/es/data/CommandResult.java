package com.branovia.es.data;

import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;

import java.io.File;

/**
 * The outcome of one command sent to a connector: the result type and, when there is one, the data
 * it brought back (a status, a file, an error or several values).
 */
public class CommandResult {

    private final ResultTypeEnum result;
    private final Object data;

    public CommandResult(ResultTypeEnum result) {
        this(result, null);
    }

    public CommandResult(ResultTypeEnum result, Object data) {
        this.result = result;
        this.data = data;
    }

    public ResultTypeEnum getResult() {
        return result;
    }

    public boolean isDataAvailable() {
        return data != null;
    }

    public Object getData() {
        return data;
    }

    public VlinkStatus getDataAsVlinkStatus() {
        return (VlinkStatus) data;
    }

    public File getDataAsFile() {
        return (File) data;
    }

    public Object[] getDataAsObjectArray() {
        return (Object[]) data;
    }

    /**
     * The error a failed command carries; null when the data is no error.
     */
    public VlinkError getDataAsVlinkError() {
        return data instanceof VlinkError ? (VlinkError) data : null;
    }

    @Override
    public String toString() {
        return "CommandResult [result=" + result + ", data=" + data + "]";
    }
}
