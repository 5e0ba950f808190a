/*
 * Supplies the local platform's time, TCP/IP and security configuration managers and restarts the
 * Niagara environment. Each manager is created once, in the field initializers, when make() builds
 * a new instance, and the getters return those same objects on every call.
 */
package com.tridium.platform;

import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.platform.daemon.PlatformSecurityManager;
import com.tridium.platform.tcpip.PlatformTcpIpManager;
import com.tridium.platform.time.PlatformTimeManager;

import javax.baja.platform.LocalPlatform;
import javax.baja.platform.security.PlatformSecurityConfigManager;
import javax.baja.platform.tcpip.TcpIpManager;
import javax.baja.platform.time.TimeManager;
import javax.baja.sys.Sys;

public class NiagaraLocalPlatform
    extends LocalPlatform
{
  private NiagaraLocalPlatform()
  {
  }

  public static LocalPlatform make()
  {
    return new NiagaraLocalPlatform();
  }

  public TcpIpManager getTcpIpManager()
  {
    return tcpipMgr;
  }

  public TimeManager getTimeManager()
  {
    return timeMgr;
  }

   /**
    * Return the PlatformSecurityConfigManager.
    * 
    */
  public PlatformSecurityConfigManager getSecurityConfigurationManager()
  {
    return platformSecurityConfigManager;
  }

  public void restartNiagaraEnvironment()
  {
    // The service is looked up on every call, and the cast assumes the service registered for this
    // type is a BSystemPlatformService.
    BSystemPlatformService systemPlatform =
        (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
    systemPlatform.restartStation();
  }

  private PlatformTimeManager timeMgr = PlatformTimeManager.make();
  private PlatformTcpIpManager tcpipMgr = PlatformTcpIpManager.make();
  /**
   * Receives whatever session LocalSessionUtil returns at the moment this platform object is
   * constructed.
   */
  private PlatformSecurityManager platformSecurityConfigManager =
      PlatformSecurityManager.make(LocalSessionUtil.getLocalSession());
}
