/*
 * Declares a remote camera as one interface that combines a video source, pan/tilt, zoom, focus,
 * iris and preset controls, the basic camera queries, event provision and alarm recording. On top
 * of those it adds camera fault status and the station and ORD used to reach the remote video.
 */
package com.tridium.videoDriver.camera;

import com.tridium.nd.BNiagaraStation;
import com.tridium.videoDriver.alarm.BIVideoAlarmRecorder;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.camera.control.BIVideoStorePresetControl;
import com.tridium.videoDriver.camera.control.BIVideoZoomControl;
import com.tridium.videoDriver.event.BIVideoEventProvider;
import com.tridium.videoDriver.videoStream.BIVideoSource;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This facade contains information that is particular to a remote
 * VideoCamera.
 *
 */


public interface BIRemoteVideoCamera
  extends BInterface, 
          BIVideoSource,
          BIVideoPanTiltControl,
          BIVideoZoomControl,
          BIVideoFocusControl,
          BIVideoIrisControl,
          BIVideoMoveToPresetControl, 
          BIVideoStorePresetControl,
          BIVideoCamera,           
          BIVideoEventProvider,
          BIVideoAlarmRecorder
{
  /**
   * Fault flag; its reason is read separately through getCameraFaultCause.
   */
  public boolean isCameraFault();

  public String getCameraFaultCause();
  
  public BNiagaraStation getNiagaraStation();
  
  public BOrd getRemoteVideoOrd();
  
  /**
   * Framework type for this interface, loaded once by Sys.loadType.
   */
  public static final Type TYPE = Sys.loadType(BIRemoteVideoCamera.class);
}
