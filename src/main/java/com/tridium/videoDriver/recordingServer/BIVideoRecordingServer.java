/*
 * Defines a Niagara interface type for a recording server that gives a description string and a
 * DVR.
 */
package com.tridium.videoDriver.recordingServer;

import com.tridium.videoDriver.dvr.BIVideoDvr;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIVideoRecordingServer
  extends BInterface
{
  Type TYPE = Sys.loadType(BIVideoRecordingServer.class);

  String getRecordingServerDescription();

  BIVideoDvr getDvr();

}
