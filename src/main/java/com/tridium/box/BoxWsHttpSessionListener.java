package com.tridium.box;

import java.util.HashSet;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Adds an HttpSessionListener to the web service runtime to catch
 * destroyed HttpSessions that might be used to authenticate a
 * user; this can be used to log users out.
 *
 */
public final class BoxWsHttpSessionListener
  implements HttpSessionListener
{
  public void sessionCreated(HttpSessionEvent evt) {}

  public void sessionDestroyed(HttpSessionEvent evt)
  {
    IHttpSessionDestroyListener[] ls;
    synchronized(listeners)
    {
      // Listeners are copied under the lock and called outside it, so a listener may add or remove
      // listeners without deadlock or ConcurrentModificationException.
      ls = listeners.toArray(new IHttpSessionDestroyListener[listeners.size()]);
    }
    for(IHttpSessionDestroyListener l : ls)
    {
      l.onHttpSessionDestroyed(evt.getSession());
    }
  }

  static void addDestroyListener(IHttpSessionDestroyListener l)
  {
    synchronized(listeners) { listeners.add(l); }
  }

  static void removeDestroyListener(IHttpSessionDestroyListener l)
  {
    synchronized(listeners) { listeners.remove(l); }
  }

  /**
   * A HashSet, so adding the same listener twice keeps one entry and it is called once.
   */
  private static final HashSet<IHttpSessionDestroyListener> listeners = new HashSet<>();
  interface IHttpSessionDestroyListener
  {
    void onHttpSessionDestroyed(HttpSession s);
  }
}
