/*
 * Manages stored LDAP server definitions for holders of the MANAGE_USERS authority: lookups by id,
 * by domain prefix or by query, plus create, update, delete, enable, disable and password changes.
 * Writes go through LdapServerValidator and a case-insensitive check that the domain is not
 * already stored. Create, update, enable and, for enabled servers, password change call
 * activeDirectoryUtils.authenticate before finishing. Update, enable, disable and password change
 * load the stored server through LdapServerReadService and change that instance's fields inside
 * the transaction, with no explicit save call. Every write records an audit entry through
 * LogService with a localized message.
 */
package com.branovia.core.ldap.services;

import ch.lambdaj.Lambda;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.repositories.LdapGroupRepository;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.ldap.repositories.LdapServerRepository;
import com.branovia.core.ldap.utils.ActiveDirectoryUtils;
import com.branovia.core.ldap.utils.LdapServerValidator;
import com.branovia.core.ldap.utils.ShortestLdapDomainChooser;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.repositories.LdapUserRepository;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.ChangedDataUtils;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link LdapServerService} interface. A service for manipulating LDAP servers.
 */
@Service
public class LdapServerServiceImpl implements LdapServerService {

	/**
	 * Used only for warnings; each call site checks isWarnEnabled first, so the message string is
	 * concatenated only when it will be written.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	private QueryEngineService queryService;
	private SecureStringService secureStringService;
	private LdapServerRepository repository;
	private LogService logService;
	private LdapServerValidator ldapServerValidator;
	private ActiveDirectoryUtils activeDirectoryUtils;
	private ChangedDataUtils changedDataUtils;
	/**
	 * Used by update, updatePassword, enable and disable to load the stored server, failing when
	 * the id does not exist, instead of this class's own read methods.
	 */
	private LdapServerReadService ldapServerReadService;
	private LdapUserRepository ldapUserRepository;
	private LdapGroupRepository ldapGroupRepository;
	private ScopeService scopeService;

	/**
	 * Setter of {@link LdapServerReadService} required for autowiring.
	 */
	@Autowired
	public void setLdapServerReadService(LdapServerReadService ldapServerReadService) {
		this.ldapServerReadService = ldapServerReadService;
	}

	/**
	 * Setter of {@link QueryEngineService} required for autowiring.
	 */
	@Autowired
	public void setQueryService(QueryEngineService queryService) {
		this.queryService = queryService;
	}

	/**
	 * Setter of {@link SecureStringService} required for autowiring.
	 */
	@Autowired
	public void setSecureStringService(SecureStringService secureStringService) {
		this.secureStringService = secureStringService;
	}

	/**
	 * Setter of {@link LdapServerRepository} required for autowiring.
	 */
	@Autowired
	public void setRepository(LdapServerRepository repository) {
		this.repository = repository;
	}

	/**
	 * Setter of {@link LogService} required for autowiring.
	 */
	@Autowired
	public void setLogService(LogService logService) {
		this.logService = logService;
	}

	/**
	 * Setter of {@link LdapServerValidator} required for autowiring.
	 */
	@Autowired
	public void setLdapServerValidator(LdapServerValidator ldapServerValidator) {
		this.ldapServerValidator = ldapServerValidator;
	}

	/**
	 * Setter of {@link ActiveDirectoryUtils} required for autowiring.
	 */
	@Autowired
	public void setActiveDirectoryUtils(ActiveDirectoryUtils activeDirectoryUtils) {
		this.activeDirectoryUtils = activeDirectoryUtils;
	}

	@Autowired
	public void setLdapUserRepository(LdapUserRepository ldapUserRepository) {
		this.ldapUserRepository = ldapUserRepository;
	}

	@Autowired
	public void setLdapGroupRepository(LdapGroupRepository ldapGroupRepository) {
		this.ldapGroupRepository = ldapGroupRepository;
	}

	@Autowired
	public void setScopeService(@Lazy ScopeService scopeService) {
		this.scopeService = scopeService;
	}

	/**
	 * Setter of {@link ChangedDataUtils} required for autowiring.
	 */
	@Autowired
	public void setChangedDataUtils(ChangedDataUtils changedDataUtils) {
		this.changedDataUtils = changedDataUtils;
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public LdapServer readById(long id) {
		// Returns null, not an exception, when no row has the id; callers that need the server to
		// exist use readByIdAndVerifyExistence.
		return repository.findById(id).orElse(null);
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public LdapServer readByIdAndVerifyExistence(long id) {
		LdapServer result = readById(id);

		if (result == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("Couldn't retrieve LDAP with ID " + id);
			}
			// The id goes only to the log; the caller gets IllegalArgumentException with the
			// localized message.
			throw new IllegalArgumentException(Messages.message("ldap_not_exist"));
		}

		return result;
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public List<LdapServer> read() {
		return repository.findAll();
	}

	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public LdapServer readByDomainPrefix(String domain) {
		// A null or empty domain fails here with IllegalArgumentException before any query, using
		// the same message key as a missing server.
		Validate.notEmpty(domain, Messages.message("ldap_not_exist"));

		// Make sure that the prefix contains a period, so that for example "test" will not match
		// "testing.example" but only "test.example"
		String prefixToSearch = domain;

		// A prefix that already has a period, such as "test.ex", is used unchanged and so can
		// still match "test.example".
		if (!domain.contains(".")) {
			prefixToSearch = prefixToSearch + ".";
		}

		Collection<LdapServer> ldapServers = repository.findByDomainIgnoreCaseStartingWith(prefixToSearch);
		LdapServer result = null;

		// An empty result leaves null. Otherwise, for prefix "test." matching "test.example" (12
		// characters) and "test.corp.example" (17), the chooser keeps "test.example"; on equal
		// lengths it keeps its first argument.
		if (!ldapServers.isEmpty()) {
			// Pick the server with the shortest domain name
			result = Lambda.aggregate(ldapServers, new ShortestLdapDomainChooser());
		}

		return result;
	}

	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public LdapServer readByDomainPrefixAndVerifyExistence(String domain) {
		// Same lookup as readByDomainPrefix, but a missing match becomes an
		// IllegalArgumentException naming the domain.
		LdapServer result = readByDomainPrefix(domain);

		if (result == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("Domain " + domain + " doesn't exist in DB");
			}
			throw new IllegalArgumentException(Messages.message("ldap_domain_does_not_exist", domain));
		}

		return result;
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void delete(LdapServer ldapServer) {
		// The audit entry is written before any deletion and uses the domain of the passed object.
		logService.auditByLoggedInUser(Messages.message("logs_LdapServer_deleteLdap", ldapServer.getDomain()));
		// The server's directory users and groups (with their scopes) go with it; its app users
		// were deleted before.
		ldapUserRepository.deleteAll(ldapUserRepository.findByLdapServer(ldapServer));
		// Each group's scopes are removed by group id before the group itself, and all users and
		// groups are removed before the server row is deleted by id.
		for (LdapGroup group : ldapGroupRepository.findByLdapServer(ldapServer)) {
			scopeService.deleteAllFromGroup(group.getId());
			ldapGroupRepository.delete(group);
		}
		repository.deleteById(ldapServer.getId());
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public LdapServer create(LdapServer ldapServer) {
		// Validation requires a non-null password, a user name accepted by DomainUser, hosts,
		// domain, a port from 0 to 65535 and non-null enabled, SSL and trust-all flags.
		ldapServerValidator.validateNew(ldapServer);
		// Uniqueness is checked ignoring case, so "Corp.Example" is rejected when "corp.example"
		// is stored.
		verifyDomainDoesNotExist(ldapServer.getDomain());

		// Try to authenticate the username
		activeDirectoryUtils.authenticate(ldapServer);
		// Clearing the id after validation discards any id supplied by the caller, so save treats
		// the server as new.
		ldapServer.setId(null);

		logService.auditByLoggedInUser(Messages.message("logs_LdapServer_createLdap", ldapServer.getDomain()));
		return repository.save(ldapServer);
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void update(LdapServer ldapServer) {
		// validateUpdate requires an id but not a password; a null password is filled from the
		// stored server below.
		ldapServerValidator.validateUpdate(ldapServer);

		// Get LDAP server from DB
		LdapServer serverToUpdate = ldapServerReadService.readByIdAndVerifyExistence(ldapServer.getId());

		// check if the name of the domain has been updated
		if (!ldapServer.getDomain().equalsIgnoreCase(serverToUpdate.getDomain())) {
			// Checked only when the domain changes, ignoring case; otherwise the lookup would find
			// this same server and reject the update.
			verifyDomainDoesNotExist(ldapServer.getDomain());
		}

		// Set the old password, in case it wasn't set in the updated object
		if (ldapServer.getPassword() == null) {
			// Lets a client omit the password on update; the stored value is then used for
			// authentication and copied back unchanged.
			ldapServer.setPassword(serverToUpdate.getPassword());
		}

		// Try to authenticate the username
		activeDirectoryUtils.authenticate(ldapServer);

		// Report changed properties before updating the server. After updating the server it will hold the new data and
		// won't
		// have the old data
		String changedProperties = reportChangedProperties(ldapServer, serverToUpdate);

		// Fields are copied onto the loaded instance, not saved from the request object; the id
		// and any field not listed here keep their stored values.
		serverToUpdate.setEnabled(ldapServer.getEnabled());
		serverToUpdate.setDomain(ldapServer.getDomain());
		serverToUpdate.setHosts(ldapServer.getHosts());
		serverToUpdate.setPort(ldapServer.getPort());
		serverToUpdate.setSsl(ldapServer.getSsl());
		serverToUpdate.setSslTrustAll(ldapServer.getSslTrustAll());
		serverToUpdate.setUserName(ldapServer.getUserName());
		serverToUpdate.setPassword(ldapServer.getPassword());
		serverToUpdate.setUsersBaseDn(ldapServer.getUsersBaseDn());
		serverToUpdate.setGroupsBaseDn(ldapServer.getGroupsBaseDn());

		// The password is not among the reported properties, so the details never mention a
		// password change.
		String description = Messages.message("logs_LdapServer_updateLdap", ldapServer.getDomain());
		String details = Messages.message("logs_LdapServer_updateLdap_details", changedProperties);
		logService.auditByLoggedInUser(description, details);
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional(readOnly = true)
	public SearchResult<LdapServer> search(JsonQuery query) {
		Validate.notNull(query, "The query is null");
		// Runs the query against LdapServer entities; a null query fails before reaching the query
		// engine.
		return queryService.executeQuery(LdapServer.class, query);
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void updatePassword(Long id, String password) {
		LdapServer ldapServer = ldapServerReadService.readByIdAndVerifyExistence(id);
		// Unlike update, this path passes the raw password through secureStringService.secure
		// before storing it.
		ldapServer.setPassword(secureStringService.secure(password));

		// Try to authenticate the LDAP
		if (Boolean.TRUE.equals(ldapServer.getEnabled())) {
			// Boolean.TRUE.equals treats a null enabled flag as disabled, so a disabled server's
			// new password is stored without a connection attempt.
			activeDirectoryUtils.authenticate(ldapServer);
		}

		logService.auditByLoggedInUser(Messages.message("logs_LdapServer_passwordChange", ldapServer.getDomain()));
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void enable(long id) {
		LdapServer ldapServer = ldapServerReadService.readByIdAndVerifyExistence(id);
		// Authentication runs on every enable, whatever the previous state, after the flag is set
		// on the loaded instance.
		ldapServer.setEnabled(true);

		// Try to authenticate the LDAP
		activeDirectoryUtils.authenticate(ldapServer);

		logService.auditByLoggedInUser(Messages.message("logs_user_directory_enabled", ldapServer.getDomain()));
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_USERS')")
	@Transactional
	public void disable(long id) {
		LdapServer ldapServer = ldapServerReadService.readByIdAndVerifyExistence(id);
		// No authentication here; disabling only clears the flag and records the audit entry.
		ldapServer.setEnabled(false);
		logService.auditByLoggedInUser(Messages.message("logs_user_directory_disabled", ldapServer.getDomain()));
	}

	private String reportChangedProperties(LdapServer source, LdapServer target) {
		// source is the incoming server and target the stored one; the nine reportDataChange
		// results are concatenated in a fixed order (enabled, domain, hosts, port, SSL, trust-all,
		// user name, users base DN, groups base DN) into one string.
		return changedDataUtils.reportDataChange(source.getEnabled(), target.getEnabled(),
				"logs_LdapServer_updateLdap_enabledChanged")
				+ changedDataUtils.reportDataChange(source.getDomain(), target.getDomain(),
						"logs_LdapServer_updateLdap_domainChanged")
				+ changedDataUtils.reportDataChange(source.getHosts(), target.getHosts(),
						"logs_LdapServer_updateLdap_hostsChanged")
				+ changedDataUtils.reportDataChange(source.getPort(), target.getPort(),
						"logs_LdapServer_updateLdap_portChanged")
				+ changedDataUtils.reportDataChange(source.getSsl(), target.getSsl(),
						"logs_LdapServer_updateLdap_sslChanged")
				+ changedDataUtils.reportDataChange(source.getSslTrustAll(), target.getSslTrustAll(),
						"logs_LdapServer_updateLdap_sslTrustAllChanged")
				+ changedDataUtils.reportDataChange(source.getUserName(), target.getUserName(),
						"logs_LdapServer_updateLdap_usernameChanged")
				+ changedDataUtils.reportDataChange(source.getUsersBaseDn(), target.getUsersBaseDn(),
						"logs_LdapServer_updateLdap_usersBaseDnChanged")
				+ changedDataUtils.reportDataChange(source.getGroupsBaseDn(), target.getGroupsBaseDn(),
						"logs_LdapServer_updateLdap_groupsBaseDnChanged");
	}

	private void verifyDomainDoesNotExist(String domain) {
		// The lookup ignores case, so an existing row with the same domain in any casing causes an
		// IllegalArgumentException naming the domain.
		if (repository.findByDomainIgnoreCase(domain) != null) {
			if (logger.isWarnEnabled()) {
				logger.warn("Cannot set the LDAP since an LDAP with domain " + domain + " already exist.");
			}
			throw new IllegalArgumentException(Messages.message("ldap_domain_already_exists", domain));
		}
	}
}
