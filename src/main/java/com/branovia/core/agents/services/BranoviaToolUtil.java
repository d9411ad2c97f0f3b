package com.branovia.core.agents.services;

import static com.branovia.core.agents.services.BranoviaAgentConstants.BRANOVIA_AGENT_DISPLAY_NAME;
import static com.branovia.core.agents.services.BranoviaAgentConstants.BRANOVIA_AGENT_NAME;

import com.branovia.core.agents.entities.ToolVersion;
import com.branovia.core.agents.entities.ToolVersionBo;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class BranoviaToolUtil {

    public boolean isBranovia(String toolName) {
        // Null never counts as Branovia, and the match is exact and case-sensitive.
        return toolName != null &&
                BRANOVIA_AGENT_NAME.equals(toolName);
    }

    public boolean containsBranovia(Collection<String> toolsNames) {
        // A null collection yields false instead of throwing.
        return toolsNames != null &&
                toolsNames.contains(BRANOVIA_AGENT_NAME);
    }

    public boolean isBranovia(ToolVersion toolVersion) {
        return toolVersion != null &&
                BRANOVIA_AGENT_NAME.equals(toolVersion.getName());
    }

    public boolean isBranovia(ToolVersionBo toolVersionBo) {
        return toolVersionBo != null &&
                isBranovia(toolVersionBo.getToolVersion());
    }

    public String toBranoviaDisplayNameIfRequired(String toolName){

        String result = toolName;

        // Only the exact internal name is replaced, so vlink becomes Branovia. Any other value,
        // including null, is returned unchanged.
        if (BRANOVIA_AGENT_NAME.equals( toolName)){
            result = BRANOVIA_AGENT_DISPLAY_NAME;
        }

        return result;
    }
}
