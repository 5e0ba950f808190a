// Stand-in for the framework's fox station space (com.tridium.fox.sys.broker.BFoxStationSpace): the
// component space of a station reached through a fox session, holding proxies of the station's
// components. The stand-in's fox sessions reach stations on this machine, and, as with
// BFoxSession.getService, the station they reach is the one that runs in this process: a proxy is a
// copy of that station's component at the same slot path, under placeholders of the same names,
// made on first use ("ip:..|fox:..|station:|slot:/a/b"). The proxies' session is the fox session,
// so what their views send through the session's channels reaches the station's own component.
package com.tridium.fox.sys.broker;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BIFoxProxySpace;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxStationSpace
  extends BComponentSpace
  implements BIFoxProxySpace
{
  public BFoxStationSpace(BFoxSession session)
  {
    super("station", null, BOrd.make("station:"));
    this.session = session;
    setRootComponent(new BStation());
  }

  public BFoxSession getFoxSession() { return session; }
  public BISession getSession() { return session; }
  public BINavNode getNavParent() { return session; }
  public BOrd getAbsoluteOrd() { return BOrd.make(session.getAbsoluteOrd(), getOrdInSession()); }
  public boolean isProxyComponentSpace() { return true; }

  /** The proxy of the station's component at the slot path from the root; made on first use. */
  public synchronized BComponent loadProxy(BComponent base, String slotPath)
  {
    if (base != getRootComponent() || !slotPath.startsWith("/")) return null;
    BObject real = BOrd.make("station:|slot:" + slotPath).get();
    if (!(real instanceof BComponent)) return null;
    BComponent proxy = getRootComponent();
    String[] names = slotPath.substring(1).split("/");
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].isEmpty()) continue;
      String name = javax.baja.naming.SlotPath.unescape(names[i]);
      BValue kid = proxy.get(name);
      boolean leaf = i == names.length - 1;
      if (leaf && kid != null && kid.getType() != real.getType() && proxy.getProperty(name).isDynamic()) { proxy.remove(name); kid = null; }
      if (kid == null) proxy.add(name, kid = leaf ? ((BComponent)real).newCopy() : new BComponent());
      if (!(kid instanceof BComponent)) return null;
      proxy = (BComponent)kid;
    }
    return proxy;
  }

  private final BFoxSession session;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxStationSpace.class);
}
