// Stand-in for the framework's fox protocol (com.tridium.fox.sys): discovery of the stations on the
// network by a fox multicast roll call (MulticastServer: the stations listening on this machine).
package com.tridium.fox.sys;

import com.tridium.fox.session.MulticastServer;

import javax.baja.sys.Property;

public class Learn
{
  /** The stations that answer a roll call within the timeout (milliseconds); each answer is its station's properties. */
  public static BLearnStation[] learn(MulticastServer server, long timeout, MulticastServer.RollcallCallback callback) throws java.io.IOException
  {
    java.util.List<BLearnStation> found = new java.util.ArrayList<>();
    for (String answer : MulticastServer.rollcall(timeout, callback))
    {
      java.util.Properties p = new java.util.Properties();
      p.load(new java.io.StringReader(answer));
      BLearnStation s = new BLearnStation();
      for (Property prop : s.getPropertiesArray())
        if (p.getProperty(prop.getName()) != null) s.set(prop, (javax.baja.sys.BValue)((javax.baja.sys.BSimple)s.get(prop)).decodeFromString(p.getProperty(prop.getName())));
      found.add(s);
    }
    return found.toArray(new BLearnStation[0]);
  }

  /** What a station answers a roll call with: its learn properties. */
  static String answer(BLearnStation s)
  {
    java.io.StringWriter w = new java.io.StringWriter();
    java.util.Properties p = new java.util.Properties();
    for (Property prop : s.getPropertiesArray())
      try { p.setProperty(prop.getName(), ((javax.baja.sys.BSimple)s.get(prop)).encodeToString()); }
      catch (java.io.IOException e) { throw new IllegalStateException(e); }
    try { p.store(w, null); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    return w.toString();
  }
}
