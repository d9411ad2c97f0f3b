/*
 * Signals an attempt to use a personal account that another user manages; the localized message
 * names that user only when a name is given.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

@SuppressWarnings("serial")
public class PersonalAccountException extends ProtocolAccessSetupLogicalException {
	private static final String DEFAULT_MESSAGE_WITH_CREATOR = "You tried to use a personal account that is managed by another user (%s), please use a different account";
	private static final String DEFAULT_MESSAGE_WITHOUT_CREATOR = "You tried to use a personal account that is managed by another user, please use a different account";

	public PersonalAccountException() {
		super(new LocalizedMessageData("personal_account_without_creator",
				DEFAULT_MESSAGE_WITHOUT_CREATOR));
	}

	/**
	 * The creator name is the argument for the %s in the default text, and this form uses its own
	 * message id, separate from the form without a name.
	 */
	public PersonalAccountException(String creatorName) {
		super(new LocalizedMessageData("personal_account_with_creator",
				DEFAULT_MESSAGE_WITH_CREATOR, creatorName));
	}
}
