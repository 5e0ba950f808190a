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

  /** Tell the listener of each service that starts or stops from now on. */
  public void addServiceListener(ServiceListener l) { listeners.add(l); }
  public void removeServiceListener(ServiceListener l) { listeners.remove(l); }

  /** Tell the listeners that the service started (BServiceEvent.STARTED) or stopped. */
  public void fireServiceEvent(int id, BComponent service)
  {
    BServiceEvent e = new BServiceEvent(id, service);
    for (ServiceListener l : listeners) l.serviceEvent(e);
  }
  private final java.util.List<ServiceListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** The running data recovery service, or null when the station has none. */
  public javax.baja.dataRecovery.BIDataRecoveryService getActiveDataRecoveryService()
  {
    for (BComponent c : getAllServices())
      if (c instanceof javax.baja.dataRecovery.BIDataRecoveryService && c.isRunning()) return (javax.baja.dataRecovery.BIDataRecoveryService)c;
    return null;
  }

  /** The station's services: those under its Services folder first, then those elsewhere (networks under Drivers). */
  public BComponent[] getAllServices()
  {
    java.util.List<BComponent> list = new java.util.ArrayList<>();
    BComponent services = Sys.getStation().getServices();
    collect(services, list);
    for (BComponent kid : Sys.getStation().getChildComponents())
      if (kid != services) collect(kid, list);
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
