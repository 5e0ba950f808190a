// Stand-in for the station runtime's service manager (com.tridium.sys.service): the services the
// station runs (the children of its Services folder).
package com.tridium.sys.service;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;

public class ServiceManager
{
  public BComponent[] getAllServices()
  {
    java.util.List<BComponent> list = new java.util.ArrayList<>();
    collect(Sys.getStation().getServices(), list);
    return list.toArray(new BComponent[0]);
  }

  private static void collect(BComponent c, java.util.List<BComponent> list)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BIService) list.add(kid);
      collect(kid, list);
    }
  }
}
