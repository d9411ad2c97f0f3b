/*
 * Wraps one connector status message and reads values out of its install, agents, files, package
 * manager, command and event log sections for the controller. Command statuses are picked by id
 * prefix and ordered by their current index, and findIndexLocation works out where in the event
 * log to resume reading. calculateEndpointStatusDigest hashes the sections that are present into
 * one SHA-256 value. The wrapped status may be null, and only the digest method checks for that;
 * every other getter dereferences it directly.
 */
package com.branovia.es.connector.channel;

import com.google.common.base.Strings;
import com.branovia.install.Installer;
import com.branovia.packaging.Packaging;
import com.branovia.vlink.VlinkProtocol;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * A simple responsibility wrapper around VlinkProtocol.Status
 * 
 * this class adds various convenience methods to let the controller access
 * the internals of a connector's status
 * 
 * 
 */
public class VlinkStatus {
	/**
	 * Null when built with the no-argument constructor, so only calculateEndpointStatusDigest may
	 * be called on such an instance.
	 */
	private final VlinkProtocol.Status status;
	/**
	 * True unless the three-argument constructor is given false; the one-argument constructor
	 * passes true.
	 */
	private final boolean fromConnector;
	/**
	 * Stays null until setStatusOrigin is called, and while it is null isOriginWeb returns false.
	 */
	private String origin;
	
	private static class CommandStatusComparator implements Comparator<VlinkProtocol.CommandStatus> {
		@Override
		public int compare(VlinkProtocol.CommandStatus o1, VlinkProtocol.CommandStatus o2) {
			// Sorts ascending by current command index, so a status with index 3 comes before one
			// with index 5 because 3 - 5 is negative.
			return (o1.getCommandId().getCmdIndex().getCurrent() - o2.getCommandId().getCmdIndex().getCurrent());
		}
	}
	
	/**
	 * Stateless, so a single static instance serves every sort.
	 */
	private static CommandStatusComparator commandComparator = new CommandStatusComparator();
	
	public VlinkStatus() {
		this(null);
	}

	public VlinkStatus(VlinkProtocol.Status st) {
		this(st, true);
	}
	
	public VlinkStatus(VlinkProtocol.Status st, boolean fromConnector) {
		this.status = st;
		this.fromConnector = fromConnector;
		origin = null;
	}

	public void setStatusOrigin(String origin){
		this.origin = origin;
	}
	
	public boolean isOriginWeb(){
		// Exact, case-sensitive match, so "web" does not count.
		return origin != null && origin.equals("WEB");
	}
	
	public boolean isFromConnector() {
		return fromConnector;
	}

	public long getSeqNumber() {
		return status.getSeqNumber();
	}

	public String getCoreServerUrl() {
		return status.getInstallStatus().getCurrentCfg().getCsClient().getStandaloneServiceUrl();
	}

	public String getVlinkGuid() {
		String vlinkGuid = status.getInstallStatus().getCurrentCfg().getCsClient().getVlinkGuid();
		// The config client's guid wins; the current vlink's guid is used only when that one is
		// null or empty.
		if (Strings.isNullOrEmpty(vlinkGuid)) {
			vlinkGuid = status.getInstallStatus().getCurrentVlink().getVlinkGuid();
		}

		return vlinkGuid;
	}

	public List<String> getCoreServerAddresses() {
		return status.getInstallStatus().getCurrentCfg().getCsClient().getCoreServerAddressList();
	}

	public String getVlinkVersion() {
    String vlinkVersion = status.getInstallStatus().getCurrentVlink()
        .getVlinkVersion();
    if (null == vlinkVersion) {
      return null;
    }
		// Replaces every occurrence of "vlink", so "vlink-2.1" becomes "connector-2.1".
		return vlinkVersion.replace("vlink", "connector");
	}

	public String getVlinkLoaderVersion() {
	  // Returns an empty string rather than null when the loader version field is not set.
	  if (!status.getInstallStatus().getCurrentVlink().hasLoaderVersion()) {
	    return "";
	  }
	  return status.getInstallStatus().getCurrentVlink().getLoaderVersion();
	}
	
	// TODO-d: to get rid of this - use the finer grained getters instead
	public Installer.VlinkLoaderConf getVlinkConfiguration() {
		return status.getInstallStatus().getCurrentVlink();
	}

	public String getConfigId() {
		return status.getInstallStatus().getCurrentCfg().getConfigid();
	}

	/**
	 * 
	 * 
	 * @return vlink mac address of the vlink-loader that has installed this vlink
	 */
  public String getMacAddress() {
    // Unlike the other install getters, this one returns null when the install status or the
    // current vlink is absent.
    if (!status.hasInstallStatus()) {
      return null;
    }
    if (!status.getInstallStatus().hasCurrentVlink()) {
      return null;
    }
    return status.getInstallStatus().getCurrentVlink().getMacAddress();
  }

  public VlinkProtocol.AgentsStatus getAgentsStatus() {
		return this.status.getAgentsStatus();
	}

	public VlinkProtocol.Status getStatusProto() {
		return status;
	}

	public VlinkProtocol.FileStatus getFilesStatus() {
		return status.getFiles();
	}

	/**
	 * Returns a new mutable list holding the matching command statuses in ascending current index;
	 * it is empty when nothing matches.
	 */
	public List<VlinkProtocol.CommandStatus> getCommandStatusForOperationId(String operationId) {
		List<VlinkProtocol.CommandStatus> list = new ArrayList<VlinkProtocol.CommandStatus>();

		for (VlinkProtocol.CommandStatus commandStatus : this.status.getCommandsStatus().getCommandStatusList()) {
			if (isSameCommandId(operationId, commandStatus.getCommandId().getId())) {
				list.add(commandStatus);
			}
		}

		return sortByCurrentIndex(list);
	}

	private boolean isSameCommandId(String operationId, String comandStatusId) {
		// The shorter id must be a prefix of the longer one, so "op1" matches "op1-a" in either
		// argument order, and ids of equal length must be identical.
		if (comandStatusId.length() >= operationId.length()) {
			return comandStatusId.startsWith(operationId);
		}
		return operationId.startsWith(comandStatusId);
	}

	private List<VlinkProtocol.CommandStatus> sortByCurrentIndex(List<VlinkProtocol.CommandStatus> list) {
		// Sorts the given list in place and returns that same list.
		Collections.sort(list, commandComparator);
		return list;
	}

  public List<Packaging.PackageMeta> getPackages() {
    ArrayList<Packaging.PackageMeta> ret = new ArrayList<Packaging.PackageMeta>();
    VlinkProtocol.PackageManagerStatus st = this.status.getPackageManagerStatus();
    // Keeps the package store's order, one meta per entry.
    for (Packaging.PackageEntry pkg : st.getPackageStore().getPackageCollection().getPackagesList()) {
      ret.add(pkg.getPackageMeta());
    }
    return ret;
  }
  

  public List<Packaging.PackageEntry> getPackageEntries() {
    VlinkProtocol.PackageManagerStatus st = this.status.getPackageManagerStatus();
    return st.getPackageStore().getPackageCollection().getPackagesList();
  }
  
  public Packaging.PackageMeta getBranoviaPackage() {
    Packaging.PackageMeta result = null;
    for(Packaging.PackageMeta packageMeta : getPackages()){
      // Returns the first package whose payload name is "vlink", or null when there is none.
      if ("vlink".equals(packageMeta.getId().getPayloadName())){
        result = packageMeta;
        break;
      }
    }
    
    return result;
  }

  public long getLastIndex() {
    int size = this.status.getEventLog().getMessageCount();
    // An empty event log yields -1, which is never a real message index.
    if(size > 0){
      return this.status.getEventLog().getMessage(this.status.getEventLog().getMessageCount() - 1).getMsgIndex();
    } else {
      return -1;
    }
  }

  /**
   * Expects at least one message in the event log, since it reads message 0 first. For example, if
   * message 0 has index 100 and there are 10 messages: a stored index of 104 gives position 5, 109
   * gives -1 (the next chunk is needed), and 95 or 0 gives 0 (read from the start).
   */
  public int findIndexLocation(long eventLogIndex) {
    long delta = eventLogIndex - this.status.getEventLog().getMessage(0).getMsgIndex();
    if (delta < 0 || didntReadAnyEventsAtAll(eventLogIndex)) {
      return readAllEventsFromStart();
    } else {
      delta++; // index found - return next one
      // would mean - need next chunk
      if (delta >= this.status.getEventLog().getMessageCount()) {
        return -1;
      }
      return (int) (delta);
    }
  }
  
  /**
   * vlink send message index 0 , even if nothing has been read from
   * eventLog at all, this is a special case so we need to account for that 
   * @param eventLogIndex index received from controller store
   */
  private boolean didntReadAnyEventsAtAll(long eventLogIndex) {
    return eventLogIndex == 0;
  }

  private int readAllEventsFromStart() {
    return 0;
  }

  /**
   * Each present section is fed to the digest in a fixed order, so two statuses with the same
   * sections give the same bytes. The event log adds only its last index, so a digest changes when
   * new messages arrive and not otherwise.
   */
  public byte[] calculateEndpointStatusDigest() {
    if (status == null) {
      return null;
    }
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 is required on every Java platform, so the checked exception is turned into an
      // unchecked one.
      throw new IllegalStateException(e);
    }
    if (status.hasAgentsStatus()) {
      md.update(status.getAgentsStatus().toByteArray());
    }
    if (status.hasInstallStatus()) {
      md.update(status.getInstallStatus().toByteArray());
    }
    if (status.hasPackageManagerStatus()) {
      md.update(status.getPackageManagerStatus().toByteArray());
    }
    if (status.hasEventLog()) {
      // The last index is written as decimal text, encoded with the platform default charset.
      md.update(String.valueOf(getLastIndex()).getBytes());
    }
    if (status.hasChannelDirPath()) {
      try {
        md.update(status.getChannelDirPath().getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is a charset every Java platform must support, so this branch is not expected to
        // run.
        throw new RuntimeException(e);
      }
    }
    if (status.hasStatusVersion()) {
      md.update(new Long(status.getStatusVersion()).byteValue()); // TODO: is this correct?
    }
    if (status.hasMachineState()){
      md.update(status.getMachineState().toByteArray());
    }
    if (status.hasDiscovery()){
      md.update(status.getDiscovery().toByteArray());
    }
    if (status.hasPatchingReadiness()) {
      md.update(status.getPatchingReadiness().toByteArray());
    }
    return md.digest();
  }
}
