/*
 * Holds one plugin id together with an asset IP and a repository, all as strings. The fields are
 * set once in the constructor and never change.
 */
package com.branovia.management.tenable.helpers;

public class TenableScRefreshedPluginAssetDto {
    private final String pluginId;
    private final String ip;
    private final String repository;

    public TenableScRefreshedPluginAssetDto(String pluginId, String ip, String repository) {
        this.pluginId = pluginId;
        this.ip = ip;
        this.repository = repository;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getIp() {
        return ip;
    }

    public String getRepository() {
        return repository;
    }
}
