package com.tridium.install;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.net.ConnectException;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRemoteDaemonPlatform is the install model of a host reached through a daemon session: its
 * parts, modules and settings are loaded from the daemon.
 */
public class BRemoteDaemonPlatform
  extends BDaemonPlatform
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteDaemonPlatform.class);

  /**
   * Dummy constructor used by deserialization.
   */
  public BRemoteDaemonPlatform()
  {
  }

  public BRemoteDaemonPlatform(BDaemonSession session)
  {
    super(session);
  }

  /**
   * Make the platform of the session's host and load it from the daemon now.
   */
  public static BRemoteDaemonPlatform make(BDaemonSession session, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    return make(session, listener, true);
  }

  /**
   * Make the platform of the session's host; load it from the daemon now when load is true, else
   * on its first request to the host.
   */
  public static BRemoteDaemonPlatform make(BDaemonSession session, DaemonSessionTaskListener listener, boolean load)
    throws ConnectException, AuthenticationException
  {
    BRemoteDaemonPlatform platform = new BRemoteDaemonPlatform(session);
    if (load) platform.checkSession(listener);
    return platform;
  }
}
