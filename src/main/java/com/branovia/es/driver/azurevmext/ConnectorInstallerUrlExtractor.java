/*
 * Works out which agent package to install and the URL the VM downloads the installer from.
 * getBranoviaPackage takes the package id of the first INSTALL_VLINK command, if any, and reads
 * that package with its properties in a read-only transaction. getInstallerUrl then joins the
 * package's CORE_SERVER_URL with the REST binaries path and the installer file picked for the
 * server and agent version.
 */
package com.branovia.es.driver.azurevmext;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.BaseServer;
import com.branovia.es.data.VlinkCommand;
import com.branovia.es.sm.RequestState;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ConnectorInstallerUrlExtractor {

    /**
     * Taken from the singleton when the object is built; setBeanContainer replaces it.
     */
    private SpringBeanContainer beanContainer = SpringBeanContainer.getInstance();

    @Autowired
    private TransactionalExecutor txExec;

    AgentPackage getBranoviaPackage(RequestState requestState) {

        String vlinkId = requestState.getBaseServer().getVlinkId();

        // Null when no INSTALL_VLINK command is present. It is passed on as is to readBranovia.
        Long packageToUseIfExplicit = findExplicitVlinkPackageToUse(requestState);

        return getBranoviaPackage(packageToUseIfExplicit, vlinkId);
    }

    String getInstallerUrl(AgentPackage branoviaPackage, BaseServer baseServer) {

        String urlFromPackage = getPrimaryUrl(branoviaPackage);

        File vlinkFolder = SystemConfig.getInstance().getBinDir();

        String branoviaVersion = getBranoviaVersion(branoviaPackage);
        // The installer file is chosen from the configured bin directory by server and agent
        // version, and only its name goes into the URL.
        File binaryFile = beanContainer.getVlinkInstallerUtil().getVLinkAccordingToVmAndBranoviaVersion( vlinkFolder,
                baseServer,
                branoviaVersion);

        // Example: a primary URL "host/" and file "setup.sh" give
        // "host/rest/rest-api/binaries/setup.sh".
        return String.format("%s/rest/rest-api/binaries/%s",
                urlFromPackage.replaceAll("/+$", ""), // strip trailing slash(es)
                binaryFile.getName());
    }

    private String getPrimaryUrl(AgentPackage branoviaPackage) {
        List<AgentPackageProperty> properties = branoviaPackage.getProperties();
        for (AgentPackageProperty prop : properties) {
            // The first property with this key wins; a package without it fails the install with
            // IllegalArgumentException.
            if (prop.getKey().equals( "CORE_SERVER_URL" )) {
                return prop.getValue();
            }
        }
        throw new IllegalArgumentException(
                "Failed to find Primary URL property in Branovia management service " + branoviaPackage.getFullName());
    }

    private Long findExplicitVlinkPackageToUse(RequestState requestState) {

        for (VlinkCommand vlinkCmd : requestState.getVLinkCommandList()) {
            // Only the first INSTALL_VLINK command counts, and its package id is returned even
            // when later commands name another.
            if (ActionTypeEnum.INSTALL_VLINK.equals(vlinkCmd.getAction())) {
                return vlinkCmd.getAgentPackageId();
            }
        }
        return null;
    }

    private AgentPackage getBranoviaPackage(Long configurationIdIfExplicit, String vlinkId) {
        // Read with its properties in one transaction: getPrimaryUrl reads them after it ended.
        return txExec.invokeReadOnly(() -> {
            AgentPackage agentPackage = beanContainer.getVLinkCommandLineUtils().readBranovia(configurationIdIfExplicit, vlinkId);
            agentPackage.getProperties().size();
            return agentPackage;
        });
    }

    private String getBranoviaVersion(AgentPackage branoviaPackage) {
        // The agent version selects the installer binary in getInstallerUrl.
        return branoviaPackage.getAgent().getVersion();
    }

    void setBeanContainer(SpringBeanContainer beanContainer) {
        this.beanContainer = beanContainer;
    }
}
