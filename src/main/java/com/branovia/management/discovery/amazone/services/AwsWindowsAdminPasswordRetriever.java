/*
 * Fills in the Windows administrator password for AWS Windows instances that the endpoint service
 * reports as recently seen without one. For each such instance it builds a region-specific EC2
 * client and can optionally check first that the instance is running. It then fetches the
 * encrypted password data and writes it to the stored endpoint. The endpoint's id is recorded in
 * the refresh event, the decrypted form is refreshed and the endpoint is saved. Both switches are
 * strings read through Boolean.parseBoolean, so any value other than "true" (in any letter case)
 * turns them off.
 */
package com.branovia.management.discovery.amazone.services;

import com.amazonaws.services.ec2.AmazonEC2;
import com.branovia.core.endpoints.entities.InstanceIdAndRegion;
import com.branovia.core.endpoints.services.EndpointServerAwsWindowsMaintainer;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazone.services.utils.AmazonClientHelper;
import com.branovia.management.discovery.amazone.services.utils.AmazonWindowsPasswordAndChangeTime;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.RefreshEventDetails;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
class AwsWindowsAdminPasswordRetriever {

    static final Date REALLY_LONG_AGO = new Date(946684800000L);  // 1 Jan 2000

    @Autowired
    private EndpointServerService endpointService;

    @Autowired
    private AmazonClientHelper clientHelper;

    @Autowired
    private EndpointServerAwsWindowsMaintainer endpointServerAwsWindowsPasswordService;

    /**
     * Master switch, on by default; when it parses as false the whole update returns before
     * querying the endpoint service.
     */
    @Value("${discovery.amazon.winpass.enabled:true}")
    private String enabled = "true";

    /**
     * Off by default; when on, every instance costs an extra describe call, and instances that are
     * not running are skipped before the password request.
     */
    @Value("${discovery.amazon.winpass.validate:false}")
    private String validateBeforeQuerying = "false";

    void updateEndpointWindowsAdminPassword(AmazonDiscoverySource discoverySource, RefreshEventDetails endpointEvent) {
        if (!isEnabled()) {
            return;
        }
        List<InstanceIdAndRegion> instancesToCheck =
                endpointService.getRecentAwsWindowsInstancesWithoutAdminPassword(discoverySource);
        for (InstanceIdAndRegion instance : instancesToCheck)
            syncWindowsAdminPassword(discoverySource, instance, endpointEvent);
    }

    private void syncWindowsAdminPassword(AmazonDiscoverySource discoverySource,
                                          InstanceIdAndRegion instance,
                                          RefreshEventDetails endpointEvent) {

        // A fresh client is built for every instance, using the discovery source's keys and the
        // instance's own region.
        AmazonEC2 client = clientHelper.createClient(discoverySource, instance.getRegion());
        if (shouldValidateBeforeQuerying() && !clientHelper.validateInstance(client, instance)) {
            return;
        }
        AmazonWindowsPasswordAndChangeTime passwordInfo =
                clientHelper.getEncryptedWindowsAdminPasswordFor(client, instance.getInstanceId());
        // A null result means the EC2 call threw, which the helper has already logged. An empty
        // password means no data came back. In both cases the stored endpoint is left untouched
        // and nothing is added to the event.
        if (passwordInfo == null || StringUtils.isEmpty(passwordInfo.getPassword())) {
            return;
        }
        // The EC2 instance id is looked up as the endpoint's instance UUID, the same value
        // instanceToEndpoint in AmazonClientHelper stores at discovery.
        EndpointServer persisted = endpointService.readByInstanceUuid(instance.getInstanceId());
        persisted.setAwsWindowsAdminRawPassword(passwordInfo.getPassword());
        persisted.setAwsWindowsAdminPasswordLastModified(passwordInfo.getLastModified());
        endpointEvent.getChanged().add(persisted.getId());
        // The decrypted password is refreshed from the raw value just set and before update, so a
        // single save writes both.
        endpointServerAwsWindowsPasswordService.refreshDecryptedAwsWindowsAdminPassword(persisted);
        endpointService.update(persisted);
    }

    private boolean isEnabled() {
        return Boolean.parseBoolean(enabled);
    }

    private boolean shouldValidateBeforeQuerying() {
        return Boolean.parseBoolean(validateBeforeQuerying);
    }
}
