// Stand-in for the video network driver framework (com.tridium.nvideo.event): a video event with its
// status, as an event proxy point reads it.
package com.tridium.nvideo.event;

import com.tridium.videoDriver.event.BVideoEvent;

import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoEventStatus
  extends BStatusValue
{
  public BVideoEventStatus() {}

  public BVideoEventStatus(BVideoEvent event) { setValue(event); }

  public static final Property value = newProperty(0, new BVideoEvent(), null);
  public BVideoEvent getValue() { return (BVideoEvent)get(value); }
  public void setValue(BVideoEvent v) { set(value, v, null); }

  public Property getValueProperty() { return value; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoEventStatus.class);
}
