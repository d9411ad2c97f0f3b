/*
 * Holds the common state of a managed server. This covers its ids, its credentials, its agents
 * keyed by name and version, its installed packages, its connector versions and its OS properties.
 * IPs are read from the endpoint server service on every call, while OS properties are read from
 * it only when the cached value is missing or incomplete. Concurrent maps, copy-on-write lists and
 * volatile fields allow the agent and package collections to be read while other threads update
 * them. Equality depends only on the vLink id, which is kept in ServerMultiIds.
 */
package com.branovia.es.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Objects;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsProperties;
import com.branovia.packaging.Packaging;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The package list is left out of the JSON form.
 */
@JsonIgnoreProperties("packages")
public abstract class BaseServer implements ServerDriverData, Serializable{

static final Logger logger = LoggerFactory.getLogger(BaseServer.class);

  private volatile Credentials credentials;  
  private final ServerMultiIds multyIds;   
  /**
   * Keys are built by buildAgentKey, so name "av" with version "1.2" is stored under "av_1.2".
   */
  private volatile Map<String, Agent> agents = new ConcurrentHashMap<String, Agent>();  
  private volatile List<Packaging.PackageMeta> packages = new CopyOnWriteArrayList<Packaging.PackageMeta>();
  private String macAddress;
  private volatile String vlinkVersion;
  /**
   * Is -1 until a status version is set.
   */
  private volatile Long statusVersion = -1L; 
  private volatile String vlinkLoaderVersion;
  private BaseVlinkStateType type;
  
  /**
   * Is looked up from the Spring container while the object is being constructed, so the container
   * must be ready before any server is created.
   */
  private EndpointServerService endpointServerService = 
		  SpringBeanContainer.getInstance().getEndpointServerService();
  
  private boolean powerOn;
  
  private OsProperties osProperties;

  public BaseServer(String coreId) {	  
    multyIds = new ServerMultiIds(coreId);
  } 
  
  public String getUuid() {
  	return getAllIds().getVmUuid();
  }

  public abstract void queuePatchingReadinessCommand(Long statusVersion, String vlinkId, String agentName,
			String agentVersion, Long checkInterval);
  
  public Long getStatusVersion() {
	  return statusVersion;
  }
  
  public BaseServer setStatusVersion(Long statusVersion) {
	  this.statusVersion = statusVersion;
	  return this;
  }
  
  @Override
  public Credentials getCredentials() {
    return credentials;
  }
  
  //return true if the credentials changed, otherwise false
  public boolean setCredentials(Credentials credentials){
        // Guava's Objects.equal handles nulls, so swapping null for null returns false and null
        // for a value returns true.
        boolean equalsCredentials= Objects.equal(this.credentials, credentials); 
        this.credentials=credentials;
        return !equalsCredentials;
  }

  public abstract boolean isDuringUpgradeConnector();

  public Map<String,Agent> getAgents() {
    return agents;
  }

  public void clearAllAgents(){
    agents.clear();
  }
  
  public List<Packaging.PackageMeta> getPackages() {
    return packages;
  }
  
  /**
   *Should always returns {@link Packaging.PackageMeta} that describes the package of the <code>vLink</code> 
   *@return the corresponding package that described the current vLInk, or null if not found
   **/
  public Packaging.PackageMeta getBranoviaPackage() {
      // The loop is skipped when the stripped version is blank, for example when no vLink version
      // is set, and the method then logs an error and returns null.
      Packaging.PackageMeta result = null;
      //strip all the non version value in the vLink version
      final String vlinkStrippedVersion = getVlinkVersion().replaceAll("[^\\d.]", "");
      //Verify that the stripped version of the vLink is not empty or null
      if (!StringUtils.isBlank(vlinkStrippedVersion)) {
          for (Packaging.PackageMeta p : getPackages()) {
              // The payload name is matched against "vlink" ignoring case, and the payload version
              // must equal the stripped version exactly. For example, "v2.3.1b" strips to "2.3.1".
              if (p.getId().getPayloadName().equalsIgnoreCase("vlink") &&
                      p.getId().getPayloadVersion().equals(vlinkStrippedVersion)) {
                  result = p;
                  break;
              }
          }
      }
      if (result == null) {
          logBranoviaNotFoundIllegalState(getVlinkVersion(), packages);
      }
      return result;
  }

  public void setPackages(List<Packaging.PackageMeta> packages) {
    // A null argument clears the current list in place rather than dropping it, so callers holding
    // the list see it empty.
    if(null == packages && null != this.packages){
      this.packages.clear();
      return;      
    }    
    this.packages = packages;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes only the vLink id, which matches equals. Because setVlinkId can change that id, a
    // server must not change its id while it sits in a hash-based collection.
    result = prime * result + ((getVlinkId() == null) ? 0 : getVlinkId().hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof BaseServer))
      return false;
    BaseServer other = (BaseServer) obj;
    if (getVlinkId() == null) {
      if (other.getVlinkId() != null)
        return false;
    } else if (!getVlinkId().equals(other.getVlinkId()))
      return false;
    return true;
  }
  
  /**
   * An agent with the same name and version as an existing one replaces it.
   */
  public void addAgent(Agent agent) {
    agents.put(buildAgentKey(agent.getName(), agent.getVersion()), agent);    
  }

    /**
     * Convert input agent name and version to agent-key.
     * @param agentName - agent name
     * @param agentVersion - agent version
     * @return agent-key
     */
  public static String buildAgentKey(String agentName, String agentVersion) {
      return agentName + '_' + agentVersion;
  }

  /**
   * Looks the agent up by the name and version of the given agent, so the result is the stored
   * instance, which may differ in state.
   */
  public Agent getAgent(Agent from) {
    return getAgent(from.getName(), from.getVersion());
  }

  public Agent getAgent(String name,String version) {
    return agents.get( buildAgentKey(name, version) );
  }
    
  @Override
  public List<String> getIps() {
	  // Makes a new service call each time; nothing is cached.
	  return endpointServerService.readIpsByCoreServerIdNotSecured(multyIds.getServerId());
  }
   
  public void setOsProperties(OsProperties osProperties) {
    // A null argument is ignored, so known properties are never wiped out by a missing report.
    if (osProperties == null) { 
      return; 
    }
    
    this.osProperties = osProperties;
  }
  
  @Override
  public OsProperties getOsProperties() {
    // Refreshes from the service whenever the cached value is missing or incomplete, and otherwise
    // returns the cached value.
    if (shouldUpdateOsProperties()) {
    	osProperties = endpointServerService.readOsPropertiesByCoreServerIdNotSecured(multyIds.getServerId());
    }
    return osProperties;
  }

  private boolean shouldUpdateOsProperties() {
    if (osProperties == null) {
      return true;
    }
    OsName osName = osProperties.getOsName();
    OsFamily osFamily = osProperties.getOsFamily();
    OsArchitecture osArchitecture = osProperties.getOsArchitecture();
    // Refreshes when the name, family or architecture is null or UNKNOWN, or when the OS name has
    // child names. The null check on the name comes before getChildren, so the call is never made
    // on null.
    return osName == OsName.UNKNOWN ||
            osName == null || !osName.getChildren().isEmpty() ||
            osFamily == OsFamily.UNKNOWN ||
            osArchitecture == OsArchitecture.UNKNOWN ||
            osFamily == null || osArchitecture == null;
  }
  
  public String getVlinkLoaderVersion() {
	  return vlinkLoaderVersion;
  }
  
  public void setVlinkLoaderVersion(String vlinkLoaderVersion) {
	  this.vlinkLoaderVersion = vlinkLoaderVersion;
  }
  
  /**
   * Finds the {@link Packaging.PackageMeta} matching the agent's name and its unique package name or version.
   * @param agent a valid entered {@link Agent}
   * @return <b>null</b> if the {@link Agent} param is null or don't corresponds to any {@link Packaging.PackageMeta}
   *         else, return the corresponding {@link Packaging.PackageMeta} object
   */
  public Packaging.PackageMeta getAgentPackageInfo(Agent agent) {
      Packaging.PackageMeta result = null;
      if (null != agent) {
          for (Packaging.PackageMeta p : getPackages()) {
              // Requires a case-insensitive name match plus either the same package unique name or
              // the same payload version. The first package in list order that matches wins.
              if (p.getId().getPayloadName().equalsIgnoreCase(agent.getName()) && (p.getId().getUniqueName().equals(agent.getPkgUName())|| p.getId().getPayloadVersion().equals(agent.getVersion()))) {
                  result = p;
                  break;
              }
          }
      }
      return result;
  }

  /**
   * Writes the server id in ServerMultiIds, which also changes the result of equals and hashCode.
   */
  public void setVlinkId(String vlinkId) {
	getAllIds().setServerId(vlinkId);
  }

  @Override
  public String getVlinkId() {
	  return getAllIds().getServerId();
  }
  
  @Override
  public String getVlinkVersion() {
    // Returns an empty string rather than null, which lets getBranoviaPackage strip it without a
    // null check.
    return vlinkVersion != null ? vlinkVersion : "";
  }

  public void setVlinkVersion(String vlinkVersion) {
    this.vlinkVersion = vlinkVersion;
  }
  
  public ServerMultiIds getAllIds() {
    return multyIds;
  }

  @Override
  public boolean isVMWareMachine() {
    return (BaseVlinkStateType.VMWARE == type);
  }

  @Override
public String getMacAddress() {
    return macAddress;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }  

  @Override
  public String toString() {
    return "BaseServer [multyIds=" + multyIds + ", macAddress=" + macAddress + ", statusConfigvlinkSelfCreatedGuid=]";
  }

	/**
	 * Logs an error message in case the BranoVia package couldn't be found,
	 * although it is apparently installed on the machine.
	 *
	 * @param vlinkVersion
	 * 			The BranoVia version
	 * @param packages
	 * 			The packages installed on the machine
	 */
	private void logBranoviaNotFoundIllegalState(String vlinkVersion, List<Packaging.PackageMeta> packages) {

		// The message is only built when error logging is enabled.
		if (logger.isErrorEnabled()) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("An illegal state was encountered - Couldn't find Branovia package on a machine Branovia is installed on.")
			.append("Current connector version: ").append(vlinkVersion).append('\n').append("Packages: ");

			for (Packaging.PackageMeta packageMeta : packages) {
				stringBuilder.append("Payload name: ").append(packageMeta.getId().getPayloadName())
				.append("Payload version: ").append(packageMeta.getId().getPayloadVersion())
				.append('\n');
			}
			logger.error(stringBuilder.toString());
		}
	}

  public void setType(BaseVlinkStateType type) { this.type = type; }
  public BaseVlinkStateType getType() { return this.type; }

  @Override
  public boolean isPowerOn() {
    return powerOn;
  }

  public void setPowerOn(boolean powerOn) {
    this.powerOn = powerOn;
  }
}
