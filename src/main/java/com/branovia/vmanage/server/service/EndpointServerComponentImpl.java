/*
 * Creates, looks up, updates, merges and deletes endpoint server records through the DAO and the
 * endpoint server service. Before a create, and only when merging is enabled, it looks for an
 * existing record to merge into. The lookups run in order: VMware instance UUID, AWS region plus
 * instance id, Active Directory GUID or DNS resolution, and finally hostname with IPs or MAC.
 * Creates, updates and deletes notify the optional runtime and client listeners and publish Spring
 * application events. Many update methods need a transaction that is already open (MANDATORY
 * propagation). A merge moves task items, deletes the source and flushes before it copies data
 * into the target.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.Strings;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.time.services.TimeService;
import com.branovia.dao.EndpointServerDao;
import com.branovia.event.EndpointCreateEvent;
import com.branovia.event.EndpointServerMergeEvent;
import com.branovia.event.PatchingReadinessChangeEvent;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.VLinkState;
import com.branovia.properties.BranoviaProperties;
import com.branovia.service.EndpointServerChangeListener;
import com.branovia.service.ModelChangeListener;
import com.branovia.utils.HostnameUtil;
import com.branovia.utils.network.DnsResolverUtil;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EndpointServerComponentImpl implements EndpointServerComponent {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private EndpointServerDao dao;
	
	/**
	 * Injected lazily, so the bean is resolved through a proxy on first use rather than at
	 * construction.
	 */
	@Autowired
	@Lazy
	private EndpointServerService endpointServerService;

	/**
	 * Optional; notifyClients checks it for null before each use.
	 */
	@Autowired(required=false)
	@Qualifier("EventGeneratorForClients")
	private ModelChangeListener changeListenerForClients;
	
	/**
	 * Optional; notifyRuntimeAbout and notifyDelete check it for null before each use.
	 */
	@Autowired(required=false)
	@Lazy
	private EndpointServerChangeListener changeListenerForRuntime;
	
	@Autowired
	private BranoviaProperties branoviaProperties;

	@Autowired
	private TimeService timeService;
	
	@Autowired
	private DnsResolverUtil resolverUtil;

	@Autowired
	private EndpointServerMergeUtil mergeUtil;
	
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    
    @Autowired
    private EndpointServerDeleteUtil deleteUtil;
    
    @Autowired
    private AgentTaskItemService agentTaskItemService;

	@Transactional(readOnly = true)
	@Override
	public EndpointServer getEndpointServer(long endpointServerId) {
		return dao.get(endpointServerId);
	}

	@Transactional(readOnly = true)
	@Override
	public EndpointServer getEndpointServerByCoreServerId(String coreId) {
		return endpointServerService.readByCoreServerIdNotSecured(coreId);
	}

	// this does not have permission check security
	@Transactional
	@Override
	public EndpointServer createWithoutPermissionCheck(EndpointServer endpointServer) {
		if (MachineType.STANDALONE.equals(endpointServer.getType())) {
			logger.info("New standalone machine added: "+endpointServer.getName());
		}
		// With the property off, every server is created directly and no merge lookup runs.
		if (branoviaProperties.shouldMergeEndpoints()) {
			// If merge functionality is enabled we first try to find an existing endpoint to merge into
			EndpointServer serverToMergeWith = findExistingServerToMergeWith(endpointServer);
			boolean haveServerToMergeWith = serverToMergeWith != null;
			boolean newServerHasConnector = (endpointServer.getVlinkVersion() != null);
			// Counts as standalone only when no discovery source is set.
			boolean fromStandalone = (MachineType.STANDALONE == endpointServer.getType() && endpointServer.getDiscoverySource() == null);
			boolean toAws = (serverToMergeWith != null && MachineType.AWS == serverToMergeWith.getType());
			// The branch order matters: a server without a connector is merged whatever its type,
			// so the second branch is only reached for servers with a vlink version. For example,
			// a standalone server with a connector and no discovery source, matched to an AWS
			// target, is merged; the same server matched to a VM target hits the warning and is
			// then created.
			if (haveServerToMergeWith && !newServerHasConnector) {
				logger.info("Merging connector-less server into server: {} => {}", endpointServer, serverToMergeWith);
				// In case we have an existing endpoint AND the new endpoint doesn't have a connector we simply drop it
				return merge(endpointServer, serverToMergeWith);
			} else if (haveServerToMergeWith && fromStandalone && toAws) {
				// Merge standalone into AWS
				logger.info("Merging standalone into AWS server: {} => {}", endpointServer, serverToMergeWith);
                return merge(endpointServer, serverToMergeWith);
            } else if (haveServerToMergeWith) {
				// Only logs; control falls through to doCreate, so a second record is created next
				// to the match.
				logger.warn(
					    "There is no support yet for merge of new server that has a connector into existing server, duplicate server may be created for: {} - {}",
					    serverToMergeWith.getCoreServerId(),
					    serverToMergeWith.getIps());
			}
		}

		// Reached when merging is off, no target was found, or a target was found but neither
		// merge case applied.
		return doCreate(endpointServer);
	}
	
    @Override
    public EndpointServer findExistingServerToMergeWith(EndpointServer endpointServer) {
        EndpointServer mergeTargetEndpoint = findMergeTargetByVmwareUuid(endpointServer);
        if (mergeTargetEndpoint == null) {
            mergeTargetEndpoint = findMergeTargetByAwsRegionAndInstanceId(endpointServer);
        } 
        if (mergeTargetEndpoint == null) {
            mergeTargetEndpoint = findForActiveDirectory(endpointServer);
        }
        if (mergeTargetEndpoint == null) {
            mergeTargetEndpoint = findExistingNonVm(endpointServer);
        }
        return mergeTargetEndpoint;
    }

	@Transactional(readOnly = true)
	@Override
	public EndpointServer findByMacAndHostname(String mac, String hostName) {
		List<EndpointServer> results = findAllByMacAndHostname(mac, hostName);
		// Null when the helper returned null (missing MAC or hostname) or found nothing; otherwise
		// the first match in service order.
		return (results != null && results.size() !=0) ? results.get(0) : null;
	}

	@Transactional(readOnly = true)
	@Override
	public EndpointServer findByIpsAndHostname(List<String> ipsToFind,	String hostName) {
		List<EndpointServer> results = findAllByIpsAndHostname(ipsToFind, hostName);
		return (results != null && results.size() !=0) ? results.get(0) : null;		
	}
	
	@Transactional(readOnly = true)
	@Override
	public EndpointServer findByHostname(String hostName) {
		List<EndpointServer> results = endpointServerService.findMatchByHostname(hostName);
		// No null check here, so the service must return a list, possibly empty.
		return results.size() == 0 ? null : results.get(0); 
	}
	
	private List<EndpointServer> findAllByMacAndHostname(String mac, String hostName) {
		// Returns null rather than an empty list; findByMacAndHostname handles that.
		if (mac == null || hostName == null) {
			return null;
		}
		// TODO: Add hostname filter to query so this isn't necessary here
		return endpointServerService.readByMacNotSecured(mac).stream()
		        .filter(ep -> matchHostName(hostName, ep.getHostName()))
		        .collect(Collectors.toList());
	}

	private List<EndpointServer> findAllByIpsAndHostname(List<String> ips,
			String hostName) {
		List<EndpointServer> results;
		if (hostName == null) {
				return null;
		}
		results = new LinkedList<>();
		// Ports are stripped before the query so "host:port" entries match stored bare IPs.
		List<String> ipsNoPort = truncatePort(ips);
		List<EndpointServer> candidates = endpointServerService.readByIpsNotSecured(ipsNoPort.toArray(new String[0]));
		for (EndpointServer candidate : candidates) {
			String candidateHostName = candidate.getHostName();
			if (matchHostName(hostName, candidateHostName)) {
			    results.add(candidate);
			}
		}
		return results;
	}
	
	private boolean matchHostName(String hostName,
			String candidateHostName) {
		return HostnameUtil.matchHostName(hostName, candidateHostName);
	}

    private EndpointServer findMergeTargetByVmwareUuid(EndpointServer endpointServer) {
        // Only VM-type servers that carry an instance UUID are looked up, and the query is scoped
        // to the server's discovery source.
        boolean isVmware = MachineType.VM.equals(endpointServer.getType());
        boolean hasInstanceUuid = endpointServer.getInstanceUuid() != null;
        if (isVmware && hasInstanceUuid) {
            return dao.findByUuid(endpointServer.getDiscoverySource(), endpointServer.getInstanceUuid());
        }
        return null;
    }
    
    private EndpointServer findMergeTargetByAwsRegionAndInstanceId(EndpointServer endpointServer) {
        // No machine type check: any server with both a non-empty AWS region and a non-empty
        // instance id is looked up.
        boolean hasAwsRegion = !Strings.isNullOrEmpty(endpointServer.getAwsRegion());
        boolean hasInstanceUuid = !Strings.isNullOrEmpty(endpointServer.getInstanceUuid());
        if (hasAwsRegion && hasInstanceUuid) {
            return dao.findByAwsRegionAndUuid(endpointServer.getAwsRegion(), endpointServer.getInstanceUuid());
        }
        return null;
    }

    private EndpointServer findForActiveDirectory(EndpointServer endpointServer) {
        EndpointServer candidate = null;
        String objectGuid = endpointServer.getActiveDirectoryObjectGuid();
        if (objectGuid != null) {
          // The DNS-based search below still runs when there is no GUID or the GUID has no match.
          candidate =  dao.findActiveDirectoryObjectGuid(objectGuid);
        }
        if (candidate == null) {
            candidate = findUsingHostnameResolving(endpointServer);
        }
        return candidate;
    }
    
    private EndpointServer findUsingHostnameResolving(EndpointServer endpointServer) {
        EndpointServer candidate;
        // Resolution goes in one of two directions. For a new AD-discovered server, its own names
        // are resolved and compared with the stored candidates' IPs. For any other server, the
        // names of stored AD servers are resolved and compared with the new server's IPs.
        if (isActiveDirectory(endpointServer)) {
            candidate = findUsingResolvingGivenActiveDirectoryEndpoint(endpointServer);
        } else {
            candidate = findUsingResolvingPersistedActiveDirectoryEndpoints(endpointServer);
        }
        return candidate;
    }

    private boolean isActiveDirectory(EndpointServer endpointServer) {
        return endpointServer.getDiscoverySource() != null && endpointServer.getDiscoverySource().getType() == DiscoverySourceType.AD; 
    }

    private EndpointServer findUsingResolvingGivenActiveDirectoryEndpoint(EndpointServer endpointServer) {
        EndpointServer candidate = null;
        // Candidates are stored servers whose hostname matches by prefix; DNS is only queried when
        // at least one exists.
        List<EndpointServer> candidates = fetchAllWithHostnamePrefix(endpointServer.getHostName());
        if (!candidates.isEmpty()) {
            Set<String> ips = resolverUtil.resolveAllIps(endpointServer.getHostName(), endpointServer.getDnsName());
            if (!CollectionUtils.isEmpty(ips)) {
                List<EndpointServer> sameIpAndHostname = candidates.stream().filter(endpointServer1 -> !CollectionUtils.isEmpty(endpointServer1.getIps()) &&
                        (endpointServer1.getIps().containsAll(ips) || ips.containsAll(endpointServer1.getIps()))).collect(Collectors.toList());
                if (!sameIpAndHostname.isEmpty()) {
                    candidate = sameIpAndHostname.get(0);
                }
            }
        }
        return candidate;
    }

    private EndpointServer findUsingResolvingPersistedActiveDirectoryEndpoints(EndpointServer endpointServer) {
        EndpointServer candidate = null;
        List<EndpointServer> candidates = fetchAllWithHostnamePrefix(endpointServer.getHostName());
        List<EndpointServer> activeDirectoryEndpoints = candidates.stream().filter(this::isActiveDirectory).collect(Collectors.toList());
        if (!activeDirectoryEndpoints.isEmpty()) {
           // Resolves DNS once for each AD candidate. There is no break, so when several
           // candidates match, the last one in the list is kept.
           for (EndpointServer server : activeDirectoryEndpoints) {
               Set<String> ips = resolverUtil.resolveAllIps(server.getHostName(), server.getDnsName());
               if (!CollectionUtils.isEmpty(endpointServer.getIps()) && !CollectionUtils.isEmpty(ips) && (ips.containsAll(endpointServer.getIps()) || endpointServer.getIps().containsAll(ips))) {
                   candidate = server;
               }
           }
        }
        return candidate;
    }
    
    private List<EndpointServer> fetchAllWithHostnamePrefix(String hostname) {
        if (hostname == null) {
            return Collections.emptyList();
        }
        // The list can hold the same server more than once when it matches several of the three
        // queries; the callers only pick a single candidate, so that is harmless.
        String prefix = HostnameUtil.getHostNamePrefix(hostname);
        List<EndpointServer> serverList = dao.findByHostNamePrefix(prefix + ".");
        // addAll needs the DAO to return a modifiable list.
        serverList.addAll(dao.findByHostName(hostname));
        serverList.addAll(dao.findByHostName(prefix));
        return serverList;
    }
	
	private EndpointServer findExistingNonVm(EndpointServer endpointServer) {
		EndpointServer candidate;
		String endpointServerDnsName = endpointServer.getHostName();
		// In hostname-only mode IPs and MAC are ignored; otherwise the IP-plus-hostname match is
		// tried before the MAC-plus-hostname match.
		if (branoviaProperties.getMergeEndpointsByHostnameOnly()) {
			candidate = findByHostname(endpointServerDnsName);
		} else {
			candidate = findByIpsAndHostname(endpointServer.getIps(), endpointServerDnsName);
			if (candidate == null) {
				candidate = findByMacAndHostname(endpointServer.getMacAddress(), endpointServerDnsName);
			}
		}
		// A hostname match is rejected only when both sides have non-empty, unequal instance
		// UUIDs; a missing UUID on either side still allows the match.
		if (candidate != null && !different(endpointServer.getInstanceUuid(),candidate.getInstanceUuid())) {
			return candidate;
		}
		return null;
	}
	
	private List<String> truncatePort(List<String> ipsToFind) {
		List<String> ipsNoPort = new ArrayList<>();
		for (String ip : ipsToFind) {
			if (ip.contains(":") && ip.indexOf(":") == ip.lastIndexOf(":")) {
				ipsNoPort.add(ip.substring(0, ip.indexOf(":")));
			} else {
				ipsNoPort.add(ip);
			}
		}
		return ipsNoPort;
	}

	private boolean different(String firstInstanceUuid,
			String secondInstanceUuid) {
		// True only when both values are non-empty and unequal; null or empty on either side
		// yields false.
		return ( (!Strings.isNullOrEmpty(firstInstanceUuid)) && (!Strings.isNullOrEmpty(secondInstanceUuid)) &&
				(!firstInstanceUuid.equals(secondInstanceUuid)) );
	}

	private EndpointServer doCreate(EndpointServer endpointServer) {
		if (Strings.isNullOrEmpty(endpointServer.getCoreServerId())) {
			// A fresh random UUID with "-CS" appended becomes the core id whenever the caller gave
			// none.
			endpointServer.setCoreServerId(UUID.randomUUID().toString() + "-CS");
		}
		if (endpointServer.getInitialDiscoveredTime() == null) {
			endpointServer.setInitialDiscoveredTime(new Date());
		}
		endpointServer.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
		// Persisting comes before the notifications: notifyClients sends nothing while the id is
		// null.
		dao.persist(endpointServer);
		notifyRuntimeAbout(endpointServer);
		notifyClients(RefreshEventDetails.RefreshDetailsEventType.ADDED, endpointServer);
        eventPublisher.publishEvent(new EndpointCreateEvent(this).setObject(endpointServer));        
        eventPublisher.publishEvent(new PatchingReadinessChangeEvent(this).setEndpointServer(endpointServer));
				
		return endpointServer;
	}

	@Transactional(propagation = Propagation.MANDATORY)
	@Override
	public EndpointServer updateFromRuntime(EndpointServer endpointServer) {
		EndpointServer result = dao.merge(endpointServer);
		// Notifies with the caller's object rather than the merged result, so the caller's id is
		// what clients receive; with a null id no event is sent.
		notifyClients(RefreshEventDetails.RefreshDetailsEventType.CHANGED, endpointServer);
		return result;
	}

	private void notifyClients(RefreshEventDetails.RefreshDetailsEventType eventType, EndpointServer result) {
		if (changeListenerForClients != null && result.getId() != null) {
			// One event carrying a single id; nothing is sent when the listener is absent or the
			// server has no id yet.
			changeListenerForClients.onModelChange(new EndpointServerRefreshDetailsEvent(eventType, new long[] { result.getId().longValue() }), 0);
		}
	}

	private void notifyRuntimeAbout(EndpointServer endpointServer) {
		if (changeListenerForRuntime != null) {
			changeListenerForRuntime.onEndpointServerAddedOrChanged(endpointServer);
		}
	}

	// this does not have permission check security
	@Transactional
	@Override
	public void deleteWithoutPermissionCheck(EndpointServer endpointServer) {
	    // Reloads by id so the delete works on the stored record; if no record is stored, the call
	    // does nothing.
	    EndpointServer endpointServerToDelete = dao.get(endpointServer.getId());
	    if (endpointServerToDelete != null) {
    	    // Running activities are terminated before the record itself is deleted.
    	    deleteUtil.delete(endpointServerToDelete);
    		dao.delete(endpointServerToDelete);
    		// Uses the caller's object, so its core id decides whether listeners are told.
    		notifyDelete(endpointServer);
	    }
	}

	private void notifyDelete(EndpointServer endpointServer) {
	    if (endpointServer.getCoreServerId() == null) {
	        return;
	    }
		// The client DELETED event is also inside this check, so without a runtime listener
		// clients receive no delete event either.
		if (changeListenerForRuntime != null) {
			changeListenerForRuntime.onEndpointServerRemoved(endpointServer.getCoreServerId());
			notifyClients(RefreshEventDetails.RefreshDetailsEventType.DELETED, endpointServer);
		}
	}
	
	@Transactional(propagation = Propagation.MANDATORY, readOnly = true)
	public EndpointServer getByCoreId(String coreId) {
		return dao.findByCoreServerId(coreId);
	}

	@Transactional(propagation = Propagation.MANDATORY)
	@Override
	public boolean updateVlinkStateAndStatusByCoreId(String coreId, VLinkState vLinkState, EndpointServerStatus status) {
		// True when either the vlink state or the status changed. The loaded object is changed
		// with no explicit save call, so the surrounding transaction must write it.
		boolean wasUpdated = false;
		EndpointServer endpoint = getByCoreId(coreId);
		if (endpoint != null) {
			if (endpoint.getVlinkState() != vLinkState) {
				endpoint.setVlinkState(vLinkState);
				endpoint.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
				EndpointVagent vlink = findVlinkInstallation(endpoint);
				if (vlink != null) {
					// Only CONNECTED and CONNECTOR_DOWN change the vlink installation's status;
					// any other state leaves it as it is.
					switch (vLinkState) {
					case CONNECTED:
						vlink.setStatus(EndpointVagentStatus.RUNNING);
						break;
					case CONNECTOR_DOWN:
						vlink.setStatus(EndpointVagentStatus.STOPPED);
						break;
					}
				}
				wasUpdated = true;
			}
			if (endpoint.getStatus() != status) {
				endpoint.setStatus(status);
				endpoint.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
				wasUpdated = true;
			}
		}
		return wasUpdated;
	}

	private EndpointVagent findVlinkInstallation(EndpointServer endpoint) {
		// Returns the first installation whose agent name equals "vlink", ignoring case, or null
		// when there is none.
		for (EndpointVagent vagent : endpoint.getAgentInstallations()) {
			if ("vlink".equalsIgnoreCase(vagent.getAgent().getName())) {
				return vagent;
			}
		}
		return null;
	}

	@Transactional(propagation = Propagation.MANDATORY)
    @Override
    public boolean updateProtocolInUseByCoreId(String coreId, String protocol) {
	    // True when the DAO reports at least one updated row; the same rule holds for the three
	    // update methods below.
	    return dao.updateProtocolInUseByCoreId(coreId, protocol) > 0;
	}

    @Transactional(propagation = Propagation.MANDATORY)
	@Override
	public boolean updateStatusByCoreId(String coreId, EndpointServerStatus status) {
	    return dao.updateStatusByCoreId(coreId, status) > 0;
	}
	
    @Transactional(propagation = Propagation.MANDATORY)
	@Override
	public boolean updatePowerStateByCoreId(String coreId, EndpointServerPowerState powerState) {
	    return dao.updatePowerStateByCoreId(coreId, powerState) > 0;
	}
	
    @Transactional(propagation = Propagation.MANDATORY)
	@Override
	public boolean updateEventLogIndexByCoreId(String coreId, Long index) {
	    return dao.updateEventLogIndexByCoreId(coreId, index) > 0;
	}

    @Transactional
	@Override
	public void updateIp(String coreId, String ip) {
		EndpointServer endpointServer = getByCoreId(coreId);
		if (endpointServer != null) {
			// Replaces the whole IP list with this single address. The runtime listener is told,
			// but clients get no refresh event.
			endpointServer.setIps(Collections.singletonList(ip));
			endpointServer.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
			notifyRuntimeAbout(endpointServer);
		} else {
			logger.warn("Couldn't find endpoint server with core-id {}", coreId);
		}
	}

	@Transactional(propagation = Propagation.MANDATORY, readOnly = true)
	@Override
	public EndpointServer getVm(MachineId machineId) {
		// Only the core server id of the MachineId is used; when it is null or empty the result is
		// null.
		if (!Strings.isNullOrEmpty(machineId.getCoreServerId())) {
			return dao.findByCoreServerId(machineId.getCoreServerId());
		}
		return null;
	}


	@Override
    @Transactional(propagation = Propagation.MANDATORY)
	public EndpointServer merge(EndpointServer mergeFromEndpointServer, EndpointServer mergeToEndpointServer) {
		// The target is reloaded by id, so it must already be persisted, and the caller's unsaved
		// field values on it are not used.
		EndpointServer mergeTo = dao.get((mergeToEndpointServer).getId());
		EndpointServer mergeFrom = mergeFromEndpointServer;
		// Captured before the delete; a new server coming from createWithoutPermissionCheck has no
		// id, so it is used as given.
		Long srcId = mergeFromEndpointServer.getId();
		if (srcId != null) {
			mergeFrom = dao.get(srcId);
			// Hibernate workaround: force Hibernate to Fetch tags right away
			mergeFrom.getTags().size();
		}
		// Publish this message before the actual data merge
		eventPublisher.publishEvent(new EndpointServerMergeEvent(this).setFromEndpointServer(mergeFrom).setToEndpointServer(mergeTo));
		// we want to move all task items to new server before merge
		agentTaskItemService.moveAgentTaskItemsToNewServer((mergeFrom), (mergeTo));
		// delete the merge-from server now, before the actual merge
		deleteNowIfExist(mergeFrom);

		// Copies data from the source object, which is already deleted in the database but still
		// held in memory, into the target.
		mergeUtil.merge(mergeFrom, mergeTo);
		// Saves the updated target through the endpoint server service.
		endpointServerService.update(mergeTo);		
		// Runs only for an unsaved source that was never deleted; it sends nothing if that source
		// has no core id.
		if (srcId == null || srcId == 0) {
			notifyDelete(mergeFrom);
		}
		return mergeTo;
	}
	
	private void deleteNowIfExist(EndpointServer passiveEndpointServer) {
    	// Only a persisted source (id neither null nor zero) is deleted.
    	Long passiveEndpointId = passiveEndpointServer.getId();
		if (passiveEndpointId != null && passiveEndpointId != 0) {
    		EndpointServer endpointServer = getEndpointServer(passiveEndpointId);
			deleteWithoutPermissionCheck(endpointServer);
			// The flush sends the delete to the database now instead of at commit, so it runs
			// before the merged target is saved.
			dao.flush();
    	}
    }
}
