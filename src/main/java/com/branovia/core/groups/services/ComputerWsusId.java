/*
 * Value key made of a WSUS uid, a targeting mode and a computer id, used as the key type of
 * ComputerGroupOperationsCollector. Lombok @Data bases equals and hashCode on all three final
 * fields.
 */
package com.branovia.core.groups.services;

import com.branovia.patchgovernance.entities.WsusTargeting;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class ComputerWsusId {
    final String wsusUid;
    final WsusTargeting targeting;
    // compared first in equals/hashCode
    @EqualsAndHashCode.Include(rank = 1)
    final Long computerId;

    public ComputerWsusId(final String wsusUid, final WsusTargeting targeting, final Long computerId) {
        this.wsusUid = wsusUid;
        this.targeting = targeting;
        this.computerId = computerId;
    }
}
