// Stand-in for the framework's fox proxies (javax.baja.fox.BFoxProxySession): the public face of a
// fox session to another station; the session itself is a com.tridium.fox.sys.BFoxSession, made
// with the host, port and credentials to open it with.
package javax.baja.fox;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFoxProxySession
  extends javax.baja.naming.BSession
  implements BISession
{
  /** A session (not yet opened) to the station at the host and port. */
  public static BFoxProxySession make(BHost host, int port, boolean useFoxs, BIUserCredentials credentials)
  {
    return BFoxSession.make(host, port, useFoxs, credentials);
  }

  /** A session to the station, signing in with the user name and password. */
  public static BFoxProxySession make(BHost host, int port, boolean useFoxs, String user, String password)
  {
    return make(host, port, useFoxs, new javax.baja.security.BUsernameAndPassword(user, password));
  }

  public abstract BHost getHost();
  public abstract BFoxClientConnection getConnection();
  public abstract void engageNoRetry(String interest) throws Exception;
  public abstract void disengage(String interest);

  /** Calls the method (marked for fox) on the component of the ord at the station. */
  public abstract <T> java.util.Optional<T> rpc(javax.baja.naming.BOrd ord, String method, Object... args) throws Exception;

  /** Told when the station warns that the session is about to time out; true keeps it open. */
  public interface NotifyListener
  {
    boolean onNotify(BFoxProxySession session);
  }

  /** The stand-in's sessions do not time out, so the listeners are kept but never told. */
  public void addNotifyListener(NotifyListener l) { notifyListeners.add(l); }
  public void removeNotifyListener(NotifyListener l) { notifyListeners.remove(l); }
  private final java.util.List<NotifyListener> notifyListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Tells the session of the user's activity (which keeps it from timing out: none here). */
  public void userActivity() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxProxySession.class);
}
