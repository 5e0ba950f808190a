// Stand-in for the video-management-server camera driver (com.tridium.nmilestone, not in this tree):
// a camera of the server, with the codec it streams at high compression and whether its PTZ
// support is set from the server. It streams and controls nothing itself (the server is a device).
package com.tridium.nmilestone;

import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.baja.ffmpeg.enums.BCodecIdEnum;

public class BMilestoneCamera
  extends BVideoCamera
{
  public BMilestoneCamera() { setVideoDeviceId(new BMilestoneCameraDeviceId()); }

  public static final Property highCompressionCodec = newProperty(0, BCodecIdEnum.ffmpeg_CODEC_ID_NONE, null);
  public BCodecIdEnum getHighCompressionCodec() { return (BCodecIdEnum)get(highCompressionCodec); }
  public void setHighCompressionCodec(BCodecIdEnum v) { set(highCompressionCodec, v, null); }

  public static final Property autoSetPtzSupport = newProperty(0, true, null);
  public boolean getAutoSetPtzSupport() { return getBoolean(autoSetPtzSupport); }
  public void setAutoSetPtzSupport(boolean v) { setBoolean(autoSetPtzSupport, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneCamera.class);

  public Type getNetworkType() { return javax.baja.driver.BDeviceNetwork.TYPE; }
  public void doPing() { pingOk(); }
  public BPointDeviceExt getEvents() { return null; }

  public void streamToDestination(BPlaybackParams playbackParams, IVideoDestination destination)
  {
    throw new BajaRuntimeException("no video server");
  }
}
