/*
 * An activity command that carries a verification script alongside the filter and action handed to
 * ActivityCommand.
 */
package com.branovia.model;

import com.branovia.management.entities.VerificationScript;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.entities.Filter;

public class VerificationActivityCommand extends ActivityCommand {

    /**
     * Package-private; in the code shown, only the constructor sets it.
     */
    VerificationScript verificationScript;

    public VerificationActivityCommand(Filter filter, AgentTaskAction action, VerificationScript verificationScript) {
        super(filter, action);
        this.verificationScript = verificationScript;
    }

    public VerificationScript getVerificationScript() {
        return verificationScript;
    }
}
