/*
 * Builds the FileTaskKeys keys under which file-task results are stored, and hands out
 * TargetFilesServiceHandle objects built on this component's TargetFilesDao. Every key wraps a
 * ServerEndpointTaskKey made from an endpoint server id. The general toTaskKey methods add further
 * levels only when an agent or a path is given, while the other static factories each build one
 * specific kind of key.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.Joiner;
import com.branovia.core.agents.entities.Agent;
import com.branovia.dao.TargetFilesDao;
import com.branovia.model.EndpointServer;
import com.branovia.model.FileTaskKeys;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TargetFilesComponent {

    @Autowired
    private TargetFilesDao dao;

    public TargetFilesServiceHandle getServiceHandle() {
        return new TargetFilesServiceHandle(dao);
    }

    /**
     * With no agent the bare server key is returned, so a null agent and a real agent lead to
     * different keys for the same server.
     */
    public static FileTaskKeys.EndpointTaskKey toTaskKey(EndpointServer endpointServer, Agent agent) {
        FileTaskKeys.ServerEndpointTaskKey serverEndpointTaskKey = new FileTaskKeys.ServerEndpointTaskKey(endpointServer.getId());
        if (agent == null) {
            return serverEndpointTaskKey;
        }

        return new FileTaskKeys.AgentEndpointTaskKey(serverEndpointTaskKey, agent);
    }

    /**
     * Example: server 7, a null agent and path "a/b" give a FileTaskKey that wraps only the server
     * key for 7; a null path returns the endpoint key itself.
     */
    public static FileTaskKeys.BaseKey toTaskKey(EndpointServer endpointServer, Agent agent, String path) {
        FileTaskKeys.EndpointTaskKey endpointTaskKey = toTaskKey(endpointServer, agent);
        if (path == null) {
            return endpointTaskKey;
        }
        return new FileTaskKeys.FileTaskKey(endpointTaskKey, path);
    }

    public static FileTaskKeys.ConnectorDataKey toConnectorDataKey(long endpointServerId) {
        return new FileTaskKeys.ConnectorDataKey(new FileTaskKeys.ServerEndpointTaskKey(endpointServerId));
    }

    public static FileTaskKeys.VAgentPackageKey toVagentPackageKey(long endpointServerId, Agent agent) {
        return new FileTaskKeys.VAgentPackageKey(new FileTaskKeys.ServerEndpointTaskKey(endpointServerId), agent);
    }

    public static FileTaskKeys.VAgentConfigKey toVagentConfigKey(long endpointServerId, Agent agent) {
        return new FileTaskKeys.VAgentConfigKey(new FileTaskKeys.ServerEndpointTaskKey(endpointServerId), agent);
    }

    public static FileTaskKeys.FetchScriptOutputKey toFetchScriptOutputKey(long endpointServerId, Long agentTaskItemId) {
        return new FileTaskKeys.FetchScriptOutputKey(new FileTaskKeys.ServerEndpointTaskKey(endpointServerId), agentTaskItemId);
    }

    public static FileTaskKeys.EndpointDataKey toEndpointDataKey(long endpointServerId) {
        return new FileTaskKeys.EndpointDataKey(new FileTaskKeys.ServerEndpointTaskKey(endpointServerId));
    }

    /**
     * Joins the segments with slashes, so {"logs","app.txt"} becomes "logs/app.txt"; no leading
     * slash is added.
     */
    public static String getPath(String[] path) {
        return Joiner.on("/").join(path);
    }
}
