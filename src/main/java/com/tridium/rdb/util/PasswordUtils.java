package com.tridium.rdb.util;

import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxSession;

import javax.baja.naming.BISession;

/**
 * Checks to see if a connection to the station is secure so a user's password won't go over the wire in cleartext
 */
public final class PasswordUtils
{
  private PasswordUtils()
  { }

  /**
   * If a connection is an insecure fox session, then return false. Otherwise, return true.
   * @param session our BISession
   * @return true if a password can be edited in this connection
   */
  public static boolean isPasswordChangeAllowed(BISession session)
  {
    BFoxSession foxSession = getFoxSession(session);
    if (foxSession != null)
    {
      // Only a fox session that is not secure is refused; every non-fox session, and null, is
      // allowed.
      if (!isSecure(foxSession))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * This method will safely handle whether a BISession is a fox session and return it cast as a fox
   * session if it is.
   * @param session our BISession
   * @return foxSession if the session passed in was a BFoxSession
   */
  private static BFoxSession getFoxSession(BISession session)
  {
    return session instanceof BFoxSession ? (BFoxSession)session : null;
  }

  /**
   * Is the fox session secure? Returns false if the connection has no session.
   *
   * @param session our fox session
   */
  private static boolean isSecure(BFoxSession session)
  {
    FoxSession foxSession = session.getConnection().session();
    if (foxSession != null)
    {
      // A session counts as secure if it runs over foxs or the session supports secure data;
      // without an open session it is insecure.
      return session.getConnection().getUseFoxs() || foxSession.supportsSecureData();
    }
    return false;
  }
}
