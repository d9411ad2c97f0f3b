/*
 * Bundles an endpoint id and a computer id with a group operations DTO. Lombok generates chained
 * accessors, and the two custom setters forward to the embedded DTO instead of storing anything
 * here.
 */
package com.branovia.core.groups.dtos;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WsusAssignCommand {
    private Long endpointId;
    private Long computerId;
    /**
     * Created eagerly so the two forwarding setters have a target, unless the generated
     * setOperationsDto replaces it with null.
     */
    private ClientGroupOperationsDto operationsDto = new ClientGroupOperationsDto();

    public WsusAssignCommand setOperationsDtoFromMap(Map<String, List<String>> operationsMap){
        operationsDto.setOperationsDtoFromMap(operationsMap);
        return this;
    }

    public WsusAssignCommand setUid(String uid){
        operationsDto.setUid(uid);
        return this;
    }
}
