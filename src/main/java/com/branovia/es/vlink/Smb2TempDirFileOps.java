/*
 * Copies a local executable into the remote temp directory over SMB, then runs it synchronously
 * through the injected PsexecService. The psexec request is built from the same host and SMB
 * credentials used for the copy. Exceptions go through Smb2ExceptionTranslator, so psexec failures
 * and SMB failures share one mapping.
 */
package com.branovia.es.vlink;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.TempDirFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.jpsexec3.PsexecRequest;
import com.branovia.jpsexec3.PsexecService;

import java.io.File;
import java.io.IOException;

public class Smb2TempDirFileOps extends SmbjBasedTempDirFileOps implements TempDirFileOps {
  private static final ExceptionTranslator EXCEPTION_TRANSLATOR = new Smb2ExceptionTranslator();
  private final PsexecService psexecService;

  public Smb2TempDirFileOps(String host, AuthenticationContext auth, PsexecService psexecService) {
    super(host, auth, EXCEPTION_TRANSLATOR);
    this.psexecService = psexecService;
  }

  @Override
  public long runInTempDir(File localExe, String remoteName, String[] cmdLineArgs, boolean waitFor) throws IOException {
    // Only synchronous runs are supported, and waitFor=false is rejected before anything is
    // copied.
    if (!waitFor)
      throw new IllegalArgumentException("Not supporting async.");

    String user = getAuthContext().getUsername();
    String domain = getAuthContext().getDomain();
    String password = new String(getAuthContext().getPassword());
    copyFileToRemoteTempDir(remoteName, localExe);

    String[] fullCommandLine = join(remoteName, cmdLineArgs);

    String tempLocalPath = SystemConfig.getInstance().getLocalPathForWindowsTemp(psexecService.getRemoteTempDirectory());

    // The extension check ignores case. Batch files get the absolute temp path and are wrapped in
    // cmd.exe /c. For example, "setup.bat" with args {"-q"} and a mapped path "C:\Windows\Temp"
    // becomes {"cmd.exe", "/c", "C:\Windows\Temp\setup.bat", "-q"}.
    if (remoteName.toLowerCase().endsWith(".bat")) {
      if (!tempLocalPath.endsWith("\\")) {
        tempLocalPath += "\\";
      }

      fullCommandLine[0] = tempLocalPath + fullCommandLine[0];
      fullCommandLine = join("cmd.exe", join("/c", fullCommandLine));
    }

    PsexecRequest request = new PsexecRequest(getHost(), user, domain, password, fullCommandLine);
    // These setters change the service object held by the creating factory, so the values stay on
    // it for later runs.
    psexecService.setRemoteTempDirectory(tempLocalPath);
    psexecService.setRemotePsexecLogPath("vlink-install-psexec3.log");
    psexecService.run(request);
    // Returns 0 whenever run completes without throwing.
    int successExitCode = 0;
    return successExitCode;
  }

  /**
   * Builds a new array with remoteName first and cmdLine after it, so two args give a length-3
   * array.
   */
  private static String[] join(String remoteName, String[] cmdLine) {
    String[] result = new String[cmdLine.length + 1];
    result[0] = remoteName;
    System.arraycopy(cmdLine, 0, result, 1, cmdLine.length);
    return result;
  }
}
