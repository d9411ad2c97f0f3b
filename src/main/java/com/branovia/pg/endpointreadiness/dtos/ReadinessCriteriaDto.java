/*
 * Carries the outcome of each check for one endpoint: a Boolean flag for connector support, ten
 * fields of the imported ReadinessCriteriaStatus type (one per check plus an overall endpointReady
 * entry), and a short ratio. Nothing here computes endpointReady or readinessRatio from the other
 * fields; whoever fills the object sets them, and every setter returns this for chaining. Every
 * field starts null except readinessRatio, which starts at 0.
 */
package com.branovia.pg.endpointreadiness.dtos;

import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;

public class ReadinessCriteriaDto {

    /**
     * Wrapper Boolean, so it has three states: true, false, or null when never set. Unboxing a
     * null into a boolean throws NullPointerException.
     */
    private Boolean connectorSupported;

    private ReadinessCriteriaStatus connectorReady;

    private ReadinessCriteriaStatus advisoriesReady;

    private ReadinessCriteriaStatus packagesReady;

    private ReadinessCriteriaStatus repositoryReady;

    private ReadinessCriteriaStatus subscriptionReady;

    private ReadinessCriteriaStatus psVersionReady;

    private ReadinessCriteriaStatus psPolicyReady;

    private ReadinessCriteriaStatus wuaCommunicationReady;

    private ReadinessCriteriaStatus wsusAutomaticUpdatesReady;

    /**
     * Overall result, stored apart from the nine checks above. Setting a check does not update it,
     * so callers must set it themselves.
     */
    private ReadinessCriteriaStatus endpointReady;

    /**
     * Package-private primitive short. It reads as 0 until set, so a 0 cannot be told apart from a
     * value that was never set, and it is limited to -32768 through 32767.
     */
    short readinessRatio;

    public ReadinessCriteriaStatus getConnectorReady() {
        return connectorReady;
    }

    public ReadinessCriteriaDto setConnectorReady(ReadinessCriteriaStatus connectorReady) {
        this.connectorReady = connectorReady;
        return this;
    }

    public ReadinessCriteriaStatus getAdvisoriesReady() {
        return advisoriesReady;
    }

    public ReadinessCriteriaDto setAdvisoriesReady(ReadinessCriteriaStatus advisoriesReady) {
        this.advisoriesReady = advisoriesReady;
        return this;
    }

    public ReadinessCriteriaStatus getPackagesReady() {
        return packagesReady;
    }

    public ReadinessCriteriaDto setPackagesReady(ReadinessCriteriaStatus packagesReady) {
        this.packagesReady = packagesReady;
        return this;
    }

    public ReadinessCriteriaStatus getRepositoryReady() {
        return repositoryReady;
    }

    public ReadinessCriteriaDto setRepositoryReady(ReadinessCriteriaStatus repositoryReady) {
        this.repositoryReady = repositoryReady;
        return this;
    }

    public ReadinessCriteriaStatus getSubscriptionReady() {
        return subscriptionReady;
    }

    public ReadinessCriteriaDto setSubscriptionReady(ReadinessCriteriaStatus subscriptionReady) {
        this.subscriptionReady = subscriptionReady;
        return this;
    }

    public ReadinessCriteriaStatus getPsVersionReady() {
        return psVersionReady;
    }

    public ReadinessCriteriaDto setPsVersionReady(ReadinessCriteriaStatus psVersionReady) {
        this.psVersionReady = psVersionReady;
        return this;
    }

    public ReadinessCriteriaStatus getPsPolicyReady() {
        return psPolicyReady;
    }

    public ReadinessCriteriaDto setPsPolicyReady(ReadinessCriteriaStatus psPolicyReady) {
        this.psPolicyReady = psPolicyReady;
        return this;
    }

    public ReadinessCriteriaStatus getWuaCommunicationReady() {
        return wuaCommunicationReady;
    }

    public ReadinessCriteriaDto setWuaCommunicationReady(ReadinessCriteriaStatus wuaCommunicationReady) {
        this.wuaCommunicationReady = wuaCommunicationReady;
        return this;
    }

    public ReadinessCriteriaStatus getWsusAutomaticUpdatesReady() {
        return wsusAutomaticUpdatesReady;
    }

    public ReadinessCriteriaDto setWsusAutomaticUpdatesReady(ReadinessCriteriaStatus wsusAutomaticUpdatesReady) {
        this.wsusAutomaticUpdatesReady = wsusAutomaticUpdatesReady;
        return this;
    }

    public ReadinessCriteriaStatus getEndpointReady() {
        return endpointReady;
    }

    public ReadinessCriteriaDto setEndpointReady(ReadinessCriteriaStatus endpointReady) {
        this.endpointReady = endpointReady;
        return this;
    }

    public short getReadinessRatio() {
        return readinessRatio;
    }

    /**
     * Takes a short, so a caller holding an int must cast, e.g. (short) 75. Casting an int above
     * 32767 wraps, so 40000 becomes -25536.
     */
    public ReadinessCriteriaDto setReadinessRatio(short readinessRatio) {
        this.readinessRatio = readinessRatio;
        return this;
    }

    /**
     * Returns the wrapper as stored, so null comes back when nothing was set.
     */
    public Boolean getConnectorSupported() {
        return connectorSupported;
    }

    public ReadinessCriteriaDto setConnectorSupported(Boolean connectorSupported) {
        this.connectorSupported = connectorSupported;
        return this;
    }


}
