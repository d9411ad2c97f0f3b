/*
 * Maps one ENDPOINT_SERVER row: a discovered machine with its names, addresses, OS, tools, cloud
 * and link fields, plus child agent, native agent and attribute sets and a many-to-many tag set.
 * Most setters compare the old and new value and, only when they differ, pass the property key and
 * the previous value to the inherited setChange before assigning, so rewriting the same value
 * reports nothing. The four collections are read and changed only through lazily built
 * ChangeAwareSetDelegator wrappers, each created with the same property keys. Every change to the
 * comma-joined ip text also rebuilds the ServerBinIp child list from it. Helper methods derive
 * display names, a machine id, the push account types and a combined health check from the stored
 * fields.
 */
package com.branovia.model;

import com.google.common.base.Strings;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.listeners.EndpointServerEntityListener;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.IsLoggable;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.VmToolsRunningStatus;
import com.branovia.model.shared.VmToolsStatus;
import com.branovia.model.shared.rest.RestIdentifiable;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.utils.Ip2BinConverter;
import com.branovia.utils.changeaware.ChangeAwareSetDelegator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ids come from ENDPOINT_SERVER_SEQ with an allocation size of 500, so ids are taken in blocks and
 * gaps between consecutive rows are to be expected.
 */
@Entity
@EntityListeners(value = EndpointServerEntityListener.class)
@Table(name = "ENDPOINT_SERVER")
@SequenceGenerator(name = "ENDPOINT_SERVER_SEQ", allocationSize = 500)
public class EndpointServer extends ChangeAwareEntity implements RestIdentifiable, IsLoggable {
    private static final Logger log = LoggerFactory.getLogger(EndpointServer.class);

    /**
     * Separator for the ip column and also, through getVlinkFlagsAsList and setVlinkFlagsFromList,
     * for the vlink flags column.
     */
    public static final String IP_SEPARATOR = ",";

    /**
     * Keys handed to setChange by the tracking setters and to the set wrappers. Each value equals
     * the Java field it tracks, even where the constant's name differs, as BRANOVIA_VERSION_PROP
     * does for vlinkVersion and MACHINE_TYPE_PROP does for type.
     */
    public static final String DISCOVERY_SOURCE_PROP = "discoverySource";
    public static final String NAME_PROP = "name";
    public static final String HOST_NAME_PROP = "hostName";
    public static final String DNS_NAME_PROP = "dnsName";
    public static final String LAST_STATUS_COLLECTED_PROP = "lastStatusCollected";
    public static final String IP_PROP = "ip";
    public static final String CREDENTIALS_PROP = "credentials";
    public static final String POWER_STATE_PROP = "powerState";
    public static final String GUEST_OS_FULL_NAME_PROP = "guestOSFullName";
    public static final String TOOLS_STATUS_PROP = "toolsStatus";
    public static final String TOOLS_RUNNING_STATUS_PROP = "toolsRunningStatus";
    public static final String TOOLS_VERSION_PROP = "toolsVersion";
    public static final String INSTANCE_UUID_PROP = "instanceUuid";
    public static final String CORE_SERVER_ID_PROP = "coreServerId";
    public static final String MACHINE_TYPE_PROP = "type";
    public static final String AGENTS_PROP = "agentInstallations";
    public static final String NATIVE_AGENTS_PROP = "nativeAgentInstallations";
    public static final String TAGS_PROP = "tags";
    public static final String PROTOCOL_IN_USE_PROP = "protocolInUse";
    public static final String BRANOVIA_VERSION_PROP = "vlinkVersion";
    public static final String AWS_PUBLIC_DNS_NAME_PROP = "awsPublicDnsName";
    public static final String AWS_PUBLIC_IP_ADDRESS_PROP = "awsPublicIpAddress";
    public static final String AWS_REGION_PROP = "awsRegion";
    public static final String AWS_ZONE_PROP = "awsZone";
    public static final String AWS_VIRTUALIZATION_PROP = "awsVirtualzation";
    public static final String AWS_INSTANCE_TYPE_PROP = "awsInstanceType";
    public static final String AWS_LAUNCH_TIME_PROP = "awsLaunchTime";
    public static final String DISCOVERY_TIME_PROP = "initialDiscoveredTime";
    public static final String DATACENTER_PROP = "dataCenterName";
    public static final String CLUSTER_PROP = "clusterName";


    public static final String VMX_PATH_PROP = "vmxPath";

    public static final String HOST_LABEL_PROP = "hostLabel";


    public static final String VLINK_STATUS_PROP = "vlinkStatus";
    public static final String VLINK_STATE_PROP = "vlinkState";

    public static final String SERVER_STATUS_PROP = "status";
    public static final String LAST_TASK_ITEM_PROP = "lastTaskItem";

    public static final String ATTRIBUTES_PROP = "attributes";
  
    private static final long serialVersionUID = 8953119295139956679L;

    /**
     * Transient wrappers, created on first use by the private getChangeAware* helpers at the end
     * of the class. They are not persisted, so an entity loaded from the database starts with null
     * here and builds them around the loaded sets on first access.
     */
    @Transient
    private ChangeAwareSetDelegator<EndpointVagent> agentInstallationsChangeAware;

    @Transient
    private ChangeAwareSetDelegator<EndpointNativeAgent> nativeAgentInstallationsChangeAware;

    @Transient
    private ChangeAwareSetDelegator<Tag> tagListChangeAware;
    
    @Transient
    private ChangeAwareSetDelegator<EndpointAttribute> attributesChangeAware;

    @Id
    @GeneratedValue(generator = "ENDPOINT_SERVER_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DISCOVERY_SOURCE_ID")
    private DiscoverySource discoverySource;

    @Column(name = "NAME", unique = true)
    private String name;

    @Column(name = "HOSTNAME")
    private String hostName;

    @Column(name = "DNSNAME")
    private String dnsName;

    @Column(name = "ESXHOSTNAME")
    private String esxHostName;

    @Column(name = "HOST_VERSION")
    private String hostVersion;

    @Column(name = "VMXNAME")
    private String vmxPath;

    /**
     * No default is assigned in this class and the column is NOT NULL, so a status must be set
     * before the row is inserted.
     */
    @Column(name = "STATUS", nullable = false)
    @Enumerated(EnumType.STRING)
    private EndpointServerStatus status;

    @Column(name = "LAST_STATUS_COLLECTED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastStatusCollected;

    /**
     * -1 stands for no status number yet; setLastStatusNum maps a null argument back to this same
     * value.
     */
    @Column(name = "LAST_STATUS_NUM")
    private Long lastStatusNum = -1L;

    @Column(name = "LAST_STATUS_NUM_COLLECTED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastStatusNumCollected;

    @Column(name = "IP")
    private String ip;

    /**
     * Derived from ip by setBinIps and has no public setter. With orphanRemoval, entries cleared
     * from this list are deleted from their table.
     */
    @OneToMany(mappedBy = "endpointServer", orphanRemoval = true, cascade = CascadeType.ALL)
    private List<ServerBinIp> binIps;

    @Column(name = "REFVALUE")
    private String refValue;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "CREDENTIALS_ID")
    private Credentials credentials;

    /**
     * Like status, this has no default in the class while the column is NOT NULL, so it must be
     * set before insert.
     */
    @Column(name = "POWER_STATE", nullable = false)
    @Enumerated(EnumType.STRING)
    private EndpointServerPowerState powerState;

    @Column(name = "HOST_LABEL")
    private String hostLabel;

    @Column(name = "GUEST_OS")
    private String guestOS;

    @Column(name = "GUEST_OS_FULLNAME")
    private String guestOSFullName;

    /**
     * The three OS fields start as UNKNOWN so their NOT NULL columns hold a value even when
     * discovery never fills them.
     */
    @Column(name = "OS_NAME", nullable = false)
    @Enumerated(EnumType.STRING)
    private OsName osName = OsName.UNKNOWN;

    @Column(name = "OS_FAMILY", nullable = false, length = 15)
    @Enumerated(EnumType.STRING)
    private OsFamily osFamily = OsFamily.UNKNOWN;

    @Column(name = "OS_ARCHITECTURE", nullable = false, length = 15)
    @Enumerated(EnumType.STRING)
    private OsArchitecture osArchitecture = OsArchitecture.UNKNOWN;

    @Column(name = "TOOLS_STATUS")
    @Enumerated(EnumType.STRING)
    private VmToolsStatus toolsStatus;

    @Column(name = "TOOLS_RUNNING_STATUS")
    @Enumerated(EnumType.STRING)
    private VmToolsRunningStatus toolsRunningStatus;

    @Column(name = "TOOLS_VERSION")
    private String toolsVersion;

    @Column(name = "INSTANCE_UUID")
    private String instanceUuid;

    @Column(name = "CORE_SERVER_ID")
    private String coreServerId;

    @Column(name = "MACHINE_TYPE")
    @Enumerated(EnumType.STRING)
    private MachineType type;

    /**
     * Reached only through getChangeAwareAgentsList. Orphan removal deletes agents that leave this
     * set.
     */
    @OneToMany(mappedBy = "endpointServer", orphanRemoval = true, cascade = CascadeType.ALL)
    private Set<EndpointVagent> agentInstallations = new HashSet<>();

    @Column(name = "PROPERTIES")
    private String properties;

    /**
     * Join-table mapping without cascade, so removing a tag from the set removes only the join
     * row, not the tag. The set is held in the second-level cache with a read-write strategy.
     */
    @ManyToMany
    @JoinTable(name = "ENDPOINT_SERVER_TAG", joinColumns = @JoinColumn(name = "ENDPOINT_SERVER_ID"),
            inverseJoinColumns = @JoinColumn(name = "TAG_ID"))
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private Set<Tag> tags = new HashSet<>();

    @Column(name = "VLINK_STATUS")
    @Enumerated(EnumType.STRING)
    private VLinkStatus vlinkStatus;

    @Column(name = "VLINK_STATE")
    @Enumerated(EnumType.STRING)
    private VLinkState vlinkState;

    @Column(name = "VLINK_VERSION")
    private String vlinkVersion;

    @Column(name = "VLINK_FLAGS")
    private String vlinkFlags;

    @Column(name = "PROTOCOL_IN_USE")
    private String protocolInUse;

    @Column(name = "AZURE_RESOURCE_GROUP")
    private String azureResourceGroup;

    @Column(name = "AZURE_LOCATION")
    private String azureLocation;


    @Column(name = "AWS_PUBLIC_DNS_NAME")
    private String awsPublicDnsName;

    @Column(name = "AWS_PUBLIC_IP_ADDRESS")
    private String awsPublicIpAddress;

    @Column(name = "AWS_REGION")
    private String awsRegion;

    @Column(name = "AWS_ACCOUNT_ID")
    private String awsAccountId;

    @Column(name = "AWS_INSTANCE_TYPE")
    private String awsInstanceType;

    @Column(name = "AWS_VIRTUALIZATION")
    private String awsVirtualzation;

    /**
     * The embedded SecureString keeps its encryptedContent in the AWS_WINDOWS_ADMIN_PWD column.
     */
    @Embedded
    @AttributeOverride(name = "encryptedContent", column = @Column(name = "AWS_WINDOWS_ADMIN_PWD"))
    private SecureString awsWindowsAdminPassword;

    @Column(name = "AWS_WINDOWS_ADMIN_RAW_PWD")
    private String awsWindowsAdminRawPassword;

    @Column(name = "AWS_WINDOWS_ADMIN_PWD_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date awsWindowsAdminPasswordLastModified;

    @Column(name = "AWS_LAUNCH_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date awsLaunchTime;

    @Column(name = "AWS_ZONE")
    private String awsZone;


    @Column(name = "CHANNEL_DIR")
    private String channelDir;

    @Column(name = "VLINK_LOADER_VER")
    private String vlinkLoaderVersion;

    @Column(name = "CORE_SERVER_URL")
    private String coreServerUrl;

    @Column(name = "MAC_ADDRESS")
    private String macAddress;

    @Column(name = "CONNECTOR_GUID")
    private String connectorGuid;

    @Column(name = "CONNECTOR_TOKEN")
    private String connectorToken;

    @Column(name = "EVENT_LOG_INDEX")
    private Long eventLogIndex;

    /**
     * With NotFoundAction.IGNORE, a LAST_TASK_ITEM_ID that points at a missing row loads as null
     * instead of failing the load.
     */
    @OneToOne
    @JoinColumn(name = "LAST_TASK_ITEM_ID")
    @NotFound(action = NotFoundAction.IGNORE)
    private AgentTaskItem lastTaskItem;

    @Column(name = "INITIAL_DISCOVERY_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date initialDiscoveredTime;

    /**
     * A primitive, so it starts at 0 and can never be null.
     */
    @Column(name = "TOOLS_OVERVIEW_LAST_UPDATED")
    private long toolsOverviewLastUpdated;

    @Column(name = "DATACENTER")
    private String dataCenterName;

    @Column(name = "CLUSTER")
    private String clusterName;

    /**
     * Loaded lazily. Persist and remove cascade to it, and orphan removal deletes the previous
     * HardwareState once this reference is replaced or cleared.
     */
    @OneToOne(fetch = FetchType.LAZY,
            cascade = {CascadeType.PERSIST, CascadeType.REMOVE},
            orphanRemoval = true
    )
    @JoinColumn(name = "HARDWARE_STATE_ID")
    private HardwareState hardwareState;

    @OneToMany(mappedBy = "endpointServer", orphanRemoval = true, cascade = CascadeType.ALL)
    private Set<EndpointNativeAgent> nativeAgentInstallations = new HashSet<>();

    @Column(name = "DISCOVERY_FILE_VERSION")
    private String discoveryFileVersion;

    @Column(name = "AD_OBJECT_GUID")
    private String activeDirectoryObjectGuid;

    /**
     * Starts at 0 so that incrementDependencyChangeCounter can unbox it on a new entity.
     */
    @Column(name = "COMPONENT_CHANGED_CNT")
    private Long componentChangedCnt = 0L;

    @OneToMany(mappedBy = "endpointServer", orphanRemoval = true, cascade = CascadeType.ALL)
    private Set<EndpointAttribute> attributes = new HashSet<>();


    @Override
    public String toRestIdentifier() {
        // String concatenation turns a null id into the text "null" before the entity has been
        // given an id.
        return "" + getId();
    }

    /**
     * Builds one log line that compares tag names before and after a change. A null previous
     * collection prints as "null" and an empty one as nothing. For example, method "update" with
     * previous tags a and b and current tag c gives "***TAGS*** update ep=EndpointServer [id=5,
     * name=host1], prevTags=a,b, curTags=c". Names appear in the sets' iteration order.
     */
    public static String getTagLogString(final String method, final EndpointServer ep, final Collection<Tag> previousTags) {
        String pTags;
        if (previousTags != null) {
            pTags = previousTags.stream().map(Tag::getName).collect(Collectors.joining(","));
        } else {
            pTags = "null";
        }

        String cTags;
        // getTags goes through the tag wrapper, so the current names are read from the wrapped
        // set.
        if (ep.getTags() != null) {
            cTags = ep.getTags().stream().map(Tag::getName).collect(Collectors.joining(","));
        } else {
            cTags = "null";
        }

        return "***TAGS*** " + method + " ep=" + ep + ", prevTags=" + pTags + ", curTags=" + cTags;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DiscoverySource getDiscoverySource() {
        return discoverySource;
    }

    public void setDiscoverySource(DiscoverySource discoverySource) {
        // The change pattern used by the tracked setters: the old value is passed to setChange
        // first and then overwritten, and equal values, including null to null, skip both steps.
        if (!Objects.equals(this.discoverySource, discoverySource)) {
            setChange(DISCOVERY_SOURCE_PROP, this.discoverySource);
            this.discoverySource = discoverySource;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (!Objects.equals(this.name, name)) {
            setChange(NAME_PROP, this.name);
            this.name = name;
        }
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        if (!Objects.equals(this.hostName, hostName)) {
            setChange(HOST_NAME_PROP, this.hostName);
            this.hostName = hostName;
        }
    }

    public String getDnsName() {
        return dnsName;
    }

    public void setDnsName(String dnsName) {
        if (!Objects.equals(this.dnsName, dnsName)) {
            setChange(DNS_NAME_PROP, this.dnsName);
            this.dnsName = dnsName;
        }
    }

    /**
     * Unlike getObjectDescription, an empty dnsName is returned as it is. Only a null dnsName
     * falls back to name.
     */
    public String getDnsNameOrVmName () {
        String dnsName =  getDnsName();
        String name = getName();
        return dnsName != null ? dnsName : name;
    }

    public String getEsxHostName() {
        return esxHostName;
    }

    /**
     * Plain assignment with no setChange call. The same holds for the other untracked setters such
     * as hostVersion, guestOS, the OS fields and the Azure fields.
     */
    public void setEsxHostName(String esxHostName) {
        this.esxHostName = esxHostName;
    }

    public String getHostVersion() {
        return hostVersion;
    }

    public void setHostVersion(String hostVersion) {
        this.hostVersion = hostVersion;
    }

    public String getVmxPath() {
        return vmxPath;
    }

    public void setVmxPath(String vmxPath) {
        if (!Objects.equals(this.vmxPath, vmxPath)) {
            setChange(VMX_PATH_PROP, this.vmxPath);
            this.vmxPath = vmxPath;
        }
    }

    public EndpointServerStatus getStatus() {
        return status;
    }

    public void setStatus(EndpointServerStatus status) {
        if (!Objects.equals(this.status, status)) {
            setChange(SERVER_STATUS_PROP, this.status);
            this.status = status;
        }
    }

    public Date getLastStatusCollected() {
        return lastStatusCollected;
    }

    public void setLastStatusCollected(Date lastStatusCollected) {
        if (!Objects.equals(this.lastStatusCollected, lastStatusCollected)) {
            //only set the collected date, no change is recorded
            this.lastStatusCollected = lastStatusCollected;
        }
    }

    public Long getLastStatusNum() {
        return lastStatusNum;
    }

    /**
     * Null is stored as -1, the same as the field's starting value, so getLastStatusNum does not
     * return null after this call. Returns this so calls can be chained.
     */
    public EndpointServer setLastStatusNum(Long lastStatusNum) {
        this.lastStatusNum = lastStatusNum == null ? -1L : lastStatusNum;
        return this;
    }

    public Date getLastStatusNumCollected() {
        return lastStatusNumCollected;
    }

    public EndpointServer setLastStatusNumCollected(Date lastStatusNumCollected) {
        this.lastStatusNumCollected = lastStatusNumCollected;
        return this;
    }

    /**
     * The text is stored exactly as given, untrimmed, while setBinIps converts the trimmed pieces.
     * The binary list is rebuilt only when the text actually differs from the current value.
     */
    public void setIp(final String commaDelimiterIps) {
        if (!Objects.equals(ip, commaDelimiterIps)) {
            setChange(IP_PROP, ip);
            this.ip = commaDelimiterIps;

            // keep the binary form of the addresses in sync
            setBinIps(commaDelimiterIps);
        }
    }

    private void setBinIps(String commaDelimiterIps) {
        // A null value clears the existing list but keeps the list instance.
        if (commaDelimiterIps == null) {
            if (CollectionUtils.isNotEmpty(binIps)) {
                binIps.clear();
            }

            return;
        }

        Ip2BinConverter converter = new Ip2BinConverter();

        try {
            // The whole new list is built before the existing one is touched, so the conversion
            // runs to completion or throws before anything is cleared.
            List<ServerBinIp> binIps = Stream.of(commaDelimiterIps.split(IP_SEPARATOR))
                    .map(String::trim)
                    .map(converter::ip2bin)
                    .map(singleIp -> new ServerBinIp().setEndpointServer(this).setBinIp(singleIp))
                    .collect(Collectors.toList());

            // The existing list is refilled instead of replaced, so the instance mapped with
            // orphanRemoval stays in place and its cleared entries are deleted. A new list is
            // assigned only when none exists yet, as on a new entity.
            if (CollectionUtils.isNotEmpty(this.binIps)) {
                this.binIps.clear();
            }

            if (this.binIps == null) {
                this.binIps = binIps;
            } else {
                this.binIps.addAll(binIps);
            }
        } catch (NumberFormatException e) {
            log.error(String.format("Error while parsing ips: %s", ip), e);

            if (CollectionUtils.isNotEmpty(this.binIps)) {
                this.binIps.clear();
            }
        }
    }

    /**
     * Splits on commas without trimming. StringUtils.split skips empty pieces, so "a,,b" gives [a,
     * b]. The result is a fixed-size list, and a null or blank ip gives an immutable empty list.
     */
    public List<String> getIps() {
        if (StringUtils.isBlank(ip)) {
            return Collections.emptyList();
        }

        return Arrays.asList(StringUtils.split(ip, IP_SEPARATOR));
    }

    /**
     * A null or empty list clears the column to null, never to an empty string. ["a", "b"] is
     * joined to "a,b" and passed to setIp, so the binary list follows.
     */
    public void setIps(final List<String> ips) {
        if (CollectionUtils.isNotEmpty(ips)) {
            setIp(StringUtils.join(ips, IP_SEPARATOR));
        } else {
            setIp(null);
        }
    }

    public String getRefValue() {
        return refValue;
    }

    public void setRefValue(final String refValue) {
        this.refValue = refValue;
    }


    /**
     * Returns the wrapper rather than the mapped set, so changes made by callers go through it.
     */
    public Set<EndpointVagent> getAgentInstallations() {
         return getChangeAwareAgentsList();
    }

    /**
     * Makes the wrapped set equal to the argument while keeping the same set object. Adding first
     * and then retaining gives, for a current set {a, b} and an argument {b, c}: after addAll {a,
     * b, c}, after retainAll {b, c}. The reference check skips the work when the caller passes
     * back the very wrapper returned by the getter.
     */
    public void setAgentInstallations(final Set<EndpointVagent> agentInstallations) {
        if (this.agentInstallationsChangeAware != agentInstallations) {
            ChangeAwareSetDelegator<EndpointVagent> changeAwareAgentsList = getChangeAwareAgentsList();
            changeAwareAgentsList.addAll(agentInstallations);
            changeAwareAgentsList.retainAll(agentInstallations);
        }
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        // Compares with the inherited isSameIdentifiable instead of Objects.equals, unlike most
        // setters here.
        if (!isSameIdentifiable(this.credentials, credentials)) {
            setChange(CREDENTIALS_PROP, this.credentials);
            this.credentials = credentials;
        }
    }

    public EndpointServerPowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(EndpointServerPowerState powerState) {
        if (!Objects.equals(this.powerState, powerState)) {
            setChange(POWER_STATE_PROP, this.powerState);
            this.powerState = powerState;
            //set vlink state to 'not connected' if power state is off
            if (EndpointServerPowerState.OFF.equals(powerState)) {
                setVlinkState(VLinkState.NOT_CONNECTED);
            }
        }
    }

    public String getHostLabel() {
        return hostLabel;
    }

    public void setHostLabel(String hostLabel) {
        if (!Objects.equals(this.hostLabel, hostLabel)) {
            setChange(HOST_LABEL_PROP, this.hostLabel);
            this.hostLabel = hostLabel;
        }
    }

    public String getGuestOS() {
        return guestOS;
    }

    public void setGuestOS(String guestOS) {
        this.guestOS = guestOS;
    }

    public String getGuestOSFullName() {
        return guestOSFullName;
    }

    public void setGuestOSFullName(String guestOSFullName) {
        if (!Objects.equals(this.guestOSFullName, guestOSFullName)) {
            setChange(GUEST_OS_FULL_NAME_PROP, this.guestOSFullName);
            this.guestOSFullName = guestOSFullName;
        }
    }

    public VmToolsStatus getToolsStatus() {
        return toolsStatus;
    }

    public void setToolsStatus(VmToolsStatus toolsStatus) {
        if (!Objects.equals(this.toolsStatus, toolsStatus)) {
            setChange(TOOLS_STATUS_PROP, this.toolsStatus);
            this.toolsStatus = toolsStatus;
        }
    }

    public OsName getOsName() {
        return osName;
    }

    public void setOsName(OsName osName) {
        this.osName = osName;
    }

    public OsFamily getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(OsFamily osFamily) {
        this.osFamily = osFamily;
    }

    public OsArchitecture getOsArchitecture() {
        return osArchitecture;
    }

    public void setOsArchitecture(OsArchitecture osArchitecture) {
        this.osArchitecture = osArchitecture;
    }

    public VmToolsRunningStatus getToolsRunningStatus() {
        return toolsRunningStatus;
    }

    public void setToolsRunningStatus(VmToolsRunningStatus toolsRunningStatus) {
        if (!Objects.equals(this.toolsRunningStatus, toolsRunningStatus)) {
            setChange(TOOLS_RUNNING_STATUS_PROP, this.toolsRunningStatus);
            this.toolsRunningStatus = toolsRunningStatus;
        }
    }

    public String getToolsVersion() {
        return toolsVersion;
    }

    public void setToolsVersion(String toolsVersion) {
        if (!Objects.equals(this.toolsVersion, toolsVersion)) {
            setChange(TOOLS_VERSION_PROP, this.toolsVersion);
            this.toolsVersion = toolsVersion;
        }
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        if (!Objects.equals(this.instanceUuid, instanceUuid)) {
            setChange(INSTANCE_UUID_PROP, this.instanceUuid);
            this.instanceUuid = instanceUuid;
        }
    }

    public String getCoreServerId() {
        return coreServerId;
    }

    public void setCoreServerId(String coreServerId) {
        if (!Objects.equals(this.coreServerId, coreServerId)) {
            setChange(CORE_SERVER_ID_PROP, this.coreServerId);
            this.coreServerId = coreServerId;
        }
    }

    /**
     * Returns the first 8 characters when the id has 9 or more. For example, "abcdef0123" (10
     * characters) gives "abcdef01", while an id of 8 characters or fewer is returned whole.
     */
    public String getCoreServerShortId() {
        if (this.coreServerId == null) {
            return null;
        }

        if (this.coreServerId.length() >= 9) {
            return this.coreServerId.substring(0, 8);
        } else {
            return this.coreServerId;
        }
    }

    public MachineType getType() {
        return type;
    }

    public void setType(final MachineType type) {
        if (!Objects.equals(this.type, type)) {
            setChange(MACHINE_TYPE_PROP, this.type);
            this.type = type;
        }
    }

    public Set<Tag> getTags() {
        return getChangeAwareTagsList();
    }

    /**
     * The same add-then-retain update as setAgentInstallations, applied to the tag wrapper.
     */
    public void setTags(Set<Tag> tags) {
        if (this.tagListChangeAware != tags) {
            ChangeAwareSetDelegator<Tag> changeAwareTagsList = getChangeAwareTagsList();
            changeAwareTagsList.addAll(tags);
            changeAwareTagsList.retainAll(tags);
        }
    }

    /**
     * attachTag and removeTag both go through getTags, so they change the set through the wrapper.
     */
    public void attachTag(Tag tag) {
        getTags().add(tag);
    }

    public void removeTag(Tag tag) {
        getTags().remove(tag);
    }


    public VLinkStatus getVlinkStatus() {
        return vlinkStatus;
    }

    public void setVlinkStatus(VLinkStatus vlinkStatus) {
        if (!Objects.equals(this.vlinkStatus, vlinkStatus)) {
            setChange(VLINK_STATUS_PROP, this.vlinkStatus);
            this.vlinkStatus = vlinkStatus;
        }
    }

    public VLinkState getVlinkState() {
        return vlinkState;
    }

    public void setVlinkState(VLinkState vlinkState) {
        if (!Objects.equals(this.vlinkState, vlinkState)) {
            setChange(VLINK_STATE_PROP, this.vlinkState);
            this.vlinkState = vlinkState;
        }
    }

    public String getVlinkVersion() {
        return vlinkVersion;
    }

    public void setVlinkVersion(String vlinkVersion) {
        if (!Objects.equals(this.vlinkVersion, vlinkVersion)) {
            setChange(BRANOVIA_VERSION_PROP, this.vlinkVersion);
            this.vlinkVersion = vlinkVersion;
        }
    }

    public String getProtocolInUse() {
        return protocolInUse;
    }

    public void setProtocolInUse(String protocolInUse) {
        if (!Objects.equals(this.protocolInUse, protocolInUse)) {
            setChange(PROTOCOL_IN_USE_PROP, this.protocolInUse);
            this.protocolInUse = protocolInUse;
        }
    }

    public String getAzureResourceGroup() {
        return azureResourceGroup;
    }

    public void setAzureResourceGroup(String azureResourceGroup) {
        this.azureResourceGroup = azureResourceGroup;
    }

    public String getAzureLocation() {
        return azureLocation;
    }

    public void setAzureLocation(String azureLocation) {
        this.azureLocation = azureLocation;
    }

    public String getAwsRegion() {
        return awsRegion;
    }

    public String getAwsAccountId() {
        return awsAccountId;
    }

    public void setAwsAccountId(String awsAccountId) {
        this.awsAccountId = awsAccountId;
    }

    public void setAwsRegion(String awsRegion) {
        if (!Objects.equals(this.awsRegion, awsRegion)) {
            setChange(AWS_REGION_PROP, this.awsRegion);
            this.awsRegion = awsRegion;
        }
    }

    public String getAwsZone() {
        return awsZone;
    }

    public void setAwsZone(String awsZone) {
        if (!Objects.equals(this.awsZone, awsZone)) {
            setChange(AWS_ZONE_PROP, this.awsZone);
            this.awsZone = awsZone;
        }
    }

    public String getAwsPublicDnsName() {
        return awsPublicDnsName;
    }

    public void setAwsPublicDnsName(String awsPublicDnsName) {
        if (!Objects.equals(this.awsPublicDnsName, awsPublicDnsName)) {
            setChange(AWS_PUBLIC_DNS_NAME_PROP, this.awsPublicDnsName);
            this.awsPublicDnsName = awsPublicDnsName;
        }
    }

    public String getAwsPublicIpAddress() {
        return awsPublicIpAddress;
    }

    public void setAwsPublicIpAddress(String awsPublicIpAddress) {
        if (!Objects.equals(this.awsPublicIpAddress, awsPublicIpAddress)) {
            setChange(AWS_PUBLIC_IP_ADDRESS_PROP, this.awsPublicIpAddress);
            this.awsPublicIpAddress = awsPublicIpAddress;
        }
    }

    public String getAwsInstanceType() {
        return awsInstanceType;
    }

    public void setAwsInstanceType(String awsInstanceType) {
        if (!Objects.equals(this.awsInstanceType, awsInstanceType)) {
            setChange(AWS_INSTANCE_TYPE_PROP, this.awsInstanceType);
            this.awsInstanceType = awsInstanceType;
        }
    }

    public SecureString getAwsWindowsAdminPassword() {
        return awsWindowsAdminPassword;
    }

    public void setAwsWindowsAdminPassword(SecureString awsWindowsAdminPassword) {
        this.awsWindowsAdminPassword = awsWindowsAdminPassword;
    }

    public String getAwsWindowsAdminRawPassword() {
        return awsWindowsAdminRawPassword;
    }

    public void setAwsWindowsAdminRawPassword(String awsWindowsAdminRawPassword) {
        this.awsWindowsAdminRawPassword = awsWindowsAdminRawPassword;
    }

    public Date getAwsWindowsAdminPasswordLastModified() {
        return awsWindowsAdminPasswordLastModified;
    }

    public void setAwsWindowsAdminPasswordLastModified(Date awsWindowsAdminPasswordLastModified) {
        this.awsWindowsAdminPasswordLastModified = awsWindowsAdminPasswordLastModified;
    }

    public String getAwsVirtualzation() {
        return awsVirtualzation;
    }

    public void setAwsVirtualzation(String awsVirtualzation) {
        if (!Objects.equals(this.awsVirtualzation, awsVirtualzation)) {
            setChange(AWS_VIRTUALIZATION_PROP, this.awsVirtualzation);
            this.awsVirtualzation = awsVirtualzation;
        }
    }

    public Date getAwsLaunchTime() {
        return awsLaunchTime;
    }

    public void setAwsLaunchTime(Date awsLaunchTime) {
        if (!Objects.equals(this.awsLaunchTime, awsLaunchTime)) {
            setChange(AWS_LAUNCH_TIME_PROP, this.awsLaunchTime);
            this.awsLaunchTime = awsLaunchTime;
        }
    }

    public Date getInitialDiscoveredTime() {
        return initialDiscoveredTime;
    }

    public void setInitialDiscoveredTime(Date initialDiscoveredTime) {
        if (!Objects.equals(this.initialDiscoveredTime, initialDiscoveredTime)) {
            setChange(DISCOVERY_TIME_PROP, this.initialDiscoveredTime);
            this.initialDiscoveredTime = initialDiscoveredTime;
        }
    }

    /**
     * The center part is the discovery source's name, or null when no source is set. It is
     * combined with instanceUuid and coreServerId.
     */
    public MachineId getMachineId() {
        String center = null;
        if (getDiscoverySource() != null) {
            center = getDiscoverySource().getName();
        }
        return MachineId.create(instanceUuid, center, coreServerId);
    }


    /**
     * Decides which push account types fit the machine. Windows is tested first, then AIX, Mac and
     * Solaris through the osName group checks, and anything else, including an UNKNOWN osName,
     * falls through to LINUX.
     */
    public PushAccountType[] getSupportedPushAccountTypes() {
        String win = "win";
        String darwin = "darwin";

        // Either guestOS or guestOSFullName may mark the machine as Windows. A case-insensitive
        // match on "win" counts only without "darwin", because "darwin" itself contains "win". For
        // example, "Darwin 64-bit" is not Windows. The null checks come first because both helpers
        // call toLowerCase.
        boolean windows = (getGuestOS()!= null && isGuestOsContains(win) && !isGuestOsContains(darwin)) ||
                ((getGuestOSFullName()!= null && isGuestOSFullNameContains(win) && !isGuestOSFullNameContains(darwin)));

        // An AWS machine running Windows gets two types, WINDOWS followed by AWS_WINDOWS_ADMIN.
        if (windows && MachineType.AWS.equals(type)) {
            return new PushAccountType[] {PushAccountType.WINDOWS, PushAccountType.AWS_WINDOWS_ADMIN};
        } else if (windows) {
            return new PushAccountType[] { PushAccountType.WINDOWS };
        } else if (getOsName().isOfOsType(OsName.ALL_AIX)) {
            return new PushAccountType[] { PushAccountType.AIX };
        } else if (getOsName().isOfOsType(OsName.ALL_MAC)) {
            return new PushAccountType[] { PushAccountType.MAC };
        } else if (getOsName().isOfOsType(OsName.ALL_SOLARIS)) {
            return new PushAccountType[] { PushAccountType.SOLARIS };
        }

        return new PushAccountType[] { PushAccountType.LINUX };
    }

    /**
     * The callers run this only after they have checked that guestOSFullName is not null.
     */
    private boolean isGuestOSFullNameContains(String name) {
        return getGuestOSFullName().toLowerCase().contains(name);
    }

    private boolean isGuestOsContains(String name) {
        return getGuestOS().toLowerCase().contains(name);
    }

    /**
     * Uses getObjectDescription, so the output can read "name=null" when the server has no dns
     * name, name or ip.
     */
    public String toString() {
        return "EndpointServer [id=" + id + ", name=" + getObjectDescription() + "]";
    }

    @Override
    public String getObjectDescription() {
        String name = getDnsName();

        if (Strings.isNullOrEmpty(name)) {
            name = getName();
        }

        if (Strings.isNullOrEmpty(name) && CollectionUtils.isNotEmpty(getIps())) {
            name = getIps().toString();
        }

        return name;
    }

    public String getChannelDir() {
        return channelDir;
    }

    public void setChannelDir(final String validChannelDir) {
        this.channelDir = validChannelDir;
    }

    public String getVlinkLoaderVersion() {
        return vlinkLoaderVersion;
    }

    public void setVlinkLoaderVersion(final String version) {
        this.vlinkLoaderVersion = version;
    }

    public String getCoreServerUrl() {
        return coreServerUrl;
    }

    public void setCoreServerUrl(String coreServerUrl) {
        this.coreServerUrl = coreServerUrl;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }

    public String getConnectorGuid() {
        return connectorGuid;
    }

    public void setConnectorGuid(String connectorGuid) {
        this.connectorGuid = connectorGuid;
    }

    public String getConnectorToken() {
        return connectorToken;
    }

    public void setConnectorToken(String connectorToken) {
        this.connectorToken = connectorToken;
    }

    public Long getEventLogIndex() {
        return eventLogIndex;
    }

    public void setEventLogIndex(Long eventLogIndex) {
        this.eventLogIndex = eventLogIndex;
    }

    public AgentTaskItem getLastTaskItem() {
        return lastTaskItem;
    }

    public void setLastTaskItem(AgentTaskItem lastTaskItem) {
        if (!isSameIdentifiable(this.lastTaskItem, lastTaskItem)) {
            setChange(LAST_TASK_ITEM_PROP, this.lastTaskItem);
            this.lastTaskItem = lastTaskItem;
        }
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public long getToolsOverviewLastUpdated() {
        return toolsOverviewLastUpdated;
    }

    public void setToolsOverviewLastUpdated(long toolsOverviewLastUpdated) {
        this.toolsOverviewLastUpdated = toolsOverviewLastUpdated;
    }

    public String getVlinkFlags() {
        return vlinkFlags;
    }

    /**
     * Returns the value just assigned rather than this, and calls no setChange.
     */
    public String setVlinkFlags(final String vlinkFlags) {
        return this.vlinkFlags = vlinkFlags;
    }

    /**
     * Split the same way as getIps, with empty pieces skipped and no trimming.
     */
    public List<String> getVlinkFlagsAsList() {
        if (StringUtils.isBlank(vlinkFlags)) {
            return Collections.emptyList();
        }

        return Arrays.asList(StringUtils.split(vlinkFlags, IP_SEPARATOR));
    }

    /**
     * An empty or null list stores null. So ["x", "y"] is stored as "x,y" and read back as [x, y],
     * and an empty list reads back as an empty list.
     */
    public void setVlinkFlagsFromList(final List<String> vlinkFlags) {
        if (CollectionUtils.isNotEmpty(vlinkFlags)) {
            this.vlinkFlags = StringUtils.join(vlinkFlags, IP_SEPARATOR);
        } else {
            this.vlinkFlags = null;
        }
    }

    public String getDataCenterName() {
        return dataCenterName;
    }

    public void setDataCenterName(String dataCenterName) {
        if (!Objects.equals(this.dataCenterName, dataCenterName)) {
            setChange(DATACENTER_PROP, this.dataCenterName);
            this.dataCenterName = dataCenterName;
        }
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        if (!Objects.equals(this.clusterName, clusterName)) {
            setChange(CLUSTER_PROP, this.clusterName);
            this.clusterName = clusterName;
        }
    }

    public HardwareState getHardwareState() {
        return hardwareState;
    }

    /**
     * Plain assignment that returns this for chaining; no change is reported.
     */
    public EndpointServer setHardwareState(HardwareState hardwareState) {
        this.hardwareState = hardwareState;
        return this;
    }

    public Set<EndpointNativeAgent> getNativeAgentInstallations() {
        return getChangeAwareNativeAgentsList();
    }

    public void setNativeAgentInstallations(final Set<EndpointNativeAgent> nativeAgentInstallations) {
        if (this.nativeAgentInstallationsChangeAware != nativeAgentInstallations) {
            ChangeAwareSetDelegator<EndpointNativeAgent> changeAwareNativeAgentsList = getChangeAwareNativeAgentsList();
            changeAwareNativeAgentsList.addAll(nativeAgentInstallations);
            changeAwareNativeAgentsList.retainAll(nativeAgentInstallations);
        }
    }

    public String getDiscoveryFileVersion() {
        return discoveryFileVersion;
    }

    public EndpointServer setDiscoveryFileVersion(String discoveryFileVersion) {
        this.discoveryFileVersion = discoveryFileVersion;
        return this;
    }

    public String getActiveDirectoryObjectGuid() {
        return activeDirectoryObjectGuid;
    }

    public void setActiveDirectoryObjectGuid(String activeDirectoryObjectGuid) {
        this.activeDirectoryObjectGuid = activeDirectoryObjectGuid;
    }

    /**
     * Does nothing when an attribute with an equal name and value is already present. Otherwise
     * the value returned by attribute.setEndpointServer(this) is added through the wrapper, so the
     * child carries its back-reference before it joins the set.
     */
    public EndpointServer addAttribute (EndpointAttribute attribute) {
      if (!hasAttribute(attribute)) {
          getChangeAwareAttributeSet().add (attribute.setEndpointServer(this));
      }
      return this;
    }

    /**
     * Searches the mapped set directly and matches on equal name and value, not on the attribute's
     * own equality.
     */
    public boolean hasAttribute (EndpointAttribute attribute) {
      return attributes.stream().filter(att -> att.getName ().equals (attribute.getName ()) && 
            att.getValue().equals (attribute.getValue())).findFirst ().isPresent ();
    }

    /**
     * Every stored attribute whose name and value match is collected into a list first and then
     * removed in one removeAll through the wrapper, so the stream never iterates the set while it
     * changes. When nothing matches, an empty list is passed and nothing is removed.
     */
    public EndpointServer removeAttribute (EndpointAttribute attribute) {
      
      getChangeAwareAttributeSet().removeAll (
        attributes.stream().
        filter(att -> att.getName().equals (attribute.getName()) && 
                  att.getValue().equals (attribute.getValue())).
        collect(Collectors.toList()));
      return this;
    }
  
    public Long getComponentChangedCnt() {
        return componentChangedCnt;
    }

    /**
     * incrementDependencyChangeCounter unboxes this value, so it must be non-null before that
     * method is called.
     */
    public void setComponentChangedCnt(Long componentChangedCnt) {
        this.componentChangedCnt = componentChangedCnt;

    }

    /**
     * True only when all four checks hold at once: status OK, link CONNECTED, link INSTALLED and
     * power ON. A null in any of these fields makes the result false.
     */
    public boolean isOkPoweredAndConnected() {
        return EndpointServerStatus.OK == getStatus() && VLinkState.CONNECTED == getVlinkState()
                && VLinkStatus.INSTALLED == getVlinkStatus() && EndpointServerPowerState.ON == getPowerState();
    }

    /**
     * Increments the counter in place without calling setChange.
     */
    public void incrementDependencyChangeCounter() {
        componentChangedCnt++;
    }

  
    /**
     * Creates the wrapper once per instance around the mapped set, giving it the property key and
     * this entity. Every later call returns the same wrapper, so all callers share it. The three
     * helpers below follow the same pattern for native agents, tags and attributes.
     */
    private ChangeAwareSetDelegator<EndpointVagent> getChangeAwareAgentsList() {
        if (agentInstallationsChangeAware == null) {
            agentInstallationsChangeAware = new ChangeAwareSetDelegator<>(AGENTS_PROP, this, agentInstallations);
        }
        return agentInstallationsChangeAware;
    }

    private ChangeAwareSetDelegator<EndpointNativeAgent> getChangeAwareNativeAgentsList() {
        if (nativeAgentInstallationsChangeAware == null) {
            nativeAgentInstallationsChangeAware = new ChangeAwareSetDelegator<>(NATIVE_AGENTS_PROP, this, nativeAgentInstallations);
        }
        return nativeAgentInstallationsChangeAware;
    }

    private ChangeAwareSetDelegator<Tag> getChangeAwareTagsList() {
        if (tagListChangeAware == null) {
            tagListChangeAware = new ChangeAwareSetDelegator<>(TAGS_PROP, this, tags);
        }
        return tagListChangeAware;
    }
  
    private ChangeAwareSetDelegator<EndpointAttribute> getChangeAwareAttributeSet() {
        if (attributesChangeAware == null) {
            attributesChangeAware = new ChangeAwareSetDelegator<>(ATTRIBUTES_PROP, this, attributes);
        }
        return attributesChangeAware;
    }
    
}
