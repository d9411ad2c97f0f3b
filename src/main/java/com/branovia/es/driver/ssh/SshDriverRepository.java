/*
 * Wires the SSH driver as a Spring component, in the same way as the CIFS driver but for Unix-like
 * systems. Its getters build a file-ops-based strategy around this repository, an SSH
 * remote-access factory, an SSH file-ops factory, a monitor named after the driver type, and an
 * arbitrator. That arbitrator is limited to four OS families and to the actions configured for
 * SSH. Each call creates new objects, so callers share no state here.
 */
package com.branovia.es.driver.ssh;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.connector.StrategyMonitor;
import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.driver.FileOpsBasedStrategy;
import com.branovia.es.driver.GenericStrategyRelevanceArbitrator;
import com.branovia.es.driver.RemoteFileOpsFactory;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.SshVlinkRemoteAccessFactory;
import com.branovia.es.vlink.Strategy;
import com.branovia.es.vlink.VLinkFileOpsDriverRepository;
import com.branovia.es.vlink.VlinkRemoteAccessFactory;
import com.branovia.os.OsFamily;

import org.springframework.stereotype.Component;

@Component
public class SshDriverRepository implements VLinkFileOpsDriverRepository {

    public Strategy getVLinkStrategy(ServerDriverData serverData) {
        // Hands this repository and the server's data to the shared file-ops strategy.
        return FileOpsBasedStrategy.getInstance(serverData, this);
    }

    @Override
    public VlinkRemoteAccessFactory getVlinkRemoteAccessFactory(ServerDriverData serverData) {
        // The server data is ignored, so every SSH server gets the same kind of access factory.
        return new SshVlinkRemoteAccessFactory();
    }

    @Override
    public RemoteFileOpsFactory getRemoteFileOpsFactory() {
        return new SshRemoteFileOpsFactory();
    }

    public StrategyMonitor getStrategyMonitor() {
        // The monitor is keyed by the enum constant's name, "SSH".
        return new StrategyMonitor(DriverType.SSH.name());
    }

    public StrategyRelevanceArbitrator getStrategyRelevanceArbitrator() {
        GenericStrategyRelevanceArbitrator genericArbitrator = new GenericStrategyRelevanceArbitrator();

        // Linux, Solaris, AIX and Mac are registered; Windows is not, unlike the CIFS driver.
        genericArbitrator.addSupportedOs(OsFamily.LINUX, OsFamily.SOLARIS, OsFamily.AIX, OsFamily.MAC);
        genericArbitrator.setDriverType(DriverType.SSH);
        // Read on every call, so config changes apply only to arbitrators built afterwards.
        final ActionTypeEnum[] restrictedToOnlySupport = SystemConfig.getInstance().getSshRestrictedToOnlySupport();
        genericArbitrator.setupRestrictOperations(restrictedToOnlySupport);
        return genericArbitrator;
    }

    public DriverType getDriverType() {
        return DriverType.SSH;
    }

}
