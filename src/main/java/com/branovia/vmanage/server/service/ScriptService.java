/*
 * Saves a new script in one transaction. The script takes the given name, text, library and
 * comment, is stamped with the logged-in user as creator and with the current date from
 * TimeService, and is persisted; an audit entry naming the script is then written.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.dao.ScriptDao;
import com.branovia.model.Library;
import com.branovia.model.Script;
import com.branovia.model.shared.LogLevel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScriptService {

	@Autowired
	private ScriptDao scriptDao;
	
	@Autowired
	private TimeService timeService;
	
	@Autowired
	private AuthorizationService authorizationService;
	
	@Autowired
	private LogService logService;

	@Transactional
	public void saveScript(final String name, final String text, final Library library, final String comment) {
		Script script = new Script();
		script.setName(name);
		script.setText(text);
		script.setLibrary(library);
		script.setComment(comment);
		script.setCreator(authorizationService.readLoggedInUser());
		script.setCreationDate(timeService.readCurrentDate());
		scriptDao.persist(script);
		
		// Logging runs only after persist returns, so a failed persist leaves no audit entry.
		logService.log(LogLevel.AUDIT, Messages.message("logs_ScriptService_saveScript", name), null, authorizationService.readLoggedInUser());
	}
}
