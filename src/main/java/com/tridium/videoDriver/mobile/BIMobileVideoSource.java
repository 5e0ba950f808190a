package com.tridium.videoDriver.mobile;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface that marks the class as supporting the requirements of the mobile classes
 */
public interface BIMobileVideoSource
   extends BInterface
{
  /*-
  interface BIMobileVideoSource
  {
    BMobileProtocolType getPreferredProtocol();
    
    boolean tunnelStreamThroughStation();
    
    boolean supportsPanTilt();
    
    boolean supportsZoom();

    String getBase64StationUrl();

    String getBase64CameraOrd();
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** Static type singleton for BIMobileVideoSource. */
  public static final Type TYPE = Sys.loadType(BIMobileVideoSource.class);

////////////////////////////////////////////////////////////////
// Invocations
////////////////////////////////////////////////////////////////

  /**
   * Use the {@code getPreferredProtocol} method to determine what protocol should
   * be used to get the video stream
   */
  public BMobileProtocolType getPreferredProtocol();

  /**
   * Use the {@code tunnelStreamThroughStation} method to determine if you should attach a url specific
   * to the station so it can tunnel the video stream to the camera
   */
  public boolean tunnelStreamThroughStation();

  /**
   * Use the {@code supportsPanTilt} method to determine if pan/tilt buttons should even be displayed
   */
  public boolean supportsPanTilt();

  /**
   * Use the {@code supportsZoom} method to determine if zoom buttons should even be displayed
   */
  public boolean supportsZoom();

  /**
   * Use the {@code getBase64StationUrl} method to get the station url, Base64 encoded
   */
  public String getBase64StationUrl();

  /**
   * Use the {@code getBase64CameraOrd} method to get the camera ord, Base64 encoded
   */
  public String getBase64CameraOrd();

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
