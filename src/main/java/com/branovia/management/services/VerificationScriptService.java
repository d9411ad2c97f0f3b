/*
 * Declares reading and creating verification scripts, and updating one's exit code and output
 * message by id.
 */
package com.branovia.management.services;

import com.branovia.management.entities.VerificationScript;

public interface VerificationScriptService {

	VerificationScript read(long id);

	VerificationScript create(VerificationScript script);

	void update(long id, long exitCode, String outputMessage);

}
