// Stand-in for the oBIX toolkit library (package obix.net), not served by a registry: the HTTP session of an oBIX client.
package obix.net;

import java.util.LinkedHashMap;

import obix.Contract;
import obix.Err;
import obix.List;
import obix.Obj;
import obix.Reltime;
import obix.Uri;

/**
 * A watch made on the server: hrefs are added and removed, and a
 * thread polls the changes every poll period and hands each changed
 * object to the listener.
 */
public class SessionWatch
{
  SessionWatch(ObixSession session, Obj watch, WatchListener listener, String name, long pollPeriod)
  {
    this.session = session;
    this.watch = watch;
    this.listener = listener;
    this.pollPeriod = pollPeriod;
    Obj lease = watch.get("lease");
    if (lease instanceof Reltime) this.lease = ((Reltime)lease).get();
    thread = new Thread(this::run, "ObixWatch:" + name);
    thread.setDaemon(true);
    thread.start();
  }

  public ObixSession getSession() { return session; }
  public Obj getWatchObj() { return watch; }
  public int size() { synchronized (values) { return values.size(); } }

  public long getLease() { return lease; }

  /** Write the lease of the watch on the server. */
  public void setLease(long millis) throws Exception
  {
    Obj l = watch.get("lease");
    Reltime r = new Reltime(millis);
    r.setHref(l != null && l.getHref() != null ? session.href(l) : new Uri("lease/").normalize(session.href(watch)));
    session.write(r);
    lease = millis;
  }

  public long getPollPeriod() { return pollPeriod; }
  public void setPollPeriod(long millis) { pollPeriod = millis; }

  public long lastPollAttempt() { return lastAttempt; }
  public long lastPollSuccess() { return lastSuccess; }

  /** The last value of the href, or null. */
  public Obj get(Uri uri) { synchronized (values) { return values.get(uri.get()); } }

  /** Add the href to the watch; answers its current value (or the err). */
  public Obj add(Uri uri) throws Exception
  {
    Obj[] res = call("add", uri == null ? new Uri[0] : new Uri[] { uri });
    if (res.length == 0) throw new ErrException(new Err("empty watch answer"));
    Obj o = res[0];
    if (!o.isErr()) put(uri.get(), o);
    return o;
  }

  public void remove(Uri[] uris) throws Exception
  {
    call("remove", uris);
    synchronized (values) { for (Uri u : uris) values.remove(u.get()); }
  }

  /** Ask the server for every value of the watch; each goes to the listener. */
  public void pollRefresh() throws Exception { poll("pollRefresh"); }

  public void pollChanges() throws Exception { poll("pollChanges"); }

  /** Delete the watch on the server (a failure there is ignored) and close it here. */
  public void delete()
  {
    try { call("delete", null); }
    catch (Exception x) {}
    finally { closed(); }
  }

  void closed()
  {
    if (closed) return;
    closed = true;
    thread.interrupt();
    session.removeWatch(this);
    listener.closed(this);
  }

  private void poll(String op) throws Exception
  {
    lastAttempt = System.currentTimeMillis();
    for (Obj o : call(op, null))
    {
      if (o.getHref() != null) put(o.getHref().get(), o);
      listener.changed(o);
    }
    lastSuccess = System.currentTimeMillis();
  }

  private void put(String href, Obj o) { synchronized (values) { values.put(href, o); } }

  private Obj[] call(String op, Uri[] hrefs) throws Exception
  {
    Obj in = null;
    if (hrefs != null)
    {
      in = new Obj();
      in.setIs(new Contract("obix:WatchIn"));
      List l = new List("hrefs", new Contract("obix:WatchInItem"));
      for (Uri u : hrefs) l.add(new Uri(u.get()));
      in.add(l);
    }
    Obj res = session.invoke(session.href(watch.get(op)), in);
    if (res.isErr()) throw new ErrException((Err)res);
    Obj list = res.get("values");
    return list == null ? new Obj[0] : list.list();
  }

  private void run()
  {
    while (!closed)
    {
      try
      {
        Thread.sleep(Math.max(pollPeriod, 100));
        pollChanges();
      }
      catch (InterruptedException x) { return; }
      catch (Exception x)
      {
        // a watch the server no longer knows is closed
        if (x instanceof ErrException) { closed(); return; }
      }
    }
  }

  public String toString() { return "SessionWatch " + (watch.getHref() == null ? "?" : watch.getHref().get()); }

  private final ObixSession session;
  private final Obj watch;
  private final WatchListener listener;
  private final Thread thread;
  private final LinkedHashMap<String, Obj> values = new LinkedHashMap<>();
  private volatile long pollPeriod;
  private volatile long lease;
  private volatile long lastAttempt, lastSuccess;
  private volatile boolean closed;
}
