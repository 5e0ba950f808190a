package com.tridium.workbench.auth;

import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxSession;

import javax.baja.naming.BISession;

/**
 * Common utility methods for password change handling
 *
 */
public final class PasswordUtils
{
  private PasswordUtils() { }

  /**
   * Only Fox sessions are restricted; any other session type, or null, allows the password change.
   */
  public static boolean isPasswordChangeAllowed(BISession session)
  {
    // only offer change password dialog for Fox connections when the user is going over secure data
    BFoxSession foxSession = getFoxSession(session);
    if (foxSession != null)
    {
      if (!isSecure(foxSession))
      {
        return false;
      }
    }
    return true;
  }

  private static BFoxSession getFoxSession(BISession session)
  {
    if (session instanceof BFoxSession)
    {
      return (BFoxSession)session;
    }
    return null;
  }

  private static boolean isSecure(BFoxSession session)
  {
    // A Fox session with no live FoxSession yet counts as not secure, so the change is refused
    // until it connects.
    FoxSession foxSession = session.getConnection().session();
    if (foxSession != null) // already connected? look at session
    {
      // A connection counts as secure if it uses foxs, or if the session reports secure data
      // support.
      return (session.getConnection().getUseFoxs() || foxSession.supportsSecureData());
    }
    else
    {
      return false; // we haven't connected yet, let's wait until we have the session
    }
  }
}
