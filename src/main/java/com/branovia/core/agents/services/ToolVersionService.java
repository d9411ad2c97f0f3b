package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.entities.Vai;

import java.util.List;
import java.util.Map;

public interface ToolVersionService {

    void logCreateOrAdd(Vai vai);

    void logDeleteOrRemove(Vai vai);

    List<ToolVersionBo> readByUserId(long userId);

    List<ToolVersionBo> readByGroupId(long groupId);

    List<ToolVersionBo> read();

    /**
     * Returns tool versions order by version asc
     */
    List<ToolVersionBo> readByName(String toolName);

    /**
     * Returns tool versions order by name asc
     */
    List<ToolVersionBo> readNonBranovia();

    /**
     * Covers Branovia versions only, ordered by version; readNonBranovia covers every other tool,
     * ordered by name.
     */
    List<ToolVersionBo> readBranoviaOrderByVersion();

    ToolVersionBo readByNameAndVersion(String toolName, String version);

    Map<Agent, ToolVersionBo> mapAllPermittedToolsByAgent();
}
