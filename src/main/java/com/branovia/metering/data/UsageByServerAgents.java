/*
 * Pairs an agent count with a server count; both longs are set only in the constructor and read
 * back through getters, with no setters.
 */
package com.branovia.metering.data;

public class UsageByServerAgents {
    private long agents;
    private long serverCount;

    public UsageByServerAgents(long agents, long serverCount) {
        super();
        this.agents = agents;
        this.serverCount = serverCount;
    }

    public long getAgents() {
        return agents;
    }

    public long getServerCount() {
        return serverCount;
    }

}
