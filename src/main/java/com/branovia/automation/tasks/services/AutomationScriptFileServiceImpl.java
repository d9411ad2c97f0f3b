/*
 * Persists and looks up AutomationScriptFile records through the repository, with each method
 * guarded by Spring Security authorities and run in a transaction. Lookups that miss return null
 * rather than throwing, which leaves the not-found decision to callers such as the file helper.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationScriptFile;
import com.branovia.automation.tasks.repositories.AutomationScriptFileRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AutomationScriptFileServiceImpl  implements AutomationScriptFileService {

	@Autowired
	private AutomationScriptFileRepository repository;

	@Override
	@PreAuthorize("hasAnyAuthority('CREATE_SCRIPT_TASK','EDIT_SCRIPT_TASK','DOWNLOAD_SCRIPT')")
	@Transactional(readOnly = true)
	public AutomationScriptFile read(final Long id) {
		return repository.findById(id).orElse(null);
	}

	@Override
	@PreAuthorize("hasAuthority('CREATE_SCRIPT_TASK')")
	@Transactional
	public AutomationScriptFile create(final String fileName, final String filePath) {
		return repository.save(new AutomationScriptFile().setName(fileName).setPath(filePath));
	}

	@Override
	@PreAuthorize("hasAnyAuthority('EDIT_SCRIPT_TASK','DELETE_SCRIPT_TASK')")
	@Transactional
	public AutomationScriptFile delete(final Long id) {
		// Loading first lets a missing id return null without calling deleteById, and it hands the
		// caller the removed record so the caller can still reach the file's path.
		AutomationScriptFile scriptFile = repository.findById(id).orElse(null);
		if (scriptFile != null) {
			repository.deleteById(id);
		}
		return scriptFile;
	}

	@Override
	@PreAuthorize("hasAuthority('EDIT_SCRIPT_TASK')")
	@Transactional
	public AutomationScriptFile update(final Long id, final String fileName) {
		AutomationScriptFile scriptFile = repository.findById(id).orElse(null);
		if (scriptFile != null) {
			// No save is called here: the entity is managed inside the transaction, so the new
			// name is flushed at commit. Only the name changes, never the path.
			scriptFile.setName(fileName);
		}
		return scriptFile;
	}

	@Override
	@PreAuthorize("hasAuthority('EDIT_SCRIPT_TASK')")
	@Transactional
	public AutomationScriptFile update (final AutomationScriptFile file) {
		return repository.save(file);
	}
}
