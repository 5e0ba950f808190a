// Stand-in for the station's session framework (javax.baja.session): the super session of the current
// request's thread; the stand-in binds none to threads.
package javax.baja.session;

public final class SessionUtil
{
  private SessionUtil() {}

  public static INiagaraSuperSession getCurrentNiagaraSuperSession()
  {
    return null;
  }
}
