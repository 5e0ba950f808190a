package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BPlaybackSpeedEnum;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This provides information for controlling playback of a video camera.
 * This includes the type of playback (i.e., reverse, forward, pause), the
 * playback speed and the time index to seek to. The time index defaults
 * to BAbsTime.NULL.
 *
 */
public class BPlaybackControlInfo
  extends BStruct
{

  /*
[
  {
    "propName": "playbackType",
    "description": "Type of playback of a video camera.",
    "type": "BPlaybackTypeEnum",
    "default": "pause"
  },
  {
    "propName": "playbackSpeed",
    "description": "Playback speed of a video camera.",
    "type": "BPlaybackSpeedEnum",
    "default": "x1"
  },
  {
    "propName": "timeIndex",
    "description": "Time index to seek to within the video.",
    "type": "BAbsTime",
    "default": "BAbsTime.NULL"
  }
]
 */

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "playbackType"
////////////////////////////////////////////////////////////////
  
  /*
 Type of playback of a video camera.
*/
  public static final Property playbackType = newProperty(0, BPlaybackTypeEnum.pause, null);
  
  /**
   * Get the {@code playbackType} property.
   * Type of playback of a video camera.
   * @see #playbackType
   */
  public BPlaybackTypeEnum getPlaybackType() { return (BPlaybackTypeEnum)get(playbackType); }
  
  /**
   * Set the {@code playbackType} property.
   * Type of playback of a video camera.
   * @see #playbackType
   */
  public void setPlaybackType(BPlaybackTypeEnum v) { set(playbackType, v, null); }

////////////////////////////////////////////////////////////////
// Property "playbackSpeed"
////////////////////////////////////////////////////////////////
  
  /*
 Playback speed of a video camera.
*/
  public static final Property playbackSpeed = newProperty(0, BPlaybackSpeedEnum.x1, null);
  
  /**
   * Get the {@code playbackSpeed} property.
   * Playback speed of a video camera.
   * @see #playbackSpeed
   */
  public BPlaybackSpeedEnum getPlaybackSpeed() { return (BPlaybackSpeedEnum)get(playbackSpeed); }
  
  /**
   * Set the {@code playbackSpeed} property.
   * Playback speed of a video camera.
   * @see #playbackSpeed
   */
  public void setPlaybackSpeed(BPlaybackSpeedEnum v) { set(playbackSpeed, v, null); }

////////////////////////////////////////////////////////////////
// Property "timeIndex"
////////////////////////////////////////////////////////////////
  
  /**
   * Time index to seek to within the video.
   */
  public static final Property timeIndex = newProperty(0, BAbsTime.NULL, null);
  
  /**
   * Get the {@code timeIndex} property.
   * Time index to seek to within the video.
   * @see #timeIndex
   */
  public BAbsTime getTimeIndex() { return (BAbsTime)get(timeIndex); }
  
  /**
   * Set the {@code timeIndex} property.
   * Time index to seek to within the video.
   * @see #timeIndex
   */
  public void setTimeIndex(BAbsTime v) { set(timeIndex, v, null); }

  //endregion Property "timeIndex"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Loaded once per class, and returned by getType so the framework resolves properties and their
   * defaults for every instance of this struct.
   */
  public static final Type TYPE = Sys.loadType(BPlaybackControlInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public BPlaybackControlInfo()
  {
  }

  /**
   * Builds a complete playback request in one step. Each value goes through its property setter,
   * so it replaces the default of pause, x1 and BAbsTime.NULL.
   */
  public BPlaybackControlInfo ( BPlaybackTypeEnum type,
                                BPlaybackSpeedEnum speed,
                                BAbsTime timeIndex )
  {
    // Setting all three properties here means no field keeps its default unless the caller passes
    // that same value.
    setPlaybackType(type);
    setPlaybackSpeed(speed);
    // A BAbsTime.NULL passed here keeps the meaning of "no time index to seek to", the same as the
    // default.
    setTimeIndex(timeIndex);
  }

  /**
   * Same as the BAbsTime form, but takes the seek point as a raw millisecond value, which is
   * converted with BAbsTime.make. For example, 0 becomes the epoch time and not BAbsTime.NULL, so
   * callers that want no seek point should use the other constructor.
   */
  public BPlaybackControlInfo ( BPlaybackTypeEnum type,
                                BPlaybackSpeedEnum speed,
                                long timeIndex )
  {
    setPlaybackType(type);
    setPlaybackSpeed(speed);
    // The long goes through BAbsTime.make because the property only holds a BAbsTime.
    this.setTimeIndex(BAbsTime.make(timeIndex));
  }
}
