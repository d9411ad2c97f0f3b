/*
 * Turns raw patch-run output into a PatchExecutionResultDto. trimUnparsable first cuts away
 * leading non-JSON text, then a lenient Jackson mapper reads the rest, and processOutput regroups
 * installations for SUSE-family computers. Each installation's target id is resolved to a patch
 * UID through UpdatesService, and for SUSE 12 and 15 ComputerComplianceService is the fallback.
 * Installations that share a UID are merged into one entry, and those that resolve to no UID are
 * dropped.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.PatchExecutionResultDto;
import com.branovia.patchgovernance.dtos.PatchInstallationDto;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PatchExecutionResultParser {

    @Autowired
    private ComputerComplianceService complianceService;

    @Autowired
    private UpdatesService updatesService;

    /**
     * Null or empty input returns null without parsing; Jackson read errors surface as the
     * declared IOException.
     */
    public PatchExecutionResultDto parse(String patching, PgComputer computer) throws IOException {
        if (patching == null || patching.isEmpty()) {
            return null;
        }
        patching = trimUnparsable(patching, "Installations");
        // Accepts raw control characters inside strings and a backslash before any character,
        // which strict JSON rejects; the next step also makes properties unknown to the DTO be
        // ignored instead of failing.
        JsonMapper mapper = JsonMapper.builder()
                .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS,
                        JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)
                .build();
        PatchExecutionResultDto dto = mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(patching, PatchExecutionResultDto.class);
        processOutput(dto, computer);
        return dto;
    }

    private void processOutput(final PatchExecutionResultDto dto, PgComputer computer) {
        List<PatchInstallationDto> installationDtos = dto.getInstallationDtos();
        if (installationDtos == null || installationDtos.isEmpty()) {
            return;
        }

        if (!computer.getOsName().isOfOsType(OsName.LINUX_SUSE)) {
            return;
        }

        // Keyed by patch UID. The first installation seen for a UID is kept and later ones only
        // adjust it, so the resulting list follows HashMap order, not input order.
        final Map<String, PatchInstallationDto> map = new HashMap<>();
        for (PatchInstallationDto inst : installationDtos) {
            String uid = getSusePatchUid(computer.getOsName(), inst.getUpdateTargetId());
            if (uid ==  null) {
                continue;
            }
            PatchInstallationDto prev = map.get(uid);
            if (prev == null) {
                map.put(uid, inst);
            } else {
                // A later transaction id fills the kept entry only when the kept entry has none;
                // an existing id is never overwritten.
                if (!StringUtils.isEmpty(inst.getTransactionId()) && StringUtils.isEmpty(prev.getTransactionId())) {
                    prev.setTransactionId(inst.getTransactionId());
                }
                if (!Objects.equals(inst.getStatus(), prev.getStatus())) {
                    // The merge depends on the kept status. Installed or removed is replaced only
                    // by its matching failure, while already_installed, already_removed and
                    // removal_mismatch take any later status; failures and other statuses stay.
                    // Example: installed then install_fail gives install_fail, and
                    // already_installed then installed gives installed.
                    switch (prev.getStatus()) {
                        case "installed":
                            if ("install_fail".equals(inst.getStatus())) {
                                prev.setStatus("install_fail");
                            }
                            break;
                        case "already_installed":
                        case "already_removed":
                        case "removal_mismatch":
                            prev.setStatus(inst.getStatus());
                            break;
                        case "removed":
                            if ("removal_fail".equals(inst.getStatus())) {
                                prev.setStatus(inst.getStatus());
                            }
                            break;
                        case "removal_fail":
                        case "install_fail":
                        default:
                            break;
                    }
                }
            }
        }
        dto.setInstallationDtos(new ArrayList<>(map.values()));
    }

    /**
     * Returns the lexicographically smallest UpdateUid among the matching patches. Returns null
     * when none match or when the OS is not SUSE 11, 12 or 15.
     */
    private String getSusePatchUid(OsName osName, String updateTargetId) {
        List<UpdatePatch> updates = null;

        if (OsName.LINUX_SUSE_11 == osName) {
            updates = updatesService.findByInstallId(updateTargetId);
        } else if (osName.isOfOsType(OsName.LINUX_SUSE_12) || osName.isOfOsType(OsName.LINUX_SUSE_15)) {
            updates = updatesService.findByInstallId(updateTargetId);

            if (updates.isEmpty()) {
                updates = complianceService.findByInstallIdLike(updateTargetId).stream()
                        .map(ComputerUpdateStatus::getUpdate)
                        .distinct()
                        .collect(Collectors.toList());
            }
        }

        if (updates == null || updates.isEmpty()) {
            return null;
        }

        // Sorting makes the key deterministic: if the matching UIDs are "b-2" and "a-1", every
        // duplicate installation lands under "a-1".
        return updates.stream().map(UpdatePatch::getUpdateUid).sorted().findFirst().orElse(null);
    }

    /**
     * Returns substring of the input string starting from the first found
     * JSON object whose first key is one of <code>startFroms</code> strings
     * (or "JetPatch Script Output"); if none is found, starting from the first '{' symbol.
     * <code>startFroms</code> strings are treated as keys in JSON objects.
     *
     * @param content initial string
     * @param startFroms keys of JSON objects or null
     * @return trimmed string
     */
    public String trimUnparsable(String content, String... startFroms) {
        Set<String> strings = startFroms == null ? new HashSet<>() : new HashSet<>(Arrays.asList(startFroms));
        strings.add("JetPatch Script Output");
        // Keys are tried in HashSet iteration order, not argument order. The first key found
        // anywhere in the text wins, even if another key's object starts earlier.
        for (String startFrom: strings) {
            // Matches a brace, an optional line break, any whitespace, a quote and then the key.
            // The key is inserted as raw regex text, and only its start has to match.
            Pattern pat = Pattern.compile("\\{\\R?\\s*\"" + startFrom);
            Matcher matcher = pat.matcher(content);
            if (matcher.find()) {
                content = content.substring(matcher.start());
                return content.trim();
            }
        }
        // Reached only when no key matched: the text is cut at the first brace, and a brace at
        // index 0 or no brace at all leaves only the trim. For example, "log: ok\n{...}" is cut at
        // index 8.
        int beginIndex = content.indexOf("{");
        if (beginIndex > 0) {
            content = content.substring(beginIndex);
        }
        return content.trim();
    }
}
