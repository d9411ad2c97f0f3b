/*
 * Validates uploaded VAI payload names, target files and user permissions, rejecting each failed
 * check with a localized IllegalArgumentException.
 */
package com.branovia.core.agents.utils;

import com.branovia.core.agents.services.ToolService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.shared.Permission;
import com.branovia.properties.BranoviaProperties;

import java.io.File;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VaiValidationUtilImpl implements VaiValidationUtil {

	@Autowired
	private AuthorizationService authorizationService;

	@Autowired
	private BranoviaProperties branoviaProperties;

	@Autowired
	private ToolService toolService;

	@Override
	public void validateVaiIsNotAVlink(String payloadName) {
		// The match is case-sensitive and applies anywhere in the name.
		if (payloadName.contains("vlink")) {
			throw new IllegalArgumentException(Messages.message("gwtrpc_branovia_vai_filename"));
		}
	}

	@Override
	public File createAndValidateVaiDoesNotExists(String fileName) {

		File agentPackagePath = new File(branoviaProperties.getAgentPackagesPath());
		Path basePath = agentPackagePath.toPath().toAbsolutePath().normalize();
		Path targetPath = agentPackagePath.toPath().resolve(fileName).toAbsolutePath().normalize();
		// Normalizing collapses .. segments, so a name like ../x.vai or an absolute path outside
		// the package directory fails startsWith; a name resolving to the directory itself, such
		// as . or empty, is rejected too.
		if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
			throw new IllegalArgumentException(Messages.message("gwtrpc_branovia_vai_filename"));
		}
		File vaiFile = new File(agentPackagePath, fileName);
		// An existing file or directory of that name is reported as busy instead of being
		// overwritten.
		if (vaiFile.exists()) {
			throw new IllegalArgumentException(Messages.message("gwtrpc_busy_vai_filename"));
		}

		return vaiFile;
	}

	public void validateIsPermittedForUser(String payloadName) {
		// User must be allowed to manage the tool and the library
		if (!authorizationService.canManageTools(payloadName)) {
			throw new IllegalArgumentException(Messages.message("tool.not.permitted"));
		}
		// The tool check runs first, so its message wins when both permissions are missing.
		if (!authorizationService.hasPermission(Permission.MANAGE_LIBRARY)) {
			throw new IllegalArgumentException(Messages.message("not.permitted.manage.library"));
		}
	}

	public boolean checkToolExists(String payloadName) {
		return toolService.readByName(payloadName) != null;
	}
}
