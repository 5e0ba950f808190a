/*
 * Entry point for managing the local station's TCP/IP, time and security settings and restarting
 * its environment; make hands creation to NiagaraLocalPlatform.
 */
package javax.baja.platform;

import com.tridium.platform.NiagaraLocalPlatform;

import javax.baja.platform.security.PlatformSecurityConfigManager;
import javax.baja.platform.tcpip.TcpIpManager;
import javax.baja.platform.time.TimeManager;

/**
 * LocalPlatform provides management functionality on the local
 * station.
 */
public abstract class LocalPlatform 
{
  public static LocalPlatform make()
  {
    // Callers get the concrete subclass and use only these abstract methods.
    return NiagaraLocalPlatform.make();
  }

  public abstract TcpIpManager getTcpIpManager();

  public abstract TimeManager getTimeManager();

  public abstract PlatformSecurityConfigManager getSecurityConfigurationManager();

  public abstract void restartNiagaraEnvironment();
}
