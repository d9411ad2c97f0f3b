package com.branovia.amp.poll;

import com.branovia.amp.AzureMigrationWorkflowService;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Performs one GET to testUrl through the workflow's own client. Any HTTP response, even an error
 * status, counts as reachable. Only an IOException marks the workflow unreachable.
 */
public class AzureConnectivityTestJobRunnable implements Runnable {
    private final AzureMigrationWorkflowService workflowService;
    private final String testUrl;
    private final long workflowId;

    public AzureConnectivityTestJobRunnable(AzureMigrationWorkflowService workflowService, String testUrl,
            long workflowId) {
        this.workflowService = workflowService;
        this.testUrl = testUrl;
        this.workflowId = workflowId;
    }

    @Override
    public void run() {
        CloseableHttpClient client = workflowService.getHttpClientForWorkflowNetworkTest(workflowId);
        try {
            executeTestHttpRequest(client);
            workflowService.removeUnreachableAzureStatus(workflowId);
        } catch (IOException e) {
            workflowService.setUnreachableAzureStatus(workflowId, e);
            return;
        } finally {
            // The client is closed on every path. A RuntimeException still propagates and leaves
            // the reachability status unchanged.
            closeSilently(client);
        }
    }
    
    private void executeTestHttpRequest(CloseableHttpClient client) throws IOException {
        // Only reaching the server matters, so the response is closed without its body being read.
        CloseableHttpResponse response = client.execute(new HttpGet(testUrl));
        closeSilently(response);
    }
    
    private void closeSilently(Closeable client) {
        try {
            client.close();
        } catch (IOException e) {
        }
    }

}
