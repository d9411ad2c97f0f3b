/*
 * Manages the built-in agent package for the latest Branovia agent: it reads the newest one,
 * creates one per official tool version, and lists or updates packages on the agent named "vlink".
 * createBuiltInIfNeverExisted takes the first tool version from ToolVersionService and checks for
 * a configuration flag keyed by that version. Only when the flag is absent does it create a
 * package named "Built in-<version>" with default properties and then store the flag, so a repeat
 * call for the same version creates nothing. readById and updatePropertyOnAllBranoviaPackages both
 * go through readAll, which throws AccessDeniedException unless the user can manage some Branovia
 * tool.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.core.agentpackages.bo.AgentPackageBo;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.AgentService;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;

import java.util.List;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * Service for handling specific 'built in' package methods.
 *
 */
@Service
public final class BranoviaAgentPackageServiceImpl implements BranoviaAgentPackageService {

  private Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private AgentService agentService;

  @Autowired
  private ToolVersionService toolVersionService;

  @Autowired
  private NewAgentPackageService agentPackageService;

  @Autowired
  private BranoviaAgentPackagePropertyUtil branoviaAgentPackagePropertyUtil;

  @Autowired
  private BranoviaAgentPackageServiceUtil branoviaAgentPackageServiceUtil;

  @Autowired
  private ConfigurationService configurationService;
  
  @Autowired
  private AuthorizationService authorizationService;

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public AgentPackage readBuiltInNotSecured() {
    // Packages are looked up by the name "Built in" and the latest Branovia agent, with no
    // security check. If several match, the one whose agent has the highest version is returned,
    // and an empty list gives null.
    final List<AgentPackage> branoviaAgentsPackages = agentPackageService.readByNameLikeAndAgentNotSecured("Built in", agentService.readLatestBranovia());
    return branoviaAgentPackageServiceUtil.findOneWithHighestAgentVersion(branoviaAgentsPackages);
   }

  @Override
  @Transactional
  @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
  public AgentPackage createBuiltInIfNeverExisted() {
    AgentPackage agentPackage = null;
    final List<ToolVersionBo> toolVersionBos = toolVersionService.readBranoviaOrderByVersion();
    if (!toolVersionBos.isEmpty()) {
      // Takes the first entry of the version-ordered tool list as the official Branovia version for
      // which a built-in package should exist.
      final ToolVersionBo toolVersionBo = toolVersionBos.get(0);
      final String officialBranoviaVersion = toolVersionBo.getVersion();
      // The flag is checked per version, so a version with no flag yet gets a new package even
      // when one exists for an older version.
      final boolean firstTimeForLatestVersion = !hadBuiltInSet(officialBranoviaVersion);

      if (firstTimeForLatestVersion) {
        if (logger.isInfoEnabled()) {
          logger.info("No Built in package existed in the past for Branovia. " +
              "Or the current package is outdated " +
              " Creating a package on agent " + agentService.readLatestBranovia());
        }
        final AgentPackageBo branoviaAgentPackage = createBranoviaAgentPackageBo(officialBranoviaVersion);
        agentPackage = agentPackageService.createForBuiltIn(branoviaAgentPackage);

        // Writing the flag after the package makes later calls for this version skip creation.
        // Only the key's existence is checked by hadBuiltInSet; the "true" value is never read.
        configurationService.create(getBuiltInKey(officialBranoviaVersion), "true");
      }
    } else {
      logger.warn("There are no registered Branovia tools !");
    }
    // Null when no Branovia tool is registered or the package for this version was already created.
    return agentPackage;
  }

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public AgentPackage readByIdNotSecured(long id) {
    return agentPackageService.readNotSecured(id);
  }

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public AgentPackage readById(long id) {
    AgentPackage result = null;
    // When the id is unknown this returns null before readAll is reached, so no permission check
    // or AccessDeniedException happens in that case.
    AgentPackage agentPackage = readByIdNotSecured(id);
    if (agentPackage != null) {
      // A package that exists but is outside readAll() yields null, and readAll() throws for users
      // who cannot manage any Branovia tool.
      if (readAll().contains(agentPackage)) {
        result = agentPackage;
      }
    }
    return result;
  }

  /**
   * Returns all the branovia agent packages. For any user that has to manage.
   */
  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public List<AgentPackage> readAll() {
    // Users who cannot manage any Branovia tool are rejected here. The message includes the
    // logged-in user's username.
    if (!authorizationService.canManageSomeBranovia()) {
      throw new AccessDeniedException(Messages.message("service_not_enough_permissions", new String[]{authorizationService.readLoggedInUser().getUsername()}));
    }
    
    // Packages come from the agent named "vlink", not from the latest Branovia agent used for the
    // built-in package.
    return agentPackageService.readByAgentNameNotSecured("vlink");
  }

  /**
   * Only builds the object; agentPackageService.createForBuiltIn persists it.
   */
  private AgentPackageBo createBranoviaAgentPackageBo(String version) {
    AgentPackageBo agentPackageBo = new AgentPackageBo();
    agentPackageBo.setName("Built in-" + version);
    agentPackageBo.setAgent(agentService.readLatestBranovia());
    agentPackageBo.setAgentPackageProperties(branoviaAgentPackagePropertyUtil.readDefaults());
    return agentPackageBo;
  }

  @Override
  @Transactional
  @PermitAll
  public void updatePropertyOnAllBranoviaPackages(String key, String value) {
    // readAll enforces the permission check before any property is changed.
    List<AgentPackage> branoviaPackages = readAll();
    // No save call follows; new values are set directly on the loaded property objects. A package
    // without a property of that key is left unchanged.
    for (AgentPackage branoviaPackage : branoviaPackages) {
      List<AgentPackageProperty> properties = branoviaPackage.getProperties();
      for (AgentPackageProperty property : properties) {
        if (property.getKey().equals(key)) {
          property.setValue(value);
          // Only the first property with a matching key in each package is updated; later
          // duplicates keep their old values.
          break;
        }
      }
    }
  }

  private boolean hadBuiltInSet(String version) {
    return configurationService.readByKey(getBuiltInKey(version)) != null;
  }

  /**
   * No separator is added, so version "2.1" gives "branovia.built.in.package.was.created2.1".
   */
  private String getBuiltInKey(String version) {
    // No separator is added, so version "2.1" gives "branovia.built.in.package.was.created2.1".
    return "branovia.built.in.package.was.created" + version;
  }
}
