// Stand-in for the station runtime's service manager (com.tridium.sys.service): the services the
// station runs (the children of its Services folder).
package com.tridium.sys.service;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;

public class ServiceManager
{
  /** The most finished jobs of one type the job service keeps. */
  public static int jobMaxCountPerType = 10;

  /** The running services whose type spec ("module:Name") is the one given. */
  public BComponent[] getServices(String typeSpec)
  {
    return java.util.Arrays.stream(getAllServices())
      .filter(c -> c.getType().getTypeSpec().toString().equals(typeSpec)).toArray(BComponent[]::new);
  }

  public BIService getService(String typeSpec)
  {
    BComponent[] found = getServices(typeSpec);
    if (found.length == 0) throw new javax.baja.sys.ServiceNotFoundException(typeSpec);
    return (BIService)found[0];
  }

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
