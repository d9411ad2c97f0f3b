/*
 * Mutable holder for one appuser row's id, username and API key, filled by
 * UpgradeApiKey.resolveUser; each setter returns this so the calls can be chained.
 */
package com.branovia.upgrade.changes.v3_0;

public final class UserWithApiKey {

    /**
     * Boxed, but resolveUser fills it from ResultSet.getLong, which gives 0 rather than null for
     * SQL NULL.
     */
    private Long id;
    private String userName;
    private String apiKey;

    public Long getId() {
        return id;
    }

    public UserWithApiKey setId(Long id) {
        this.id = id;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public UserWithApiKey setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getApiKey() {
        return apiKey;
    }

    public UserWithApiKey setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }
}
