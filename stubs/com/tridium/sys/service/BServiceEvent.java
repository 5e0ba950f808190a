// Stand-in for the station runtime's service manager (com.tridium.sys.service): a service started (id
// 0) or stopped (id 1).
package com.tridium.sys.service;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BServiceEvent
  extends BObject
{
  public static final int STARTED = 0;
  public static final int STOPPED = 1;

  public BServiceEvent(int id, BComponent service)
  {
    this.id = id;
    this.service = service;
  }

  public int getId() { return id; }
  public BComponent getService() { return service; }
  public Type getServiceType() { return service.getType(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServiceEvent.class);

  private final int id;
  private final BComponent service;
}
