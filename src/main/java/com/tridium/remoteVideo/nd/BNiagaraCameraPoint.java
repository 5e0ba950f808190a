/*
 * Represents a camera on a remote Niagara station as a string point and answers every camera,
 * video-source and camera-control call by forwarding it to a BRemoteVideoSource. That source is
 * resolved from a "remoteVideo:" ord built from two parts: the name of the BNiagaraStation found
 * among the point's ancestors, and the point id of its Niagara proxy extension. The resolved
 * source is cached for 15 seconds under a lock, so any forwarding method may trigger a fresh
 * resolve. The point also adds live video, playback and, where available, an access control view
 * to its agent list.
 */
package com.tridium.remoteVideo.nd;

import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.remoteVideo.BRemoteVideoSource;
import com.tridium.videoDriver.camera.BIRemoteVideoCamera;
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
import com.tridium.videoDriver.event.BVideoEventRecall;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.control.BStringPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds no camera state of its own: the cached source, its timestamp and the ancestor station are
 * what the forwarding methods share.
 */
public class BNiagaraCameraPoint
    extends BStringPoint
    implements BIRemoteVideoCamera
{
  /**
   * Like every forwarding method below, this first calls getRemoteVideoSource. It can therefore
   * wait on the cache lock or a remote resolve, and it throws if resolution fails.
   */
  public BPointDeviceExt getEvents()
  {
    return getRemoteVideoSource().getEvents();
  }

  public BIVideoDvr getDvr()
  {
    return getRemoteVideoSource().getDvr();
  }

  public BVideoEventRecall getEventRecaller()
  {
    return getRemoteVideoSource().getEventRecaller();
  }

  ////////////////////////////////////////////////////////////////
//  Actions
  ////////////////////////////////////////////////////////////////
  public static final Action printRemoteOrd = newAction(0, null);

  /**
   * Invoking the action runs doPrintRemoteOrd through the component's action dispatch.
   */
  public void printRemoteOrd() { invoke(printRemoteOrd, null, null); }

  public void doPrintRemoteOrd()
  {
    // The ord is printed first, then the source is resolved. A bad ord therefore shows up as an
    // exception from the action after the ord is visible.
    System.out.println(getRemoteVideoOrd());
    getRemoteVideoSource();
  }

  public BOrd getRemoteVideoHandleOrd()
  {
    BNiagaraStation remoteStation = getNiagaraStation();
    // Same form as getRemoteVideoOrd, but the path after "//" is the camera handle ord reported by
    // the resolved source, so this needs a successful resolve first.
    return BOrd.make("remoteVideo:" + remoteStation.getStationName() + "//" + getRemoteVideoSource().getCameraHandleOrd());
  }

  public BOrd getRemoteVideoOrd()
  {
    BNiagaraStation remoteStation = getNiagaraStation();
    // With the default BNullProxyExt this cast throws; a Niagara proxy extension must be set
    // before any remote ord can be built.
    BNiagaraProxyExt niagaraProxy = (BNiagaraProxyExt) getProxyExt();
    // The proxy is leased and its component space synced so the point id read below reflects the
    // remote side. A sync failure is only printed, and whatever id is on hand is used.
    niagaraProxy.lease();
    try
    {
      niagaraProxy.getComponentSpace().sync();
    }
    catch( Exception e ) { e.printStackTrace(); }
    String remotePath = niagaraProxy.getPointId();
    // Drops the six-character "slot:/" prefix so the path joins cleanly after "//". For example,
    // id "slot:/Drivers/Cam1" on station "SiteB" gives "remoteVideo:SiteB//Drivers/Cam1"; ids
    // without the prefix are used unchanged.
    if( remotePath.startsWith("slot:/" ) ) { remotePath = remotePath.substring(6); }
    return BOrd.make("remoteVideo:" + remoteStation.getStationName() + "//" + remotePath);
  }

  // The remote video source is resolved again at most every 15 seconds.
  public BRemoteVideoSource getRemoteVideoSource()
  {
    synchronized( cachingRemoteVideoSource )
    {
      // The cache age is measured in clock ticks. If the source was cached at 100000, a call at
      // 115000 (difference 15000) still returns it, while a call at 115001 resolves again.
      long ticks = Clock.ticks();
      // While no source is cached, every call resolves immediately. On a failed resolve the
      // exception propagates and the old entry stays, so the next call tries again.
      if( cachedRemoteVideoSource == null || ( ticks - cacheTime ) >  15000L )
      {
        BOrd remoteOrd = getRemoteVideoOrd();
        // The ord is resolved relative to this point, and the result must be a BRemoteVideoSource
        // or the cast throws, leaving the previous cache entry in place.
        cachedRemoteVideoSource = (BRemoteVideoSource) remoteOrd.get(this);
        cacheTime = ticks;
      }
      return cachedRemoteVideoSource;
    }
  }
  /**
   * A dedicated lock object serializes resolution without locking the point itself. A caller that
   * is resolving, including the remote sync, blocks all other callers until it finishes.
   */
  protected Object cachingRemoteVideoSource = new Object();
  protected BRemoteVideoSource cachedRemoteVideoSource;
  /**
   * A zero start time never matters, because the null check forces the first resolve regardless of
   * age.
   */
  protected long cacheTime = 0;

////////////////////////////////////////////////////////////////
//  Niagara Station
////////////////////////////////////////////////////////////////
  public BNiagaraStation getNiagaraStation()
  {
    // The ancestor walk runs once and its result is kept. If no station ancestor exists, the field
    // stays null and the walk repeats on every call, and callers that build ords then fail on the
    // null.
    if( niagaraStation == null )
    {
      BComplex ancestor = getParent();
      while( ancestor != null && !(ancestor instanceof  BNiagaraStation) ) ancestor = ancestor.getParent();
      niagaraStation = (BNiagaraStation) ancestor;
    }
    return niagaraStation;
  }
  protected BNiagaraStation niagaraStation;

////////////////////////////////////////////////////////////////
//  BIRemoteVideoCamera interface
////////////////////////////////////////////////////////////////

  public boolean isCameraFault()
  {
    return getRemoteVideoSource().isCameraFault();
  }

  public String getCameraFaultCause()
  {
    return getRemoteVideoSource().getCameraFaultCause();
  }

  public BFoxVideoStreamEnum getFoxVideoStreamSetting()
  {
    return getRemoteVideoSource().getFoxVideoStreamSetting();
  }

  public BRelTime getInterframeTimeout()
  {
    return getRemoteVideoSource().getInterframeTimeout();
  }

  public BColor getPreferredBackgroundColor()
  {
    return getRemoteVideoSource().getPreferredBackgroundColor();
  }

  public BVideoAspectRatioEnum getPreferredAspectRatio()
  {
    return getRemoteVideoSource().getPreferredAspectRatio();
  }

  public BVideoCompressionEnum getPreferredCompression()
  {
    return getRemoteVideoSource().getPreferredCompression();
  }

  public BVideoFrameRateEnum getPreferredFrameRate()
  {
    return getRemoteVideoSource().getPreferredFrameRate();
  }

  public BVideoResolutionEnum getPreferredResolution()
  {
    return getRemoteVideoSource().getPreferredResolution();
  }

  public boolean isFoxVideoStreamPreferred()
  {
    return getRemoteVideoSource().isFoxVideoStreamPreferred();
  }

  public boolean isTimestampPreferred()
  {
    return getRemoteVideoSource().isTimestampPreferred();
  }

////////////////////////////////////////////////////////////////
//  BIVideoSource interface
////////////////////////////////////////////////////////////////
  public void initPlaybackParams(BPlaybackParams arg0, IVideoSession arg1)
  {
    getRemoteVideoSource().initPlaybackParams(arg0, arg1);
  }

  public IVideoDecoder makeVideoDecoder(BPlaybackParams arg0)
  {
    return getRemoteVideoSource().makeVideoDecoder(arg0);
  }

  public void startRecordingAlarm(BAlarmRecord arg0)
  {
    getRemoteVideoSource().startRecordingAlarm(arg0);
  }

  public void streamToDestination(BPlaybackParams arg0, IVideoDestination arg1)
  {
    // In a proxy component space the resolved source streams directly. Inside the station,
    // streaming goes through the source's master-station video source instead.
    if (getComponentSpace().isProxyComponentSpace())
    {  // Proxy component space
      getRemoteVideoSource().streamToDestination(arg0, arg1);
    }
    else
    { // Inside the station: stream through the master station
      getRemoteVideoSource().getFoxVideoSourceMasterStation()
          .streamToDestination(arg0, arg1);
    }
  }

  public boolean supportsPlaybackControl()
  {
    return getRemoteVideoSource().supportsPlaybackControl();
  }

////////////////////////////////////////////////////////////////
//  BIVideoCameraControl interface
////////////////////////////////////////////////////////////////

  public void focusControl(BVideoFocusEnum arg0)
  {
    // Control commands pass straight through to the remote source; the point keeps no pan, tilt,
    // zoom or preset state of its own.
    getRemoteVideoSource().focusControl(arg0);
  }

  public boolean isFocusEnabled()
  {
    return getRemoteVideoSource().isFocusEnabled();
  }

  public void irisControl(BVideoIrisEnum arg0)
  {
    getRemoteVideoSource().irisControl(arg0);
  }

  public boolean isIrisEnabled()
  {
    return getRemoteVideoSource().isIrisEnabled();
  }

  public boolean isPanTiltEnabled()
  {
    return getRemoteVideoSource().isPanTiltEnabled();
  }

  public Action getMoveToPresetAction()
  {
    return getRemoteVideoSource().getMoveToPresetAction();
  }

  public void moveToPreset(BValue arg0)
  {
    getRemoteVideoSource().moveToPreset(arg0);
  }

  public void move(BVideoPanTiltEnum arg0)
  {
    getRemoteVideoSource().move(arg0);
  }

  public boolean isMoveToPresetEnabled()
  {
    return getRemoteVideoSource().isMoveToPresetEnabled();
  }

  @Override
  public BValue getActionParameterDefault(Action action)
  {
    // Only printRemoteOrd is declared by this type, so only its default comes from the point.
    // Actions declared elsewhere, including those inherited from the string point and the preset
    // actions supplied by the source, get their defaults from the remote source.
    Type actionType = action.getDeclaringType();
    return actionType.equals(this.getType()) ?
        super.getActionParameterDefault(action) :
        getRemoteVideoSource().getActionParameterDefault(action);
  }

  public Action getStorePresetAction()
  {
    return getRemoteVideoSource().getStorePresetAction();
  }

  public boolean isStorePresetEnabled()
  {
    return getRemoteVideoSource().isStorePresetEnabled();
  }

  public void storePreset(BValue arg0)
  {
    getRemoteVideoSource().storePreset(arg0);
  }

  public void zoom(BVideoZoomEnum arg0)
  {
    getRemoteVideoSource().zoom(arg0);
  }

  public boolean isZoomEnabled()
  {
    return getRemoteVideoSource().isZoomEnabled();
  }

////////////////////////////////////////////////////////////////
//  BIVideoCamera interface
////////////////////////////////////////////////////////////////
  public String getCameraDescription()
  {
    BRemoteVideoSource remoteVideoSource = getRemoteVideoSource();
    return remoteVideoSource.getCameraDescription();
  }

  public BAbsTime getCameraTime()
  {
    return getRemoteVideoSource().getCameraTime();
  }

////////////////////////////////////////////////////////////////////////
// Proxy ext property
////////////////////////////////////////////////////////////////////////
  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt) get(proxyExt); }
  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }
  /**
   * The default BNullProxyExt must be replaced by a BNiagaraProxyExt before getRemoteVideoOrd can
   * work.
   */
  public static final Property proxyExt = newProperty(4, new BNullProxyExt(), null);

////////////////////////////////////////////////////////////////
//  Additional Agents
////////////////////////////////////////////////////////////////
  public AgentList getAgents(Context cx)
  {
    // With the defaults, live video is moved to the top and then playback is moved above it, so
    // playback ends up first and live video second.
    AgentList agents = super.getAgents(cx);
    if (addLiveVideoView())
    {
      String cameraViewTypeSpec = getCameraViewTypeSpec();
      AgentInfo cameraView = Sys.getRegistry().getType(cameraViewTypeSpec).getAgentInfo();
      agents.add(cameraView);
      if (areCameraViewsTopMost()) agents.toTop(cameraView);
    }

    if (addPlaybackView())
    {
      String playbackViewTypeSpec = getPlaybackViewTypeSpec();
      AgentInfo playbackView = Sys.getRegistry().getType(playbackViewTypeSpec).getAgentInfo();
      agents.add(playbackView);
      if (areCameraViewsTopMost()) agents.toTop(playbackView);
    }

    try
    {
      // The access control view is added only if its type loads; any exception is ignored, so the
      // list is still returned without it.
      AgentInfo accessControlView = Sys.getRegistry().getType("accessControl:HxWbAccessView").getAgentInfo();
      agents.add(accessControlView);
    }
    catch( Exception e ) { }

    return agents;
  }

  /**
   * Subclasses can override these hooks to drop either view, substitute other view type specs, or
   * leave the views in their normal list positions.
   */
  protected boolean addLiveVideoView() { return true; }

  protected boolean addPlaybackView() { return true; }

  protected String getCameraViewTypeSpec() { return "videoDriver:LiveVideo"; }

  protected String getPlaybackViewTypeSpec() { return "videoDriver:VideoPlayback"; }

  /**
   * Returns true if the camera views are moved to the top of the agent list.
   *
   * @return true by default
   */
  protected boolean areCameraViewsTopMost() { return true; }


////////////////////////////////////////////////////////////////////////
// BIObject interface
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * The type is registered once when the class loads and is shared by all instances.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraCameraPoint.class);

////////////////////////////////////////////////////////////////////////
// BIIcon interface
////////////////////////////////////////////////////////////////////////
  public BIcon getIcon() { return icon; }
  /**
   * One icon instance is shared by every camera point.
   */
  protected static final BIcon icon   = BIcon.make("module://videoDriver/icons/camera.png");
}
