/*
 * Top-level snapshot pairing an endpoint, held as the server, with a rule snapshot. Each setter
 * returns this, so both parts can be set in one chain.
 */
package com.branovia.management.compliance.exceptions.dtos.snapshots;

public class SnapshotDto {

    private EndpointSnapshotDto server;
    private RuleSnapshotDto rule;

    public EndpointSnapshotDto getServer() {
        return server;
    }

    public SnapshotDto setServer(EndpointSnapshotDto server) {
        this.server = server;
        return this;
    }

    public RuleSnapshotDto getRule() {
        return rule;
    }

    public SnapshotDto setRule(RuleSnapshotDto rule) {
        this.rule = rule;
        return this;
    }
}
