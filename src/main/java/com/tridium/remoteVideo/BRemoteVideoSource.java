/*
 * Stands in for a camera on another station. The fox channel decodes the container with copies of
 * the camera's ancestors and notes the camera's handle ord, and the ord scheme then notes the
 * station. Settings and state are read from the local copy, which is found by searching for the
 * token beneath it and is then cached. Control calls are sent as actions invoked on the station at
 * "station:|" plus the handle. Streaming goes through RemoteFoxVideoStream, which uses the same
 * station and ord. Both setters must run before any control or streaming call.
 */
package com.tridium.remoteVideo;

import com.tridium.nd.BNiagaraStation;
import com.tridium.videoDriver.alarm.BIVideoAlarmRecorder;
import com.tridium.videoDriver.camera.BIRemoteVideoSource;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.camera.control.BIVideoStorePresetControl;
import com.tridium.videoDriver.camera.control.BIVideoZoomControl;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFocusEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoIrisEnum;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.event.BIVideoEventProvider;
import com.tridium.videoDriver.event.BVideoEventRecall;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A camera of another station, as BRemoteVideoChannel hands it over: this container holds a copy
 * of the camera under copies of its nav ancestors (from its device network down), the camera
 * marked by a BRemoteVideoSourceToken. Its settings and state are read from the copy; its
 * controls are the camera's actions, invoked on the other station; its video streams come from
 * the other station's fox video channel (RemoteFoxVideoStream).
 */
@NiagaraType
public class BRemoteVideoSource
  extends BComponent
  implements BIRemoteVideoSource
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteVideoSource.class);

////////////////////////////////////////////////////////////////
// The remote camera
////////////////////////////////////////////////////////////////

  /** Notes the station the source came from. */
  void setStation(BNiagaraStation station) { this.station = station; }
  public BNiagaraStation getStation() { return station; }

  /**
   * The handle is the string from the channel's response, for example "h:2a3".
   */
  void setCameraHandleOrd(String handle) { cameraHandleOrd = BOrd.make(handle); }

  /** The camera's handle ord on its station. */
  public BOrd getCameraHandleOrd() { return cameraHandleOrd; }

  /** The copy of the camera (the parent of the token). */
  public BIVideoSource getVideoSource()
  {
    // The copy is found once and cached, because the decoded tree under this container is searched
    // recursively each time it is not yet set.
    if (source == null) source = findToken(this);
    if (source == null) throw new BajaRuntimeException("no video source in remote video source");
    return source;
  }

  /**
   * This is a depth-first search. For each child in order, it first checks whether that child is
   * the token under a BIVideoSource parent and returns the parent if so; otherwise it searches
   * inside the child. A token whose parent is not a video source is passed over.
   */
  private static BIVideoSource findToken(BComponent c)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BRemoteVideoSourceToken && c instanceof BIVideoSource) return (BIVideoSource)c;
      BIVideoSource s = findToken(kid);
      if (s != null) return s;
    }
    return null;
  }

  private BComponent camera() { return (BComponent)getVideoSource(); }

  /** Invokes the camera's action on its station. */
  private BValue invokeRemote(String actionName, BValue arg)
  {
    // The ord is rebuilt from the handle, for example "station:|h:2a3", and resolved on the remote
    // station. Any failure is wrapped in a BajaRuntimeException that names the action and the ord.
    try { return station.invokeAction(BOrd.make("station:|" + cameraHandleOrd), actionName, arg); }
    catch (Exception e) { throw new BajaRuntimeException("Cannot invoke " + actionName + " on remote camera " + cameraHandleOrd, e); }
  }

////////////////////////////////////////////////////////////////
// Camera state
////////////////////////////////////////////////////////////////

  public boolean isCameraFault()
  {
    // A copy that is not a BDevice never reports a fault, and its fault cause is "".
    return camera() instanceof BDevice && ((BDevice)camera()).getStatus().isFault();
  }

  public String getCameraFaultCause()
  {
    return camera() instanceof BDevice ? ((BDevice)camera()).getFaultCause() : "";
  }

  public String getCameraDescription()
  {
    // When the copy is not a BIVideoCamera, the description falls back to its display name and the
    // time falls back to the local clock.
    return camera() instanceof BIVideoCamera ? ((BIVideoCamera)camera()).getCameraDescription() : camera().getDisplayName(null);
  }

  public BAbsTime getCameraTime()
  {
    return camera() instanceof BIVideoCamera ? ((BIVideoCamera)camera()).getCameraTime() : BAbsTime.now();
  }

  public BIVideoDvr getDvr()
  {
    // These accessors return null when the copy lacks the needed interface, so callers must handle
    // that.
    return camera() instanceof BIVideoCamera ? ((BIVideoCamera)camera()).getDvr() : null;
  }

  public BPointDeviceExt getEvents()
  {
    return camera() instanceof BIVideoEventProvider ? ((BIVideoEventProvider)camera()).getEvents() : null;
  }

  public BVideoEventRecall getEventRecaller()
  {
    return camera() instanceof BIVideoEventProvider ? ((BIVideoEventProvider)camera()).getEventRecaller() : null;
  }

////////////////////////////////////////////////////////////////
// Video source
////////////////////////////////////////////////////////////////

  public BFoxVideoStreamEnum getFoxVideoStreamSetting() { return getVideoSource().getFoxVideoStreamSetting(); }
  public BRelTime getInterframeTimeout() { return getVideoSource().getInterframeTimeout(); }

  public BColor getPreferredBackgroundColor()
  {
    BSimple c = getVideoSource().getPreferredBackgroundColor();
    // If the copy's setting is not a BColor, the color falls back to black (0, 0, 0).
    return c instanceof BColor ? (BColor)c : BColor.make(0, 0, 0);
  }

  public BVideoAspectRatioEnum getPreferredAspectRatio() { return getVideoSource().getPreferredAspectRatio(); }
  public BVideoCompressionEnum getPreferredCompression() { return getVideoSource().getPreferredCompression(); }
  public BVideoFrameRateEnum getPreferredFrameRate() { return getVideoSource().getPreferredFrameRate(); }
  public BVideoResolutionEnum getPreferredResolution() { return getVideoSource().getPreferredResolution(); }
  public boolean isFoxVideoStreamPreferred() { return getVideoSource().isFoxVideoStreamPreferred(); }
  public boolean isTimestampPreferred() { return getVideoSource().isTimestampPreferred(); }
  public boolean supportsPlaybackControl() { return getVideoSource().supportsPlaybackControl(); }
  public void initPlaybackParams(BPlaybackParams params, IVideoSession session) { getVideoSource().initPlaybackParams(params, session); }
  public IVideoDecoder makeVideoDecoder(BPlaybackParams params) { return getVideoSource().makeVideoDecoder(params); }

  /**
   * The recording runs on the local copy, and nothing happens when the copy cannot record alarms.
   */
  public void startRecordingAlarm(BAlarmRecord record)
  {
    if (camera() instanceof BIVideoAlarmRecorder) ((BIVideoAlarmRecorder)camera()).startRecordingAlarm(record);
  }

  /** Where the station streams the camera's video from: this source, through its station. */
  public BRemoteVideoSource getFoxVideoSourceMasterStation() { return this; }

  /** Streams the camera's video from its station's fox video channel to the destination. */
  public void streamToDestination(BPlaybackParams params, IVideoDestination destination)
  {
    try
    {
      // The playback params are pointed at the camera's ord on its own station, not at the local
      // copy. The stream is built with the same station and ord that actions use.
      params.setVideoSourceOrd(BOrd.make("station:|" + cameraHandleOrd));
      // The stream object is not kept here, and each stream gets a fresh id.
      new RemoteFoxVideoStream(station, params, nextStreamId(), destination);
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Unable to stream from remote camera " + cameraHandleOrd, e);
    }
  }

  /**
   * The counter is synchronized and static, so ids are unique across all remote sources in this
   * VM. The first id is 1, and the counter wraps negative after Integer.MAX_VALUE.
   */
  private static synchronized int nextStreamId() { return ++streamIds; }
  private static int streamIds;

////////////////////////////////////////////////////////////////
// Camera controls
////////////////////////////////////////////////////////////////

  public boolean isPanTiltEnabled() { return camera() instanceof BIVideoPanTiltControl && ((BIVideoPanTiltControl)camera()).isPanTiltEnabled(); }
  /**
   * The action names must match the camera's action slots on the remote station. The enabled
   * checks read the copy, and these calls do not consult them.
   */
  public void move(BVideoPanTiltEnum pt) { invokeRemote("move", pt); }
  public boolean isZoomEnabled() { return camera() instanceof BIVideoZoomControl && ((BIVideoZoomControl)camera()).isZoomEnabled(); }
  public void zoom(BVideoZoomEnum zoom) { invokeRemote("zoom", zoom); }
  public boolean isFocusEnabled() { return camera() instanceof BIVideoFocusControl && ((BIVideoFocusControl)camera()).isFocusEnabled(); }
  public void focusControl(BVideoFocusEnum focus) { invokeRemote("focusControl", focus); }
  public boolean isIrisEnabled() { return camera() instanceof BIVideoIrisControl && ((BIVideoIrisControl)camera()).isIrisEnabled(); }
  public void irisControl(BVideoIrisEnum iris) { invokeRemote("irisControl", iris); }

  public boolean isMoveToPresetEnabled() { return camera() instanceof BIVideoMoveToPresetControl && ((BIVideoMoveToPresetControl)camera()).isMoveToPresetEnabled(); }
  public Action getMoveToPresetAction() { return camera() instanceof BIVideoMoveToPresetControl ? ((BIVideoMoveToPresetControl)camera()).getMoveToPresetAction() : null; }
  /**
   * The action name comes from the copy's preset action, so it matches the slot on the station.
   * This requires the copy to be a move-to-preset control, because otherwise the action is null.
   */
  public void moveToPreset(BValue preset) { invokeRemote(getMoveToPresetAction().getName(), preset); }

  public boolean isStorePresetEnabled() { return camera() instanceof BIVideoStorePresetControl && ((BIVideoStorePresetControl)camera()).isStorePresetEnabled(); }
  public Action getStorePresetAction() { return camera() instanceof BIVideoStorePresetControl ? ((BIVideoStorePresetControl)camera()).getStorePresetAction() : null; }
  /**
   * Like moveToPreset, this requires the copy to be a store-preset control, so that the action
   * exists.
   */
  public void storePreset(BValue preset) { invokeRemote(getStorePresetAction().getName(), preset); }

  @Override
  public BValue getActionParameterDefault(Action action)
  {
    // Actions declared by this type keep their own defaults, while any other action, such as a
    // camera action, takes its default from the copy.
    return action.getDeclaringType() == getType() ? super.getActionParameterDefault(action) : camera().getActionParameterDefault(action);
  }

  /**
   * The station is null until the scheme calls setStation, and the handle ord stays BOrd.NULL
   * until the channel sets it.
   */
  private BNiagaraStation station;
  private BOrd cameraHandleOrd = BOrd.NULL;
  /**
   * This field holds the cached copy from getVideoSource and is null until the first lookup.
   */
  private BIVideoSource source;
}
