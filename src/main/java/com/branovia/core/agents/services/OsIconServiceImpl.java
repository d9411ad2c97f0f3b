/*
 * Serves grey OS icons from the "os-icons" classpath directory. The OS name is collapsed to an
 * icon family by prefix checks, then "-grey.png" is appended and the file is read through
 * readFromIconsStore. The result is null when no such file exists.
 */
package com.branovia.core.agents.services;

import javax.annotation.security.PermitAll;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class OsIconServiceImpl extends StoreIconServiceImpl implements OsIconService
{
  private static final String IMAGE_EXTENSION = "-grey.png";
  private static final String OSS_ICONS_DIRECTORY = "os-icons";

  @Override
  @PermitAll
  @Transactional(readOnly = true)
  public byte[] read(String osName)
  {
    return readFromIconsStore(OSS_ICONS_DIRECTORY, resolveOsName(osName) + IMAGE_EXTENSION);
  }

  /**
   * The first matching prefix wins, and unmatched names pass through unchanged. For example,
   * "WINDOWS_10" becomes "ALL_WINDOWS" and reads "ALL_WINDOWS-grey.png", "ALMA_LINUX_8" becomes
   * "LINUX_ALMA", and "FREEBSD" stays as it is. A null osName throws NullPointerException.
   */
  private String resolveOsName(String osName)
  {
    String resolvedOsName = osName;
    if (osName.startsWith("WINDOWS"))
    {
      resolvedOsName = "ALL_WINDOWS";
    }
    else if (osName.startsWith("LINUX_UBUNTU"))
    {
      resolvedOsName = "LINUX_UBUNTU";
    }
    else if (osName.startsWith("LINUX_CENTOS"))
    {
      resolvedOsName = "LINUX_CENTOS";
    }
    else if (osName.startsWith("LINUX_ORACLE"))
    {
      resolvedOsName = "LINUX_ORACLE";
    }
    else if (osName.startsWith("LINUX_RED_HAT_ENTERPRISE"))
    {
      resolvedOsName = "LINUX_RED_HAT_ENTERPRISE";
    }
    else if (osName.startsWith("LINUX_SUSE"))
    {
      resolvedOsName = "LINUX_SUSE";
    }
    else if (osName.startsWith("SOLARIS"))
    {
      resolvedOsName = "ALL_SOLARIS";
    }
    else if (osName.startsWith("AIX"))
    {
      resolvedOsName = "ALL_AIX";
    }
    else if (osName.startsWith("ALMA_LINUX"))
    {
      resolvedOsName = "LINUX_ALMA";
    }
    else if (osName.startsWith("MAC"))
    {
      resolvedOsName = "ALL_MAC";
    }
    return resolvedOsName;
  }

}
