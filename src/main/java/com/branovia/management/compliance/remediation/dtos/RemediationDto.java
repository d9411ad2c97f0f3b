/*
 * Carries a rule name and a server name as plain mutable strings with no checks, so either may be
 * null.
 */
package com.branovia.management.compliance.remediation.dtos;

public class RemediationDto {
    String ruleName;
    String serverName;

    public String getRuleName() {
        return ruleName;
    }

    /**
     * Returning this lets calls chain, as in new RemediationDto().setRuleName(r).setServerName(s).
     */
    public RemediationDto setRuleName(String ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public RemediationDto setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }
}
