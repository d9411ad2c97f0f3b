/*
 * Turns scanner response DTOs into JPA entities: plugin families, assets with their compliance
 * counts, and plugins. It also maps severity labels to UpdateSeverity and turns an advisory title
 * into PgOs entries through a TenableScKnownOSFamily constant. The familyNameToFamily map is built
 * once per instance from the enum. Plugin conversion uses it to attach the matching constant by
 * family name. Numeric fields arrive as strings and are parsed with Float.parseFloat and
 * Integer.parseInt, so a malformed value throws and no entity is produced.
 */
package com.branovia.management.tenable.helpers;

import com.branovia.management.tenable.entities.TenableScFullAssetResponseDto;
import com.branovia.management.tenable.entities.TenableScFullPluginResponseDto;
import com.branovia.management.tenable.entities.TenableScSimpleDto;
import com.branovia.management.tenable.entities.jpa.TenableScAsset;
import com.branovia.management.tenable.entities.jpa.TenableScComputerCompliance;
import com.branovia.management.tenable.entities.jpa.TenableScPlugin;
import com.branovia.management.tenable.entities.jpa.TenableScPluginFamily;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.UpdateSeverity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TenableScConverter {
    /**
     * Keyed by each constant's family display name. Collectors.toMap throws IllegalStateException
     * if two constants share a name, so family names must stay unique. A lookup for a family the
     * enum does not list returns null.
     */
    public final Map<String,TenableScKnownOSFamily> familyNameToFamily = Arrays.stream(TenableScKnownOSFamily.values())
            .collect(Collectors.toMap(TenableScKnownOSFamily::getFamilyName, Function.identity()));

    /**
     * Keeps the input order, one family per DTO. The list itself must not be null.
     */
    public List<TenableScPluginFamily> convert (List<TenableScSimpleDto> dtos) {
        return dtos.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * Only the id and the name are carried over.
     */
    public TenableScPluginFamily convert (TenableScSimpleDto dto) {
        return new TenableScPluginFamily()
                .setFamilyId(dto.getId())
                .setName(dto.getName());
    }

    public TenableScAsset convertToAsset(TenableScFullAssetResponseDto dto) {
        // Every count is parsed from a string. A null, empty or non-numeric value throws, and the
        // whole asset conversion fails with it.
        TenableScComputerCompliance cc = new TenableScComputerCompliance()
                .setScore(Float.parseFloat(dto.getScore()))
                .setSeverityCritical(Integer.parseInt(dto.getSeverityCritical()))
                .setSeverityHigh(Integer.parseInt(dto.getSeverityHigh()))
                .setSeverityInfo(Integer.parseInt(dto.getSeverityInfo()))
                .setSeverityMedium(Integer.parseInt(dto.getSeverityMedium()))
                .setSeverityLow(Integer.parseInt(dto.getSeverityLow()))
                .setTotal(Integer.parseInt(dto.getTotal()));
        // Only the repository id is stored, so getRepository() must not return null.
        return new TenableScAsset()
                .setIp(dto.getIp())
                .setDnsName(dto.getDnsName())
                .setRepository(dto.getRepository().getId())
                .setCpe(dto.getOsCPE())
                .setTenableScComputerCompliance(cc);
    }

    /**
     * Without refreshDetails the plugin gets just its id and the DTO's name. With it,
     * getPluginName() overwrites that name and severity, CVE, CVSS, xref and family are filled in.
     */
    public TenableScPlugin convertToPlugin(TenableScFullPluginResponseDto dto, final boolean refreshDetails) {
        TenableScPlugin plugin = new TenableScPlugin()
                .setPluginID(dto.getPluginID())
                .setPluginName(dto.getName());
        if (refreshDetails) {
            // A null or empty CVSS v3 score is stored as null instead of reaching
            // Float.parseFloat, which would throw.
            String score = dto.getCvssV3BaseScore();
            plugin.setPluginName(dto.getPluginName())
                    .setSeverity(dto.getSeverity().getName())
                    .setCve(dto.getCve())
                    .setCvssV3Score(StringUtils.isEmpty(score) ? null : Float.parseFloat(score))
                    .setXref(dto.getXref())
                    .setFamily(familyNameToFamily.get(dto.getFamily().getName()));
        }
        return plugin;
    }

    public Map<String, TenableScKnownOSFamily> getFamilyNameToFamily() {
        return familyNameToFamily;
    }

    /**
     * Matching is exact and case-sensitive. For example, "High" gives IMPORTANT, while "high" or
     * any other label gives UNSPECIFIED. A null label throws NullPointerException from the string
     * switch.
     */
    public UpdateSeverity convertSeverity(String severity) {
        switch (severity) {
            case "Critical":
                return UpdateSeverity.CRITICAL;
            case "High":
                return UpdateSeverity.IMPORTANT;
            case "Medium":
                return UpdateSeverity.MODERATE;
            case "Low":
                return UpdateSeverity.LOW;
            default:
                return UpdateSeverity.UNSPECIFIED;
        }
    }

    /**
     * Asks the family for the version strings in the title and resolves each one to an OsName,
     * dropping versions it cannot resolve. The HashSet removes repeated entries, and the order of
     * the returned list is not defined. The family must not be null.
     */
    public List<PgOs> convertOs(String title, TenableScKnownOSFamily family) {
        List<String> versions = family.extractOSVersion(title);
        Set<PgOs> osList = new HashSet<>();
        if (versions != null) {
            for (String version : versions) {
                OsName osName = family.resolveOsName(version);
                if (osName != null) {
                    osList.add(new PgOs().setName(osName).setArchitecture(OsArchitecture.UNKNOWN));
                }
            }
        }
        // Never returns an empty list: when nothing resolves, the caller gets one entry with an
        // UNKNOWN name and an UNKNOWN architecture.
        if (osList.isEmpty()) {
            return Collections.singletonList(new PgOs().setName(OsName.UNKNOWN).setArchitecture(OsArchitecture.UNKNOWN));
        }
        return new ArrayList<>(osList);
    }
}
