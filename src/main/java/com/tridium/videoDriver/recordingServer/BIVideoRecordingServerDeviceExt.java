/*
 * Marker interface type with no methods of its own, registered through Sys.loadType.
 */
package com.tridium.videoDriver.recordingServer;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIVideoRecordingServerDeviceExt
  extends BInterface
{
  Type TYPE = Sys.loadType(BIVideoRecordingServerDeviceExt.class);
}
