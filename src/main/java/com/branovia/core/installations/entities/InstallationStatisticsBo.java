/*
 * Holds, for one tool, how many installations exist in total and how many are running, built
 * through chained setters and compared by value.
 */
package com.branovia.core.installations.entities;

import java.util.Objects;

import org.apache.commons.lang.builder.EqualsBuilder;

public class InstallationStatisticsBo {
    private Tool tool;

    /**
     * Primitive counts, so total and running read as zero until set.
     */
    private long total;

    private long running;

    public Tool getTool() {
        return tool;
    }

    /**
     * Each setter returns this, so calls chain, e.g. new
     * InstallationStatisticsBo().setTool(t).setTotal(5).setRunning(2).
     */
    public InstallationStatisticsBo setTool(Tool tool) {
        this.tool = tool;
        return this;
    }

    public long getTotal() {
        return total;
    }

    public InstallationStatisticsBo setTotal(long total) {
        this.total = total;
        return this;
    }

    public long getRunning() {
        return running;
    }

    public InstallationStatisticsBo setRunning(long running) {
        this.running = running;
        return this;
    }

    @Override
    public String toString() {
        return "DeployableToolStatisticsBo{" +
                "tool=" + tool +
                ", total=" + total +
                ", running=" + running +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // The instanceof test also returns false for null, before any cast.
        if (!(o instanceof InstallationStatisticsBo)) return false;

        InstallationStatisticsBo that = (InstallationStatisticsBo) o;

        return new EqualsBuilder()
                .append(tool, that.tool)
                .append(total, that.total)
                .append(running, that.running)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hash
        // codes.
        return Objects.hash(tool, total, running);
    }
}
