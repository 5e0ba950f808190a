// Stand-in for the video network driver framework (com.tridium.nvideo.camera): a camera device of a
// video network: how it is identified, which controls it supports, its control timings and its
// stream preferences (fixed: medium resolution, frame rate and compression, fox streaming
// preferred), and the recall of the events it sent. Drivers add how the camera is reached and how
// video is streamed.
package com.tridium.nvideo.camera;

import com.tridium.ndriver.BNDevice;
import com.tridium.nvideo.camera.controlHelper.BCameraControlTimings;
import com.tridium.nvideo.datatypes.BVideoCameraInfo;
import com.tridium.nvideo.datatypes.BVideoDeviceId;
import com.tridium.videoDriver.alarm.BIVideoAlarmRecorder;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoAspectRatioEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.event.BIVideoEventProvider;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoSession;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BVideoCamera
  extends BNDevice
  implements BIVideoCamera, BIVideoSource, BIVideoAlarmRecorder, BIVideoEventProvider
{
  public static final Property videoDeviceId = newProperty(0, new BVideoDeviceId(), null);
  public BVideoDeviceId getVideoDeviceId() { return (BVideoDeviceId)get(videoDeviceId); }
  public void setVideoDeviceId(BVideoDeviceId v) { set(videoDeviceId, v, null); }

  public static final Property ptzSupport = newProperty(0, new BVideoCameraInfo(), null);
  public BVideoCameraInfo getPtzSupport() { return (BVideoCameraInfo)get(ptzSupport); }
  public void setPtzSupport(BVideoCameraInfo v) { set(ptzSupport, v, null); }

  public static final Property controlTiming = newProperty(0, new BCameraControlTimings(), null);
  public BCameraControlTimings getControlTiming() { return (BCameraControlTimings)get(controlTiming); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoCamera.class);

  public String getCameraDescription()
  {
    String d = getVideoDeviceId().getDescription();
    return d.isEmpty() ? getDisplayName(null) : d;
  }

  /** The recorder the camera is under, if any. */
  public BIVideoDvr getDvr()
  {
    BComplex p = getParent();
    while (p != null && !(p instanceof BIVideoDvr)) p = p.getParent();
    return (BIVideoDvr)p;
  }

  public BAbsTime getCameraTime() { return BAbsTime.now(); }

  /** Recording is the device's (or its recorder's) work; the stand-in logs the request. */
  public void startRecordingAlarm(BAlarmRecord alarmRecord)
  {
    getLogger().info(getName() + ": record alarm " + alarmRecord.getUuid());
  }

  public boolean supportsPlaybackControl() { return false; }
  public boolean isFoxVideoStreamPreferred() { return true; }
  public boolean isTimestampPreferred() { return false; }
  public BFoxVideoStreamEnum getFoxVideoStreamSetting() { return BFoxVideoStreamEnum.inherit; }
  public BSimple getPreferredBackgroundColor() { return javax.baja.gx.BColor.make(0, 0, 0); }
  public BVideoAspectRatioEnum getPreferredAspectRatio() { return BVideoAspectRatioEnum.inherit_from_stream; }
  public BVideoResolutionEnum getPreferredResolution() { return BVideoResolutionEnum.medium; }
  public BVideoFrameRateEnum getPreferredFrameRate() { return BVideoFrameRateEnum.medium; }
  public BVideoCompressionEnum getPreferredCompression() { return BVideoCompressionEnum.medium; }
  public void initPlaybackParams(BPlaybackParams playbackParams, IVideoSession vSession) {}
  public BRelTime getInterframeTimeout() { return BRelTime.make(10000L); }

  /** The camera's event recall: the events its event points read, recalled by range. */
  public com.tridium.nvideo.event.BVideoCameraEventRecall getEventRecaller() { return eventRecall; }
  private final com.tridium.nvideo.event.BVideoCameraEventRecall eventRecall = new com.tridium.nvideo.event.BVideoCameraEventRecall(this);
}
