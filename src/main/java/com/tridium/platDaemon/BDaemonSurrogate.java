package com.tridium.platDaemon;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.GetDaemonOutputMessage;

import java.io.InputStream;
import java.net.ConnectException;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonSurrogate stands for the platform daemon of a session, as a BAppSurrogate stands for one
 * of its applications: it gives the daemon's own output.
 */
public class BDaemonSurrogate
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSurrogate.class);

  public BDaemonSurrogate()
  {
    this(null);
  }

  public BDaemonSurrogate(BDaemonSession session)
  {
    this.session = session;
  }

  public BDaemonSession getDaemonSession() { return session; }

  /**
   * Checks that the daemon answers; its host properties are read again.
   */
  public void poll()
    throws ConnectException, AuthenticationException
  {
    session.updateHostProperties();
  }

  /**
   * The daemon's output: what it holds now, then (when following) what it writes next; only what
   * comes after this request when updatesOnly.
   */
  public InputStream getDaemonOutput(boolean follow, boolean updatesOnly)
    throws ConnectException, AuthenticationException
  {
    return session.getInputStream(new GetDaemonOutputMessage(follow, updatesOnly));
  }

  private final BDaemonSession session;
}
