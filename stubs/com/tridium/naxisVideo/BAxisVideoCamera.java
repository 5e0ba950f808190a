// Stand-in for the HTTP network-camera driver's camera (com.tridium.naxisVideo, not in this tree): a
// camera reached over HTTP (device id address and web port, credentials) and RTSP (host name,
// ports, RTSP credentials). Its pan/tilt, zoom and presets are the driver's HTTP requests sent
// through the network's comm; its video is the driver's MJPEG stream; a ping reads the firmware
// version. Event points live in its events extension.
package com.tridium.naxisVideo;

import java.util.concurrent.ScheduledExecutorService;

import com.tridium.naxisVideo.datatypes.BAxisVideoPanTiltZoomSettings;
import com.tridium.naxisVideo.datatypes.BAxisVideoResolutionSettings;
import com.tridium.naxisVideo.event.BAxisVideoEventCameraExt;
import com.tridium.naxisVideo.event.BAxisVideoEventPointId;
import com.tridium.naxisVideo.event.BAxisVideoEventProxyExt;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.naxisVideo.messages.AxisReadFirmwareVersionRequest;
import com.tridium.naxisVideo.messages.AxisVideoMoveToPresetRequest;
import com.tridium.naxisVideo.messages.AxisVideoPanTiltRequest;
import com.tridium.naxisVideo.messages.AxisVideoZoomRequest;
import com.tridium.naxisVideo.util.AxisHttpUtil;
import com.tridium.naxisVideo.util.BAxisUserNameAndPassword;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.nvideo.event.BVideoEventStatus;
import com.tridium.videoDriver.camera.BIVideoPtzCamera;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.event.BVideoEvent;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoStream;

import javax.baja.control.BControlPoint;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisVideoCamera
  extends BVideoCamera
  implements BIVideoPtzCamera
{
  public BAxisVideoCamera() { setVideoDeviceId(new BAxisVideoCameraDeviceId()); }

  public static final Property credentials = newProperty(0, new BAxisUserNameAndPassword(), null);
  public BAxisUserNameAndPassword getCredentials() { return (BAxisUserNameAndPassword)get(credentials); }
  public void setCredentials(BAxisUserNameAndPassword v) { set(credentials, v, null); }

  public static final Property useRtspStream = newProperty(0, false, null);
  public boolean getUseRtspStream() { return getBoolean(useRtspStream); }
  public void setUseRtspStream(boolean v) { setBoolean(useRtspStream, v, null); }

  public static final Property useTcpTransport = newProperty(0, true, null);
  public boolean getUseTcpTransport() { return getBoolean(useTcpTransport); }
  public void setUseTcpTransport(boolean v) { setBoolean(useTcpTransport, v, null); }

  public static final Property rtspUsername = newProperty(0, "", null);
  public String getRtspUsername() { return getString(rtspUsername); }
  public void setRtspUsername(String v) { setString(rtspUsername, v, null); }

  public static final Property rtspPassword = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getRtspPassword() { return (BPassword)get(rtspPassword); }
  public void setRtspPassword(BPassword v) { set(rtspPassword, v, null); }

  /** The RTSP host, with the media path (host/axis-media/media.amp). */
  public static final Property hostName = newProperty(0, "", null);
  public String getHostName() { return getString(hostName); }
  public void setHostName(String v) { setString(hostName, v, null); }

  public static final Property controlPort = newProperty(0, 554, null);
  public int getControlPort() { return getInt(controlPort); }
  public void setControlPort(int v) { setInt(controlPort, v, null); }

  public static final Property dataPort = newProperty(0, 50000, null);
  public int getDataPort() { return getInt(dataPort); }
  public void setDataPort(int v) { setInt(dataPort, v, null); }

  public static final Property resolutionSettings = newProperty(0, new BAxisVideoResolutionSettings(), null);
  public BAxisVideoResolutionSettings getResolutionSettings() { return (BAxisVideoResolutionSettings)get(resolutionSettings); }

  public static final Property panTiltZoomSettings = newProperty(0, new BAxisVideoPanTiltZoomSettings(), null);
  public BAxisVideoPanTiltZoomSettings getPanTiltZoomSettings() { return (BAxisVideoPanTiltZoomSettings)get(panTiltZoomSettings); }

  /** The codec the camera streams with at high compression (none: MJPEG). */
  public static final Property highCompressionCodec = newProperty(0, org.baja.ffmpeg.enums.BCodecIdEnum.ffmpeg_CODEC_ID_NONE, null);
  public org.baja.ffmpeg.enums.BCodecIdEnum getHighCompressionCodec() { return (org.baja.ffmpeg.enums.BCodecIdEnum)get(highCompressionCodec); }

  public static final Property events = newProperty(0, new BAxisVideoEventCameraExt(), null);
  public BAxisVideoEventCameraExt getEvents() { return (BAxisVideoEventCameraExt)get(events); }

  public static final Action moveToPreset = newAction(0, BDynamicEnum.make(1), null);
  public void moveToPreset(BValue preset) { invoke(moveToPreset, preset, null); }
  public void doMoveToPreset(BDynamicEnum preset) throws Exception
  {
    send(new AxisVideoMoveToPresetRequest(address(), this, preset));
  }
  public Action getMoveToPresetAction() { return moveToPreset; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoCamera.class);

  public Type getNetworkType() { return BAxisVideoNetwork.TYPE; }

  public BAxisVideoNetwork getAxisVideoNetwork() { return (BAxisVideoNetwork)getNetwork(); }

  /** The address of the camera's web server. */
  BIpAddress address()
  {
    BAxisVideoCameraDeviceId id = (BAxisVideoCameraDeviceId)getVideoDeviceId();
    return new BIpAddress(id.getUrlAddress(), id.getWebPort());
  }

  private void send(NHttpRequest request) throws Exception
  {
    request.addBasicAuthorization(getCredentials().getUsername(), getUpdatedVideoKey());
    getAxisVideoNetwork().hcomm().sendRequest(request);
  }

  /** A ping reads the camera's firmware version. */
  public void doPing() throws Exception
  {
    try
    {
      send(new AxisReadFirmwareVersionRequest(address()));
      pingOk();
    }
    catch (Exception e) { pingFail(e.getMessage()); }
  }

  /** The password for the camera's HTTP requests (and video). */
  public String getUpdatedVideoKey() { return getCredentials().getPassword().getValue(); }
  /** The password for the camera's RTSP session. */
  public String getUpdatedRtspVideoKey() { return getRtspPassword().getValue(); }

  public boolean isPanTiltEnabled() { return getPtzSupport().getSupportsPanTilt(); }
  public static final Action move = newAction(0, BVideoPanTiltEnum.none, null);
  public void move(BVideoPanTiltEnum pt) { invoke(move, pt, null); }
  public void doMove(BVideoPanTiltEnum pt) throws Exception { send(new AxisVideoPanTiltRequest(address(), this, pt)); }
  public boolean isZoomEnabled() { return getPtzSupport().getSupportsZoom(); }
  public static final Action zoom = newAction(0, BVideoZoomEnum.none, null);
  public void zoom(BVideoZoomEnum z) { invoke(zoom, z, null); }
  public void doZoom(BVideoZoomEnum z) throws Exception { send(new AxisVideoZoomRequest(address(), this, z)); }
  public boolean isMoveToPresetEnabled() { return getPtzSupport().getSupportsMoveToPreset(); }

  public void streamToDestination(BPlaybackParams playbackParams, IVideoDestination destination)
  {
    AxisHttpUtil.streamToDestination(this, playbackParams, destination);
  }

  /** Sets the event points whose start or stop action text is the message. */
  public void updateEventPoint(String actionMessage)
  {
    for (BControlPoint point : getEvents().getPoints())
    {
      if (!(point.getProxyExt() instanceof BAxisVideoEventProxyExt)) continue;
      BAxisVideoEventProxyExt proxy = (BAxisVideoEventProxyExt)point.getProxyExt();
      BAxisVideoEventPointId id = proxy.getPointId();
      boolean start = actionMessage.equals(id.getActionStart());
      if (!start && !actionMessage.equals(id.getActionStop())) continue;
      boolean motionStopped = id.getNiagaraEventType() == BVideoEventTypesEnum.motionStopped;
      BVideoEvent event = start != motionStopped ? BVideoEvent.makeMotionStarted() : BVideoEvent.makeMotionStopped();
      proxy.readOk(new BVideoEventStatus(event));
    }
  }

  // motion detection over the camera's RTSP event stream
  public boolean getVmdSupported() { return vmdSupported; }
  public void setVmdSupported(boolean v) { vmdSupported = v; }
  public String getEventListToSubscribe() { return eventListToSubscribe; }
  public void setEventListToSubscribe(String v) { eventListToSubscribe = v; }
  public IVideoStream getMotionDetectionVideoStream() { return motionStream; }
  public void setMotionDetectionVideoStream(IVideoStream v) { motionStream = v; }
  public ScheduledExecutorService getMotionDetectionEventExecutorService() { return motionExecutor; }
  public void setMotionDetectionEventExecutorService(ScheduledExecutorService v) { motionExecutor = v; }

  private volatile boolean vmdSupported;
  private volatile String eventListToSubscribe = "";
  private volatile IVideoStream motionStream;
  private volatile ScheduledExecutorService motionExecutor;
}
