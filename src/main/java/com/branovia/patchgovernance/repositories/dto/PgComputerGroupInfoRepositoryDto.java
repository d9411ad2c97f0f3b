/*
 * Read-only projection pairing a computer id with its endpoint server id and group status.
 */
package com.branovia.patchgovernance.repositories.dto;

import com.branovia.model.GroupStatus;

public interface PgComputerGroupInfoRepositoryDto {

    Long getComputerId();

    Long getEndpointServerId();

    GroupStatus getGroupStatus();
}
