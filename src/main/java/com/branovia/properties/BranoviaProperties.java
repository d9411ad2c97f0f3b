/*
 * Binds the server's settings from Spring property placeholders into private fields when the bean
 * is created, and hands them out through public getters. Settings that need conversion are mostly
 * converted in their getters, through Boolean.parseBoolean, the lenient parseInt and parseFloat
 * helpers, or strict JDK or parseLong parsing, while most list getters pass the raw text to the
 * injected stringUtils. The nested AgentPackageProperties parser runs inside a SpEL expression
 * during injection, so its map is built once and then shared through its getter. Two values, the
 * group search depth and the allowed group list, are parsed on first use and cached in fields that
 * nothing resets. getPasswordPropertiesNames reads the @BranoviaSecretProperty markers by
 * reflection to report which property keys hold secrets.
 */
package com.branovia.properties;

import com.branovia.utils.StringUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Holds the server configuration injected by Spring from property placeholders. Most values are
 * kept as strings and converted in their getters on every call, so a malformed setting only shows
 * up when its getter runs. Getters that use the parseInt or parseFloat helpers fall back to a
 * default. Getters that call Integer.parseInt, Long.parseLong, Float.parseFloat or the valueOf
 * methods directly throw NumberFormatException.
 */
public class BranoviaProperties {

	/**
	 * Parses the agent package defaults. It is called from the SpEL expression on
	 * agentPackagePropertiesDefauts, so parse has to stay public and static and must accept an
	 * empty string, which is what that expression passes when the property is absent.
	 */
	static class AgentPackageProperties {
		/**
		 * parse agent package properties in a "name1=value1;name2=value2" format
		 */
		public static Map<String, String> parse(String pairListAsString) {
			// Every call builds a new map, so callers that change the result do not affect each
			// other. The built-in defaults go in first so that pairs from the input replace them
			// by name, and names not among the defaults are added beside them.
			Map<String, String> parts = new HashMap<String, String>() {
				{
					// The double-brace initializer makes an anonymous HashMap subclass, which
					// still behaves as an ordinary HashMap with no key order. Every value is
					// stored as a string, so cpu comes back as "30", not a number, and any
					// conversion is up to the caller.
					put("cpu", "30"); put("memory", "512"); put("cpu_utiliz_below", "100"); put("cpu_utiliz_max", "75");
					put("cpu_utiliz_period", "5"); put("cpu_disengage_period", "10"); put("mem_utiliz_restarts", "10");
					put("pm_restart_agent_on_fail", "true"); put("memory_and_cpu_selection", "true");
					put("log_level", "ERROR");
				}
			};

			// An empty input splits to a single empty element, so the result is the built-in
			// defaults unchanged.
			String[] pairs = pairListAsString.split(";");
			// The guard matters for input made only of separators. ";;".split(";") drops all
			// trailing empty strings and returns an empty array, so no pair is read and the
			// defaults stay as they are.
			if (pairs.length > 0) {
				// An empty segment, such as the one between the two semicolons in "a=1;;b=2",
				// becomes an empty pair that fails the length check below and changes nothing.
				for (String pair : pairs) {
					// A pair without "=" or with nothing after it is skipped and the default
					// stays. For example "cpu=" splits to just ["cpu"], so cpu keeps 30.
					String[] prop = pair.split("=");
					// A leading "=" is not rejected. "=5" splits to ["", "5"], which has length 2,
					// so an entry with an empty name mapped to 5 is stored.
					if (prop.length > 1) {
						// Names and values are trimmed, so " cpu = 50 " sets cpu to 50. Only the
						// text between the first and second "=" is kept, so "a=b=c" stores a -> b.
						// When a name repeats, the later pair wins.
						parts.put(prop[0].trim(), prop[1].trim());
					}
				}
			}
			// The map is returned as built, without a read-only wrapper, so whoever holds the
			// result can still add or replace entries.
			return parts;
		}
	} // end of AgentPackageProperties

	/**
	 * This is the fallback when ad.groups.search.depth is blank or not an integer. It matches that
	 * property's own default of 100.
	 */
	private static final Integer DEFAULT_ACTIVE_DIRECTORY_MAX_SEARCH_DEPTH = 100;

	/**
	 * The pg.install.patch.*.script.file.name properties below repeat these names as literal
	 * defaults. Changing a constant here does not change those defaults.
	 */
	public static final String DEFAULT_INSTALL_PATCH_SCRIPT_NAME_WINDOWS = "install-patch-windows.ps1";
	
	public static final String DEFAULT_INSTALL_PATCH_SCRIPT_NAME_WSUS_WINDOWS = "install-patch-on-computer.ps1";

	public static final String DEFAULT_INSTALL_PATCH_SCRIPT_NAME_LINUX = "install-patch-linux.sh";
	
	public static final String DEFAULT_INSTALL_PATCH_SCRIPT_NAME_UBUNTU = "install-patch-ubuntu.sh";
	
	public static final String DEFAULT_INSTALL_PATCH_SCRIPT_NAME_DEBIAN = "install-patch-debian.sh";
	
	public static final String DEFAULT_INSTALL_PATCH_SCRIPT_NAME_SOLARIS = "install-patch-solaris.sh";
	
	public static final String DEFAULT_INSTALL_PATCH_SCRIPT_NAME_AIX = "install-patch-aix.sh";

	/**
	 * None of the readiness script names has a matching property in this class. Nothing here reads
	 * them, and they stay fixed constants.
	 */
	public static final String DEFAULT_READINESS_SCRIPT_NAME = "endpoint_readiness.sh";
	
	public static final String DEFAULT_READINESS_SCRIPT_NAME_WINDOWS = "endpoint_readiness_windows.ps1";
	
	public static final String DEFAULT_READINESS_SCRIPT_NAME_UBUNTU = "endpoint_readiness_ubuntu.sh";
	
	public static final String DEFAULT_READINESS_SCRIPT_NAME_SOLARIS = "endpoint_readiness_solaris.sh";

	public static final String DEFAULT_READINESS_SCRIPT_NAME_AIX = "endpoint_readiness_aix.sh";

	public static final String DEFAULT_READINESS_SCRIPT_NAME_DEBIAN = "endpoint_readiness_debian.sh";

	/**
	 * These three tokens are joined with commas into VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_DEF
	 * below. By default they are also the entries that getVulnerabilityParsersMatchComputerBy
	 * returns.
	 */
	public static final String VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_HOSTNAME = "hostname";
	public static final String VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_DNSNAME = "dnsname";
	public static final String VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_IP = "ip";
	/**
	 * This is the same list as the default of vulnerability.parsers.match.computer.by, and it is
	 * used when that property is present but empty. The two should stay equal.
	 */
	private static final String VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_DEF = (
			VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_HOSTNAME + "," +
			VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_DNSNAME + "," +
			VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_IP
	);

	/**
	 * The logger is per instance and named after the runtime class. parseFloat is the only method
	 * here that writes to it.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The list getters that call splitAndTrim depend on this being injected. On an instance that
	 * Spring does not manage it stays null.
	 */
	@Autowired
	private StringUtils stringUtils;

    /**
     * Unlike most settings here, this one is injected as an Integer, so getLoginLockDuration
     * returns it without parsing. With the key absent it is 600.
     */
    @Value("${system.login.lock.duration.min:600}")
    private Integer loginLockDuration;

    /**
     * This is also converted at injection, so a non-numeric value stops startup. It is 5 when the
     * key is absent.
     */
    @Value("${system.login.lock.failure-check.duration.min:5}")
    private Integer loginLockFailureCheckDuration;

    /**
     * Integer fields are converted at injection, so a non-numeric value fails at startup, not in
     * the getter.
     */
    @Value("${system.login.lock.num-attempts:5}")
    private Integer loginLockAttemtpsNum;

    /**
     * This is the default scripts directory. getScriptsPath returns it unchanged, and nothing here
     * checks that the directory exists.
     */
    @Value("${scripts.path:/usr/share/branovia/scripts}")
    private String scriptsPath;

    /**
     * With the #{null} default the field is null when the property is absent. A default with
     * nothing after the colon, as for server.restart.script, gives an empty string instead.
     */
    @Value("${agent.packages.path:#{null}}")
	private String agentPackagesPath;

    /**
     * The certificate, wsus certificate and third-party certificate paths are plain strings. Only
     * the third-party path can be null, because only it uses the #{null} default.
     */
    @Value("${certificates.path:/usr/share/branovia/certs}")
    private String certificatesPath;

    @Value("${wsus-certificates.path:/usr/share/branovia/wsus-certs}")
    private String wsusCertificatesPath;

    @Value("${third-party-certificate.path:#{null}}")
    private String thirdPartyCertificatePath;

    /**
     * getInstallationLogsPath returns this unchanged. The two clean-up settings below are parsed
     * strictly each time their getters run.
     */
    @Value("${installation-logs.path:/usr/share/branovia/installation-logs}")
    private String installationLogsPath;

	/**
	 * getInstallationLogsCleanUpOldDays parses this with Float.parseFloat, so "120" gives 120.0f
	 * and "ten" throws NumberFormatException.
	 */
	@Value("${installation-logs.clean-up.old.days:120}")
	private String installationLogsCleanUpOldDays;

	/**
	 * getInstallationLogsCleanUpNumber uses Integer.parseInt, so "100.0" throws even though the
	 * same text would parse as a float.
	 */
	@Value("${installation-logs.clean-up.number:100}")
	private String installationLogsCleanUpNumber;

	/**
	 * This is the default binaries directory, and getBinariesPath returns it unchanged.
	 */
	@Value("${agent.binaries.path:/usr/share/branovia/bin}")
	private String binariesPath;

	/**
	 * The mail settings are null unless configured, except mail.smtp.starttls.required, which
	 * defaults to the string false. Every mail getter returns the raw string.
	 */
	@Value("${mail.defaultEncoding:#{null}}")
    private String mailDefaultEncoding;

    @Value("${mail.transport.protocol:#{null}}")
    private String mailTransportProtocol;

    @Value("${mail.transport.protocol.ssl:#{null}}")
	private String mailTransportProtocolSsl;

    @Value("${mail.smtp.auth:#{null}}")
	private String mailSmtpAuth;

    @Value("${mail.smtp.starttls.enable:#{null}}")
    private String mailStartTlsEnable;

	/**
	 * This is kept as text, and getMailStartTlsRequired returns it without conversion, so callers
	 * get "false" rather than a boolean.
	 */
	@Value("${mail.smtp.starttls.required:false}")
	private String mailStartTlsRequired;

	@Value("${mail.smtp.ssl.protocols:#{null}}")
	private String mailSslProtocols;

	@Value("${mail.default.from.address:#{null}}")
	private String mailDefaultFromAddress;

	@Value("${mail.smtp.ssl.ciphersuites:#{null}}")
	private String mailSslCipherSuites;

	@Value("${mail.smtp.socketFactory.class:#{null}}")
	private String mailSmtpSocketFactoryClass;

	/**
	 * This stays a string, so getZipAesStrength returns "256" by default, not a number.
	 */
	@Value("${zip.encoding.AES.strength:256}")
	private String zipAesStrength;

    /**
     * There is no default here, so Spring fails to resolve the placeholder and the bean cannot be
     * created if db.url is not set. The same applies to db.username and db.password.
     */
    @Value("${db.url}")
    private String dbUrl;
    
    @Value("${db.username}")
    @BranoviaSecretProperty
    private String dbUsername;
    
    /**
     * getPasswordPropertiesNames reports this as db.password, which is the whole text inside ${}
     * because there is no colon to cut at.
     */
    @Value("${db.password}")
    @BranoviaSecretProperty
    private String dbPassword;

    /**
     * isWatchdogEnabled reads this with parseBoolean, so only a value of true in any case turns it
     * on.
     */
    @Value("${db.connection.watchdog.enable:false}")
    private String watchdogEnabled;
    
    @Value("${server.restart.script:}")
    private String serverRestartScript;
    
    /**
     * The empty default means getLoggingSource returns an empty string, not null, when the key is
     * absent.
     */
    @Value("${logging.source:}")
    private String loggingSource;
    
    @Value("${logging.block.size:100000}")
    private String loggingBlockSize;
    
    @Value("${maxConcurrentRemoteTasks:#{null}}")
	private String maxConcurrentRemoteTasks;

    /**
     * getApiAuthClockAccuracyMinutes reads this leniently. Both the key default and the parse
     * fallback are 0, so unset and malformed values give the same result.
     */
    @Value("${api.auth.clock.accuracy.minutes:0}")
    private String apiAuthClockAccuracyMinutes;

	/**
	 * This is kept as text, so a bad value does not stop startup.
	 * getActiveDirectoryGroupRecursiveSearchMaxDepth parses it and caches the result in the field
	 * below.
	 */
	@Value("${ad.groups.search.depth:100}")
	private String activeDirectoryMaxRecurseSearchDepthString;

    private Integer activeDirectoryMaxRecurseSearchDepth;

	@Value("${ldap.query.page.size:100}")
	private String ldapQueryPageSize;

	@Value("${ldap.auth.nested.groups:false}")
	private String ldapAuthNestedGroups;

	/**
	 * isLdapDirectGroupsOnly reads this with parseBoolean, so anything other than true in any case
	 * gives false.
	 */
	@Value("${ldap.direct.groups.only:false}")
	private String ldapDirectGroupsOnly;

	@Value("${ldap.failover.timeout.ms:10000}")
	private String ldapFailoverTimeoutMs;
		
	@Value("${agent.packages.delete.enabled:false}")
	private String agentPackageDeleteEnabled;

	/**
	 * getPolicyRuleNumberLimit returns this as raw text. It is null when unset, and any numeric
	 * check is left to the caller.
	 */
	@Value("${policy.rule.number.limit:#{null}}")
	private String policyRuleNumberLimit;

	/**
	 * shouldMergeEndpoints is true by default. Once the key is set, only a value equal to true,
	 * ignoring case, keeps it true, so "yes" turns merging off.
	 */
	@Value("${endpoints.merging:true}")
	private String mergeEndpoints;

	/**
	 * There is no default here. isServerSecuredChannel treats both null and blank as true.
	 */
	@Value("${server.secured.channel:#{null}}")
	private String serverSecuredChannel;

	/**
	 * getServerPort parses this leniently, so the null default gives 80.
	 */
	@Value("${server.port:#{null}}")
	private String serverPort;

	/**
	 * default.scope is null unless set, and getDefaultScope returns it unchanged.
	 */
	@Value("${default.scope:#{null}}")
	private String defaultScope;

	@Value("${ldap.auth.retries:#{null}}")
	private String ldapAuthRetries;

	/**
	 * getHttpCacheMaxAge returns this as the raw string, which is null when unset.
	 */
	@Value("${http.cache.max.age:#{null}}")
    private String httpCacheMaxAge;

    /**
     * shouldCertificateHostVerify is false unless the value is true in any case.
     */
    @Value("${ssl.certificate.host.verify:false}")
    private String certificateHostVerify;

	/**
	 * Primitive and boxed non-string fields are converted by Spring at injection time, so a
	 * malformed value fails when the bean is created, not when the getter is called.
	 */
	@Value("${download.monitoring.log.enabled:true}")
	private boolean downloadMonitoringInLogsEnabled;

	/**
	 * The primitive int and boolean fields in this group are converted once at injection and
	 * returned as they are by their getters.
	 */
	@Value("${download.activity.log.enabled:true}")
	private boolean downloadActivitiesInLogsEnabled;

	@Value("${download.activity.log.chunk.size:5000}")
	private int downloadActivitiesInLogsChunkSize;

	@Value("${download.activity.log.period.days:2}")
	private int downloadActivitiesInLogsForPeriodInDays;

    /**
     * getServiceNowEnabled reads this with parseBoolean, so both the default false and any value
     * other than true leave it disabled.
     */
    @Value("${serviceNow.enabled:false}")
    private String serviceNowEnabled;

    @Value("${serviceNow.remediationPlanEnabled:false}")
    private String serviceNowRemediationPlanEnabled;

    /**
     * There is no default, so getServiceNowHostUrl returns null when the key is unset.
     */
    @Value("${serviceNow.hostUrl:#{null}}")
    private String serviceNowHostUrl;

    /**
     * The field-name settings default to literal names such as description, correlation_id and
     * risk, and their getters return them unchanged.
     */
    @Value("${serviceNow.description.field:description}")
    private String serviceNowDescriptionField;

    @Value("${serviceNow.correlationId.field:correlation_id}")
    private String serviceNowCorrelationIdField;

    /**
     * The upload variant has its own key but the same default, so the two names can differ only
     * when one of them is set.
     */
    @Value("${serviceNow.correlationId.field.upload:correlation_id}")
    private String serviceNowCorrelationIdFieldUpload;

    @Value("${serviceNow.risk.field:risk}")
    private String serviceNowRiskField;

    /**
     * Each risk level is a comma-separated list that is handed to stringUtils.splitAndTrim on
     * every getter call. By default each level holds one code, from 1 for very high down to 5 for
     * none.
     */
    @Value("${serviceNow.risk.veryHigh.values:1}")
    private String serviceNowRiskVeryHighValues;

    @Value("${serviceNow.risk.high.values:2}")
    private String serviceNowRiskHighValues;

    @Value("${serviceNow.risk.moderate.values:3}")
    private String serviceNowRiskModerateValues;

    @Value("${serviceNow.risk.low.values:4}")
    private String serviceNowRiskLowValues;

    @Value("${serviceNow.risk.none.values:5}")
    private String serviceNowRiskNoneValues;

    /**
     * This is a single raw string, null by default, and it is not split like the level lists
     * above.
     */
    @Value("${serviceNow.risk.value:#{null}}")
    private String serviceNowRiskValue;

    @Value("${serviceNow.assignee.field:assigned_to}")
    private String serviceNowAssigneeField;
    
    @Value("${serviceNow.assigneeUserName:#{null}}")
    private String serviceNowAssigneeUserName;

    @Value("${serviceNow.shortDescription.field:short_description}")
    private String serviceNowShortDescriptionField;

    /**
     * The default table is change_request, and getServiceNowTable returns it unchanged.
     */
    @Value("${serviceNow.table:change_request}")
    private String serviceNowTable;

	@Value("${serviceNow.ci.table:cmdb_ci}")
	private String serviceNowCiTable;

	/**
	 * This primitive boolean is converted at injection and returned as is by
	 * isServiceNowCmdbCiMatchWithQuery.
	 */
	@Value("${serviceNow.cmdb-ci.match-with-query:false}")
	private boolean serviceNowCmdbCiMatchWithQuery;

    @Value("${serviceNow.uploadTable:x_inti4_jetpatch_i_jetpatch_integration}")
    private String serviceNowUploadTable;

    /**
     * getPasswordPropertiesNames reports this as serviceNow.password. The #{null} default after
     * the colon is cut off.
     */
    @Value("${serviceNow.password:#{null}}")
    @BranoviaSecretProperty
    private String serviceNowPassword;
    
    @Value("${serviceNow.userName:#{null}}")
    @BranoviaSecretProperty
    private String serviceNowUserName;

    @Value("${serviceNow.approval.field:approval}")
    private String serviceNowApprovalField;

    /**
     * Each of the approval value lists is split again by stringUtils.splitAndTrim on every call of
     * its getter.
     */
    @Value("${serviceNow.approval.reject.values:rejected}")
	private String serviceNowApprovalRejectValues;

    @Value("${serviceNow.approval.approved.values:approved}")
	private String serviceNowApprovalApprovedValues;

    /**
     * The default has three comma-separated entries, and two of them have spaces inside, so an
     * entry here is a phrase rather than a single word.
     */
    @Value("${serviceNow.approval.pending.values:requested,not yet requested,not requested}")
	private String serviceNowApprovalPendingValues;

	@Value("${serviceNow.polling.interval.minutes:1}")
    private String serviceNowPollingIntervalMinutes;

    @Value("${serviceNow.approval.timeout.hours:168}")
    private String serviceNowApprovalTimeoutHours;

    @Value("${serviceNow.state.field:state}")
    private String serviceNowStateField;

    @Value("${serviceNow.sys_id.field:sys_id}")
    private String serviceNowSysIdField;

    @Value("${serviceNow.fetch-maintenance-times:false}")
    private String serviceNowFetchMaintenanceTimes;

	/**
	 * isServiceNowTicketCloseViaUpload reads this with parseBoolean, and the default is false.
	 */
	@Value("${serviceNow.ticket.close.via-upload:false}")
	private String serviceNowTicketCloseViaUpload;

	/**
	 * This is null unless set, and getServiceNowTicketCloseOnState returns it raw.
	 */
	@Value("${serviceNow.ticket.close.on-state:#{null}}")
	private String serviceNowTicketCloseOnState;

	/**
	 * The default is empty, so getServiceNowImportStateField returns an empty string, not null,
	 * when the key is unset.
	 */
	@Value("${serviceNow.import-state.field:}")
	private String serviceNowImportStateField;

	/**
	 * getServiceNowConnectionTimeoutMs parses this strictly, so a value such as 10s throws
	 * NumberFormatException. The socket timeout below works the same way.
	 */
	@Value("${serviceNow.connection.timeout.ms:10000}")
	private String serviceNowConnectionTimeoutMs;

	@Value("${serviceNow.connection.no-reuse:false}")
	private String serviceNowConnectionNoReuse;

	@Value("${serviceNow.socket.timeout.ms:10000}")
	private String serviceNowSocketTimeoutMs;

	@Value("${serviceNow.servers_table_name:u_physical_server}")
	private String serviceNowServersTableName;

	@Value("${serviceNow.cmdb_ci.sysparm_limit:1000}")
	private String serviceNowCmdbCiSysparmLimit;

	@Value("${serviceNow.cmdb_ci.sysparm_query:#{null}}")
	private String serviceNowCmdbCiSysparmQuery;

	/**
	 * By default compare-name is true and compare-ip is false. Both are primitives fixed at
	 * injection.
	 */
	@Value("${serviceNow.ci.compare-name:true}")
	private boolean serviceNowCiCompareName;

	@Value("${serviceNow.ci.compare-ip:false}")
	private boolean serviceNowCiCompareIp;

	@Value("${serviceNow.ci-list.fetch-by-names:true}")
	private boolean serviceNowCiListFetchByNames;

	/**
	 * By default the chunk size is 20 and the number of names per query is 5. Both ints are
	 * converted at injection and returned as they are.
	 */
	@Value("${serviceNow.ci-list.chunks.size:20}")
	private int serviceNowCiListChunkSize;

	@Value("${serviceNow.ci-query.names.number:5}")
	private int serviceNowCiQueryNamesNumber;

    @Value("${serviceNow.state.sequence:#{null}}")
    private String serviceNowStateSequence;

    /**
     * This defaults to true, and isItsmPgTicketCheckBeforeCreate keeps it true only while the
     * value is true in any case.
     */
    @Value("${itsm.ticket.pg.check-before-create:true}")
    private String itsmPgTicketCheckBeforeCreate;

    @Value("${itsm.ticket.pg.close-code.field:close_code}")
    private String itsmPgTicketCloseCode;

    @Value("${itsm.ticket.pg.close-notes.field:close_notes}")
    private String itsmPgTicketCloseNotes;

    /**
     * The review-status and review-notes field names have no default and come back null when
     * unset, unlike close-code and close-notes.
     */
    @Value("${itsm.ticket.pg.review-status.field:#{null}}")
    private String itsmPgTicketReviewStatus;

    @Value("${itsm.ticket.pg.review-notes.field:#{null}}")
    private String itsmPgTicketReviewNotes;

    @Value("${itsm.ticket.pg.reopen.create-new:false}")
    private String itsmPgTicketCreateNewOnReopen;

    @Value("${itsm.ticket.pg.cancel.content-update:false}")
    private String itsmPgTicketContentUpdateOnCancel;

    /**
     * Both itsm booleans here are primitives, so a value that is not a boolean stops startup
     * instead of failing in the getter.
     */
    @Value("${itsm.ticket.pg.close.retry:true}")
    private boolean itsmTicketPgCloseRetry;

    @Value("${itsm.ticket.cancel.approved-only:false}")
    private boolean itsmTicketCancelApprovedOnly;

	/**
	 * getJiraEnabled reads this with parseBoolean.
	 */
	@Value("${jira.enabled:false}")
	private String jiraEnabled;

	@Value("${jira.hostUrl:#{null}}")
	private String jiraHostUrl;

	/**
	 * getJiraTrustAllCertificates is true only for the value true in any case. The default is
	 * false.
	 */
	@Value("${jira.ssl.trustAll:false}")
	private String jiraTrustAllCertificates;

	/**
	 * getPasswordPropertiesNames reports this as jira.username. This is the example traced in that
	 * method.
	 */
	@Value("${jira.username:#{null}}")
	@BranoviaSecretProperty
	private String jiraUserName;

	@Value("${jira.password:#{null}}")
	@BranoviaSecretProperty
	private String jiraPassword;

	/**
	 * The default field name contains spaces and is returned unchanged by
	 * getJiraCorrelationIdField.
	 */
	@Value("${jira.correlationId.field:Branovia Correlation ID}")
	private String jiraCorrelationIdField;

	/**
	 * The transition names and the status names below come in parallel pairs, one transition
	 * default and one status default per action. For example, stop uses StopProgress as the
	 * transition and Cancelled as the status.
	 */
	@Value("${jira.transitions.success:Done}")
	private String jiraSuccessTransition;

	@Value("${jira.transitions.cancel:Cancel}")
	private String jiraCancelTransition;

	@Value("${jira.transitions.failure:Failed}")
	private String jiraFailedTransition;

	@Value("${jira.transitions.reopen:Re-Open}")
	private String jiraReopenTransition;

	@Value("${jira.transitions.reject:Reject}")
	private String jiraRejectTransition;

	@Value("${jira.transitions.approved:Approved for Automation}")
	private String jiraApprovedTransition;

	@Value("${jira.transitions.stop:StopProgress}")
	private String jiraStopTransition;

	@Value("${jira.status.success:Done}")
	private String jiraSuccessStatus;

	/**
	 * By default cancel and stop both map to the status Cancelled, so the two share a status until
	 * one of them is set.
	 */
	@Value("${jira.status.cancel:Cancelled}")
	private String jiraCancelStatus;

	@Value("${jira.status.failure:Failed}")
	private String jiraFailedStatus;

	@Value("${jira.status.reopen:Pending Approval}")
	private String jiraReopenStatus;

	@Value("${jira.status.reject:Rejected}")
	private String jiraRejectStatus;

	@Value("${jira.status.approved:Scheduled}")
	private String jiraApprovedStatus;

	@Value("${jira.status.stop:Cancelled}")
	private String jiraStopStatus;

	/**
	 * The project, labels and pg variants default to null. getJiraLabels and getJiraPgLabels pass
	 * that null straight to stringUtils.splitAndTrim.
	 */
	@Value("${jira.project:#{null}}")
	private String jiraProject;

	@Value("${jira.priority:Medium}")
	private String jiraPriority;

	@Value("${jira.issueType:Task}")
	private String jiraIssueType;

	@Value("${jira.labels:#{null}}")
	private String jiraLabels;

	@Value("${jira.remediationPlanEnabled:false}")
	private String jiraRemediationPlanEnabled;

	@Value("${jira.pg.project:#{null}}")
	private String jiraPgProject;

	@Value("${jira.pg.priority:Medium}")
	private String jiraPgPriority;

	@Value("${jira.pg.issueType:Task}")
	private String jiraPgIssueType;

	@Value("${jira.pg.labels:#{null}}")
	private String jiraPgLabels;

	/**
	 * The risk field name is null by default, while the risk value lists below still have defaults
	 * from 1 to 5.
	 */
	@Value("${jira.risk.field:#{null}}")
	private String jiraRiskField;

	@Value("${jira.risk.veryHigh.values:1}")
	private String jiraRiskVeryHighValues;

	@Value("${jira.risk.high.values:2}")
	private String jiraRiskHighValues;

	@Value("${jira.risk.moderate.values:3}")
	private String jiraRiskModerateValues;

	@Value("${jira.risk.low.values:4}")
	private String jiraRiskLowValues;

	@Value("${jira.risk.none.values:5}")
	private String jiraRiskNoneValues;

	@Value("${jira.assigneeUserName:#{null}}")
	private String jiraAssigneeUserName;

	@Value("${jira.pg.assigneeUserName:#{null}}")
	private String jiraPgAssigneeUserName;

	@Value("${jira.approval.field:status}")
	private String jiraApprovalField;

	@Value("${jira.polling.interval.minutes:1}")
	private String jiraPollingIntervalMinutes;

	@Value("${jira.approval.timeout.hours:168}")
	private String jiraApprovalTimeoutHours;

    @Value("${ui.userIdle.timeout.minutes:15}")
    private String uiServiceUserIdleTimeoutMinutes;

	@Value("${product.type:JetAgent}")
	private String productType;

	@Value("${one.liner.os.recognition.enabled:true}")
	private String oneLinerOsRecognitionEnabled;

	@Value("${server.ui.show.library-tab:true}")
	private String showLibraryTab;

	/**
	 * The default is empty, so getAwsEndpoint returns an empty string when the key is unset.
	 */
	@Value("${aws.endpoint:}")
	private String awsEndpoint;

	@Value("${aws.mock.enabled:false}")
	private String awsMockEnabled;

	@Value("${aws.mock.hostName:localhost}")
	private String awsMockHostname;

	@Value("${aws.mock.port:9494}")
	private String awsMockPort;

	@Value("${aws.mock.awsMockAccessKey:mock-default}")
	private String awsMockAccessKey;

	/**
	 * This is null by default. getAWSSocketTimeout turns both null and empty into a null Integer.
	 */
	@Value("${aws.timeout.socket:#{null}}")
	private String awsSocketTimeout;

	@Value("${discovery.hanged.threshold:500}")
	private String hangedDiscoveryThreadsThreshold;

	@Value("${health-scripts.timeout.minutes:5}")
	private String scriptTimeoutInMinutes;

	@Value("${compliance.exceptions.old-exception-in-days:30}")
	private String oldComplianceExceptionCriteriaInDays;

    /**
     * A new set is built on each call, so callers may change it freely, and a key reached from
     * more than one field appears once.
     */
    public Set<String> getPasswordPropertiesNames() {
        Set<String> pwdProps = new HashSet<>();
        // getDeclaredFields covers private fields of this class only, not of any superclass, so a
        // secret field must be declared here to be picked up.
        for (Field field: BranoviaProperties.class.getDeclaredFields()) {
        	// A field yields a key only if it carries both @BranoviaSecretProperty and @Value.
        	// getAnnotation finds an annotation only if it is retained at run time.
        	if (field.getAnnotation(BranoviaSecretProperty.class) != null) {
        		Value valueAnnotation = field.getAnnotation(Value.class);
        		if (valueAnnotation != null) {
        			String annotationValue = valueAnnotation.value();
        			// An empty @Value string holds no placeholder, so it is skipped.
        			if (!annotationValue.isEmpty()) {
        				// Values with no "${" placeholder, such as a pure "#{...}" expression,
        				// contribute no key.
        				int startInd = annotationValue.indexOf("${");
        				if (startInd > -1) {
        					// This finds the first "}" in the value, not the matching one. For
        					// "${jira.username:#{null}}" that is the brace closing "#{null", which
        					// gives "jira.username:#{null" as the text to split. The key still
        					// comes out right because the default always follows a ":".
        					int endIndex = annotationValue.indexOf("}");
        					// A value that contains "${" but no "}" anywhere is skipped here.
        					if (endIndex > -1) {
        						// The key text starts just past "${", two characters after
        						// startInd.
        						String toSplit = annotationValue.substring(startInd + "${".length(), endIndex);
        						// Only the part before the first ":" is kept. "db.password" has no
        						// default and stays whole, and "jira.username:#{null" becomes
        						// "jira.username".
        						String[] split = toSplit.split(":");
        						// For a key with no default, split returns the whole text as its
        						// only element, so "db.password" gives ["db.password"].
        						pwdProps.add(split[0]);
        					}
        				}
        				
        			}
        			
        		}
        	}
        }
        // These keys have no field in this class, so reflection cannot find them and they are
        // listed here directly.
        pwdProps.add("keystore.trust.password");
        // These three keys are added on every call, whether or not reflection found any marked
        // field.
        pwdProps.add("keystore.keys.password");
        pwdProps.add("keystore.keys.password.key");
        return pwdProps;
    }

	@Value("${collectAgentLogs.enabled:false}")
	private String shouldCollectAgentLogs = "false";

	@Value("${package-management.connector.installer.enabled:false}")
	private String packageManagementConnectorInstaller = "false";
	
	/**
	 * The installer command defaults are full shell command lines. Their getters return them
	 * unchanged, and nothing here splits or checks them.
	 */
	@Value("${package-management.connector.installer.deploy.command:sudo yum install -y branovia-connector-runtime}")
	private String packageManagementConnectorInstallerDeployCommand;

	@Value("${package-management.connector.installer.remove.command:sudo rpm -e branovia-connector-runtime}")
	private String packageManagementConnectorInstallerRemoveCommand;

	@Value("${package-management.connector.installer.status.command:sudo rpm -q branovia-connector-runtime}")
	private String packageManagementConnectorInstallerStatusCommand;

	@Value("${package-management.connector.installer.reconfigure.command:sudo /usr/local/branovia/Branovia-Utils/set_server_url.sh}")
	private String packageManagementConnectorInstallerReconfigureUrlCommand;

	@Value("${package-management.connector.installer.reconfigure.id.command:sudo /usr/local/branovia/Branovia-Utils/set_server_id.sh}")
	private String packageManagementConnectorInstallerReconfigureIdCommand;

	/**
	 * Each weight is kept as text and parsed on every call by parseFloat, with a fallback equal to
	 * this default. So both "0.85" and a malformed value give 0.85f from
	 * getWrongToolVersionWeight.
	 */
	@Value("${enterprise.ready.wrong.tool.version.exception.weight:0.85}")
	private String wrongToolVersionWeight;

	@Value("${enterprise.ready.wrong.tool.service.exception.weight:0.8}")
	private String wrongToolServiceWeight;

	/**
	 * A default of 1 parses to 1.0f, the same as the getter's fallback 1f.
	 */
	@Value("${enterprise.ready.tool.as.package.exception.weight:1}")
	private String asPackageExceptionWeight;

	@Value("${enterprise.ready.tool.not.installed.exception.weight:1}")
	private String toolNotInstalledWeight;

	@Value("${enterprise.ready.tool.should.not.be.installed.exception.weight:1}")
	private String toolShouldNotBeInstalledWeight;

	@Value("${enterprise.ready.tool.stopped.exception.weight:0.6}")
	private String toolStoppedWeight;

	@Value("${enterprise.ready.tool.failed.exception.weight:0.9}")
	private String toolFailedWeight;

	@Value("${enterprise.ready.tool.health.warning.exception.weight:0.6}")
	private String toolHealthWarningWeight;

	@Value("${enterprise.ready.tool.not.registered.exception.weight:0.5}")
	private String toolNotRegisteredWeight;

	@Value("${enterprise.ready.tool.registration.failed.exception.weight:0.5}")
	private String toolRegistrationFailedWeight;

	@Value("${enterprise.ready.configuration.groups.mismatch.exception.weight:0.7}")
	private String configurationGroupsMismatchWeight;

	/**
	 * The severity weights fall back to the same values as their defaults, 1, 0.95 and 0.9. A typo
	 * therefore only shows up as a warning in the log.
	 */
	@Value("${enterprise.ready.high.severity.exception.weight:1}")
	private String highSeverityExceptionWeight;

	@Value("${enterprise.ready.medium.severity.exception.weight:0.95}")
	private String mediumSeverityExceptionWeight;

	@Value("${enterprise.ready.low.severity.exception.weight:0.9}")
	private String lowSeverityExceptionWeight;

	/**
	 * The status weights work the same way. A malformed value logs a warning and gives the default
	 * shown on its key.
	 */
	@Value("${enterprise.ready.branovia.status.not.installed.weight:0.95}")
	private String notInstalledWeight;

	@Value("${enterprise.ready.branovia.status.untested.weight:0.9}")
	private String untestedWeight;

	@Value("${enterprise.ready.branovia.status.connected.weight:1}")
	private String connectedWeight;

	@Value("${enterprise.ready.branovia.status.error.weight:0.75}")
	private String errorWeight;

	@Value("${enterprise.ready.branovia.status.no.status.weight:0.75}")
	private String noStatusWeight;

	/**
	 * The initializer is replaced by the injected value. When the value is unparseable, the getter
	 * falls back to 30 separately.
	 */
	@Value("${dcAndCluster.update.period.min:30}")
	private String dcAndClusterUpdatePeriodMin = "30";

	/**
	 * The ARM and ASM sleep values go through the strict parseLong helper, which trims, so " 5 "
	 * gives 5. The getters that call Long.parseLong directly would throw on that value.
	 */
	@Value("${arm.sleep.success.minutes:5}")
	private String armSleepTimeMinutesForSuccess;
	@Value("${arm.sleep.error.minutes:5}")
	private String armSleepTimeMinutesForError;
	@Value("${asm.sleep.success.minutes:5}")
	private String asmSleepTimeMinutesForSuccess;
	@Value("${asm.sleep.error.minutes:5}")
	private String asmSleepTimeMinutesForError;

	// agentPackage.properties.defaults holds semicolon separated name=value pairs that override the built-in defaults
	@Value("#{T(com.branovia.properties.BranoviaProperties.AgentPackageProperties).parse('${agentPackage.properties.defaults:}')}")
	private Map<String, String> agentPackagePropertiesDefauts;

    /**
     * isAmpModeEnabled reads this with parseBoolean. ampToolName below defaults to msdep and is
     * returned unchanged.
     */
    @Value("${azure.amp.enabled:false}")
    private String ampModeEnabled;

    @Value("${azure.amp.tool.name:msdep}")
    private String ampToolName;

    @Value("${discovery-source.AD.followReferrals:false}")
    private String activeDirectoryDiscoveryFollowReferrals;

    /**
     * The numeric as-package settings below are all parsed with Integer.parseInt on each getter
     * call, so none of them has a fallback.
     */
    @Value("${as-package.report.delay.minutes:30}")
    private String asPackageDelayForReportMin;

	@Value("${as-package.report.next.days:14}")
	private String asPackageDaysForNextReport;

	@Value("${as-package.report.max-number:5}")
	private String asPackageNumReportsMax;

	@Value("${as-package.fix-attempts.max-number:3}")
	private String asPackageNumFixAttemptsMax;

	@Value("${as-package.fix-attempt.next.hours:24}")
	private String asPackageHoursForNextFixAttempt;

    @Value("${as-package.clean-up.enabled:true}")
    private String asPackageCleanUpEnabled;

	/**
	 * The epDataCollection settings mix strict int parsing, for the tasks limit, failed iterations
	 * and run-failed-after, with Float.parseFloat for the full-scan delay, so a delay of 168 hours
	 * gives 168.0f.
	 */
	@Value("${ep.data.collection.enabled:true}")
	private String epDataCollectionEnabled;

	@Value("${ep.data.collection.failed.iterations.max:3}")
	private String epDataCollectionFailedMaxIterations;

	@Value("${ep.data.collection.tasks-limit:100}")
	private String epDataCollectionTasksLimit;
	
	@Value("${ep.data.collection.run-failed-after-mins:30}")
	private String epDataCollectionRunFailedAfterMins;
	
	@Value("${ep.data.collection.enable-periodical-full-scan:true}")
	private String epDataCollectionEnablePeriodicalFullScan;

	@Value("${ep.data.collection.full-scan-delay-hours:168}")
	private String epDataCollectionPeriodicalFullScanDelayHours;

	/**
	 * Both prefer-hostname flags are read with parseBoolean. The ip-fallback flag defaults to
	 * true.
	 */
	@Value("${ep.communication.prefer-hostname.enabled:false}")
	private String epCommunicationPreferHostnameEnabled;

	@Value("${ep.communication.prefer-hostname.ip-fallback:true}")
	private String epCommunicationPreferHostnameIpFallback;

	/**
	 * The wsus update script name has no matching DEFAULT_ constant. Its only default is the
	 * literal on this key.
	 */
	@Value("${pg.wsus.update.script.file.name:wsus-patch-update.ps1}")
	private String wsusPatchUpdateScriptFileName;
	
	@Value("${pg.install.patch.wsus.windows.script.file.name:install-patch-on-computer.ps1}")
	private String installPatchesWsusWindowsScriptFileName;

	@Value("${pg.install.patch.windows.script.file.name:install-patch-windows.ps1}")
	private String installPatchesWindowsScriptFileName;

	@Value("${pg.install.patch.linux.script.file.name:install-patch-linux.sh}")
	private String installPatchesLinuxScriptFileName;
	
	@Value("${pg.install.patch.ubuntu.script.file.name:install-patch-ubuntu.sh}")
	private String installPatchesUbuntuScriptFileName;
	
	@Value("${pg.install.patch.debian.script.file.name:install-patch-debian.sh}")
	private String installPatchesDebianScriptFileName;

	@Value("${pg.install.patch.solaris.script.file.name:install-patch-solaris.sh}")
	private String installPatchesSolarisScriptFileName;
	
	@Value("${pg.install.patch.aix.script.file.name:install-patch-aix.sh}")
	private String installPatchesAixScriptFileName;
	
	@Value("${pg.wsus.update.enabled:true}")
	private String wsusPatchUpdateEnabled;
	
	@Value("${pg.wsus.update.enable-periodical-full-scan:true}")
	private String wsusPatchUpdateEnablePeriodicalFullScan;
	
	@Value("${pg.wsus.update.full-scan-delay-hours:168}")
	private String wsusPatchUpdatePeriodicalFullScanDelayHours;
	
	@Value("${pg.wsus.update.num-to-fetch:5000}")
	private String wsusPatchUpdateNumToFetch;

    /**
     * getWsusUpdateLockExpirationPeriodMin reads this with Integer.valueOf, which throws for a
     * blank value and otherwise returns a boxed Integer.
     */
    @Value("${pg.wsus.update-lock.expiration.min:240}")
    private String wsusUpdateLockExpirationPeriodMin;

	/**
	 * getWsusFailUnfinishedTasksTimeout parses this with Integer.parseInt. The default is 180.
	 */
	@Value("${pg.wsus.fail-unfinished-tasks-timeout.min:180}")
	private String wsusFailUnfinishedTasksTimeout;
	
	/**
	 * This is null by default. getWsusTargetPatchCategories passes it to stringUtils.splitAndTrim,
	 * whereas wsusTargetGroups below is returned raw.
	 */
	@Value("${pg.wsus.target-patch-categories:#{null}}")
	private String wsusTargetPatchCategories;
	
	@Value("${pg.wsus.target-groups:#{null}}")
	private String wsusTargetGroups;
	
	@Value("${pg.wsus.computer.import.bulk.size:100}")
	private String wsusBulkSize;

	@Value("${wsus.group-task.retry.delay-sec:300}")
	private String wsusTaskRetryDelaySec;

	@Value("${pg.sla.planned-end-period.days:30}")
	private String remediationPlanSlaPeriodDays;

	/**
	 * These repository and mount-point paths default to empty strings, not null, and their getters
	 * return them unchanged.
	 */
	@Value("${pg.repository.local.dir.base:}")
	private String localRepositoryDir;

	@Value("${pg.repository.local.nfs.enabled:false}")
	private String localRepositoryNfsEnabled;

	@Value("${pg.repository.local.nfs.mount-point:}")
	private String localRepositoryNfsMountPoint;

	@Value("${pg.patching.local.mount-point.aix:}")
	private String patchingLocalMountPointAix;
	
	@Value("${pg.patching.nfs.mount-point.aix:}")
	private String patchingNfsMountPointAix;

	/**
	 * Unlike the paths around it, this value is null when unset.
	 */
	@Value("${pg.aix-nim.name-or-ip:#{null}}")
	private String aixNimNameOrIp;

	@Value("${pg.endpoint.patch.download-location:}")
	private String endpointPatchDownloadLocation;

	@Value("${pg.endpoint.patch.unzip-location:}")
	private String endpointPatchUnzipLocation;

	/**
	 * useCacheForRpExecution is true by default and stays true only while the value is true in any
	 * case.
	 */
	@Value("${pg.rp.execution.cache:true}")
	private String useCacheForRpExecution;
	
	@Value("${pg.prediction.data-collection.enabled:false}")
	private String predictionDataCollectionEnabled;

	@Value("${pg.prediction.data-collection.local.enabled:false}")
	private String predictionDataCollectionLocalEnabled;

	/**
	 * This is null by default, and getPredictionDataCollectionLocalPath returns it as is.
	 */
	@Value("${pg.prediction.data-collection.local.path:#{null}}")
	private String predictionDataCollectionLocalPath;

	/**
	 * getPredictionDataCollectionSizeLimitMb parses this as a float, so 100 gives 100.0f and
	 * fractions such as 0.5 are allowed.
	 */
	@Value("${pg.prediction.data-collection.clean-up.size-limit.mb:100}")
	private String predictionDataCollectionSizeLimitMb;

	@Value("${pg.prediction.data-collection.service.url:#{null}}")
	private String predictionDataCollectionServiceUrl;

	@Value("${pg.prediction.data-collection.proxy.enabled:false}")
	private String predictiveDataCollectionProxyEnabled;

	/**
	 * getPasswordPropertiesNames reports this as pg.prediction.data-collection.service.user, and
	 * the password field below in the same way.
	 */
	@Value("${pg.prediction.data-collection.service.user:#{null}}")
	@BranoviaSecretProperty
	private String predictionDataServiceUserName;

	@Value("${pg.prediction.data-collection.service.password:#{null}}")
	@BranoviaSecretProperty
	private String predictionDataServicePassword;
	
	@Value("${pg.prediction.data-file.date-format:#{null}}")
	private String predictionDataFileDateFormat;
	
	@Value("${pg.endpoint.patch.cpu-file-location:}")
	private String endpointPatchCpuFileLocation;

	@Value("${rp.unified.auto.plan.for.all.updates:false}")
    private String unifiedAutoPlanforAllUpdates;

    /**
     * The discovery-source sleep settings are parsed with Long.parseLong in their getters. The
     * WSUS pair defaults to 20 on success and 10 on error, while the AWS and AD pairs are the
     * other way round.
     */
    @Value("${discovery-source.WSUS.success.sleep-time.min:20}")
    private String wsusDsSleepTimeMinutesForSuccess;

    @Value("${discovery-source.WSUS.error.sleep-time.min:10}")
    private String wsusDsSleepTimeMinutesForError;
    
    @Value("${discovery-source.AWS.success.sleep-time.min:10}")
    private String awsDsSleepTimeMinutesForSuccess;

    @Value("${discovery-source.AWS.error.sleep-time.min:20}")
    private String awsDsSleepTimeMinutesForError;

    @Value("${discovery-source.AD.success.sleep-time.min:10}")
    private String adDsSleepTimeMinutesForSuccess;

    @Value("${discovery-source.AD.error.sleep-time.min:20}")
    private String adDsSleepTimeMinutesForError;

    @Value("${discovery-source.VC.success.sleep-time.ms:500}")
    private String vcDsSleepTimeMillisForSuccess;

    @Value("${discovery-source.VC.error.sleep-time.min:5}")
    private String vcDsSleepTimeMinutesForError;

    /**
     * The literal 000 is appended to whatever the placeholder resolves to, so the value is scaled
     * to thousands as text. A setting of 5 becomes "5000", and the default -1 becomes "-1000". The
     * getter parses the result as a long, so a property that is not an integer makes that getter
     * throw.
     */
    @Value("${discovery-source.WSUS.persisted.initial.delay.sec:-1}000")
    private String wsusDsPersistedInitialDelay;

    /**
     * The default order lists five sources with no spaces, so getDiscoverySourcePriorityList
     * splits it into five clean entries.
     */
    @Value("${discovery-source.priority-list:VSPHERE,AMAZON_EC2,ARM,AD,WSUS}")
    private String discoverySourcePriorityList;

    /**
     * Both compliance job delays are read with Long.valueOf and have no fallback. Their defaults
     * are 300 and 3600.
     */
    @Value("${computer.compliance.job.initial.delay.sec:300}")
    private String computerComplianceInitialDelay;

    @Value("${computer.compliance.job.delay.sec:3600}")
    private String computerComplianceScanlDelay;

    @Value("${maintenancewindow.ignore:false}")
    private String maintenanceWindowsIgnore;

    @Value("${maintenancewindow.installonmissing:false}")
    private String maintenanceWindowsDeployOnMissing;

	@Value("${maintenancewindow.snow.url:https://snow-instance.example/}")
	private String maintenanceWindowSNowUrl;

	/**
	 * Unlike most secret fields this one has a non-null default, and getPasswordPropertiesNames
	 * cuts it off at the colon all the same.
	 */
	@Value("${maintenancewindow.snow.user:snow-user}")
	@BranoviaSecretProperty
	private String maintenanceWindowSNowUser;

	@Value("${maintenancewindow.snow.password:CHANGE_ME}")
	@BranoviaSecretProperty
	private String maintenanceWindowSNowPassword;

	/**
	 * The bulkrun update-scan numbers are read strictly. The tasks limit and run-failed-after use
	 * Integer.parseInt, and the periodical delay uses Float.parseFloat.
	 */
	@Value("${bulkrun.update-scan.tasks.limit:10}")
	private String bulkRunUpdateScanTasksLimit;
	
	@Value("${bulkrun.update-scan.run-failed-after.mins:30}")
	private String bulkRunUpdateScanRunFailedAfterMins;
	
	@Value("${bulkrun.update-scan.periodical-run.delay.hours:2}")
	private String bulkRunUpdateScanPeriodicalRunDelayHours;
	
	@Value("${bulkrun.update-scan.enabled:true}")
	private String bulkRunUpdateScanEnabled;
	
	@Value("${bulkrun.update-scan.failed.iterations.max:3}")
	private String updateScanFailedMaxIterations;

	/**
	 * The cron expressions are returned as text, and nothing here checks their syntax. Only the
	 * aix default differs from the others.
	 */
	@Value("${bulkrun.update-scan.linux.cron-expression:0 4 * * *}")
	private String updateScanLinuxCronExpression;

	@Value("${bulkrun.update-scan.solaris.cron-expression:0 4 * * *}")
	private String updateScanSolarisCronExpression;

	@Value("${bulkrun.update-scan.aix.cron-expression:0 2 * * *}")
	private String updateScanAixCronExpression;

	@Value("${bulkrun.update-scan.windows.cron-expression:0 4 * * *}")
	private String updateScanWindowsCronExpression;
	
	/**
	 * The default "6,7" gives the array ["6", "7"] from getAdvisoryCollectCentosVersions.
	 */
	@Value("${advisory.collect.centos.versions:6,7}")
	private String advisoryCollectCentosVersions;

	/**
	 * getNexposeEnable reads this with parseBoolean.
	 */
	@Value("${pg.nexpose.enable:false}")
	private String nexposeEnable;

	@Value("${pg.nexpose.host.url:#{null}}")
	private String nexposeHostUrl;

	@Value("${pg.nexpose.username:#{null}}")
	@BranoviaSecretProperty
	private String nexposeUsername;

	@Value("${pg.nexpose.password:#{null}}")
	@BranoviaSecretProperty
	private String nexposePassword;

	@Value("${pg.nexpose.report-name:#{null}}")
	private String nexposeReportName;

	@Value("${pg.nexpose.reports.path:/usr/share/branovia/reports}")
	private String nexposeReportsPath;

	/**
	 * The default is -1, which getNexposeConnectionTimeoutMs returns unchanged.
	 */
	@Value("${pg.nexpose.connection.timeout.ms:-1}")
	private String nexposeConnectionTimeoutMs;

	/**
	 * The socket timeout, page size, job count and connection counts are all parsed with
	 * Integer.parseInt on each call. Their defaults are 60000, 500, 10, 20 and 2.
	 */
	@Value("${pg.nexpose.socket.timeout.ms:60000}")
	private String nexposeSocketTimeoutMs;

	@Value("${pg.nexpose.page.size:500}")
	private String nexposePageSize;

	@Value("${pg.nexpose.concurrent.jobs:10}")
	private String nexposeConcurrentJobs;

	@Value("${pg.nexpose.connection.num.total:20}")
	private String nexposeConnectionNumTotal;

	@Value("${pg.nexpose.connection.num.route:2}")
	private String nexposeConnectionNumRoute;
	
    /**
     * getAutomationTaskCompletionTimeoutSec uses Long.parseLong, so the value is 300 by default
     * and a blank value throws.
     */
    @Value("${automation.task.completion.timeout.sec:300}")
    private String automationTaskCompletionTimeoutSec;

    /**
     * getAutomationTaskWatchdogJobEnabled returns a boxed Boolean from Boolean.valueOf, which is
     * never null.
     */
    @Value("${automation.task.watchdog.job.enabled:true}")
    private String automationTaskWatchdogJobEnabled;

    /**
     * This defaults to 7200 seconds and is parsed with Long.parseLong, with no fallback.
     */
    @Value("${compliance.alert.timeout.sec:7200}")
    private String complianceAlertTimeoutSec;

    @Value("${compliance.alert.watchdog.job.enabled:true}")
    private String complianceAlertWatchdogJobEnabled;

	@Value("${pg.suspension.overrides.emergency-remediation:true}")
	private String suspensionOverridesEmergencyRemediation;

    @Value("${package.recovery-from-connector.enabled:false}")
    private String packageRecoveryFromConnectorEnabled;

    @Value("${wsus.sync-group-approval.enabled:false}")
	private String wsusSyncGroupApprovalEnabled;

	@Value("${wsus.sync-changed-computers-assignment-from-wsus.enabled:false}")
	private String syncChangedComputersAssigmentFromWsus;

	@Value("${pg.permanent-delete.after.hours:24.0}")
	private String permanentDeleteAfterHours;

	/**
	 * getNumPatchesToApply parses this with Integer.parseInt. The default is 60.
	 */
	@Value("${pg.endpoint.patches.apply.number:60}")
	private String endpointPatchesApplyNum;

	/**
	 * The max retries and the fetch limit below are strict ints, 5 and 2000 by default.
	 */
	@Value("${cve.patches.fetch.max.retries:5}")
	private String cvePatchesFetchMaxRetries;

	@Value("${cve.patches.fetch.limit:2000}")
	private String cvePatchesFetchLimit;

	@Value("${os.pre-download.updates:false}")
	private String osPreDownloadUpdates;

	/**
	 * getEndpointToolStateBatchSize parses this strictly. The default is 1000.
	 */
	@Value("${tool-state.batch-size:1000}")
	private String toolStateBatchSize;

	@Value("${tool-state.split-retry:true}")
	private String endpointToolStateSplitRetry;
	
	@Value("${skip.workflow.post.patching.tasks:true}")
	private String skipWorkflowPostPatchingTasks;

    @Value("${skip.workflow.post.patching.tasks.on.previous.fails:true}")
    private String skipWorkflowPostPatchingTasksOnPreviousFails;

    @Value("${unix.use.subscriptions:false}")
    private String unixUseSubscription;

    /**
     * getSymphonySummitEnabled reads this with parseBoolean.
     */
    @Value("${symphony-summitai.enabled:false}")
    private String symphonySummitEnabled;

    @Value("${symphony-summitai.hostUrl:#{null}}")
    private String symphonySummitHostUrl;

    /**
     * The user name, password and apiKey fields in this group are all marked secret, so
     * getPasswordPropertiesNames reports each of their keys.
     */
    @Value("${symphony-summitai.userName:#{null}}")
    @BranoviaSecretProperty
    private String symphonySummitUserName;

    @Value("${symphony-summitai.password:#{null}}")
    @BranoviaSecretProperty
    private String symphonySummitPassword;

    @Value("${symphony-summitai.apiKey:#{null}}")
    @BranoviaSecretProperty
    private String symphonySummitApiKey;

    @Value("${symphony-summitai.remediationPlanEnabled:false}")
    private String symphonySummitRemediationPlanEnabled;

    @Value("${symphony-summitai.polling.interval.minutes:1}")
    private String symphonySummitPollingIntervalMinutes;

    @Value("${symphony-summitai.instanceName:#{null}}")
    private String symphonySummitInstanceName;

    @Value("${symphony-summitai.priority:#{null}}")
    private String symphonySummitPriority;

    @Value("${symphony-summitai.criticality:#{null}}")
    private String symphonySummitCriticality;

    @Value("${symphony-summitai.risk:#{null}}")
    private String symphonySummitRisk;

    @Value("${symphony-summitai.workgroup.owned:#{null}}")
    private String symphonySummitWorkgroupOwned;

    @Value("${symphony-summitai.workgroup.assigned:#{null}}")
    private String symphonySummitWorkgroupAssigned;

    @Value("${symphony-summitai.classification:#{null}}")
    private String symphonySummitClassification;

    @Value("${symphony-summitai.ticket.status.new:Requested}")
    private String symphonySummitTicketStatusNew;

    @Value("${symphony-summitai.category:#{null}}")
    private String symphonySummitCategory;

    @Value("${symphony-summitai.changeTypeName:#{null}}")
    private String symphonySummitChangeTypeName;

    @Value("${symphony-summitai.impact:#{null}}")
    private String symphonySummitImpact;

    @Value("${symphony-summitai.department.code:#{null}}")
    private String symphonySummitDepartmentCode;

    @Value("${symphony-summitai.department.name:#{null}}")
    private String symphonySummitDepartmentName;

    @Value("${symphony-summitai.approval.timeout.hours:168}")
    private String symphonySummitApprovalTimeoutHours;

    /**
     * The four approval status lists go to stringUtils.splitAndTrim. The rejected default has
     * three entries, and one of them has parentheses inside.
     */
    @Value("${symphony-summitai.approval.ticket.status.approved:Approved}")
    private String symphonySummitTicketStatusApprovedList;

    @Value("${symphony-summitai.approval.ticket.status.cancelled:Canceled}")
    private String symphonySummitTicketStatusCancelledList;

    @Value("${symphony-summitai.approval.ticket.status.pending:Requested,On-Hold}")
    private String symphonySummitTicketStatusPendingList;

    @Value("${symphony-summitai.approval.ticket.status.rejected:Not Authorized,Rejected,Requested (Refer Back)}")
    private String symphonySummitTicketStatusRejectedList;

    @Value("${symphony-summitai.ticket.status.closed:Closed}")
    private String symphonySummitTicketStatusClosed;

    @Value("${symphony-summitai.ticket.closure.code:Successful}")
    private String symphonySummitClosureCode;

    /**
     * The closure category id stays text, so getSymphonySummitClosureCategoryId returns "1", not a
     * number.
     */
    @Value("${symphony-summitai.ticket.closure.category.id:1}")
    private String symphonySummitClosureCategoryId;

    @Value("${symphony-summitai.ticket.closure.category.name:Requested by JetPatch}")
    private String symphonySummitClosureCategoryName;

    /**
     * The timezone id is returned as text, and nothing here checks that it names a valid zone.
     */
    @Value("${itsm.property.timezone:UTC}")
    private String itsmTimezone;

	/**
	 * getItsmApprovalMode returns the raw mode string, which is polling by default.
	 */
	@Value("${itsm.approval.mode:polling}")
	private String itsmApprovalMode;

    @Value("${itsm.approval.external.enabled:false}")
    private String itsmExternalApprovalEnabled;
    
    @Value("${itsm.approval.external.users:#{null}}")
    private String itsmExternalApprovalUsers;

	@Value("${fileops.ips.order.enabled:false}")
    private String fileOpsIpsOrderEnabled;
    
    /**
     * getFileOpsIpsOrderCidr returns the default CIDR list unchanged, as one comma-separated
     * string.
     */
    @Value("${fileops.ips.order.cidr:192.168.0.0/16,172.16.0.0/12,10.0.0.0/8}")
    private String fileOpsIpsOrderCidr;
    
    @Value("${fileops.ips.order.use-not-listed:true}")
    private String fileOpsIpsUseNotListed;
    
    /**
     * This is empty by default, so getFileOpsIpsBlackList returns an empty string when unset.
     */
    @Value("${fileops.ips.black-list.cidr:}")
    private String fileOpsIpsBlackList;
    
    @Value("${logTagsChanges.enabled:false}")
    private String logTagsChangesEnabled;

    @Value("${legacyJetAgent:false}")
    private String legacyJetAgentSupportEnabled;

    @Value("${bulkinstall.linux.enabled:false}")
    private String bulkInstallLinuxEnabled;

    @Value("${proxy.advisories-announce-lists.enabled:false}")
    private String proxyAdvisoriesAnnounceListsEnabled;

    @Value("${proxy.itsm.enabled:false}")
    private String proxyItsmEnabled;

    @Value("${proxy.host:#{null}}")
    private String proxyHost;

    @Value("${proxy.port:-1}")
    private String proxyPort;

    @Value("${proxy.username:#{null}}")
    @BranoviaSecretProperty
    private String proxyUsername;

    @Value("${proxy.password:#{null}}")
    @BranoviaSecretProperty
    private String proxyPassword;

    /**
     * Both pool parallelism values are parsed with Integer.parseInt on each call. Both default to
     * 10.
     */
    @Value("${forkjoinpool.parallelism.common:10}")
    private String branoviaForkJoinPoolParallelism;

    @Value("${forkjoinpool.parallelism.rpjob:10}")
    private String rpJobForkJoinPoolParallelism;

	@Value("${connector.deploy.footprint-test:false}")
	private String connectorDeployExecuteFootprintTest;

	@Value("${connector.deploy.footprint-match.all:false}")
	private String footprintMatchByAllParameters;
	
	@Value("${endpoint.merge.hostname-only:false}")
	private String mergeEndpointsByHostnameOnly;

	/**
	 * This is the same value as VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_DEF, which covers an
	 * explicitly empty setting.
	 */
	@Value("${vulnerability.parsers.match.computer.by:hostname,dnsname,ip}")
	private String vulnerabilityParsersMatchComputerBy;

	@Value("${vulnerability.parsers.computer.create.unknown:true}")
	private String vulnerabilityParsersCreateUnknownComputers;

	/**
	 * useFullCacheForRpm reads this with parseBoolean. The default is true.
	 */
	@Value("${pg.linux.rpm.cache.full:true}")
	private String pgLinuxRpmCacheFull;

	@Value("${pg.plan.delete.cancelled.after-days:365}")
	private String remediationPlanDeleteCancelledAfterDays;

	@Value("${login.page.enabled:true}")
	private String loginPageEnabled;

	/**
	 * The tenable settings split in the same way as the rest: booleans go through parseBoolean and
	 * numbers through Integer.parseInt with no fallback.
	 */
	@Value("${tenable.sc.enabled:false}")
	private String tenableScEnabled;

	@Value("${tenable.sc.proxy.enabled:false}")
	private String tenableScProxyEnabled;

	/**
	 * Both tenable keys, this one and the secret key below, are reported by
	 * getPasswordPropertiesNames.
	 */
	@Value("${tenable.sc.key.api:#{null}}")
	@BranoviaSecretProperty
	private String tenableScApiKey;

	@Value("${tenable.sc.key.secret:#{null}}")
	@BranoviaSecretProperty
	private String tenableScSecretKey;

	@Value("${tenable.sc.hostname:#{null}}")
	private String tenableScHostname;

	@Value("${tenable.sc.pagesize:1000}")
	private String tenableScPageSize;

	@Value("${tenable.sc.ssl.trustAll:false}")
	private String tenableScTrustAllCertificates;

	@Value("${tenable.sc.http.max_retries:5}")
	private String tenableScHttpMaxRetries;

	@Value("${tenable.sc.full-scan-delay-days:7}")
	private String tenableScFullScanDelayDays;

	/**
	 * The default is -1, which getTenableScDebugAssetsPages returns unchanged.
	 */
	@Value("${tenable.sc.debug.assets_pages:-1}")
	private String tenableScDebugAssetsPages;

	@Value("${log.comp.update.status.change:false}")
	private String logCompUpdateStatusChange;

	@Value("${rbac.vulnerability.parsers.computer.scope:true}")
	private String rbacVulnerabilityParsersComputersScope;

	/**
	 * This is kept as the raw comma-separated text. getAzureADAllowedGroups parses it into the
	 * cached list below.
	 */
	@Value("${azure.activedirectory.user-group.allowed-groups:#{null}}")
	private String azureADAllowedGroupsProperty;
	/**
	 * This stays null until getAzureADAllowedGroups first runs, and after that holds the parsed
	 * list.
	 */
	private List<String> azureADAllowedGroups;

    /**
     * All four settings in this group are marked secret, so getPasswordPropertiesNames lists each
     * of their keys.
     */
    @Value("${spring.security.oauth2.client.registration.azure.client-id:#{null}}")
	@BranoviaSecretProperty
	private String oauth2AzureClientId;

    @Value("${spring.security.oauth2.client.registration.azure.client-secret:#{null}}")
	@BranoviaSecretProperty
	private String oauth2AzureClientSecret;

    @Value("${spring.security.oauth2.client.registration.azure.redirect-uri:#{null}}")
	@BranoviaSecretProperty
	private String oauth2AzureRedirectUri;

    @Value("${azure.activedirectory.tenant-id:#{null}}")
	@BranoviaSecretProperty
	private String azureActiveDirectoryTenantId;

	@Value("${policy.manager.authentication.enabled:false}")
	private Boolean policyManagerAuthenticationEnable;

	/**
	 * This is also a boxed Boolean set at injection. setAutomationTaskUnmanagedEnabled can replace
	 * it later, with null as well.
	 */
	@Value("${automation.task.unmanaged.enabled:false}")
	private Boolean automationTaskUnmanagedEnabled;

	@Value("${aws.current.region:us-east-1}")
	private String awsCurrentRegion;

    @Value("${aws.members.role:demo-slave-role}")
    private String awsMembersRole;

	/**
	 * A primitive boolean, converted at injection, so an invalid value stops startup.
	 */
	@Value("${aws.members.fetch:false}")
	private boolean fetchAwsOrganizationMembers;

	@Value("${jetpatch.licence.key.path:/usr/share/tomcat/default/conf}")
	private String licenceKeyPath;

	/**
	 * This is null unless set, and getCoreServerUrl returns it unchanged.
	 */
	@Value("${system.core-server-url:#{null}}")
	private String coreServerUrl;

	public String getCoreServerUrl() {
		return coreServerUrl;
	}

	public Integer getLoginLockDuration() {
		return loginLockDuration;
	}

	public Integer getLoginLockFailureCheckDuration() {
		return loginLockFailureCheckDuration;
	}

	public Integer getLoginLockAttemtpsNum() {
		return loginLockAttemtpsNum;
	}

	public String getAwsCurrentRegion() {
		return awsCurrentRegion;
	}

	public String getAwsMembersRole() {
		return awsMembersRole;
	}

	/**
	 * This returns the primitive that was converted at injection, so no parsing happens on the
	 * call.
	 */
	public boolean getFetchAwsOrganizationMembers() {
		return fetchAwsOrganizationMembers;
	}

	public Boolean getAutomationTaskUnmanagedEnabled() {
		return automationTaskUnmanagedEnabled;
	}

	/**
	 * This replaces the injected value for this instance. Passing null makes
	 * getAutomationTaskUnmanagedEnabled return null.
	 */
	public void setAutomationTaskUnmanagedEnabled(Boolean automationTaskUnmanagedEnabled) {
		this.automationTaskUnmanagedEnabled = automationTaskUnmanagedEnabled;
	}

	public boolean logCompUpdateStatusChange() {
		// Boolean.parseBoolean is true only for "true" in any case. Null, "", "yes" and "1" all
		// give false. Every getter here built on parseBoolean or Boolean.valueOf follows this
		// rule.
		return Boolean.parseBoolean(logCompUpdateStatusChange);
	}

	public boolean getOsPreDownloadUpdates() {
		return Boolean.parseBoolean(osPreDownloadUpdates);
	}

	public boolean getUnixUseSubscriptions() {
		return Boolean.parseBoolean(unixUseSubscription);
	}

    public boolean getSkipWorkflowPostPatchingTasksOnPreviousFails() {
        return Boolean.parseBoolean(skipWorkflowPostPatchingTasksOnPreviousFails);
    }

    public boolean getNexposeEnable() { return Boolean.parseBoolean(nexposeEnable); }

	public String getNexposeUsername() {
		return nexposeUsername;
	}

	public String getNexposePassword() {
		return nexposePassword;
	}

	public String getNexposeHostUrl() {
		return nexposeHostUrl;
	}

	public String getNexposeReportName() {
		return nexposeReportName;
	}

	public String getNexposeReportsPath() {
		return nexposeReportsPath;
	}

	public boolean getMaintenanceWindowsIgnore() {
        return Boolean.parseBoolean(maintenanceWindowsIgnore);
    }

	public boolean getMaintenanceWindowsDeployOnMissing() {
        return Boolean.parseBoolean(maintenanceWindowsDeployOnMissing);
    }
	
	public boolean isAsPackageCleanUpEnabled() {
		return Boolean.parseBoolean(asPackageCleanUpEnabled);
	}

	/**
	 * Integer.parseInt does not trim, so " 3" throws, whereas the parseInt helper would accept it.
	 * The same strictness applies to every getter that calls Integer.parseInt, Long.parseLong or
	 * Float.parseFloat directly.
	 */
	public int getAsPackageNumFixAttemptsMax() {
		return Integer.parseInt(asPackageNumFixAttemptsMax);
	}

	/**
	 * This is as strict as the other as-package getters, so "24h" throws NumberFormatException.
	 */
	public int getAsPackageHoursForNextFixAttempt() {
		return Integer.parseInt(asPackageHoursForNextFixAttempt);
	}

	public int getAsPackageDaysForNextReport() {
		return Integer.parseInt(asPackageDaysForNextReport);
	}

	public int getAsPackageNumReportsMax() {
		return Integer.parseInt(asPackageNumReportsMax);
	}

	public int getAsPackageDelayForReportMin() {
		return Integer.parseInt(asPackageDelayForReportMin);
	}

    public boolean isActiveDirectoryDiscoveryFollowReferrals() {
        return Boolean.parseBoolean(activeDirectoryDiscoveryFollowReferrals);
    }

    public Map<String, String> getAgentPackagePropertiesDefaults() {
		// Every call returns the same map object, so a change made through one caller's result is
		// seen by all later callers.
		return agentPackagePropertiesDefauts;
	}
    
	public String getPackageManagementConnectorInstallerReconfigureUrlCommand() {
		return packageManagementConnectorInstallerReconfigureUrlCommand;
	}

	public String getPackageManagementConnectorInstallerReconfigureIdCommand() {
		return packageManagementConnectorInstallerReconfigureIdCommand;
	}
	
	public String getPackageManagementConnectorInstallerStatusCommand() {
		return packageManagementConnectorInstallerStatusCommand;
	}
	
	public String getPackageManagementConnectorInstallerRemoveCommand() {
        return packageManagementConnectorInstallerRemoveCommand;
    }

	public String getPackageManagementConnectorInstallerDeployCommand() {
        return packageManagementConnectorInstallerDeployCommand;
    }

	public String getHttpCacheMaxAge() {
        return httpCacheMaxAge;
    }

	public String getDefaultScope() {
		return defaultScope;
	}

	public String getAgentPackagesPath() {
		return agentPackagesPath;
	}

	/**
	 * agentPackagesPath defaults to null, and the File constructor throws NullPointerException for
	 * a null path, so this may only be called when agent.packages.path is set.
	 */
	public File getAgentPackagesPathAsFile() {
		return new File(agentPackagesPath);
	}

	public String getBinariesPath() {
		return binariesPath;
	}

    public String getMailDefaultEncoding() {
        return mailDefaultEncoding;
    }

    public String getMailTransportProtocol() {
        return mailTransportProtocol;
    }

	public String getMailTransportProtocolSsl() { return mailTransportProtocolSsl; }

    public String getMailStartTlsEnable() { return mailStartTlsEnable; }

    public String getDbUrl() {
        return dbUrl;
    }

    public String getDbUsername() {
        return dbUsername;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    /**
     * The result is boxed but never null, because parseBoolean maps null to false.
     */
    public Boolean isWatchdogEnabled() {
    	return Boolean.parseBoolean(watchdogEnabled);
    }

    public String getMailSmtpAuth() {
        return mailSmtpAuth;
    }
 
    public String getServerRestartScript() {
    	return serverRestartScript;
    }

    public String getLoggingSource() {
    	return loggingSource;
    }
    
    /**
     * This is returned unparsed. The default is "100000".
     */
    public String getLoggingBlockSize() {
    	return loggingBlockSize;
    }

    /**
     * The depth is parsed once, on the first call, and then cached. A blank or non-numeric
     * ad.groups.search.depth falls back to 100, so "abc" yields 100. Later calls always return the
     * cached value.
     */
    public int getActiveDirectoryGroupRecursiveSearchMaxDepth() {
        // The null check depends on the field starting unset. Nothing here resets it, so a later
        // change to the property is not picked up.
        if (activeDirectoryMaxRecurseSearchDepth == null){
			// A depth of 0 or a negative number passes through unchanged. Only text that cannot be
			// parsed takes the 100 fallback.
			activeDirectoryMaxRecurseSearchDepth = parseInt(activeDirectoryMaxRecurseSearchDepthString, DEFAULT_ACTIVE_DIRECTORY_MAX_SEARCH_DEPTH);
		}
		// The branch above ensures the Integer is non-null before it is unboxed.
		return activeDirectoryMaxRecurseSearchDepth;
    }

    public int getApiAuthClockAccuracyMinutes() {
        // Unset or malformed input gives 0.
        return parseInt(apiAuthClockAccuracyMinutes, 0);
    }

    public boolean isLdapDirectGroupsOnly() {
		return Boolean.parseBoolean(ldapDirectGroupsOnly);
	}

	public boolean isAgentPackageDeleteEnabled() {
		return Boolean.parseBoolean(agentPackageDeleteEnabled);
	}

	public String getPolicyRuleNumberLimit() {
		return policyRuleNumberLimit;
	}

	public boolean shouldMergeEndpoints() {
		return Boolean.parseBoolean(mergeEndpoints);
	}

	/**
	 * Examples: unset, "", "true" and "no" all give true, while "false" and "FALSE" give false.
	 */
	public boolean isServerSecuredChannel() {
		// if property is not blank, then should be "false" (case-insensitive) to return false
		return (org.apache.commons.lang3.StringUtils.isBlank(serverSecuredChannel) || !serverSecuredChannel.equalsIgnoreCase("false"));
	}

	public int getLdapFailoverTimeoutMs() {
		// The fallback 10000 matches the @Value default, so a malformed setting behaves like an
		// unset one.
		return parseInt(ldapFailoverTimeoutMs, 10000);
	}

	/**
	 * Unset, blank or non-numeric server.port gives 80.
	 */
	public int getServerPort() {
		// parseInt accepts any int here, so "0" or "70000" comes back as given, and no port range
		// is checked.
		return parseInt(serverPort, 80);
	}

	/**
	 * Unset or malformed input gives 0.
	 */
	public int getLdapAuthRetries() {
		return parseInt(ldapAuthRetries, 0);
	}

	public String getServiceNowHostUrl() { return serviceNowHostUrl; }

	public String getServiceNowCorrelationIdField() { return serviceNowCorrelationIdField; }

	public String getServiceNowCorrelationIdFieldUpload() { return serviceNowCorrelationIdFieldUpload; }

	public String getServiceNowDescriptionField() { return serviceNowDescriptionField; }

	public String getServiceNowRiskField() { return serviceNowRiskField; }

	public String getServiceNowAssigneeField() { return serviceNowAssigneeField; }

	public List<String> getServiceNowRiskVeryHighValues() {
		// The raw string is split again on each call, and nothing is cached between calls.
		return stringUtils.splitAndTrim(serviceNowRiskVeryHighValues);
	}
	public List<String> getServiceNowRiskHighValues() {
		return stringUtils.splitAndTrim(serviceNowRiskHighValues);
	}

	public List<String> getServiceNowRiskModerateValues() {
		return stringUtils.splitAndTrim(serviceNowRiskModerateValues);
	}

	public List<String> getServiceNowRiskLowValues() {
		return stringUtils.splitAndTrim(serviceNowRiskLowValues);
	}

	public List<String> getServiceNowRiskNoneValues() {
		return stringUtils.splitAndTrim(serviceNowRiskNoneValues);
	}

	public String getServiceNowRiskValue() { return serviceNowRiskValue; }

	public String getServiceNowShortDescriptionField() {
		return serviceNowShortDescriptionField;
	}

	public String getServiceNowTable() {
		return serviceNowTable;
	}

	public String getServiceNowUploadTable() {
		return serviceNowUploadTable;
	}

	public String getServiceNowPassword() {
		return serviceNowPassword;
	}

	public String getServiceNowUserName() { return serviceNowUserName; }

	public String getServiceNowApprovalField() {
		return serviceNowApprovalField;
	}

	public String getServiceNowStateField() {
		return serviceNowStateField;
	}

	public String getServiceNowSysIdField() {
		return serviceNowSysIdField;
	}

	public int getServiceNowPollingIntervalMinutes() {
       // Unset or malformed input gives 1.
       return parseInt(serviceNowPollingIntervalMinutes, 1);
    }

	public int getServiceNowApprovalTimeoutHours() {
		// Unset or malformed input gives 168.
		return parseInt(serviceNowApprovalTimeoutHours, 168);
	}

	public boolean getServiceNowEnabled() { return Boolean.parseBoolean(serviceNowEnabled); }

	public boolean getServiceNowRemediationPlanEnabled() {
		return Boolean.parseBoolean(serviceNowRemediationPlanEnabled);
	}

    public String getServiceNowAssigneeUserName() { return serviceNowAssigneeUserName; }
    
    public int getScriptTimeoutInMinutes() {
		// Unset or malformed input gives 5.
		return parseInt(scriptTimeoutInMinutes, 5);
	}

	public List<String> getServiceNowApprovalRejectValues() {
		return stringUtils.splitAndTrim(serviceNowApprovalRejectValues);
	}

	public List<String> getServiceNowApprovalApprovedValues() {
		return stringUtils.splitAndTrim(serviceNowApprovalApprovedValues);
	}

	public List<String> getServiceNowApprovalPendingValues() {
		return stringUtils.splitAndTrim(serviceNowApprovalPendingValues);
	}

	public String getServiceNowImportStateField() {
		return serviceNowImportStateField;
	}

	public String getJiraHostUrl() { return jiraHostUrl; }

	public String getJiraUserName() { return jiraUserName; }

	public String getJiraPassword() { return jiraPassword; }

	public boolean getJiraTrustAllCertificates() { return Boolean.parseBoolean(jiraTrustAllCertificates); }

	public String getJiraCorrelationIdField() { return jiraCorrelationIdField; }

	public String getJiraSuccessTransition() { return jiraSuccessTransition; }

    public String getJiraCancelTransition() { return jiraCancelTransition; }

    public String getJiraReopenTransition() { return jiraReopenTransition; }

	public String getJiraFailedTransition() { return jiraFailedTransition; }

	public String getJiraStopTransition() { return jiraStopTransition; }

    public String getJiraRejectTransition() {
        return jiraRejectTransition;
    }

    public String getJiraApprovedTransition() {
        return jiraApprovedTransition;
    }

	public String getJiraCancelStatus() { return jiraCancelStatus; }

	public String getJiraFailedStatus() { return jiraFailedStatus; }

	public String getJiraApprovedStatus() { return jiraApprovedStatus; }

	public String getJiraRejectStatus() { return jiraRejectStatus; }

	public String getJiraReopenStatus() { return jiraReopenStatus; }
	
	public String getJiraStopStatus() { return jiraStopStatus; }

	public String getJiraSuccessStatus() { return jiraSuccessStatus;  }

	public String getJiraProject() { return jiraProject; }

	public String getJiraPriority() { return jiraPriority; }

	public String getJiraIssueType() { return jiraIssueType; }

	public String getJiraPgProject() { return jiraPgProject; }

	public String getJiraPgPriority() { return jiraPgPriority; }

	public String getJiraPgIssueType() { return jiraPgIssueType; }

	public String getJiraRiskField() { return jiraRiskField; }

	public List<String> getJiraRiskVeryHighValues() {
		return stringUtils.splitAndTrim(jiraRiskVeryHighValues);
	}

	public List<String> getJiraRiskHighValues() {
		return stringUtils.splitAndTrim(jiraRiskHighValues);
	}

	public List<String> getJiraRiskModerateValues() {
		return stringUtils.splitAndTrim(jiraRiskModerateValues);
	}

	public List<String> getJiraRiskLowValues() {
		return stringUtils.splitAndTrim(jiraRiskLowValues);
	}

	public List<String> getJiraRiskNoneValues() {
		return stringUtils.splitAndTrim(jiraRiskNoneValues);
	}

	public String getJiraApprovalField() {
		return jiraApprovalField;
	}

	public int getJiraPollingIntervalMinutes() {
		// Unset or malformed input gives 1.
		return parseInt(jiraPollingIntervalMinutes, 1);
	}

	public int getJiraApprovalTimeoutHours() {
		// Unset or malformed input gives 168.
		return parseInt(jiraApprovalTimeoutHours, 168);
	}

	public boolean getJiraEnabled() { return Boolean.parseBoolean(jiraEnabled); }

	public boolean getJiraRemediationPlanEnabled() {
		return Boolean.parseBoolean(jiraRemediationPlanEnabled);
	}

	public String getJiraAssigneeUserName() { return jiraAssigneeUserName; }

	public String getJiraPgAssigneeUserName() { return jiraPgAssigneeUserName; }

	public List<String> getJiraLabels() {
		return stringUtils.splitAndTrim(jiraLabels);
	}

	public List<String> getJiraPgLabels() {
		return stringUtils.splitAndTrim(jiraPgLabels);
	}

    public int getUiServiceUserIdleTimeoutMinutes() {
		// Unset or malformed input gives 15.
		return parseInt(uiServiceUserIdleTimeoutMinutes, 15);
    }

	public String getProductType() {
		// Calling trim on a null productType would throw NullPointerException. The @Value default
		// keeps the field set.
		String productTypeTrimmed = productType.trim();
		// The value is trimmed before comparing, so " JetSuite " maps to "JetPatchPro". Any other
		// value, for example "JetAgent", comes back trimmed but otherwise as is.
		return "JetSuite".equals(productTypeTrimmed) ? "JetPatchPro" : productTypeTrimmed;
	}

	public boolean getOneLinerOsRecognitionEnabled() {
		return Boolean.parseBoolean(oneLinerOsRecognitionEnabled);
	}

	/**
	 * This is returned as the raw string "true" or "false", not as a boolean.
	 */
	public String getShowLibraryTab() {
		return showLibraryTab;
	}

	public String getAwsEndpoint() { return awsEndpoint; }

	public boolean getAwsMockEnabled() { return Boolean.parseBoolean(awsMockEnabled); }

	public String getAwsMockHostname() { return awsMockHostname; }

	/**
	 * This throws NumberFormatException if aws.mock.port is blank or not an integer. The default
	 * is 9494.
	 */
	public int getAwsMockPort() { return Integer.parseInt(awsMockPort); }

	public String getAwsMockAccessKey() { return awsMockAccessKey; }

	public boolean getShouldCollectAgentLogs() {
		return Boolean.parseBoolean(shouldCollectAgentLogs);
	}

	public boolean shouldUsePackageManagementBasedConnectorInstaller() {
		return Boolean.parseBoolean(packageManagementConnectorInstaller);
	}

	/**
	 * Unset or malformed input gives 500.
	 */
	public int getHangedDiscoveryThreadsThreshold() { return parseInt(hangedDiscoveryThreadsThreshold, 500); }

	public int getDcAndClusterUpdatePeriodMin() {
		return parseInt(dcAndClusterUpdatePeriodMin, 30);
	}

	public float getConfigurationGroupsMismatchWeight() {
		// Every weight getter parses the text again on each call, so a malformed value logs its
		// warning again each time.
		return parseFloat(configurationGroupsMismatchWeight, 0.7f);
	}

	public float getToolRegistrationFailedWeight() {
		return parseFloat(toolRegistrationFailedWeight, 0.5f);
	}

	public float getToolNotRegisteredWeight() {
		return parseFloat(toolNotRegisteredWeight, 0.5f);
	}

	public float getToolHealthWarningWeight() {
		return parseFloat(toolHealthWarningWeight, 0.6f);
	}

	public float getToolFailedWeight() {
		return parseFloat(toolFailedWeight, 0.9f);
	}

	public float getToolStoppedWeight() {
		return parseFloat(toolStoppedWeight, 0.6f);
	}

	public float getToolShouldNotBeInstalledWeight() {
		return parseFloat(toolShouldNotBeInstalledWeight, 1f);
	}

	public float getToolNotInstalledWeight() {
		return parseFloat(toolNotInstalledWeight, 1f);
	}

	public float getWrongToolServiceWeight() {
		return parseFloat(wrongToolServiceWeight, 0.8f);
	}

	public float getWrongToolVersionWeight() {
		return parseFloat(wrongToolVersionWeight, 0.85f);
	}

	public float getHighSeverityExceptionWeight() {
		return parseFloat(highSeverityExceptionWeight, 1f);
	}

	public float getMediumSeverityExceptionWeight() {
		return parseFloat(mediumSeverityExceptionWeight, 0.95f);
	}

	public float getLowSeverityExceptionWeight() {
		return parseFloat(lowSeverityExceptionWeight, 0.9f);
	}

	public float getNoStatusWeight() { return parseFloat(noStatusWeight, 0.75f); }

	public float getErrorWeight() { return parseFloat(errorWeight, 0.75f); }

	public float getConnectedWeight() { return parseFloat(connectedWeight, 1f); }

	public float getUntestedWeight() { return parseFloat(untestedWeight, 0.9f); }

	public float getNotInstalledWeight() { return parseFloat(notInstalledWeight, 0.95f); }

	public float getToolAsPackageWeight() { return parseFloat(asPackageExceptionWeight, 1f); }

	// sleep intervals for ARM tool both when there's success and error
	public long getArmSleepTimeMinutesForSuccess() {
		// Both ARM intervals go through parseLong, so a blank setting throws
		// IllegalArgumentException instead of using a default.
		return parseLong(armSleepTimeMinutesForSuccess);
	}
	public long getArmSleepTimeMinutesForError() {
		return parseLong(armSleepTimeMinutesForError);
	}
	// sleep intervals for the ASM (classic) tool, likewise
	public long getAsmSleepTimeMinutesForSuccess() {
		// This uses the same strict helper as the ARM intervals, so a blank value throws
		// IllegalArgumentException.
		return parseLong(asmSleepTimeMinutesForSuccess);
	}
	public long getAsmSleepTimeMinutesForError() {
		return parseLong(asmSleepTimeMinutesForError);
	}
	/**
	 * This throws when the property is blank or not an integer. The default is 30.
	 */
	public long getOldComplianceExceptionCriteriaInDays() {
		return parseLong(oldComplianceExceptionCriteriaInDays);
	}

	/**
	 * Used where there is no sensible fallback. Leading and trailing spaces are trimmed. A blank
	 * value throws IllegalArgumentException, and a non-numeric one throws NumberFormatException,
	 * which is a subclass of it, so callers can catch both as IllegalArgumentException.
	 */
	private long parseLong(String value) {

		// isNotBlank treats null, empty and whitespace-only strings alike, so all three reach the
		// throw.
		if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
			// Even after the trim, Long.parseLong rejects "5.0" and "5m" and throws
			// NumberFormatException.
			return Long.parseLong(value.trim());
		} else {
			throw new IllegalArgumentException("Value cannot be empty");
		}
	}

	/**
	 * This is the lenient parser. Null, blank, non-numeric and out-of-range input all return
	 * defaultValue without logging. For example " 42 " gives 42, and "abc" or "3000000000" give
	 * the default.
	 */
	private int parseInt(String value, int defaultValue) {

		// A whitespace-only value counts as blank here and takes the default without any attempt
		// to parse it.
		if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
			try {
				// Integer.parseInt accepts a leading sign, so "+7" gives 7 and "-1" gives -1, with
				// no range check.
				return Integer.parseInt(value.trim());
			}
			catch (NumberFormatException e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Like parseInt above, but a value that is present and unparseable is logged at warn level
	 * before the default is returned. Float.parseFloat also accepts forms such as "0.7f", "1e-1"
	 * and "NaN", so those are not treated as failures.
	 */
	private float parseFloat(String value, float defaultValue) {

		// Null and blank input go straight to the default without a warning.
		if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
			try {
				// Float.parseFloat does not reject values outside the float range, so "1e50" gives
				// Infinity rather than the default.
				return Float.parseFloat(value.trim());
			}
			catch (NumberFormatException ignored) {
				// The level check avoids building the message string when warn logging is off.
				if (logger.isWarnEnabled()) {
					// The message contains the raw value, so a bad setting appears in the log
					// exactly as written.
					logger.warn("Failed to parse " + value + " as float.  Setting the default value " + defaultValue);
				}
			}
		}

		// This line is reached both for blank input and after a logged parse failure.
		return defaultValue;
	}

	public boolean isAmpModeEnabled() {
		return Boolean.parseBoolean(ampModeEnabled);
	}

	public String getAmpToolName() {
		return ampToolName;
	}

	public String getMailStartTlsRequired() {
        return mailStartTlsRequired;
    }

	public String getMailSslProtocols() {
		return mailSslProtocols;
	}

	public String getMailDefaultFromAddress() {
		return mailDefaultFromAddress;
	}

	public String getMailSslCipherSuites() {
		return mailSslCipherSuites;
	}

	public String getMailSmtpSocketFactoryClass() {
		return mailSmtpSocketFactoryClass;
	}

	public String getZipAesStrength() {
		return zipAesStrength;
	}

    public String getScriptsPath() { return scriptsPath; }

	public String getCertificatesPath() {
		return certificatesPath;
	}

	public String getWsusCertificatesPath() {
		return wsusCertificatesPath;
	}

	public String getThirdPartyCertificatePath() {
		return thirdPartyCertificatePath;
	}

	public String getInstallationLogsPath() {
		return installationLogsPath;
	}

	/**
	 * Fractional values are accepted, so "0.5" is half of the unit named in the property key.
	 */
	public float getInstallationLogsCleanUpOldDays() {
		return Float.parseFloat(installationLogsCleanUpOldDays);
	}

	public int getInstallationLogsCleanUpNumber() {
		return Integer.parseInt(installationLogsCleanUpNumber);
	}

	public int getEpDataCollectionTasksLimit() {
		return Integer.parseInt(epDataCollectionTasksLimit);
	}

	public int getEpDataCollectionRunFailedAfterMins() {
		return Integer.parseInt(epDataCollectionRunFailedAfterMins);
	}

	public boolean getEpDataCollectionEnablePeriodicalFullScan() {
		return Boolean.parseBoolean(epDataCollectionEnablePeriodicalFullScan);
	}

	public float getEpDataCollectionPeriodicalFullScanDelayHours() {
		// This is parsed as a float, so a delay such as "1.5" hours is accepted.
		return Float.parseFloat(epDataCollectionPeriodicalFullScanDelayHours);
	}

	public boolean getEpDataCollectionEnabled() { return Boolean.parseBoolean(epDataCollectionEnabled); }

	public int getEpDataCollectionFailedMaxIterations() { return  Integer.parseInt(epDataCollectionFailedMaxIterations); }

	public String getWsusPatchUpdateScriptFileName() {
		return wsusPatchUpdateScriptFileName;
	}

	public boolean getWsusPatchUpdateEnabled() { return Boolean.parseBoolean(wsusPatchUpdateEnabled); }

	/**
	 * Integer.valueOf throws for a blank or non-numeric value. There is no fallback.
	 */
	public Integer getWsusPatchUpdateNumToFetch() { return Integer.valueOf(wsusPatchUpdateNumToFetch); }

	public boolean getWsusPatchUpdateEnablePeriodicalFullScan() {
		return Boolean.parseBoolean(wsusPatchUpdateEnablePeriodicalFullScan);
	}

	public float getWsusPatchUpdatePeriodicalFullScanDelayHours() {
		// Float.parseFloat ignores leading and trailing whitespace, so " 168 " works here, where
		// Integer.parseInt would throw.
		return Float.parseFloat(wsusPatchUpdatePeriodicalFullScanDelayHours);
	}

    public boolean getUnifiedAutoPlanforAllUpdates() {
        return Boolean.parseBoolean(unifiedAutoPlanforAllUpdates);
    }

    /**
     * The WSUS, AWS and AD sleep getters throw NumberFormatException for a value that is not a
     * plain integer. They have no fallback.
     */
    public long getWsusSleepTimeMinutesForSuccess() { return Long.parseLong(wsusDsSleepTimeMinutesForSuccess); }

    public long getWsusSleepTimeMinutesForError() { return Long.parseLong(wsusDsSleepTimeMinutesForError); }

    public long getAwsSleepTimeMinutesForSuccess() { return Long.parseLong(awsDsSleepTimeMinutesForSuccess); }

    public long getAwsSleepTimeMinutesForError() { return Long.parseLong(awsDsSleepTimeMinutesForError); }

    public long getAdSleepTimeMinutesForSuccess() { return Long.parseLong(adDsSleepTimeMinutesForSuccess); }

    public long getAdSleepTimeMinutesForError() { return Long.parseLong(adDsSleepTimeMinutesForError); }

    /**
     * Unlike its neighbours, this interval is in milliseconds, as the property name
     * discovery-source.VC.success.sleep-time.ms says.
     */
    public long getVcSleepTimeMillisForSuccess() { return Long.parseLong(vcDsSleepTimeMillisForSuccess); }

    public long getVcSleepTimeMinutesForError() { return Long.parseLong(vcDsSleepTimeMinutesForError); }

    /**
     * Long.valueOf throws for a blank or non-numeric value. There is no fallback.
     */
    public Long getComputerComplianceInitialDelay() { return Long.valueOf(computerComplianceInitialDelay); }

    public Long getComputerComplianceScanlDelay() { return Long.valueOf(computerComplianceScanlDelay); }

    public String getInstallPatchesWsusWindowsScriptFileName() {
		return installPatchesWsusWindowsScriptFileName;
	}

	public String getInstallPatchesWindowsScriptFileName() {
		return installPatchesWindowsScriptFileName;
	}

	public String getInstallPatchesLinuxScriptFileName() {
		return installPatchesLinuxScriptFileName;
	}
	
	public String getInstallPatchesUbuntuScriptFileName() {
		return installPatchesUbuntuScriptFileName;
	}
	
	public String getInstallPatchesDebianScriptFileName() {
		return installPatchesDebianScriptFileName;
	}

	public String getInstallPatchesSolarisScriptFileName() {
		return installPatchesSolarisScriptFileName;
	}
	
	public String getInstallPatchesAixScriptFileName() {
		return installPatchesAixScriptFileName;
	}
	
	public int getUpdateScanTasksLimit() {
		// This uses strict Integer.parseInt. The default is 10.
		return Integer.parseInt(bulkRunUpdateScanTasksLimit);
	}
	
	public int getUpdateScanRunFailedAfterMins() {
		return Integer.parseInt(bulkRunUpdateScanRunFailedAfterMins);
	}
	
	public float getUpdateScanPeriodicalRunDelayHours() {
		// This is parsed as a float, so the default delay of 2 gives 2.0f.
		return Float.parseFloat(bulkRunUpdateScanPeriodicalRunDelayHours);
	}
	
	public boolean getUpdateScanEnabled() { return Boolean.parseBoolean(bulkRunUpdateScanEnabled); }

	public int getUpdateScanFailedMaxIterations() { return  Integer.parseInt(updateScanFailedMaxIterations); }

	/**
	 * The value is trimmed before splitting so outer whitespace does not stay on the first or last
	 * entry, and the regex removes spaces around each comma. "6, 7" gives ["6", "7"], and an empty
	 * value gives [""].
	 */
	public String[] getAdvisoryCollectCentosVersions() { return advisoryCollectCentosVersions.trim().split("\\s*,\\s*"); }

    public long getAutomationTaskCompletionTimeoutSec() { return  Long.parseLong(automationTaskCompletionTimeoutSec); }

    public Boolean getAutomationTaskWatchdogJobEnabled() { return  Boolean.valueOf(automationTaskWatchdogJobEnabled); }

	public Boolean getSuspensionOverridesEmergencyRemediation() { return  Boolean.valueOf(suspensionOverridesEmergencyRemediation); }

    public Boolean getPackageRecoveryFromConnectorEnabled() { return  Boolean.valueOf(packageRecoveryFromConnectorEnabled); }

    public Boolean getWsusSyncGroupApprovalEnabled() { return  Boolean.valueOf(wsusSyncGroupApprovalEnabled); }

	public Boolean getSyncChangedComputersAssigmentFromWsus() { return  Boolean.valueOf(syncChangedComputersAssigmentFromWsus); }

	/**
	 * The default is the string "24.0", parsed as a float.
	 */
	public Float getPermanentDeleteAfterHours() { return  Float.valueOf(permanentDeleteAfterHours); }

	public Integer getWsusUpdateLockExpirationPeriodMin() { return  Integer.valueOf(wsusUpdateLockExpirationPeriodMin); }

	public int getEndpointToolStateBatchSize() { return Integer.parseInt(toolStateBatchSize); }

	public boolean getEndpointToolStateSplitRetry() { return Boolean.parseBoolean(endpointToolStateSplitRetry); }

	public int getWsusFailUnfinishedTasksTimeout() { return  Integer.parseInt(wsusFailUnfinishedTasksTimeout); }

	/**
	 * If the resolved value ends in a space, the appended suffix lands after it, so "5 " becomes
	 * "5 000", which Long.parseLong rejects.
	 */
	public long getWsusDsPersistedInitialDelay() { return Long.parseLong(wsusDsPersistedInitialDelay); }

	/**
	 * There is no outer trim here, so only spaces next to commas are removed. " VSPHERE,AD " gives
	 * [" VSPHERE", "AD "].
	 */
	public String[] getDiscoverySourcePriorityList() { return discoverySourcePriorityList.split("\\s*,\\s*"); }

	public int getRemediationPlanSlaPeriodDays() { return Integer.parseInt(remediationPlanSlaPeriodDays); }
	
	public boolean getServiceNowFetchMaintenanceTimes() {
        return Boolean.parseBoolean(serviceNowFetchMaintenanceTimes);
    }
	
	public boolean getSymphonySummitEnabled() {
		return Boolean.parseBoolean(symphonySummitEnabled);
	}

	public String getSymphonySummitHostUrl() {
		return symphonySummitHostUrl;
	}
	
	public String getSymphonySummitUserName() {
		return symphonySummitUserName;
	}

	public String getSymphonySummitPassword() {
		return symphonySummitPassword;
	}
	
	public boolean getSymphonySummitRemediationPlanEnabled() {
		return Boolean.parseBoolean(symphonySummitRemediationPlanEnabled);
	}

	public int getSymphonySummitPollingIntervalMinutes() {
		// Unset or malformed input gives 1.
		return parseInt(symphonySummitPollingIntervalMinutes, 1);
	}

	public String getSymphonySummitInstanceName() {
		return symphonySummitInstanceName;
	}

	public String getSymphonySummitPriority() {
		return symphonySummitPriority;
	}

	public String getSymphonySummitCriticality() {
		return symphonySummitCriticality;
	}

	public String getSymphonySummitRisk() {
		return symphonySummitRisk;
	}

	public String getSymphonySummitWorkgroupOwned() {
		return symphonySummitWorkgroupOwned;
	}

	public String getSymphonySummitWorkgroupAssigned() {
		return symphonySummitWorkgroupAssigned;
	}

	public String getSymphonySummitClassification() {
		return symphonySummitClassification;
	}

	public String getSymphonySummitTicketStatusNew() {
		return symphonySummitTicketStatusNew;
	}

	public String getSymphonySummitCategory() {
		return symphonySummitCategory;
	}

	public String getSymphonySummitChangeTypeName() {
		return symphonySummitChangeTypeName;
	}

	public String getSymphonySummitImpact() {
		return symphonySummitImpact;
	}

	public String getSymphonySummitDepartmentCode() {
		return symphonySummitDepartmentCode;
	}

	public String getSymphonySummitDepartmentName() {
		return symphonySummitDepartmentName;
	}

	public int getSymphonySummitApprovalTimeoutHours() {
		// Unset or malformed input gives 168.
		return parseInt(symphonySummitApprovalTimeoutHours, 168);
	}

	public String getSymphonySummitApiKey() {
		return symphonySummitApiKey;
	}

	public List<String> getSymphonySummitTicketStatusApprovedList() {
		return stringUtils.splitAndTrim(symphonySummitTicketStatusApprovedList);
	}

	public List<String> getSymphonySummitTicketStatusCancelledList() {
		return stringUtils.splitAndTrim(symphonySummitTicketStatusCancelledList);
	}

	public List<String> getSymphonySummitTicketStatusRejectedList() {
		return stringUtils.splitAndTrim(symphonySummitTicketStatusRejectedList);
	}

	public List<String> getSymphonySummitTicketStatusPendingList() {
		return stringUtils.splitAndTrim(symphonySummitTicketStatusPendingList);
	}

	public String getSymphonySummitTicketStatusClosed() {
		return symphonySummitTicketStatusClosed;
	}

	public String getFileOpsIpsOrderCidr() {
		return fileOpsIpsOrderCidr;
	}

    public boolean isFileOpsIpsUseNotListed() { return Boolean.parseBoolean(fileOpsIpsUseNotListed); }

    public boolean isFileOpsIpsOrderEnabled() { return Boolean.parseBoolean(fileOpsIpsOrderEnabled); }

    public String getFileOpsIpsBlackList() {
		return fileOpsIpsBlackList;
	}

	public String getItsmTimezone() {
		return itsmTimezone;
	}

	public String getSymphonySummitClosureCode() { return symphonySummitClosureCode;	}

	public String getSymphonySummitClosureCategoryId() { return symphonySummitClosureCategoryId; }

	public String getSymphonySummitClosureCategoryName() { return symphonySummitClosureCategoryName; }

	public String getItsmApprovalMode() { return itsmApprovalMode; }

	public boolean isItsmExternalApprovalEnabled() {
		return Boolean.parseBoolean(itsmExternalApprovalEnabled);
	}

	/**
	 * An unset property gives an empty list. Otherwise each comma-separated entry is trimmed, so
	 * "a, b" gives ["a", "b"]. An empty string gives a list with one empty element, not an empty
	 * list.
	 */
	public List<String> getItsmExternalApprovalUsers() {
		// String.split drops trailing empty parts, so "a,b," gives ["a", "b"], but ",a" keeps a
		// leading empty entry.
		return itsmExternalApprovalUsers == null ? Collections.emptyList() :
				Arrays.stream(itsmExternalApprovalUsers.split(",")).map(String::trim).collect(Collectors.toList());
	}

	public boolean isServiceNowTicketCloseViaUpload() {
		return Boolean.parseBoolean(serviceNowTicketCloseViaUpload);
	}

	public boolean isItsmPgTicketCheckBeforeCreate() {
		return Boolean.parseBoolean(itsmPgTicketCheckBeforeCreate);
	}

    public String getItsmPgTicketCloseCode() {
        return itsmPgTicketCloseCode;
    }

    public String getItsmPgTicketCloseNotes() {
        return itsmPgTicketCloseNotes;
    }

    public String getItsmPgTicketReviewStatus() {
        return itsmPgTicketReviewStatus;
    }

    public String getItsmPgTicketReviewNotes() {
        return itsmPgTicketReviewNotes;
    }

	public boolean isItsmPgTicketCreateNewOnReopen() {
    	return Boolean.parseBoolean(itsmPgTicketCreateNewOnReopen);
    }

	public String getLocalRepositoryDir() {
		return localRepositoryDir;
	}

	public boolean isLocalRepositoryNfsEnabled() {
		return Boolean.parseBoolean(localRepositoryNfsEnabled);
	}

	public String getLocalRepositoryNfsMountPoint() {
		return localRepositoryNfsMountPoint;
	}

	public String getEndpointPatchDownloadLocation() {
		return endpointPatchDownloadLocation;
	}

	public String getEndpointPatchUnzipLocation() {
		return endpointPatchUnzipLocation;
	}

	public String getEndpointPatchCpuFileLocation() {
		return endpointPatchCpuFileLocation;
	}

	public String getPatchingNfsMountPointAix() {
		return patchingNfsMountPointAix;
	}

	public String getPatchingLocalMountPointAix() {
		return patchingLocalMountPointAix;
	}

	public boolean getLogTagsChangesEnabled() {
		return Boolean.parseBoolean(logTagsChangesEnabled);
	}

	public boolean isItsmPgTicketContentUpdateOnCancel() {
		return Boolean.parseBoolean(itsmPgTicketContentUpdateOnCancel);
	}

	public boolean isLegacyJetAgentEnabled() { return Boolean.parseBoolean(legacyJetAgentSupportEnabled); }

	public boolean isBulkInstallLinuxEnabled() { return Boolean.parseBoolean(bulkInstallLinuxEnabled); }

	public boolean getProxyAdvisoriesAnnounceListsEnabled() { return Boolean.parseBoolean(proxyAdvisoriesAnnounceListsEnabled); }

	public boolean isProxyItsmEnabled() { return Boolean.parseBoolean(proxyItsmEnabled); }

	public String getProxyHost() {
    	return proxyHost;
	}

	/**
	 * When the property is unset the default "-1" gives -1. A blank or non-numeric value throws.
	 */
	public int getProxyPort() {
    	return Integer.parseInt(proxyPort);
	}

	public String getProxyUsername() {
        return proxyUsername;
    }

	public String getProxyPassword() {
        return proxyPassword;
    }

    public int getNumPatchesToApply() { return Integer.parseInt(endpointPatchesApplyNum); }

	public int getCvePatchesFetchMaxRetries() { return Integer.parseInt(cvePatchesFetchMaxRetries); }

	public int getCvePatchesFetchLimit() { return Integer.parseInt(cvePatchesFetchLimit); }

	public boolean useCacheForRpExecution() { return Boolean.parseBoolean(useCacheForRpExecution); }

	public int getServiceNowConnectionTimeoutMs() { return Integer.parseInt(serviceNowConnectionTimeoutMs); }

	public int getServiceNowSocketTimeoutMs() { return Integer.parseInt(serviceNowSocketTimeoutMs); }

	public boolean getServiceNowConnectionNoReuse() { return Boolean.parseBoolean(serviceNowConnectionNoReuse); }

	public String getWsusTargetGroups() {
		return wsusTargetGroups;
	}

	/**
	 * The result of parseInt is boxed and never null. It throws if wsus bulk size is not an
	 * integer.
	 */
	public Integer getWsusBulkSize() { return Integer.parseInt(wsusBulkSize); }

    public int getBranoviaForkJoinPoolParallelism() { return Integer.parseInt(branoviaForkJoinPoolParallelism); }

    public int getRPJobForkJoinPoolParallelism() { return Integer.parseInt(rpJobForkJoinPoolParallelism); }

    public boolean getComplianceAlertWatchdogJobEnabled() { return  Boolean.parseBoolean(complianceAlertWatchdogJobEnabled); }

    public long getComplianceAlertTimeoutSec() { return  Long.parseLong(complianceAlertTimeoutSec); }

    /**
     * This returns the raw string, unlike getSkipWorkflowPostPatchingTasksOnPreviousFails, which
     * returns a parsed boolean. Callers do their own conversion.
     */
    public String getSkipWorkflowPostPatchingTasks() { return skipWorkflowPostPatchingTasks; }

	public boolean shouldCertificateHostVerify() { return Boolean.parseBoolean(certificateHostVerify); }

	public boolean isConnectorDeployExecuteFootprintTest() { return Boolean.parseBoolean(connectorDeployExecuteFootprintTest); }

	public boolean isFootprintMatchByAllParameters() { return Boolean.parseBoolean(footprintMatchByAllParameters); }
	
	public boolean getMergeEndpointsByHostnameOnly() { return Boolean.parseBoolean(mergeEndpointsByHostnameOnly); }

	public boolean isEpCommunicationPreferHostnameEnabled() {
		return Boolean.parseBoolean(epCommunicationPreferHostnameEnabled);
	}

	public boolean isEpCommunicationPreferHostnameIpFallback() {
		return Boolean.parseBoolean(epCommunicationPreferHostnameIpFallback);
	}

	public boolean isPredictionDataCollectionEnabled() {return Boolean.parseBoolean(predictionDataCollectionEnabled); }

	public boolean isPredictionDataCollectionLocalEnabled() {return Boolean.parseBoolean(predictionDataCollectionLocalEnabled); }

	public String getPredictionDataCollectionServiceUrl() { return predictionDataCollectionServiceUrl;	}

	public String getPredictionDataCollectionLocalPath() { return predictionDataCollectionLocalPath; }

	public boolean isPredictiveDataCollectionProxyEnabled() { return Boolean.parseBoolean(predictiveDataCollectionProxyEnabled); }

	public String getPredictionDataServiceUserName() {
		return predictionDataServiceUserName;
	}

	public String getPredictionDataServicePassword() {
		return predictionDataServicePassword;
	}
	
	public String getPredictionDataFileDateFormat() {
		return predictionDataFileDateFormat;
	}

	public float getPredictionDataCollectionSizeLimitMb() {
		return Float.parseFloat(predictionDataCollectionSizeLimitMb);
	}

	public String getUpdateScanLinuxCronExpression() {
		return updateScanLinuxCronExpression;
	}

	public String getUpdateScanSolarisCronExpression() {
		return updateScanSolarisCronExpression;
	}

	public String getUpdateScanAixCronExpression() {
		return updateScanAixCronExpression;
	}

	public String getUpdateScanWindowsCronExpression() {
		return updateScanWindowsCronExpression;
	}

	public int getNexposeConnectionTimeoutMs() { return Integer.parseInt(nexposeConnectionTimeoutMs); }

	public int getNexposeSocketTimeoutMs() { return Integer.parseInt(nexposeSocketTimeoutMs); }

	public int getNexposePageSize() { return Integer.parseInt(nexposePageSize); }

	public int getNexposeConcurrentJobs() { return Integer.parseInt(nexposeConcurrentJobs); }

	public int getNexposeConnectionNumTotal() { return Integer.parseInt(nexposeConnectionNumTotal); }

	public int getNexposeConnectionNumPerRoute() { return Integer.parseInt(nexposeConnectionNumRoute); }

	/**
	 * Only an empty value takes the built-in list. Whitespace-only text such as " " is not empty,
	 * so it is passed to splitAndTrim as it is.
	 */
	public List<String> getVulnerabilityParsersMatchComputerBy() {
		// A property set explicitly to an empty value falls back to "hostname,dnsname,ip" from
		// VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_DEF. The @Value default only applies when the
		// property is absent.
		return stringUtils.splitAndTrim(vulnerabilityParsersMatchComputerBy == null || vulnerabilityParsersMatchComputerBy.isEmpty() ? VULNERABILITY_PARSERS_MATCH_COMPUTER_BY_DEF : vulnerabilityParsersMatchComputerBy);
	}

	public boolean getVulnerabilityParsersCreateUnknownComputers() { return Boolean.parseBoolean(vulnerabilityParsersCreateUnknownComputers); }

	public boolean useFullCacheForRpm() {
		return Boolean.parseBoolean(pgLinuxRpmCacheFull);
	}

	public String getAixNimNameOrIp() { return aixNimNameOrIp; }

	public int getRemediationPlanDeleteCancelledAfterDays() { return Integer.parseInt(remediationPlanDeleteCancelledAfterDays); }

	public Integer getAWSSocketTimeout() {
		// Null or empty gives null rather than a number, so the caller has to handle the unset
		// case. Any other value is parsed strictly and throws NumberFormatException if it is not
		// an integer.
		return awsSocketTimeout != null && !awsSocketTimeout.isEmpty() ? Integer.parseInt(awsSocketTimeout) : null; }

	public boolean isLoginPageEnabled() { return Boolean.parseBoolean(loginPageEnabled); }

	public int getTenableScFullScanDelayDays() { return Integer.parseInt(tenableScFullScanDelayDays); }

	public int getTenableScHttpMaxRetries() { return Integer.parseInt(tenableScHttpMaxRetries); }

	public boolean isTenableScTrustAllCertificates() { return Boolean.parseBoolean(tenableScTrustAllCertificates); }

	public int getTenableScDebugAssetsPages() { return Integer.parseInt(tenableScDebugAssetsPages); }

	public int getTenableScPageSize() { return Integer.parseInt(tenableScPageSize); }

	public boolean isTenableScEnabled() { return Boolean.parseBoolean(tenableScEnabled); }

	public boolean isTenableScProxyEnabled() { return Boolean.parseBoolean(tenableScProxyEnabled); }

	public String getTenableScApiKey() { return tenableScApiKey; }

	public String getTenableScSecretKey() { return tenableScSecretKey; }

	public String getTenableScHostname() { return tenableScHostname; }

	public boolean getRbacVulnerabilityParsersComputersScope() { return Boolean.parseBoolean(rbacVulnerabilityParsersComputersScope); }

	public int getWsusTaskRetryDelaySec() { return Integer.parseInt(wsusTaskRetryDelaySec); }
	
	public List<String> getWsusTargetPatchCategories() {
		return stringUtils.splitAndTrim(wsusTargetPatchCategories);
	}

	/**
	 * The list is built on first use and cached in azureADAllowedGroups. Entries are split on
	 * commas and not trimmed, so "g1, g2" gives "g1" and " g2". Both branches produce a list that
	 * cannot be resized.
	 */
	public List<String> getAzureADAllowedGroups() {
		// Caching happens on the first call only. An empty property caches the shared empty list,
		// so later calls skip this branch as well.
		if (azureADAllowedGroups == null) {
			if (azureADAllowedGroupsProperty != null && !azureADAllowedGroupsProperty.isEmpty()) {
				// split drops trailing empty parts, so "g1,g2," gives two entries. Arrays.asList
				// wraps the array, so entries can be replaced but not added or removed.
				azureADAllowedGroups = Arrays.asList(azureADAllowedGroupsProperty.split(","));
			} else {
				azureADAllowedGroups = Collections.emptyList();
			}
		}
		return azureADAllowedGroups;
	}

	/**
	 * All four settings must be non-empty. If any one is missing, OAuth2 with Azure counts as
	 * disabled.
	 */
	public boolean isOauth2AzureEnabled() {
		// isEmpty is used, not isBlank, so a value of a single space counts as set.
		return !org.apache.commons.lang3.StringUtils.isEmpty(oauth2AzureClientId) &&
				!org.apache.commons.lang3.StringUtils.isEmpty(oauth2AzureClientSecret) &&
				!org.apache.commons.lang3.StringUtils.isEmpty(oauth2AzureRedirectUri) &&
				!org.apache.commons.lang3.StringUtils.isEmpty(azureActiveDirectoryTenantId);
	}

	public boolean isDownloadMonitoringInLogsEnabled() {
		return downloadMonitoringInLogsEnabled;
	}

	public boolean isDownloadActivitiesInLogsEnabled() {
		return downloadActivitiesInLogsEnabled;
	}

	public int getDownloadActivitiesInLogsChunkSize() {
		return downloadActivitiesInLogsChunkSize;
	}

	public int getDownloadActivitiesInLogsForPeriodInDays() {
		return downloadActivitiesInLogsForPeriodInDays;
	}

	public String getServiceNowServersTableName() {
		return serviceNowServersTableName;
	}

	/**
	 * This is returned as the raw string. The default is "1000".
	 */
	public String getCmdbCiSysparmLimit() {
		return serviceNowCmdbCiSysparmLimit;
	}

	public String getServiceNowCiTable() {
		return serviceNowCiTable;
	}

	public String getCmdbCiSysparmQuery() {
		return serviceNowCmdbCiSysparmQuery;
	}

	public boolean isServiceNowCiCompareName() {
		return serviceNowCiCompareName;
	}

	public boolean isServiceNowCiCompareIp() {
		return serviceNowCiCompareIp;
	}

	/**
	 * The value is boxed. It is non-null after injection because the property default is false.
	 */
	public Boolean isPolicyManagerAuthenticationEnable()  {return policyManagerAuthenticationEnable; }

	public boolean isServiceNowCiListFetchByNames() { return serviceNowCiListFetchByNames; }

	public int getServiceNowCiListChunkSize() { return serviceNowCiListChunkSize; }

	public int getServiceNowCiQueryNamesNumber() { return serviceNowCiQueryNamesNumber; }

	public String getServiceNowStateSequence() {
		return serviceNowStateSequence;
	}

	public boolean getItsmTicketPgCloseRetry() { return itsmTicketPgCloseRetry; }

	public String getServiceNowTicketCloseOnState() { return serviceNowTicketCloseOnState; }

	public boolean isServiceNowCmdbCiMatchWithQuery() { return serviceNowCmdbCiMatchWithQuery; }

	public String getLicenceKeyPath() { return licenceKeyPath; }

	public boolean getItsmTicketCancelApprovedOnly() { return itsmTicketCancelApprovedOnly; }
}
