package com.tridium.nSnmp;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpMibServer is the agent's MIB server: the place under the station's
 * agent where the MIB (the network's TridiumMib) is served from.
 */
@NiagaraType
public class BSnmpMibServer
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpMibServer.class);
}
