package com.tridium.videoDriver.event;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by proxy exts that can switch event detection on and off on the device;
 * BEventDetectionCtrlExt only accepts a parent point whose proxy ext implements it.
 */
public interface BIVideoEventDetection extends BInterface
{
   /**
    * Disables analytics on the channel.
    */
   public void disableDetection();

   
   /**
    * Enables analytics on the channel.
    */
   public void enableDetection();
   
   public static final Type TYPE = Sys.loadType(BIVideoEventDetection.class);

}
