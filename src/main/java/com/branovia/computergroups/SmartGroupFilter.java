/*
 * Defines a fixed, static catalogue of endpoint filter definitions, each pairing a lookup key with
 * a message id for its display name, a read-only flag and the Java type its value takes. The
 * catalogue is filled once when the class loads and is then read through values(), which yields
 * every definition, and getFilter(key), which finds one by its exact key. getType() turns a
 * definition's message id into localized text through Messages on each call, so the text follows
 * whatever Messages resolves at that moment.
 */
package com.branovia.computergroups;

import com.branovia.core.localization.services.Messages;
import com.branovia.model.EndpointAttribute;
import com.branovia.model.Tag;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances can be created only inside this package, through the package-private constructor; the
 * ones built here are all held in filterMap.
 */
public class SmartGroupFilter {

  /**
   * Same string as the filterMap key the definition is stored under, and lookups go by it exactly,
   * so case and spelling must match as written, for example awsVirtualzation.
   */
  String key;
  String nameMessageId;
  boolean readOnly;
  /**
   * Class describing the filter's value: Enum, List, String, Long, Date, or a model type such as
   * Tag or EndpointAttribute; toString prints its simple name.
   */
  Class<?> dataType;

  //@formatter:off

  private static Map<String, SmartGroupFilter> filterMap = new HashMap<String, SmartGroupFilter>() {{
    // Built with double-brace initialization, an anonymous HashMap subclass whose instance block
    // runs these puts once when the class loads; each map key equals the key given to the
    // constructor, and a repeated key here would quietly replace the earlier entry.
    put("status", new SmartGroupFilter("status", "filters.status.name", true, Enum.class)
    );
    put("lastStatusCollected", new SmartGroupFilter("lastStatusCollected", "filters.last-status-collected.name", true, Enum.class));
    put("machineType", new SmartGroupFilter("machineType", "filters.type.name", false, Enum.class));
    put("protocolInUse", new SmartGroupFilter("protocolInUse", "filters.protocol-in-use.name", true, Enum.class));

    put("name", new SmartGroupFilter("name", "filters.name.name", false, List.class));
    put("ip", new SmartGroupFilter("ip", "filters.ip.name", false, List.class));
    put("cidr", new SmartGroupFilter("cidr", "filters.cidr.name", false, List.class));
    put("hostname", new SmartGroupFilter("hostname", "filters.hostname.name", false, List.class));
    put("osFullName", new SmartGroupFilter("osFullName", "filters.os.name.text", false, List.class)); //OS name
    put("tagName", new SmartGroupFilter("tagName", "filters.tags.name.text", false, List.class));
    put("awsRegion", new SmartGroupFilter("awsRegion", "filters.aws-region.name", false, List.class));
    put("awsZone", new SmartGroupFilter("awsZone", "filters.aws-availability-zone.name", false, List.class));
    put("clusterName", new SmartGroupFilter("clusterName", "filters.cluster.name", false, String.class));
    put("dataCenterName", new SmartGroupFilter("dataCenterName", "filters.datacenter.name", false, String.class));
    put("dnsname", new SmartGroupFilter("dnsname", "filters.dns-name.name", true, String.class));
    put("hostLabel", new SmartGroupFilter("hostLabel", "filters.vhost.name", true, String.class));
    put("vmxPath", new SmartGroupFilter("vmxPath", "filters.vmx-path.name", true, String.class));
    put("osName", new SmartGroupFilter("osName", "filters.os.name.enum", false, Enum.class));
    // Composite keys join two field names with a comma; "source,tagName" is a separate entry from
    // plain "tagName", so a lookup of "tagName" returns the List-typed definition, not the
    // Tag-typed one.
    put("source,tagName", new SmartGroupFilter("source,tagName", "filters.tags.name", false, Tag.class));
    put("attName,attValue", new SmartGroupFilter("attName,attValue", "filters.attr.name", true, EndpointAttribute.class));
    
    put("awsInstanceType", new SmartGroupFilter("awsInstanceType", "filters.aws-instance-type.name", false, Enum.class));
    put("awsPublicIpAddress", new SmartGroupFilter("awsPublicIpAddress", "filters.aws-public-ip-address.name", true, String.class));
    put("awsPublicDnsName", new SmartGroupFilter("awsPublicDnsName", "filters.aws-public-dns-name.name", true, String.class));
    put("awsVirtualzation", new SmartGroupFilter("awsVirtualzation", "filters.aws-virtualization.name", true, Enum.class));
    put("awsLaunchTime", new SmartGroupFilter("awsLaunchTime", "filters.aws-instance-launch-time.name", true, Enum.class));

    put("powerState", new SmartGroupFilter("powerState", "filters.power.name", true, Enum.class));
    put("toolsRunningStatus", new SmartGroupFilter("toolsRunningStatus", "filters.tools-status.name", true, Enum.class));
    put("toolsVersion", new SmartGroupFilter("toolsVersion", "filters.tools-version.name", true, String.class));
    put("instanceUuid", new SmartGroupFilter("instanceUuid", "filters.instance-uuid.name", true, String.class));
    put("coreid", new SmartGroupFilter("coreid", "filters.core-server-id.name", true, String.class));
    put("vlinkVersion", new SmartGroupFilter("vlinkVersion", "filters.branovia-version.name", true, String.class));

    put("discoverySource", new SmartGroupFilter("discoverySource", "filters.discovery-source.name", false, String.class));
    put("assignedAccount", new SmartGroupFilter("assignedAccount", "filters.assigned-account.name", true, String.class));
    put("initialDiscoveredTime", new SmartGroupFilter("initialDiscoveredTime", "filters.discovery-time.name", true, Date.class));
    put("vlinkStatus", new SmartGroupFilter("vlinkStatus", "filters.managed.name", true, Enum.class));

    put("cpuCount", new SmartGroupFilter("cpuCount", "filters.cpu-cores.name", true, Long.class));
    put("cpuUtilizationMedian", new SmartGroupFilter("cpuUtilizationMedian", "filters.cpu-percent.name", true, Long.class));
    put("memory", new SmartGroupFilter("memory", "filters.memory.name", true, Long.class));
    put("memoryUtilizationMedian", new SmartGroupFilter("memoryUtilizationMedian", "filters.memory-in-use.name", true, Long.class));
    put("storage", new SmartGroupFilter("storage", "filters.disc-space.name", true, Long.class));
    put("storageUtilization", new SmartGroupFilter("storageUtilization", "filters.disc-space-in-use.name", true, Long.class));
    put("agent", new SmartGroupFilter("agent", "filters.agents.name", true, String.class));
    put("packageName", new SmartGroupFilter("packageName", "filters.package-name.name", true, String.class));
    put("property", new SmartGroupFilter("property", "filters.property.name", true, String.class));
  }};
  //@formatter:on


  SmartGroupFilter(String key, String nameMessageId, boolean readOnly, Class<?> type) {
    this.key = key;
    this.nameMessageId = nameMessageId;
    this.readOnly = readOnly;
    this.dataType = type;
  }

  public String getKey() {
    return key;
  }

  public String getNameMessageId() {
    return nameMessageId;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public Class<?> getDataType() {
    return dataType;
  }

  /**
   * Returns the HashMap's live values view, so iteration order is not the order of the puts above,
   * and removing an element through the view removes it from the catalogue.
   */
  public static Collection<SmartGroupFilter> values() {
    return filterMap.values();
  }

  /**
   * Exact, case-sensitive lookup; an unknown or null key yields null rather than an exception, so
   * callers must check the result.
   */
  public static SmartGroupFilter getFilter(String key) {
    return filterMap.get(key);
  }

  /**
   * Resolves the display name on each call rather than caching it; for the "cpuCount" definition
   * it returns whatever Messages maps "filters.cpu-cores.name" to.
   */
  public String getType() {
    return Messages.message(getNameMessageId());
  }


  /**
   * Leaves out nameMessageId; for the cpuCount entry it yields SmartGroupFilter{key=cpuCount,
   * readOnly=true, dataType=Long}.
   */
  @Override
  public String toString() {
    return "SmartGroupFilter{" +
      "key=" + key +
      ", readOnly=" + readOnly +
      ", dataType=" + dataType.getSimpleName() +
      '}';
  }
}
