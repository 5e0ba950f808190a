package com.tridium.platcrypto.daemon.wb;

import com.tridium.platform.ui.BDaemonSessionOrdFE;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Ord field editor for secure daemon sessions, defaulting to the
 * platformssl scheme and its default port.
 *
 */
public class BDaemonSecureSessionOrdFE
    extends BDaemonSessionOrdFE

{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSecureSessionOrdFE.class);

  /**
   * These defaults make the editor offer platformssl with port 5011 instead of the plain daemon
   * scheme.
   */
  protected int getDefaultPort() { return BDaemonSecureScheme.DEFAULT_PORT; }
  protected String getDefaultOrdScheme() { return BDaemonSecureScheme.INSTANCE.getId(); }
}
