/*
 * Turns usage-metering outcomes into administrator notices. A successful report deactivates
 * notices of the license-disabled type. A blocked-access or internal failure logs the exception
 * and passes a localized notice of that same type to addMessageIfNotActive. Because all three
 * methods use that one type, a later success also deactivates notices raised by either kind of
 * failure.
 */
package com.branovia.metering.enforcement;

import com.branovia.adminmsg.entities.AdminMessage;
import com.branovia.adminmsg.entities.AdminMessageType;
import com.branovia.adminmsg.services.AdminMessagesService;
import com.branovia.core.localization.services.Messages;

import java.util.Date;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class UsageMeteringEnforcementServiceImpl implements UsageMeteringEnforcementService {

	/**
	 * The timestamp parameters are wrapped in Date only to make the log output readable; Date
	 * takes them as epoch milliseconds.
	 */
	Logger logger = LoggerFactory.getLogger(UsageMeteringEnforcementServiceImpl.class);

	@Autowired
	AdminMessagesService adminMessagesService;

	/**
	 * SUPPORTS joins a caller's transaction if one exists and otherwise runs without one.
	 */
	@Transactional(propagation = Propagation.SUPPORTS)
	@PermitAll
	@Override
	public void reportOk(long timestamp) {
		logger.info("Usage metering went ok for timestamp {}, nothing to enforce", new Date(timestamp));
		adminMessagesService.deactivateMessagesOfType(AdminMessageType.FUNCTIONALITY_DISABLED_ON_LICENSE);
	}

	@Transactional(propagation = Propagation.SUPPORTS)
	@PermitAll
	@Override
	public void reportBlockedAccess(long timestamp, Exception e) {
		logger.info("Usage failed to report for timestamp {} due to blocked access", new Date(timestamp), e);
		// The exception's message fills the only argument of the localized customer-error text.
		final String messageText = Messages.message("com.branovia.metering.enforcement.customerError",
				new String[] { e.getMessage() });
		final AdminMessage message = new AdminMessage(AdminMessageType.FUNCTIONALITY_DISABLED_ON_LICENSE, messageText);
		adminMessagesService.addMessageIfNotActive(message);
	}

	@Transactional(propagation = Propagation.SUPPORTS)
	@PermitAll
	@Override
	public void reportInternalFailure(long timestamp, Exception e) {
		logger.info("Usage reported ok for timestamp {} due to internal failure", new Date(timestamp), e);
		// Uses the internal-error text key, but the notice type below matches the blocked-access
		// case.
		final String messageText = Messages.message("com.branovia.metering.enforcement.internalError",
				new String[] { e.getMessage() });
		final AdminMessage message = new AdminMessage(AdminMessageType.FUNCTIONALITY_DISABLED_ON_LICENSE, messageText);
		adminMessagesService.addMessageIfNotActive(message);
	}

}
