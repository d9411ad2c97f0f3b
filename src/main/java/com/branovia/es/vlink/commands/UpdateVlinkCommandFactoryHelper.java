/*
 * Builds the ConnectorConfigUpdate sent to an agent from an AgentPackage's key/value properties.
 * createBranoviaConfig reads each property once and sends it by key into throttle,
 * machine-monitor, server-client or logon sub-builders. It then chooses how server addresses are
 * sent, adds certificate files, and attaches logon settings only when VaiService reports a Vai for
 * the agent's tool name and version that has that capability and the given OS family. A password
 * value is read back through SecureStringService before it is placed in the config.
 */
package com.branovia.es.vlink.commands;

import com.google.protobuf.ByteString;
import com.branovia.config.Config.BasicConfigFile;
import com.branovia.config.Config.Certificate;
import com.branovia.config.Config.CoreServerClient;
import com.branovia.config.Config.LogOnUserConfig;
import com.branovia.config.Config.MachineStateMonitorConfig;
import com.branovia.config.Sandbox.GlobalThrottleCfg;
import com.branovia.core.agentpackages.controllers.ManagementServiceConverter;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.VaiService;
import com.branovia.es.vlink.CertificateUtil;
import com.branovia.install.Installer.VlinkLoaderConf;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.os.OsFamily;
import com.branovia.packaging.VariableType;
import com.branovia.vlink.VlinkProtocol.Command.ConnectorConfigUpdate;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdateVlinkCommandFactoryHelper {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private ManagementServiceConverter managementServiceConverter;

  @Autowired
  CertificateUtil certificateUtil;

  @Autowired
  private SecureStringService secureStringService;

  @Autowired
  private VaiService vaiService;

  /**
   * The package's config id is set both on the update and, inside createBranoviaConfig, on the
   * embedded config file.
   */
  public ConnectorConfigUpdate createConnectorConfigUpdate(AgentPackage branoviaAgentPackage, OsFamily osFamily) {
    ConnectorConfigUpdate.Builder connectorConfigUpdateBuilder = ConnectorConfigUpdate.newBuilder();
    BasicConfigFile.Builder basicConfigFile = createBranoviaConfig(branoviaAgentPackage, osFamily);
    connectorConfigUpdateBuilder.setVagentConfig(basicConfigFile);
    connectorConfigUpdateBuilder.setId(branoviaAgentPackage.getConfigId());
    return connectorConfigUpdateBuilder.build();
  }

  private BasicConfigFile.Builder createBranoviaConfig(AgentPackage branoviaAgentPackage, OsFamily osFamily) {
    BasicConfigFile.Builder basicConfigFile = BasicConfigFile.newBuilder();
    basicConfigFile.setConfigid(branoviaAgentPackage.getConfigId());
    MachineStateMonitorConfig.Builder samplingIntervalSec = MachineStateMonitorConfig.newBuilder();
    VlinkLoaderConf.Builder vlinkLoaderConf = VlinkLoaderConf.newBuilder();
    GlobalThrottleCfg.Builder globalThrottleCfg = GlobalThrottleCfg.newBuilder();
    CoreServerClient.Builder coreServerClient = CoreServerClient.newBuilder();
    LogOnUserConfig.Builder logOnUserConfig = LogOnUserConfig.newBuilder();
    List<AgentPackageProperty> properties = branoviaAgentPackage.getProperties();

    // Empty defaults mean that a package with no URL properties takes the else branch below and
    // adds no server addresses at all.
    List<String> primaryServerUrl = Collections.emptyList();
    List<String> fallbackServerUrl = Collections.emptyList();

    // A later property with the same key overwrites an earlier one. A null key makes the String
    // switch throw NullPointerException. A non-numeric value for any integer key makes
    // Integer.parseInt throw NumberFormatException, which stops the whole build.
    for (AgentPackageProperty property : properties) {
      String value = property.getValue();

      switch (property.getKey()) {
        case "DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERCENTAGE":
        globalThrottleCfg.setServerBusyThreshold(Integer.parseInt(value));
          break;
        case "DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERIOD":
        globalThrottleCfg.setThrottleEngageTimeSeconds(Integer.parseInt(value));
          break;
        case "DEFAULT_DISENGAGE_TOTAL_CPU_MACHINE_PERIOD":
        globalThrottleCfg.setThrottleDisengageTimeSeconds(Integer.parseInt(value));
          break;
        case "CORE_SERVER_URL":
          // An ARRAY_TEXT value is split into a list by the converter; any other type is taken as
          // a single URL.
          if (VariableType.ARRAY_TEXT.name().equals(property.getType())) {
            primaryServerUrl = managementServiceConverter.arrayTextToStringList(value);
          }
          else {
            primaryServerUrl = Collections.singletonList(value);
          }
          break;
        case "FALLBACK_SERVER_URL":
          if (VariableType.ARRAY_TEXT.name().equals(property.getType())) {
            fallbackServerUrl = managementServiceConverter.arrayTextToStringList(value);
          }
          else {
            fallbackServerUrl = Collections.singletonList(value);
          }
          break;
        case "AGGREGATED_CPU":
          globalThrottleCfg.setMaxCpuPercent(Integer.parseInt(value));
          break;
        case "AGGREGATED_MEMORY":
          // The value is multiplied by 1000, e.g. 512 gives 512000. Inputs above 2147483 overflow
          // int arithmetic.
          globalThrottleCfg.setMaxMemoryKB(1000 * Integer.parseInt(value));
          break;
        case "MEMORY_AND_CPU_SELECTION":
          // Boolean.valueOf gives true only for "true" in any letter case; null or other text
          // gives false.
          globalThrottleCfg.setEndPointThrottlingEnabled(Boolean.valueOf(value));
          break;
        case "HARDWARE_MONITORING_INTERVALS":
          // Example: 300 sets a report interval of 300, 100 samples and a sampling interval of 3.
          // A value of 50 gives 0 after integer division, which is clamped to 1, as is any
          // negative input.
          int samplingInterval = Integer.parseInt(value);
          samplingIntervalSec.setReportIntervalSec(samplingInterval);
          samplingIntervalSec.setNumberOfSamples(100);
          int sampling = samplingInterval / 100;
          samplingIntervalSec.setSamplingIntervalSec(sampling > 0 ? sampling : 1);
          break;
        case "VERIFY_PEER":
          coreServerClient.setEnablePeerVerify(Boolean.parseBoolean(value));
          break;
        case "VERIFY_HOST":
          coreServerClient.setEnableHostVerify(Boolean.parseBoolean(value));
          break;
        case "LOG_ON_ACCOUNT":
          // A null or empty value leaves the field unset, so no empty string is sent.
          if (value != null && !value.isEmpty()) {
            logOnUserConfig.setLogOnAccount(value);
          }
          break;
        case "CONNECTOR_LOG_ON_USERNAME":
          if (value != null && !value.isEmpty()) {
            logOnUserConfig.setConnectorLogOnUsername(value);
          }
          break;
        case "CONNECTOR_LOG_ON_PASSWORD":
          if (value != null && !value.isEmpty()) {
            // The stored value is wrapped in a SecureString and read through the service, and the
            // result is placed in the config.
            logOnUserConfig.setConnectorLogOnPassword(secureStringService.read(new SecureString(value)));
          }
          break;
        default:
          // The message uses the property's toString, and processing goes on with the next
          // property.
          if (logger.isWarnEnabled()) {
            logger.warn(property + " is an unsupported property and will be skipped");
          }
      }
    }

    // Example: primary [a] with no fallback sends only the standalone URL, with an empty address
    // list. Primary [a] with fallback [c] sends addresses a, c and no standalone URL. Primary [a,
    // b] with fallback [c] sends a, b, c, primaries first.
    if (fallbackServerUrl.isEmpty() && primaryServerUrl.size() == 1) {
      //A single primary server without fallbacks is sent as the standalone service url
      vlinkLoaderConf.setStandaloneServiceUrl(primaryServerUrl.get(0));
    }
    else {
      Collection<String> unifiedAddresses = new LinkedList<>(primaryServerUrl);
      unifiedAddresses.addAll(fallbackServerUrl);
      coreServerClient.addAllCoreServerAddress(unifiedAddresses);
    }

    // Passing a sub-builder to a protobuf setter builds it at that moment, so certificates must be
    // added before the client is attached at the next line; later changes would not appear.
    addCertificates(branoviaAgentPackage, coreServerClient);

    basicConfigFile.setCsClient(coreServerClient);
    basicConfigFile.setMachineStateMonitorConfig(samplingIntervalSec);
    basicConfigFile.setGlobalThrottleCfg(globalThrottleCfg);
    // If VaiService returns no matching Vai, the logon fields gathered above are dropped entirely.
    if (isLogOnUserSupported(branoviaAgentPackage, osFamily)) {
      basicConfigFile.setLogOnUserConfig(logOnUserConfig);
    }

    // These loader fields are set before the loader config is attached, because changes made after
    // the setter call would be lost.
    vlinkLoaderConf.setVlinkPath("");
    vlinkLoaderConf.setIsRunInstall(false);
    basicConfigFile.setLoaderConfig(vlinkLoaderConf);

    // min base version
    basicConfigFile.setVersion(Float.valueOf("0.01"));
    return basicConfigFile;
  }

  private void addCertificates(AgentPackage branoviaAgentPackage, CoreServerClient.Builder coreServerClient) {
    // Index 0 decides whether any certificate is sent; index 1 chooses the list of certificate
    // files over the single default file.
    boolean[] supportCertificate = certificateUtil.supportsCertificateAndMultiple(branoviaAgentPackage);
    if (supportCertificate[0]) {
      // handle multiple certificate
      if (supportCertificate[1]) {
        // Each file is read whole. If one read fails, it is logged and skipped before anything is
        // added for it, and the rest are still added.
        for (File certificate : certificateUtil.getCertificateFiles()) {
          Certificate.Builder certificateBuilder = Certificate.newBuilder();
          try {
            certificateBuilder.setFileBuffer(readToByteString(certificate));
            certificateBuilder.setFilePath(certificate.getName());
            coreServerClient.addCertficates(certificateBuilder);
          }
          catch (IOException e) {
            logger.error("Failed to load certificate: " + certificate.getAbsolutePath(), e);
          }
        }
      }
      else {
        // handle specific single certificate file
        File defaultCertificate = certificateUtil.getDefaultCertificateFile();
        // A null default file leaves the root CA unset. If the read fails, the path is not set
        // either, because the buffer is set first and throws.
        if (defaultCertificate != null) {
          try {
            coreServerClient.setRootCAfileBuffer(readToByteString(defaultCertificate));
            coreServerClient.setRootCAfilePath(defaultCertificate.getName());
          }
          catch (IOException e) {
            logger.error("Failed to load certificate: " + defaultCertificate.getAbsolutePath(), e);
          }
        }
      }
    }

  }

  /**
   * This runs a service lookup on every config build; an empty result gives false.
   */
  private boolean isLogOnUserSupported(AgentPackage branoviaAgentPackage, OsFamily osFamily) {
    List<Vai> vais =
        vaiService.readByToolNameAndToolVersion(branoviaAgentPackage.getAgent().getName(), branoviaAgentPackage.getAgent().getVersion());
    // Supported if at least one vai contains this capability and matches osFamily
    return vais.stream()
        .anyMatch(vai -> vai.getCapabilities().contains("CONFIGURABLE_LOGON_USER") && vai.getOsFamily() == osFamily);
  }



  /**
   * The whole file is loaded into memory before it is copied into the ByteString.
   */
  private ByteString readToByteString(File defaultCertificate) throws IOException {
    return ByteString.copyFrom(FileUtils.readFileToByteArray(defaultCertificate));
  }
}
