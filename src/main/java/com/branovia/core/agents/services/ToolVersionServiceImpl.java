/*
 * Writes audit entries when Vais are added to or removed from a tool version, and reads tool
 * versions as ToolVersionBo views for a user, a group or the logged-in user. readByUserId decides
 * visibility: admins see every version, while other users see versions granted through their LDAP
 * groups (converted as inherited) plus directly granted ones not already inherited. read() applies
 * this to the logged-in user. The name, version, isBranovia and agent-keyed lookups then filter or
 * reshape that list in memory.
 */
package com.branovia.core.agents.services;

import static com.branovia.core.localization.services.Messages.message;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersion;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.repositories.ToolVersionRepository;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.services.LdapGroupService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.packaging.VlinkVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ToolVersionServiceImpl implements ToolVersionService {
    private static final Logger log = LoggerFactory.getLogger(ToolVersionServiceImpl.class);

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ToolVersionRepository repository;

    @Autowired
    private NewUserService userService;

    @Autowired
    private LdapGroupService ldapGroupService;

    @Autowired
    private BranoviaToolUtil branoviaToolUtil;

    @Autowired
    private ToolInheritanceHelper toolInheritanceHelper;

    @Autowired
    private LogService logService;

    @Autowired
    private VaiService vaiService;

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void logCreateOrAdd(Vai vaiToBeAdded) {
        // Vais already stored with the same tool name and version decide the message. None means
        // the upload is reported as a new tool, even when other versions of that tool exist.
        List<Vai> vaisWithSameToolNameAndToolVersion = vaiService.readByToolNameAndToolVersion(
                vaiToBeAdded.getToolName(), vaiToBeAdded.getToolVersion()
        );

        if (vaisWithSameToolNameAndToolVersion.isEmpty()) {
            logService.auditByLoggedInUser(
                    message("vai.added", vaiToBeAdded.getPath()),
                    message("tool.upload.new.tool", vaiToBeAdded.getToolDisplayName(), vaiToBeAdded.getPath())
            );
        } else {
            logService.auditByLoggedInUser(
                    message("vai.added", vaiToBeAdded.getPath()),
                    message("tool.upload.existing.tool", vaiToBeAdded.getToolDisplayName(), vaiToBeAdded.getPath())
            );
        }
    }

    /**
     * Called from ToolServiceImpl.deleteVai, which requires MANAGE_LIBRARY. When method security
     * is enforced, that path needs no further authority.
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void logDeleteOrRemove(Vai vaiToBeRemove) {
        List<Vai> vais = vaiService.readByToolNameAndToolVersion(
                vaiToBeRemove.getToolName(), vaiToBeRemove.getToolVersion()
        );

        // The combined Vai-and-tool message is used only when the Vai being removed is the sole
        // stored Vai for its tool name and version. Any other case gets the plain removal message.
        if (vais.size() == 1 && vaiToBeRemove.equals(vais.get(0))) {
            logService.auditByLoggedInUser(
                    message("vai.removed", vaiToBeRemove.getPath()),
                    message("tool.remove.vai.and.tool", vaiToBeRemove.getToolDisplayName(), vaiToBeRemove.getPath())
            );
        } else {
            logService.auditByLoggedInUser(
                    message("vai.removed", vaiToBeRemove.getPath()),
                    message("tool.remove.vai", vaiToBeRemove.getPath())
            );
        }
    }

    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public List<ToolVersionBo> readByUserId(long userId) {
        AppUser user = userService.readByIdAndVerifyExistence(userId);

        List<ToolVersionBo> result;
        // Admin is judged for the requested user, not for the caller.
        if (authorizationService.isAdmin(user)) {
            result = toolInheritanceHelper.toToolBoWithNoInheritance(repository.findAll(true));
        } else {
            List<String> groupToolNames = user.getGroups().stream()
                    .map(LdapGroup::getTools)
                    .flatMap(Collection::stream).distinct()
                    .collect(Collectors.toList());

            // Kept outside the if so that direct tools already granted through a group can be
            // removed below. That removal relies on ToolVersion equality.
            List<ToolVersion> inheritedTools = Collections.emptyList();
            result = new ArrayList<>();

            if (!groupToolNames.isEmpty()) {
                inheritedTools = repository.findDistinctByVaisToolNameIn(groupToolNames);
                result.addAll(toolInheritanceHelper.toToolBoWithInheritance(inheritedTools));
            }

            if (!user.getTools().isEmpty()) {
                // For example, groups granting A and a direct grant of A and B give A as inherited
                // and B as direct, with no duplicate A.
                List<ToolVersion> directTools = repository.findDistinctByVaisToolNameIn(user.getTools(), true);
                directTools.removeAll(inheritedTools);
                result.addAll(toolInheritanceHelper.toToolBoWithNoInheritance(directTools));
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public List<ToolVersionBo> readByGroupId(long groupId) {
        LdapGroup ldapGroup = ldapGroupService.readByIdAndVerifyExistence(groupId);

        // Admin groups get every version. A group with no tools gets an empty list without a
        // query. All results are converted without inheritance.
        List<ToolVersion> tools = ldapGroup.isAdmin()
                                ? repository.findAll(true)
                                : ldapGroup.getTools().isEmpty()
                                    ? Collections.emptyList()
                                    : repository.findDistinctByVaisToolNameIn(ldapGroup.getTools(), true);

        return toolInheritanceHelper.toToolBoWithNoInheritance(tools);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    @Measure(logLevel = Measure.LogLevel.INFO)
    public List<ToolVersionBo> read() {
        // Resolves the logged-in user's id and reuses the per-user visibility rules.
        return readByUserId(authorizationService.readLoggedInUser().getId());
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<ToolVersionBo> readByName(String name) {
        return read().stream()
                .filter(toolBo -> toolBo.getName().equals(name))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<ToolVersionBo> readNonBranovia() {
        return read().stream()
                .filter(toolBo -> !branoviaToolUtil.isBranovia(toolBo))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<ToolVersionBo> readBranoviaOrderByVersion() {
         // Compares o2 against o1, so the list is in descending VlinkVersion order and the highest
         // version comes first.
         return read().stream()
                .filter(toolBo -> branoviaToolUtil.isBranovia(toolBo))
                .sorted((o1, o2) -> new VlinkVersion(o2.getVersion()).compareTo(new VlinkVersion(o1.getVersion())))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    @PermitAll
    public ToolVersionBo readByNameAndVersion(String name, String version) {
        // Validate.notEmpty throws IllegalArgumentException for a null or empty name or version
        // before any read.
        Validate.notEmpty(name, message("service_tool_name_missing_for_read"));
        Validate.notEmpty(version, message("service_tool_version_missing_for_read"));

        List<ToolVersionBo> tools =  read().stream()
                .filter(toolBo -> toolBo.getName().equals(name) && toolBo.getVersion().equals(version))
                .peek(tl -> tl.getToolVersion().getVais().forEach(vai -> vai.getSupportedOs().size()))
                .collect(Collectors.toList());
        ToolVersionBo result = null;
        // When several entries match, the first in read() order is returned; when none match, the
        // result is null.
        if (!tools.isEmpty()) {
            result = tools.get(0);
        }
        return result;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Map<Agent, ToolVersionBo> mapAllPermittedToolsByAgent() {
        // Keyed by an Agent built from name and version. When two entries produce equal keys, the
        // merge function logs both and keeps the one met first.
        return read().stream()
                .collect(Collectors.toMap(
                        toolVersionBo -> new Agent(toolVersionBo.getName(), toolVersionBo.getVersion()),
                        Function.identity(),
                        (toolVersionBo1, toolVersionBo2) -> {
                            log.warn(
                                    "Duplicated ToolVersionBo found. ToolVersionBo1: name [{}] version [{}] displayName [{}]. ToolVersionBo2: name [{}] version [{}] displayName [{}]. " +
                                    "Hence Tool are retrieving with Vai and sorted by Vai#virtualVersion DESC, the first one should be returned.",
                                    toolVersionBo1.getName(), toolVersionBo1.getVersion(), toolVersionBo1.getDisplayName(),
                                    toolVersionBo2.getName(), toolVersionBo2.getVersion(), toolVersionBo2.getDisplayName()
                            );

                            return toolVersionBo1;
                        }
                ));
    }

}
