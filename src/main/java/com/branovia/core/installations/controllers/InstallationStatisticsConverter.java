/*
 * Turns per-tool installation statistic records into a response DTO, keeping each tool's running
 * and total counts and replacing its name with the display name that BranoviaToolUtil returns.
 * Records are mapped one by one in input order, and a null or empty input gives an empty tool list
 * rather than null.
 */
package com.branovia.core.installations.controllers;

import com.branovia.core.agents.services.BranoviaToolUtil;
import com.branovia.core.installations.entities.InstallationStatisticsBo;
import com.branovia.core.installations.entities.InstallationsStatisticsDto;
import com.branovia.core.installations.entities.InstalledToolStatisticsDto;
import com.branovia.core.installations.entities.ToolDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InstallationStatisticsConverter {

    @Autowired
    private BranoviaToolUtil branoviaToolUtil;

    public InstallationsStatisticsDto convert(List<InstallationStatisticsBo> installationStatisticsBos) {
        InstallationsStatisticsDto installationsStatisticsDto = new InstallationsStatisticsDto();
        // Default for null or empty input: an immutable empty list, so the tools field is never
        // null.
        List<InstalledToolStatisticsDto> installedToolStatisticsDtos = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(installationStatisticsBos)) {
            // Sized to the input so each record maps to exactly one entry.
            installedToolStatisticsDtos = new ArrayList<>(installationStatisticsBos.size());
            for (InstallationStatisticsBo installationStatisticsBo : installationStatisticsBos) {
                installedToolStatisticsDtos.add(convert(installationStatisticsBo));
            }
        }

        installationsStatisticsDto.setTools(installedToolStatisticsDtos);

        return installationsStatisticsDto;
    }

    private InstalledToolStatisticsDto convert(InstallationStatisticsBo installationStatisticsBo) {
        // Copies the running and total counts unchanged; the tool name goes through
        // toBranoviaDisplayNameIfRequired, and no other tool field is carried over.
        return new InstalledToolStatisticsDto().setRunning(installationStatisticsBo.getRunning())
                .setTotal(installationStatisticsBo.getTotal())
                .setTool(new ToolDto()
                        .setName(branoviaToolUtil.toBranoviaDisplayNameIfRequired(installationStatisticsBo.getTool().getName())));

    }
}
