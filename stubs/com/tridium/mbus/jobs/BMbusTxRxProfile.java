// Stand-in for the metering-bus driver's transmit/receive profile (com.tridium.mbus.jobs): the timing
// of a scan's transmissions, retries and delays.
package com.tridium.mbus.jobs;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusTxRxProfile extends BStruct
{
  public static final Property retryCount = newProperty(0, 1, null);
  public int getRetryCount() { return getInt(retryCount); }
  public void setRetryCount(int v) { setInt(retryCount, v, null); }

  public static final Property initialisationDelay = newProperty(0, BRelTime.make(0), null);
  public BRelTime getInitialisationDelay() { return (BRelTime)get(initialisationDelay); }
  public void setInitialisationDelay(BRelTime v) { set(initialisationDelay, v, null); }

  public static final Property responseTimeout = newProperty(0, BRelTime.make(1000), null);
  public BRelTime getResponseTimeout() { return (BRelTime)get(responseTimeout); }
  public void setResponseTimeout(BRelTime v) { set(responseTimeout, v, null); }

  public static final Property interMessageDelay = newProperty(0, BRelTime.make(0), null);
  public BRelTime getInterMessageDelay() { return (BRelTime)get(interMessageDelay); }
  public void setInterMessageDelay(BRelTime v) { set(interMessageDelay, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusTxRxProfile.class);
}
