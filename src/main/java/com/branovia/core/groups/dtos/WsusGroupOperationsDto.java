/*
 * Holds a status, a message and a list of per-group operations. Jackson omits null fields when
 * writing it, and each setter returns this so a response can be built in one chained expression.
 */
package com.branovia.core.groups.dtos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WsusGroupOperationsDto {
    private String status;
    private String message;
    /**
     * Written under the JSON key "groups", so renaming the Java field leaves the wire format
     * unchanged. The field stays null until it is set, and then the key is dropped from the
     * output.
     */
    @JsonProperty("groups")
    private List<WsusSingleGroupOperationsDto> wsusGroupOperationsList;

    public List<WsusSingleGroupOperationsDto> getWsusGroupOperationsList() {
        return wsusGroupOperationsList;
    }

    public WsusGroupOperationsDto setWsusGroupOperationsList(List<WsusSingleGroupOperationsDto> wsusGroupOperationsList) {
        this.wsusGroupOperationsList = wsusGroupOperationsList;
        return this;
    }


    public String getStatus() {
        return status;
    }

    public WsusGroupOperationsDto setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public WsusGroupOperationsDto setMessage(String message) {
        this.message = message;
        return this;
    }

}
