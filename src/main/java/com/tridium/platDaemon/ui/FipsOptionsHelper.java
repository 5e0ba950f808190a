package com.tridium.platDaemon.ui;

import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platform.daemon.BDaemonSession;

/**
 * FipsOptionsHelper tells whether FIPS mode is on: on a platform's host (its
 * host properties name a FIPS 140 part), or, without a session, in this
 * program's own security provider.
 */
public final class FipsOptionsHelper
{
  public static FipsOptionsHelper getInstance() { return INSTANCE; }

  /**
   * Whether FIPS mode is on for the session's host (null: for this program).
   */
  public boolean checkFipsOption(BDaemonSession session)
  {
    if (session == null)
      return SecurityInitializer.getInstance().isFips();
    return session.getHostProperties().isFips();
  }

  /** Whether a FIPS choice is offered for the session's host: Niagara 4 hosts can run either way. */
  public boolean showFipsOption(BDaemonSession session)
  {
    return session != null && session.getHostProperties().isNiagara4();
  }

  /** Whether the host's FIPS choice is fixed: a host whose software is a FIPS part stays in FIPS mode. */
  public boolean fipsOptionReadOnly(BDaemonSession session)
  {
    return session == null || session.getHostProperties().isFips();
  }

  private FipsOptionsHelper() {}

  private static final FipsOptionsHelper INSTANCE = new FipsOptionsHelper();
}
