// Stand-in for the station runtime's engine helpers (com.tridium.sys.engine.EngineUtil): turns the links
// of a component tree on and off (outside a running station, as for a file's space).
package com.tridium.sys.engine;

import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;

public final class EngineUtil
{
  private EngineUtil() {}

  /** Activates the links held in the component's tree. */
  public static void activateLinks(BComponent c)
  {
    if (c == null) return;
    for (BLink l : c.getLinks()) activate(l);
    for (BComponent kid : c.getChildComponents()) activateLinks(kid);
  }

  public static void deactivateLinks(BComponent c)
  {
    if (c == null) return;
    for (BLink l : c.getLinks()) deactivate(l);
    for (BComponent kid : c.getChildComponents()) deactivateLinks(kid);
  }

  public static void activate(BLink link) { if (!link.isActive()) link.activate(); }

  public static void deactivate(BLink link) { link.deactivate(); }
}
