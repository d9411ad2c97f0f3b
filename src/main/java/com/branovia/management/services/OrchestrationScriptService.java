/*
 * Declares create, read, update and delete of orchestration scripts by Long id, setting file name,
 * content and command argument.
 */
package com.branovia.management.services;

import com.branovia.management.entities.OrchestrationScript;

public interface OrchestrationScriptService {

	OrchestrationScript read(Long id);
	OrchestrationScript create(String fileName, String content, String commandArg);
	OrchestrationScript update(Long id, String fileName, String content, String commandArg);
	OrchestrationScript delete(Long id);
}
