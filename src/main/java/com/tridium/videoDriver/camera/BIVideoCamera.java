/*
 * Declares the basic camera queries: a description, the associated DVR and the camera's current
 * time, with the framework type loaded once as TYPE.
 */
package com.tridium.videoDriver.camera;

import com.tridium.videoDriver.dvr.BIVideoDvr;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Performs camera operations.
 *
 */


public interface BIVideoCamera
  extends BInterface  
{
  public String getCameraDescription();
  public BIVideoDvr getDvr();
  public BAbsTime getCameraTime();
  
  public static final Type TYPE = Sys.loadType( BIVideoCamera.class );
}
