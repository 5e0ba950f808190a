// Stand-in for the station's session framework (javax.baja.session): the super session of the current
// request's thread, as the stand-in web op binds it.
package javax.baja.session;

public final class SessionUtil
{
  private SessionUtil() {}

  public static INiagaraSuperSession getCurrentNiagaraSuperSession()
  {
    return CURRENT.get();
  }

  /** Binds the super session of the request this thread serves (null for none). */
  public static void setCurrentNiagaraSuperSession(INiagaraSuperSession session)
  {
    if (session == null) CURRENT.remove(); else CURRENT.set(session);
  }

  private static final ThreadLocal<INiagaraSuperSession> CURRENT = new ThreadLocal<>();
}
