/*
 * Carries one endpoint readiness prediction record. It holds subscription, ps version and
 * execution policy, and Windows update settings. It also holds one ReadinessCriteriaStatus per
 * criterion plus an overall one, a readiness ratio, the last change time and repository details.
 * Like the patching record it implements CoreServerIdAware, and every setter except setType
 * returns this for chaining. Setters store arguments as given, with no validation or copying.
 */
package com.branovia.pg.prediction.data.dtos;

import com.branovia.pg.endpointreadiness.dtos.ReadinessRepoDto;
import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;

import java.util.Date;
import java.util.List;

public class ReadinessPredictionDataDto implements CoreServerIdAware {

    /**
     * Holds the same text as CoreServerIdAware.READINESS but as its own literal. setType can
     * replace it with any value.
     */
    private String type = "readiness";

    private String coreServerId;
    /**
     * These are raw observed settings held as boxed types, so null means not set, which is
     * distinct from false or zero.
     */
    private Boolean hasSubscription;
    private Integer psVersion;
    private String psExecPolicy;
    // Below are for Windows OS.
    private Boolean wsusAutomaticUpdates;
    /**
     * hasUpdateServiceLocation and wsusUrl are independent fields, and nothing ties a true flag to
     * a non-null URL.
     */
    private Boolean hasUpdateServiceLocation;
    private String wsusUrl;

    /**
     * Each criterion has its own status field. ready is an overall status stored separately, and
     * this class does not derive it from the others.
     */
    private ReadinessCriteriaStatus connectorReady;
    private ReadinessCriteriaStatus advisoriesReady;
    private ReadinessCriteriaStatus packagesReady;
    private ReadinessCriteriaStatus repositoryReady;
    private ReadinessCriteriaStatus subscriptionReady;
    private ReadinessCriteriaStatus psVersionReady;
    private ReadinessCriteriaStatus psPolicyReady;
    private ReadinessCriteriaStatus wuaCommunicationReady;
    private ReadinessCriteriaStatus wsusAutomaticUpdatesReady;
    private ReadinessCriteriaStatus ready;

    /**
     * A primitive short, so it defaults to 0 and can never be null, unlike the other fields. Its
     * range is not checked here.
     */
    private short readinessRatio;

    /**
     * Unlike the patching record there is no timestamp set at construction, so this stays null
     * until setLastTimeChanged is called.
     */
    private Date lastTimeChanged;

    /**
     * repositories holds structured ReadinessRepoDto entries, while configuredRepositories holds
     * plain strings. This class does not keep the two lists in step.
     */
    private List<ReadinessRepoDto> repositories;
    private List<String> configuredRepositories;

    public Boolean getHasSubscription() {
        return hasSubscription;
    }

    public ReadinessPredictionDataDto setHasSubscription(Boolean hasSubscription) {
        this.hasSubscription = hasSubscription;
        return this;
    }

    public Integer getPsVersion() {
        return psVersion;
    }

    public ReadinessPredictionDataDto setPsVersion(Integer psVersion) {
        this.psVersion = psVersion;
        return this;
    }

    public String getPsExecPolicy() {
        return psExecPolicy;
    }

    public ReadinessPredictionDataDto setPsExecPolicy(String psExecPolicy) {
        this.psExecPolicy = psExecPolicy;
        return this;
    }

    public Boolean getWsusAutomaticUpdates() {
        return wsusAutomaticUpdates;
    }

    public ReadinessPredictionDataDto setWsusAutomaticUpdates(Boolean wsusAutomaticUpdates) {
        this.wsusAutomaticUpdates = wsusAutomaticUpdates;
        return this;
    }

    public Boolean getHasUpdateServiceLocation() {
        return hasUpdateServiceLocation;
    }

    public ReadinessPredictionDataDto setHasUpdateServiceLocation(Boolean hasUpdateServiceLocation) {
        this.hasUpdateServiceLocation = hasUpdateServiceLocation;
        return this;
    }

    public String getWsusUrl() {
        return wsusUrl;
    }

    public ReadinessPredictionDataDto setWsusUrl(String wsusUrl) {
        this.wsusUrl = wsusUrl;
        return this;
    }

    public ReadinessCriteriaStatus getConnectorReady() {
        return connectorReady;
    }

    public ReadinessPredictionDataDto setConnectorReady(ReadinessCriteriaStatus connectorReady) {
        this.connectorReady = connectorReady;
        return this;
    }

    public ReadinessCriteriaStatus getAdvisoriesReady() {
        return advisoriesReady;
    }

    public ReadinessPredictionDataDto setAdvisoriesReady(ReadinessCriteriaStatus advisoriesReady) {
        this.advisoriesReady = advisoriesReady;
        return this;
    }

    public ReadinessCriteriaStatus getPackagesReady() {
        return packagesReady;
    }

    public ReadinessPredictionDataDto setPackagesReady(ReadinessCriteriaStatus packagesReady) {
        this.packagesReady = packagesReady;
        return this;
    }

    public ReadinessCriteriaStatus getRepositoryReady() {
        return repositoryReady;
    }

    public ReadinessPredictionDataDto setRepositoryReady(ReadinessCriteriaStatus repositoryReady) {
        this.repositoryReady = repositoryReady;
        return this;
    }

    public ReadinessCriteriaStatus getSubscriptionReady() {
        return subscriptionReady;
    }

    public ReadinessPredictionDataDto setSubscriptionReady(ReadinessCriteriaStatus subscriptionReady) {
        this.subscriptionReady = subscriptionReady;
        return this;
    }

    public ReadinessCriteriaStatus getPsVersionReady() {
        return psVersionReady;
    }

    public ReadinessPredictionDataDto setPsVersionReady(ReadinessCriteriaStatus psVersionReady) {
        this.psVersionReady = psVersionReady;
        return this;
    }

    public ReadinessCriteriaStatus getPsPolicyReady() {
        return psPolicyReady;
    }

    public ReadinessPredictionDataDto setPsPolicyReady(ReadinessCriteriaStatus psPolicyReady) {
        this.psPolicyReady = psPolicyReady;
        return this;
    }

    public ReadinessCriteriaStatus getWuaCommunicationReady() {
        return wuaCommunicationReady;
    }

    public ReadinessPredictionDataDto setWuaCommunicationReady(ReadinessCriteriaStatus wuaCommunicationReady) {
        this.wuaCommunicationReady = wuaCommunicationReady;
        return this;
    }

    public ReadinessCriteriaStatus getWsusAutomaticUpdatesReady() {
        return wsusAutomaticUpdatesReady;
    }

    public ReadinessPredictionDataDto setWsusAutomaticUpdatesReady(ReadinessCriteriaStatus wsusAutomaticUpdatesReady) {
        this.wsusAutomaticUpdatesReady = wsusAutomaticUpdatesReady;
        return this;
    }

    public ReadinessCriteriaStatus getReady() {
        return ready;
    }

    public ReadinessPredictionDataDto setReady(ReadinessCriteriaStatus ready) {
        this.ready = ready;
        return this;
    }

    public Date getLastTimeChanged() {
        return lastTimeChanged;
    }

    /**
     * Stores the given Date instance, so later mutation by the caller changes this record's value.
     */
    public ReadinessPredictionDataDto setLastTimeChanged(Date lastTimeChanged) {
        this.lastTimeChanged = lastTimeChanged;
        return this;
    }

    public List<ReadinessRepoDto> getRepositories() {
        return repositories;
    }

    public ReadinessPredictionDataDto setRepositories(List<ReadinessRepoDto> repositories) {
        this.repositories = repositories;
        return this;
    }

    /**
     * Returns 0 when never set, so a zero ratio cannot be told apart from a missing one.
     */
    public short getReadinessRatio() {
        return readinessRatio;
    }

    /**
     * Takes a short, so a caller holding an int must cast it, for example (short) 75.
     */
    public ReadinessPredictionDataDto setReadinessRatio(short readinessRatio) {
        this.readinessRatio = readinessRatio;
        return this;
    }

    /**
     * Lets code holding only a CoreServerIdAware reference read the id of a readiness record.
     */
    @Override
    public String getCoreServerId() {
        return coreServerId;
    }

    public ReadinessPredictionDataDto setCoreServerId(String coreServerId) {
        this.coreServerId = coreServerId;
        return this;
    }

    public List<String> getConfiguredRepositories() {
        return configuredRepositories;
    }

    public ReadinessPredictionDataDto setConfiguredRepositories(List<String> configuredRepositories) {
        this.configuredRepositories = configuredRepositories;
        return this;
    }

    /**
     * Reports the record kind, which is "readiness" unless setType changed it.
     */
    public String getType() {
        return type;
    }

    /**
     * Returns void unlike the other setters, so it must be called outside any setter chain.
     */
    public void setType(String type) {
        this.type = type;
    }
}
