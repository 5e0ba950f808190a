package com.tridium.platform;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPlatformConnection is a component's connection to the platform daemon of
 * a host: it gives the daemon session to reach the host's platform with.
 */
@NiagaraType
public interface BIPlatformConnection
  extends BInterface
{
  /**
   * The session to the host's platform daemon, connected.
   */
  public BDaemonSession getDaemonSession()
    throws Exception;

  Type TYPE = Sys.loadType(BIPlatformConnection.class);
}
