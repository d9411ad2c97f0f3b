/*
 * Holds the relative URLs of the application's icons as string constants. Most are built from two
 * folder prefixes, and a few point straight into style/. Static methods build URLs for the
 * agentIcon service from a tool's name and, optionally, its version. The private constructor means
 * the class is only used through its static members.
 */
package com.branovia.vmanage.server.client.model.commons;

import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.shared.Tool;

/**
 * Registry of image resources in the application.
 *
 */
public class ImagesRegistry {

  /**
   * With no leading slash, the browser resolves this path against the page's base URL.
   */
  private static final String ICONS_PATH = "style/icons/" ;

  /**
   * The second icon folder; the agent status, log type and values selector icons are built from
   * this prefix.
   */
  private static final String ICONS_30_PATH = "style/icons30/" ;

  public static final String ICON_RED = ICONS_PATH + "red.png" ;

  public static final String ICON_AWS = ICONS_PATH + "icon_aws.png";

  public static final String ICON_AZURE = ICONS_PATH + "icon_azure.png";

  public static final String ICON_AD = ICONS_PATH + "icon_ad.png";

  public static final String ICON_VMWARE = ICONS_PATH + "icon_vmware.png";

  public static final String ICON_STANDALONE = ICONS_PATH + "icon_standalone.png";

  public static final String ICON_WSUS= ICONS_PATH + "icon_wsus_alt.png";

  /**
   * A generic task
   */
  public static final String AGENT_TASK = ICONS_PATH + "task.gif";

  public static final String AGENT_TASK_COMPLETED =  ICONS_PATH + "task_completed.png";

  public static final String AGENT_TASK_FAILED = ICONS_PATH + "task_failed.png";

  public static final String AGENT_TASK_CANCELLED = ICONS_PATH + "task_cancelled.png";

  /**
   * VCENTER_CONNECTION_STATUS_TESTING, LDAP_CONNECTION_STATUS_TESTING and IN_PROGRESS_2_GIF hold
   * the same path, so changing this constant alone does not change them.
   */
  public static final String AGENT_TASK_IN_PROGRESS = ICONS_PATH + "task_in_progress.gif";

  public static final String NATIVE_AGENT_ICON = ICONS_30_PATH + "unmanaged.png";

  public static final String AGENT_STOPPED_ICON = ICONS_30_PATH + "agent_stopped.png";

  public static final String AGENT_ERROR_ICON = ICONS_30_PATH + "agent_error.png";

  public static final String AGENT_ALERTED_ICON = ICONS_30_PATH + "alerted_agent.png";
  
  public static final String AGENT_AS_PACKAGE_ICON = ICONS_30_PATH + "agent_as_package.png";
  
  public static final String AGENT_NOT_COMPLIANCE_ICON = ICONS_30_PATH + "compliance_c.png";
  
  public static final String STATUS_AGENT_RUNNING = ICONS_30_PATH + "play.png";
  public static final String STATUS_AGENT_STOPPED_OR_FAILED = ICONS_30_PATH + "stop.png";
  public static final String STATUS_AGENT_AS_PACKAGE = ICONS_30_PATH + "status_as_package.png";
  
  /**
   * These paths use neither prefix and point straight at files under style/.
   */
  public static final String STATUS_VM_POWER_PROBLEM = "style/power.png";
  public static final String STATUS_VM_POWER_SUSPENDED = "style/suspended.png";

  // control panel icons  
  public static final String SERVER_STATUS_UNTESTED  = ICONS_PATH + "s_status_untested.png";
  public static final String SERVER_STATUS_AVAILABLE = ICONS_PATH + "s_status_available.png";
  public static final String SERVER_STATUS_NOT_AVAILABLE = ICONS_PATH + "s_status_not_available.png";
  public static final String SERVER_STATUS_CONNECTED = ICONS_PATH + "s_status_connected.png"; 
  public static final String SERVER_STATUS_DISCONNECTED = ICONS_PATH + "s_status_disconnected.png"; 
  public static final String SERVER_STATUS_CONNECTOR_DOWN = ICONS_PATH + "s_status_connector_down.png";
  public static final String SERVER_STATUS_INVALID_CREDENTIALS = ICONS_PATH + "s_status_invalid_credentials.png";
  
  public static final String SERVER_BLOCKED_BY_QUESTION = ICONS_PATH + "blocked_by_question.png"; 
  
  public static final String USER_DIRECTORY_ENABLED = "style/enabled.png";
  public static final String USER_DIRECTORY_DISABLED = "style/disabled.png";
  public static final String VCENTER_CONNECTION_STATUS_UNKNOWN = "style/statusUnknown.gif";  
  public static final String VCENTER_CONNECTION_STATUS_OK = "style/ok.png";
  public static final String VCENTER_CONNECTION_STATUS_ERROR = "style/bad.png";
  public static final String VCENTER_CONNECTION_STATUS_ALERT = "style/alert-icon.png";
  public static final String VCENTER_CONNECTION_STATUS_DEACTIVATED = "style/deactivated.png";
  public static final String VCENTER_CONNECTION_STATUS_TESTING  = ICONS_PATH + "task_in_progress.gif";
  public static final String LDAP_CONNECTION_STATUS_TESTING  = ICONS_PATH + "task_in_progress.gif";
  /**
   * Same file as ICON_RED; the two constants are defined separately.
   */
  public static final String LDAP_CONNECTION_STATUS_ERROR  = ICONS_PATH + "red.png";
  
  public static final String IN_PROGRESS_GIF  = ICONS_PATH + "in_progress.gif";
  public static final String IN_PROGRESS_2_GIF  = ICONS_PATH + "task_in_progress.gif";
  public static final String ICON_MOVE_DOTS  = ICONS_PATH + "move_dots.png";
  
  public static final String LOG_TYPE_INFO = ICONS_30_PATH + "info.png";
  public static final String LOG_TYPE_WARN = ICONS_30_PATH + "warning.png";
  public static final String LOG_TYPE_ERROR = ICONS_30_PATH + "error.png";
  public static final String LOG_TYPE_AUDIT = ICONS_30_PATH + "audit.png";

  public static final String LOADING = ICONS_PATH + "loading.gif";
  
  // values selector single widget
  public static final String VALUES_SELECTOR_ICON_20 = ICONS_30_PATH + "values_selector20.png";  
  
  //rules icons
  public static final String RULE_ENABLED = ICONS_PATH + "rule_enabled.png";
  public static final String RULE_DISABLED = ICONS_PATH + "rule_disabled.png";
  public static final String MGT_TOOL_EXPANDED = ICONS_PATH + "rule_expanded.png";
  public static final String MGT_TOOL_NOT_EXPANDED = ICONS_PATH + "rule_not_expanded.png";
  
  
  /**
   * Calls agent.getTool() directly, so a null agent throws a NullPointerException.
   */
  public static String getAgentVendor20Icon(final CVAgent agent) {
    return getAgentVendor20Icon(agent.getTool());
  }
  
  /**
   * Get the icon for the agent to display.
   * @param tool the agent's tool
   * @return the icon URL
   */
  public static String getAgentIcon(final Tool tool) {
    // Returns exactly the same URL as getAgentVendor20Icon(tool).
    return getAgentVendor20Icon(tool);
  }
  
  /**
   * Example: name agent and version 5 give services/agentIcon?name=agent&amp;version=5. A null
   * name or version appears as the text null, because string concatenation is used.
   */
  public static String getAgentVendor20Icon(final Tool tool) {
    // "&amp;" is an ampersand that is already HTML-escaped. It becomes "&" only when the string is
    // placed in HTML markup. Name and version are inserted as they are, without URL encoding, so
    // they must not contain characters that are special in a query string.
    return "services/agentIcon?name=" + tool.getName() + "&amp;version=" + tool.getVersion();
  }
  
  /**
   * Only the name parameter is sent, so no ampersand is needed. The name is inserted without URL
   * encoding.
   */
  public static String getToolIcon(final String toolName) {
    return "services/agentIcon?name=" + toolName;
  }  
  
  /**
   * Private so the class cannot be instantiated.
   */
  private ImagesRegistry() {
    
  }
  
}
