/*
 * Flattens a VAI into its DTO. It copies the tool fields, uses the path as the display name and
 * its last segment as the file name, and turns the OS family, architecture and supported-OS names
 * into strings.
 */
package com.branovia.core.agents.controllers;

import com.branovia.core.agents.dtos.VaiDto;
import com.branovia.core.agents.entities.Vai;

import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class VaiConverter {

    public VaiDto convert(Vai vai) {
        return new VaiDto().setId(vai.getId())
                .setDisplayName(vai.getPath())
                .setToolName(vai.getToolName())
                .setToolVersion(vai.getToolVersion())
                .setToolDisplayName(vai.getToolDisplayName())
                .setFileName(extractFileName(vai.getPath()))
                .setVirtualVersion(vai.getVirtualVersion())
                .setOsFamily(vai.getOsFamily().toString())
                .setArchitecture(vai.getArchitecture().toString())
                .setOs(vai.getSupportedOs().stream().map(os -> os.getName().toString()).collect(Collectors.toList()));
    }

    /**
     * Takes the text after the last '/': "pkgs/win/agent.vai" gives "agent.vai". A path with no
     * '/' gives lastIndexOf -1, so the whole string is returned.
     */
    private String extractFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
