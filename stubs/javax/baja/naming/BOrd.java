// Stand-in for the framework naming (javax.baja.naming): an object name made of queries joined by '|'.
// Resolves "station:" (the stand-in station), "slot:/a/b" (from the station root) and "slot:a/b"
// (from the base), through components and struct properties; "module://mod/path" and "file:path"
// resolve through BOrd.openStream to a classpath resource and a file under the station home.
package javax.baja.naming;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd extends BSimple implements javax.baja.data.BIDataValue
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;

  public static BOrd make(String s) { return s == null || s.isEmpty() || s.equals("null") ? NULL : new BOrd(s); }
  /** The ord of the queries from start up to end (exclusive). */
  public static BOrd make(OrdQuery[] q, int start, int end)
  {
    StringBuilder s = new StringBuilder();
    for (int i = start; i < end; ++i) { if (s.length() > 0) s.append('|'); s.append(q[i].getScheme()).append(':').append(q[i].getBody()); }
    return make(s.toString());
  }
  public static BOrd make(OrdQuery[] q) { return make(q, 0, q.length); }
  /** The ord of the queries from start up to (not including) end. */
  public BOrd getSubOrd(int start, int end) { return make(String.join("|", java.util.Arrays.copyOfRange(getQueries(), start, end))); }
  public static BOrd make(OrdQuery q) { return make(q.getScheme() + ":" + q.getBody()); }

  /** The session of the object: itself when it is one, a proxy's own session, the local session for the local host and the station's components; else null. */
  public static BISession toSession(BObject o)
  {
    if (o instanceof BISession) return (BISession)o;
    if (o instanceof BLocalHost) return BLocalSession.INSTANCE;
    if (o instanceof javax.baja.sys.BComponent && ((javax.baja.sys.BComponent)o).getComponentSpace() != null
        && ((javax.baja.sys.BComponent)o).getComponentSpace().isProxyComponentSpace()) return ((javax.baja.sys.BComponent)o).getComponentSpace().getSession();
    for (BComplex c = o instanceof BComplex ? (BComplex)o : null; c != null; c = c.getParent())
      if (c == Sys.getStation()) return BLocalSession.INSTANCE;
    return null;
  }

  public static BOrd make(BOrd base, String child) { return make(base, make(child)); }
  public static BOrd make(BOrd base, OrdQuery child) { return make(base, make(child)); }

  /** The ord itself. */
  public BOrd getOrd() { return this; }
  /** The ord of a slot path: slot:/a/b. */
  public static BOrd make(SlotPath path) { return make(path.toString()); }

  /** The space that holds the component. */
  /** The host of the object: itself when it is one, else the host its component lives on. */
  public static BHost toHost(BObject o)
  {
    if (o instanceof BHost) return (BHost)o;
    return o instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)o).getHost() : BLocalHost.INSTANCE;
  }
  public static javax.baja.space.BSpace toSpace(javax.baja.sys.BComponent c) { return c.getComponentSpace(); }

  public static BOrd make(BOrd base, BOrd child)
  {
    if (base == null || base.isNull()) return child;
    if (child == null || child.isNull()) return base;
    return make(base.ord + "|" + child.ord);
  }

  private BOrd(String ord) { this.ord = ord; }

  /** The ord without its host and session queries (those before the first slot/handle query). */
  /** The ord without its host queries (those before the first session query). */
  public BOrd relativizeToHost()
  {
    String[] qs = getQueries();
    for (int i = 0; i < qs.length; i++)
      if (!qs[i].startsWith("ip:") && !qs[i].startsWith("local:")) return make(String.join("|", java.util.Arrays.copyOfRange(qs, i, qs.length)));
    return this;
  }

  /** The ord with repeated '|' and blank queries dropped. */
  public BOrd normalize()
  {
    java.util.List<String> parts = new java.util.ArrayList<>();
    for (String q : toString().split("\\|")) if (!q.trim().isEmpty()) parts.add(q.trim());
    return make(String.join("|", parts));
  }

  /** Whether the ord holds variables ("$(name)"). */
  public boolean hasVariables() { return getVariables().length > 0; }

  /** The names of the variables ("$(name)") the ord holds. */
  public String[] getVariables()
  {
    java.util.List<String> vars = new java.util.ArrayList<>();
    java.util.regex.Matcher m = VARIABLE.matcher(toString());
    while (m.find()) if (!vars.contains(m.group(1))) vars.add(m.group(1));
    return vars.toArray(new String[0]);
  }

  /** The ord with each variable the facets name replaced by the facet's text. */
  public BOrd substitute(javax.baja.sys.BFacets values)
  {
    java.util.regex.Matcher m = VARIABLE.matcher(toString());
    StringBuffer s = new StringBuffer();
    while (m.find())
    {
      BObject v = values.get(m.group(1));
      m.appendReplacement(s, java.util.regex.Matcher.quoteReplacement(v == null ? m.group() : v instanceof javax.baja.sys.BString ? ((javax.baja.sys.BString)v).getString() : v.toString()));
    }
    m.appendTail(s);
    return make(s.toString());
  }
  private static final java.util.regex.Pattern VARIABLE = java.util.regex.Pattern.compile("\\$\\(([^)]*)\\)");

  public BOrd relativizeToSession()
  {
    String[] qs = getQueries();
    for (int i = 0; i < qs.length; i++)
      if (qs[i].startsWith("slot:") || qs[i].startsWith("h:")) return make(String.join("|", java.util.Arrays.copyOfRange(qs, i, qs.length)));
    return this;
  }

  /** The ord of the parent in the last query's path (slot:/a/b gives slot:/a); null at a root path or no path. */
  public BOrd getParent()
  {
    int colon = ord.indexOf(':', ord.lastIndexOf('|') + 1);
    String path = ord.substring(colon + 1);
    if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    int slash = path.lastIndexOf('/');
    if (colon < 0 || slash < 0) return null;
    return make(ord.substring(0, colon + 1) + (slash == 0 ? "/" : path.substring(0, slash)));
  }

  public boolean isNull() { return this == NULL || ord.equals("null"); }

  public String[] getQueries() { return ord.split("\\|"); }

  public OrdTarget resolve() { return resolve(null, null); }
  public OrdTarget resolve(BObject base) { return resolve(base, null); }
  public OrdTarget resolve(BObject base, Context cx) { return resolve(base, cx, null); }

  /** Resolve; a scheme that signs in (a platform session) asks the client for the credentials (none: those it holds). */
  public OrdTarget resolve(BObject base, Context cx, com.tridium.authn.AuthenticationClient client)
  {
    if (isNull()) throw new UnresolvedException("null ord");
    BObject cur = base;
    Object[] at = null;
    String[] queries = getQueries();
    for (int qi = 0; qi < queries.length; qi++)
    {
      String q = queries[qi].trim();
      int colon = q.indexOf(':');
      String scheme = colon < 0 ? "" : q.substring(0, colon);
      String body = colon < 0 ? q : q.substring(colon + 1);
      if (!scheme.equals("slot") && !scheme.equals("view")) at = null;
      switch (scheme)
      {
        case "station": if (foxSession(cur) != null) { cur = foxSession(cur).getStationSpace(); }   // the proxies of a fox session's station (from the session or one of its proxies)
                        else cur = Sys.getStation().getComponentSpace();
                        if (qi < queries.length - 1) cur = ((javax.baja.space.BComponentSpace)cur).getRootComponent();   // the space itself when last, else its root
                        break;
        case "local": case "root": cur = Sys.getStation(); break;   // the host's root is the station here
        case "fox": case "foxs":   // the session to the host's station at the port (opened here)
          try { cur = com.tridium.fox.sys.BFoxSession.open(cur instanceof BHost ? (BHost)cur : new BIpHost("localhost"), body.trim().isEmpty() ? (scheme.equals("fox") ? 1911 : 4911) : Integer.parseInt(body.trim()), scheme.equals("foxs")); }
          catch (Exception e) { throw new UnresolvedException("cannot open " + q + " in " + ord + ": " + e.getMessage(), e); }
          break;
        case "ip": cur = new BIpHost(body); break;   // a host by address or name
        case "slot": { BObject from = cur;
                       javax.baja.space.BComponentSpace sp = cur instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)cur).getComponentSpace() : null;
                       BObject proxy = sp != null && sp.isProxyComponentSpace() ? sp.loadProxy((javax.baja.sys.BComponent)cur, body) : null;   // a proxy, loaded on first use
                       cur = proxy != null ? proxy : resolveSlot(cur, body); at = proxy != null ? null : parentOf(from, body); break; }
        case "view": break;   // a view query picks the view, not the target
        case "module": if (body.replaceAll("^/+", "").isEmpty()) { cur = new javax.baja.sys.BModuleSpace(); break; }   // "module:" is the module space
                       cur = (BObject)javax.baja.sys.BModule.make(body.replaceAll("^/+", "").split("/")[0])
                             .findFile(new javax.baja.file.FilePath(body.replaceAll("^/+[^/]*", ""))); if (cur == null) throw new UnresolvedException("no module file " + q); break;
        case "file": { if (body.isEmpty()) { cur = javax.baja.file.BFileSystem.INSTANCE; break; }   // "file:" alone: the file space
                       com.tridium.fox.sys.BFoxSession fs = foxSession(cur);   // through a fox session to another process's station: its file
                       cur = (BObject)(fs != null && fs.getStationSpace().isRemote() ? fs.getFileSpace() : javax.baja.file.BFileSystem.INSTANCE).findFile(new javax.baja.file.FilePath(body));
                       if (cur == null) throw new UnresolvedException("no file " + body); break; }
        case "neql": cur = javax.baja.neql.BNeqlScheme.INSTANCE.resolve(cur, body, cx); break;
        case "alarm": cur = ((javax.baja.alarm.BAlarmService)Sys.getService(javax.baja.alarm.BAlarmService.TYPE)).getAlarmDb(); break;   // the station's alarm space: its alarm database
        case "service": { com.tridium.fox.sys.BFoxSession fs = foxSession(cur);   // through a fox session: the proxy of that station's service
                          if (fs != null && fs.getStationSpace().isRemote()) { cur = fs.getStationSpace().loadRemote(q); break; }
                          BObject svc = Sys.getService(Sys.getType(body));   // the station's service of the type "module:Name"
                          cur = fs == null || !(svc instanceof javax.baja.sys.BComponent) ? svc
                            : fs.getStationSpace().loadProxy(fs.getStationSpace().getRootComponent(), ((javax.baja.sys.BComponent)svc).getSlotPath().getBody());
                          break; }
        case "bql": if (!(cur instanceof javax.baja.bql.Queryable))
                    {
                      if (!(cur instanceof javax.baja.sys.BComponent) && !(cur instanceof javax.baja.collection.BITable)) throw new UnresolvedException("cannot query " + q + " in " + ord);
                      cur = com.tridium.bql.ComponentQuery.run(cur, body, cx); break;   // over the component tree (or a table's rows)
                    }
                    cur = ((javax.baja.bql.Queryable)cur).bqlQuery(new OrdTarget(this, cur), new javax.baja.bql.BqlQuery(body)); break;
        case "h": { com.tridium.fox.sys.BFoxSession fs = foxSession(cur);   // through a fox session: the proxy of that station's component of the handle
                    BObject h = fs == null ? null : fs.getStationSpace().loadHandle(body);
                    cur = h != null ? h : resolveHandle(handleSpace(cur), body); if (cur == null) throw new UnresolvedException("no handle " + body); break; }
        case "history": cur = javax.baja.history.BHistoryScheme.INSTANCE.resolve(new OrdTarget(this, cur), javax.baja.history.BHistoryScheme.INSTANCE.parse(body),
                                foxSession(cur) != null ? foxSession(cur).getHistorySpace()   // through a fox session: that station's history space
                                : ((javax.baja.history.BHistoryService)Sys.getService(javax.baja.history.BHistoryService.TYPE)).getDatabase()).get(); break;   // the station's history database
        default:
        {
          BOrdScheme s = BOrdScheme.lookup(scheme);
          if (s == null) throw new UnresolvedException("cannot resolve " + q + " in " + ord);
          OrdTarget t = s.resolve(new OrdTarget(this, cur), s.parse(body), client);
          cur = t == null ? null : t.get();
        }
      }
    }
    return at == null ? new OrdTarget(this, cur) : new OrdTarget(this, cur).at((BComplex)at[0], (javax.baja.sys.Slot)at[1]);
  }

  /** The fox session the object came through (it, or the session of its space), or null. */
  private static com.tridium.fox.sys.BFoxSession foxSession(BObject o)
  {
    BISession s = o instanceof com.tridium.fox.sys.BFoxSession ? (BISession)o
      : o instanceof javax.baja.space.BSpace ? ((javax.baja.space.BSpace)o).getSession()
      : o instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)o).getSession() : null;
    return s instanceof com.tridium.fox.sys.BFoxSession ? (com.tridium.fox.sys.BFoxSession)s : null;
  }

  /** The complex holding the last name of the slot path, and its slot; null for an empty path. */
  private Object[] parentOf(BObject base, String body)
  {
    int i = body.lastIndexOf('/');
    String last = body.substring(i + 1);
    if (last.isEmpty() || last.equals("..")) return null;
    BObject p = i < 0 ? (base instanceof BComplex ? base : Sys.getStation()) : i == 0 ? Sys.getStation() : resolveSlot(base, body.substring(0, i));
    if (!(p instanceof BComplex)) return null;
    javax.baja.sys.Slot s = ((BComplex)p).getSlot(SlotPath.unescape(last));
    return new Object[] { p, s != null ? s : ((BComplex)p).getSlot(last) };
  }

  /** Where a handle is looked up: the tree of the base component (its space), else the station's. */
  private static javax.baja.sys.BComponent handleSpace(BObject base)
  {
    if (!(base instanceof javax.baja.sys.BComponent)) return Sys.getStation();
    javax.baja.sys.BComponent top = (javax.baja.sys.BComponent)base;
    while (top.getParent() instanceof javax.baja.sys.BComponent) top = (javax.baja.sys.BComponent)top.getParent();
    return top;
  }

  private static BObject resolveHandle(javax.baja.sys.BComponent c, String handle)
  {
    if (handle.equals(c.getHandle())) return c;
    for (javax.baja.sys.BComponent kid : c.getChildComponents())
    {
      BObject found = resolveHandle(kid, handle);
      if (found != null) return found;
    }
    return null;
  }

  /** The queries of the ord; the body of a "neql:" query must be a NEQL predicate. */
  public OrdQuery[] parse()
  {
    if (isNull()) throw new NullOrdException();
    String[] qs = getQueries();
    OrdQuery[] result = new OrdQuery[qs.length];
    for (int i = 0; i < qs.length; i++)
    {
      String q = qs[i].trim();
      int colon = q.indexOf(':');
      String scheme = colon < 0 ? "" : q.substring(0, colon), body = colon < 0 ? q : q.substring(colon + 1);
      if (scheme.equals("neql"))
      {
        try { javax.baja.neql.NeqlEntityEvaluator.makePredicate(body, null); }
        catch (RuntimeException e) { throw new SyntaxException("Invalid neql: " + body, e); }
      }
      if (scheme.equals("file")) { result[i] = new javax.baja.file.FilePath(body); continue; }
      if (scheme.equals("slot")) { result[i] = new SlotPath(body); continue; }
      if (scheme.equals("view")) { result[i] = new ViewQuery(body); continue; }
      if (scheme.equals("fox")) { result[i] = com.tridium.fox.sys.BFoxScheme.INSTANCE.parse(body); continue; }   // a fox session query names its port
      if (scheme.equals("foxs")) { result[i] = com.tridium.fox.sys.BFoxsScheme.INSTANCE.parse(body); continue; }
      if (scheme.equals("history")) { result[i] = javax.baja.history.BHistoryScheme.INSTANCE.parse(body); continue; }
      if (BOrdScheme.lookup(scheme) != null) { result[i] = BOrdScheme.lookup(scheme).parse(body); continue; }
      result[i] = new OrdQuery()
      {
        public String getScheme() { return scheme; }
        public String getBody() { return body; }
        public String toString() { return q; }
      };
    }
    return result;
  }

  private BObject resolveSlot(BObject base, String body)
  {
    BObject cur = body.startsWith("/") || !(base instanceof BComplex) ? Sys.getStation() : base;
    // a space of its own (a file's): its slots are its root component's
    if (base instanceof javax.baja.space.BComponentSpace && ((javax.baja.space.BComponentSpace)base).getRootComponent() != null)
      cur = ((javax.baja.space.BComponentSpace)base).getRootComponent();
    else if (body.startsWith("/") && base instanceof javax.baja.sys.BComponent)
    {
      javax.baja.sys.BComponent top = (javax.baja.sys.BComponent)base;
      while (top.getParent() instanceof javax.baja.sys.BComponent) top = (javax.baja.sys.BComponent)top.getParent();
      if (javax.baja.space.BComponentSpace.spaceOf(top) != null) cur = top;
    }
    String[] names = new SlotPath(body).getNames();
    for (int i = 0; i < names.length; i++)
    {
      String n = names[i];
      if (n.equals("..")) { cur = ((BComplex)cur).getParent(); continue; }
      BValue next = cur instanceof BComplex ? ((BComplex)cur).get(SlotPath.unescape(n)) : null;
      if (next == null && cur instanceof BComplex) next = ((BComplex)cur).get(n);
      // an action names no value: its target is the slot in its component
      if (next == null && i == names.length - 1 && cur instanceof BComplex && ((BComplex)cur).getSlot(SlotPath.unescape(n)) instanceof javax.baja.sys.Action) return null;
      if (next == null) throw new UnresolvedException("no slot " + n + " in " + ord);
      cur = next;
    }
    return cur;
  }

  public BObject get() { return resolve().get(); }
  public BObject get(BObject base) { return resolve(base).get(); }
  public BObject get(BObject base, Context cx) { return resolve(base, cx).get(); }

  /** The bytes of a "module://module/path" (a classpath resource) or "file:path" (under the station home) ord. */
  public InputStream openStream() throws IOException
  {
    if (ord.startsWith("module://"))
    {
      String path = ord.substring("module://".length());
      path = path.substring(path.indexOf('/') + 1);
      InputStream in = BOrd.class.getClassLoader().getResourceAsStream(path);
      if (in == null) throw new IOException("no resource " + ord);
      return in;
    }
    return new FileInputStream(toFile());
  }

  /** The file that a "file:" ord names: "file:/abs" as is, "file:rel" or "file:^rel" under the station home. */
  public File toFile()
  {
    String body = ord.startsWith("file:") ? ord.substring(5) : ord;
    if (body.startsWith("^")) body = body.substring(1);
    File f = new File(body);
    return f.isAbsolute() ? f : new File(Sys.getStationHome(), body);
  }

  public String encodeToString() { return ord; }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString(Context cx) { return ord; }

  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd)o).ord.equals(ord); }
  public int hashCode() { return ord.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String ord;
}
