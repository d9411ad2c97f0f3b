/*
 * Describes one agent tool for an endpoint. The wrapped Tool supplies the name and version, and
 * the other fields hold installation, status, package, custom config and drift data set by
 * callers. getFullName builds the display text that compareTo sorts by, while equals and hashCode
 * look only at the tool. duplicate copies just the tool-describing fields into a fresh agent.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.AgentStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.OsSupportInfo;
import com.branovia.vmanage.server.shared.Tool;

import java.io.Serializable;
import java.util.List;

public class CVAgent implements Serializable, IsSerializable, Comparable<CVAgent> {

  private static final long serialVersionUID = 7785004644173788258L;

  private Tool           tool;

  private String         label;

  private boolean        hasActiveInstallation;

  private boolean        hasQueuedInstallation;

  private boolean        stoppable;

  private EndpointVagentStatus status;

  private Long           installationId;

  private AgentStatus    agentStatus;

  private String         agentStatusMessage;

  private Long           packageId;

  private String         packageName;

  private CCustomConfig    customConfig;

  private List<OsSupportInfo> osSupportInfo;

  /**
   * Defaults to NOT_DRIFTED, so an agent never given a state, including a fresh duplicate, reports
   * no drift.
   */
  private DriftState     drift = DriftState.NOT_DRIFTED;

  private String         driftRepresentation;

  private boolean        agentlessSupported;

  public List<OsSupportInfo> getOsSupportInfo() {
    return osSupportInfo;
  }

  public void setOsSupportInfo( List<OsSupportInfo> osSupportInfo ) {
    this.osSupportInfo = osSupportInfo;
  }

  public Tool getTool() {
    return tool;
  }

  public void setTool( Tool tool ) {
    this.tool = tool;
  }

  /**
   * Delegates to tool, so tool must be set before this method or getVersion, getFullName,
   * getUniqueName or compareTo is called.
   */
  public String getName() {
    return tool.getName();
  }

  public String getLabel() {
    return label;
  }

  public void setLabel( String label ) {
    this.label = label;
  }

  public boolean isBranovia() {
    return "vlink".equals(getName());
  }

  public String getVersion() {
    return tool.getVersion();
  }

  /**
   * The special tool name yields the fixed prefix plus the version. Otherwise a non-empty label
   * wins, and failing that the name and version are joined by a space. E.g. name "agentx", version
   * "2.1" and no label give "agentx 2.1"; with label "Agent X" the result is "Agent X".
   */
  public String getFullName() {
    if (this.getName().equals("vlink")) {
      return "Branovia " + this.getVersion();
    } else {
      if (Strings.isNullOrEmpty(this.getLabel())) {
        return this.getName() + " " + this.getVersion();
      }
      return this.getLabel();
    }
  }

  /**
   * Joins name and version with a comma, e.g. "agentx,2.1"; the label never affects it.
   */
  public String getUniqueName() {
    return this.getName() + "," + this.getVersion();
  }


  public EndpointVagentStatus getStatus() {
    return status;
  }

  public void setStatus( EndpointVagentStatus status ) {
    this.status = status;
  }

  public Long getInstallationId() {
    return installationId;
  }

  public void setInstallationId( Long installationId ) {
    this.installationId = installationId;
  }

  public AgentStatus getAgentStatus() {
    return agentStatus;
  }

  public void setAgentStatus( AgentStatus agentStatus ) {
    this.agentStatus = agentStatus;
  }

  public String getAgentStatusMessage() {
    return agentStatusMessage;
  }

  public void setAgentStatusMessage( String agentStatusMessage ) {
    this.agentStatusMessage = agentStatusMessage;
  }

  public boolean hasActiveInstallation() {
    return hasActiveInstallation;
  }

  public void setHasActiveInstallation( boolean hasActiveInstallation ) {
    this.hasActiveInstallation = hasActiveInstallation;
  }

  public boolean hasQueuedInstallation() {
    return hasQueuedInstallation;
  }

  public void setHasQueuedInstallation( boolean hasQueuedInstallation ) {
    this.hasQueuedInstallation = hasQueuedInstallation;
  }

  public Long getPackageId() {
    return packageId;
  }

  public void setPackageId( Long packageId ) {
    this.packageId = packageId;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName( String packageName ) {
    this.packageName = packageName;
  }

  public CCustomConfig getCustomConfig() {
    return this.customConfig;
  }

  public void setCustomConfig( CCustomConfig customConfig ) {
    this.customConfig = customConfig;
  }

  public DriftState getDriftState() {
    return drift;
  }

  public void setDrift( DriftState drift ) {
    this.drift = drift;
  }

  public boolean isStoppable() {
    return stoppable;
  }

  public void setStoppable( boolean stoppable ) {
    this.stoppable = stoppable;
  }

  public boolean isAgentlessSupported() {
    return agentlessSupported;
  }

  /**
   * Always the inverse of isAgentlessSupported, since both read the one flag.
   */
  public boolean isAgentfullSupported() {
    return !agentlessSupported;
  }

  public void setAgentlessSupported( boolean agentlessSupported ) {
    this.agentlessSupported = agentlessSupported;
  }

  /**
   * Copies the tool, label, OS support list, and the stoppable and agentless flags. Status,
   * installation, package, custom config and drift fields start at their defaults. The tool and
   * the list are shared references, so a change made through one agent shows in the other, and the
   * copy equals the original.
   */
  public CVAgent duplicate() {
    CVAgent result = new CVAgent();
    result.setTool( tool );
    result.setLabel( label );
    result.setOsSupportInfo( getOsSupportInfo() );
    result.setStoppable( isStoppable() );
    result.setAgentlessSupported( isAgentlessSupported() );
    return result;
  }

  @Override
  public int hashCode() {
    // Only tool counts, matching equals: the result is 31 plus the tool's hash, or 31 when tool is
    // null.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((tool == null) ? 0 : tool.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj )
      return true;
    if ( obj == null )
      return false;
    if ( getClass() != obj.getClass() )
      return false;
    CVAgent other = (CVAgent) obj;
    if ( tool == null ) {
      if ( other.tool != null )
        return false;
    } else if ( !tool.equals( other.tool ) )
      return false;
    return true;
  }

  @Override
  public int compareTo( CVAgent o ) {
    return this.getFullName().compareTo( o.getFullName() );
  }

  /**
   * Builds a rule line and an exception-type line, adding an "Actually deployed" line only when
   * actuallyDeployed is non-null. E.g. ("r1", "missing", null) stores "Exception occurred to the
   * rule: r1\nException type: missing". A null rule or type appears as the text "null".
   */
  public void setDriftRepresentation( String ruleName, String exceptionType, String actuallyDeployed ) {

    StringBuilder msg = new StringBuilder();
    msg.append( "Exception occurred to the rule: " ).append( ruleName ).append( "\n" ).append( "Exception type: " )
        .append( exceptionType );
    if ( actuallyDeployed != null ) {
      msg.append( "\n" ).append( "Actually deployed: " ).append( actuallyDeployed );
    }
    driftRepresentation = msg.toString();
  }

  public String getDriftRepresentation(){
    return driftRepresentation;
  }

    @Override
    public String toString() {
        return "CVAgent{" +
            "agent=" + tool +
            '}';
    }
}
