/*
 * Interface for an object that exposes a video event recaller and a point device extension holding
 * its events.
 */
package com.tridium.videoDriver.event;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIVideoEventProvider extends BInterface
{
   
   public BVideoEventRecall getEventRecaller();
   
   public BPointDeviceExt getEvents();
   
   public static final Type TYPE = Sys.loadType(BIVideoEventProvider.class);
}
