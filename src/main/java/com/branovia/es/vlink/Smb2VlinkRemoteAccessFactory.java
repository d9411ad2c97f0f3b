/*
 * Builds SMB2-based remote access for a server. The per-server Smb2VlinkRemoteAccess supplies a
 * callback that, for a destination host, first validates SMB connectivity. It then returns a
 * Smb2TempDirFileOps that uses this factory's single PsexecService.
 */
package com.branovia.es.vlink;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.TempDirFileOps;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.remote.RemoteAccessCallback;
import com.branovia.es.vlink.remote.SmbRemoteConnectionValidator;
import com.branovia.jpsexec3.PsexecService;

public class Smb2VlinkRemoteAccessFactory extends GenericVlinkRemoteAccessFactory implements VlinkRemoteAccessFactory {
  private final PsexecService psexecService;

  public Smb2VlinkRemoteAccessFactory(PsexecService psexecService) {
    super(InstallMethods.SMB2);
    this.psexecService = psexecService;
  }

  @Override
  protected VlinkRemoteAccess getRemoteAccess(ServerDriverData vm) {
    return new Smb2VlinkRemoteAccess (vm);
  }

  /**
   * This is a non-static inner class so that its callback can reach the enclosing factory's
   * psexecService.
   */
  public class Smb2VlinkRemoteAccess extends BaseSmbVlinkRemoteAccess {
    public Smb2VlinkRemoteAccess(ServerDriverData server) {
      super(server);
    }

    @Override
    protected RemoteAccessCallback<TempDirFileOps> getTempOpsCallback(AuthenticationContext auth) {
      return new RemoteAccessCallback<TempDirFileOps>() {
        public TempDirFileOps getRemoteAccess(String destination) throws CommandExecutionException {
          // Validation runs first. If it throws, the exception propagates and no file-ops object
          // is created.
          new SmbRemoteConnectionValidator(auth).validateConnection(destination);
          return new Smb2TempDirFileOps(destination, auth, psexecService);
        }
      };
    }
  }
}
