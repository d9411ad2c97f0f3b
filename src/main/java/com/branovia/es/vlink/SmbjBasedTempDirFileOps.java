/*
 * Base for temp-directory file operations over SMBJ. It wraps a new SmbRemoteFileOps for the host
 * in WrappingTempDirFileOps with the given translator, and keeps the host and credentials for
 * subclasses.
 */
package com.branovia.es.vlink;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.TempDirFileOps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SmbjBasedTempDirFileOps extends WrappingTempDirFileOps implements TempDirFileOps {

  final static Logger logger = LoggerFactory.getLogger(SmbjBasedTempDirFileOps.class);

  private final AuthenticationContext authContext;
  private final String host;
  protected String logFileName;

  public SmbjBasedTempDirFileOps(String host, AuthenticationContext auth, ExceptionTranslator exceptionTranslator) {
    super(new SmbRemoteFileOps(host, auth), exceptionTranslator);
    this.host = host;
    this.authContext = auth;
  }

  protected AuthenticationContext getAuthContext() {
    return authContext;
  }

  protected String getHost() {
    return host;
  }

  /**
   * Always closes, so the SMB connection is never kept for reuse.
   */
  @Override
  public void closeIfNotReusing() {
    close();
  }
}
