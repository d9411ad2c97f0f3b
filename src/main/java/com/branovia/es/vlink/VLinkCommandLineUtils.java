/*
 * Builds the agent installer's argument array from the agent package chosen for a server, all
 * inside one read-only transaction. Package properties fill InstallationParams, which
 * InstallationParamsConverter turns into arguments for the package's agent version. Certificate
 * options, logon-user options and any extra text from system configuration are then appended. The
 * package is found by configuration id or, when the id is null, through the server's top-priority
 * policy rule. Property keys without a handler are logged as warnings and skipped.
 */
package com.branovia.es.vlink;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.agentpackages.controllers.ManagementServiceConverter;
import com.branovia.core.agentpackages.services.BranoviaAgentPackageService;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.VaiService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.es.config.SystemConfig;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.PolicyRule;
import com.branovia.os.OsFamily;
import com.branovia.packaging.VlinkVersion;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VLinkCommandLineUtils {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private InstallationParamsConverter paramsConverter;
	@Autowired
	private BranoviaAgentPackageService branoviaAgentPackageService;
	@Autowired
	private PolicyRuleService policyRuleService;
	@Autowired
	private ManagementServiceConverter managementServiceConverter;
	@Autowired
	private CertificateUtil certificateUtil;
	/**
	 * Injected through the setter below rather than on the field.
	 */
	private TransactionalExecutor txExec;
	@Autowired
	private SecureStringService secureStringService;
	@Autowired
	private VaiService vaiService;
	
	@Autowired
	public void setTxExec(TransactionalExecutor txExec) {
		this.txExec = txExec;
	}
	
	
	public String[] createCommandLineArgs(
			OsFamily osFamily, String serverId, String installLogName, Long configurationId) {
		// Params must be filled before the certificate and logon helpers run, because those read
		// its verify flags and logon fields. readBranovia runs here and again inside
		// setInstallationParamsFromPackage.
		return txExec.invokeReadOnly(() ->{
			InstallationParams params = new InstallationParams(osFamily).setInstallationLogFileName(installLogName)
					.setServerId(serverId);
			setInstallationParamsFromPackage(params, configurationId);
			AgentPackage branovia = readBranovia(configurationId, serverId);
			// The converter's collection is extended in place below, so it must accept additions.
			final Collection<String> result = paramsConverter.toCommandLineArgs(params, new VlinkVersion(branovia.getAgent().getVersion()));
			result.addAll(getCertificateParamsIdNeeded(branovia, params));
			result.addAll(getConfigLogOnUserParams(branovia, params, osFamily));
			
			
			// The configured extra arguments are added as one element, even if they contain
			// spaces. An unset value defaults to "", which is blank and adds nothing.
			String commandLineFromConfiguration = SystemConfig.getInstance().getVlinkInstallCommandArgs("");
			if(!StringUtils.isBlank(commandLineFromConfiguration)) {
				result.add(commandLineFromConfiguration);
			}
			return result.toArray(new String[result.size()]);
		});

	}


	/**
	 * Element 0 of the flag pair means certificates are supported, and element 1 means several are
	 * supported. With both set, certificates {"a.pem","b.pem"} give
	 * "-cfg=csClient.rootCAfiles:a.pem,b.pem" plus host and peer flags from params.
	 */
	private Collection<? extends String> getCertificateParamsIdNeeded(AgentPackage branoviaPackage, final InstallationParams params) {
		boolean [] supportCertAndMultiple = certificateUtil.supportsCertificateAndMultiple(branoviaPackage);
		if(supportCertAndMultiple[0]) { 
			if(supportCertAndMultiple[1]) {
				List<String> certificates = certificateUtil.getCertificateNames();
				
				// An empty certificate list falls through to the empty result.
				if(!certificates.isEmpty()) {
					return Arrays.asList(
							new String [] { "-cfg=csClient.rootCAfiles:"+String.join(",", certificates), 
							"-cfg=csClient.enableHostVerify:"+params.isVerifyHost(),
							"-cfg=csClient.enablePeerVerify:"+params.isVerifyPeer()});
				}
			} else {// support cert but not multiple
				// The single-certificate form takes the host flag from certificateUtil, not
				// params, and sends no peer flag.
				String defaultCertificate = certificateUtil.getDefaultCertificateName();
				if(defaultCertificate!=null) {
					return Arrays.asList(
							new String [] { "-cfg=csClient.rootCAfilePath:"+defaultCertificate, 
							"-cfg=csClient.enableHostVerify:"+certificateUtil.isVerifyHost()});
				}
			}
		}  
		
		return Collections.emptyList();
	}


	private Collection<? extends String> getConfigLogOnUserParams(AgentPackage branoviaPackage,
			final InstallationParams params, OsFamily osFamily) {
		// The capability counts only on a Vai entry for the same tool name and version whose OS
		// family matches the target.
		List<Vai> vais = vaiService.readByToolNameAndToolVersion(branoviaPackage.getAgent().getName(), branoviaPackage.getAgent().getVersion());
		boolean supportConfLogonUser = vais.stream().anyMatch(vai -> vai.getCapabilities().contains("CONFIGURABLE_LOGON_USER") 
						&& vai.getOsFamily() == osFamily);
		if(supportConfLogonUser) {
			// A system logon account needs only the account name. Otherwise the user name and the
			// password, read out of its SecureString, are added too.
			if (params.isSystemLogOnAccount()) {
				return Arrays.asList("-cfg=LogOnUserConfig.logOnAccount:" + params.getLogOnAccount());
			} else {
				return Arrays.asList(
				"-cfg=LogOnUserConfig.logOnAccount:" + params.getLogOnAccount(),
				"-cfg=LogOnUserConfig.connectorLogOnUsername:" + params.getConnectorLogOnUser(),
				"-cfg=LogOnUserConfig.connectorLogOnPassword:" + secureStringService.read(params.getConnectorLogOnPassword()));		}
				
			}
		
		return Collections.emptyList();
	}

	
	private void setInstallationParamsFromPackage(InstallationParams params, Long configurationId) {
		
		// Throws IllegalArgumentException when a given configuration id matches no package.
		final AgentPackage branoviaPackage = readBranovia(configurationId, params.getServerId());

		// The package's own config id replaces whatever id was passed in.
		params.setConfigurationId(branoviaPackage.getConfigId());
		//COPY PARAMS FROM PACKAGE
		params.setDiscoveryEnabled(true);
		// Discovery is always on with a 5 minute interval, and no property changes these.
		params.setDiscoveryIntervalMin(5);
		
		List<AgentPackageProperty> properties = branoviaPackage.getProperties();
		InstallationThrottlingParams throttlingParams = params.getThrottlingParams();
		// Property order matters for the URLs. With [FALLBACK_SERVER_URL f, CORE_SERVER_URL p1,p2]
		// the fallback ends as p2. With a single core URL, a fallback property fills the empty
		// fallback whichever comes first.
		for (AgentPackageProperty property : properties) {
			String value = property.getValue();
			switch (property.getKey()) {
			case "CORE_SERVER_URL":
				{
					List<String> primaryUrls = managementServiceConverter.arrayTextToStringList(value);
					// An empty URL list leaves the primary URL null.
					params.setPrimaryServerUrl(primaryUrls.isEmpty()?null:primaryUrls.get(0));
					if (primaryUrls.size() > 1) {
						// only the second url is taken as fallback; any further ones are ignored.
						params.setFallbackServerUrl(primaryUrls.get(1));
					} 
					break;

				}
			case "FALLBACK_SERVER_URL":
				// used only when no fallback url has been set yet.
				if(StringUtils.isEmpty(params.getFallbackServerUrl())) {
					List<String> fallbackUrls = managementServiceConverter.arrayTextToStringList(value);
					params.setFallbackServerUrl(fallbackUrls.isEmpty()?null:fallbackUrls.get(0));
				}
				break;			
			case "INSTALLATION_PATH_WINDOWS":
				// Each path property applies only when its family matches params' OS family.
				// "/opt/a;/opt/b" becomes two paths.
				setInstallationPaths(OsFamily.WINDOWS, params, value);
				break;			
			case "INSTALLATION_PATH_LINUX":
				setInstallationPaths(OsFamily.LINUX, params, value);
				break;			
			case "INSTALLATION_PATH_SOLARIS":
				setInstallationPaths(OsFamily.SOLARIS, params, value);
				break;			
			case "INSTALLATION_PATH_AIX":
				setInstallationPaths(OsFamily.AIX, params, value);
				break;			
			case "DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERCENTAGE":
				{
					// Integer.parseInt throws NumberFormatException on non-numeric text, and
					// nothing here catches it, so the whole build fails.
					throttlingParams.setServerBusyThreshold( Integer.parseInt(value) );
					break;
				}
			case "DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERIOD":
				{
					throttlingParams.setEngageTimeSeconds(Integer.parseInt(value));
					break;
				}
			case "DEFAULT_DISENGAGE_TOTAL_CPU_MACHINE_PERIOD":
				{
					throttlingParams.setDisengageTimeSeconds(Integer.parseInt(value));
					break;
				}
			case "AGGREGATED_CPU":
				{
					throttlingParams.setAggregateCpuPercent(Integer.parseInt(value));
					break;
				}
			case "AGGREGATED_MEMORY":
				{
					throttlingParams.setAggregateMemoryMb(Integer.parseInt(value));
					break;
				}
			case "MEMORY_AND_CPU_SELECTION":
				// parseBoolean yields true only for "true" in any case; anything else, including
				// null, is false.
				throttlingParams.setAggregateParamsSelected(Boolean.parseBoolean(value));
				break;
				
			case "HARDWARE_MONITORING_INTERVALS":
				setMonitoringParams(params, value);
				break;
			case "VERIFY_PEER":
				{
					params.setVerifyPeer(Boolean.parseBoolean(value));
					break;
				}
			case "VERIFY_HOST":
				{
					params.setVerifyHost(Boolean.parseBoolean(value));
					break;
				}
			case "LOG_ON_ACCOUNT":
			{
				params.setLogOnAccount(value);
				break;
			}
			case "CONNECTOR_LOG_ON_USERNAME":
			{
				params.setConnectorLogOnUser(value);
				break;
			}
			case "CONNECTOR_LOG_ON_PASSWORD":
			{
				// The password is wrapped at once and read back in clear only when logon arguments
				// are built.
				params.setConnectorLogOnPassword(new SecureString(value));
				break;
			}
			default:
				if (logger.isWarnEnabled()) {
					logger.warn("Property " + property.getKey()
							+ " was provided for Branovia's management service but there is no logic to handle it.");
				}
			}
		}

	}

	private void setMonitoringParams(InstallationParams params, String value) {
		try {		
			// Reporting "250" gives 100 samples every 2 seconds. "50" divides to 0 and becomes
			// "1". Unparsable text is only logged, leaving all three fields untouched.
			final int reportingIntervalSeconds = Integer.parseInt(value);
			final int samplingIntervalSeconds = reportingIntervalSeconds / 100;
			params.setReportIntervalSec(value);
			params.setNumberOfSamples("100");
			params.setSamplingIntervalSec(samplingIntervalSeconds>0?samplingIntervalSeconds+"":"1"); // sampling interval must not be 0

		} catch (NumberFormatException e) {
			logger.error("Failed to parse reporting interval: " + value);
		}
	}

	/**
	 * Public so callers can resolve the same package that the argument builder uses.
	 */
	public AgentPackage readBranovia(Long configurationId, String coreServerId) {
		final AgentPackage branoviaPackage;
		if (configurationId == null) {
			final PolicyRule rule = policyRuleService.readBranoviaTopPriorityByCoreServerId(coreServerId);
			branoviaPackage = rule.getAgentPackage();
		} else {
			branoviaPackage = branoviaAgentPackageService.readById(configurationId);
			if (branoviaPackage == null) {
				String msg = Messages.message("service_not_branovia_service", new String[] { configurationId + "" });
				throw new IllegalArgumentException(msg);
			}
		}
		return branoviaPackage;
	}

	private void setInstallationPaths(final OsFamily paramsOf, InstallationParams params, String value) {
		// The target family comes from the constructor in createCommandLineArgs.
		if (params.getOsFamily().equals(paramsOf)) {
			params.setInstallationPaths(value.split(";"));
		}
	}
}
