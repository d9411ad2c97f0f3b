package com.branovia.core.activities.dtos;

import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.vmanage.server.shared.Tool;

import java.util.Date;

import lombok.Data;

/**
 * One task item of an activity as the activity details show it: its endpoint, tool, package,
 * state and times.
 */
@Data
public class AgentTaskItemDto {

    private Long id;
    private Long jobId;
    private String name;
    private String ticketId;
    private String initiatedBy;
    private String ip;
    private String serverName;
    private String serverDescription;
    private String target;
    private MachineId targetMachineId;
    private Tool tool;
    private String packageName;
    private AgentTaskItemStatus status;
    private Date createDate;
    private Date startDate;
    private Date endDate;
    private String errorData;
}
