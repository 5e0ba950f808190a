package com.tridium.videoDriver.dvr;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Struct holding the two durations used when requesting a recording. Both default to
 * BRelTime.DEFAULT, so a caller that sets neither sends the default durations.
 */
public class BVideoRecordingParams
  extends BStruct
{

  /*
  [
  {
  "name": "recordDuration",
  "type": "BRelTime",
  "default": "BRelTime.DEFAULT",
  "description": "This will be the duration of a recording."
},
  {
  "name": "preRecordDuration",
  "type": "BRelTime",
  "default": "BRelTime.DEFAULT",
  "description": "The pre-record duration/amount of recording."
}
  ]
  */

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "recordDuration"
////////////////////////////////////////////////////////////////
  
  /*
  This will be the duration of a recording.
*/
  public static final Property recordDuration = newProperty(0, BRelTime.DEFAULT, null);
  
  /**
   * Get the {@code recordDuration} property.
   * This will be the duration of a recording.
   * @see #recordDuration
   */
  public BRelTime getRecordDuration() { return (BRelTime)get(recordDuration); }
  
  /**
   * Set the {@code recordDuration} property.
   * This will be the duration of a recording.
   * @see #recordDuration
   */
  public void setRecordDuration(BRelTime v) { set(recordDuration, v, null); }

////////////////////////////////////////////////////////////////
// Property "preRecordDuration"
////////////////////////////////////////////////////////////////
  
  /*
  The pre-record duration/amount of recording, i.e. the amount of video
  before the start of the recording that is added to the recording.
*/
  public static final Property preRecordDuration = newProperty(0, BRelTime.DEFAULT, null);
  
  /**
   * Get the {@code preRecordDuration} property.
   * The pre-record duration/amount of recording, i.e. the amount of video
   * before the start of the recording that is added to the recording.
   * @see #preRecordDuration
   */
  public BRelTime getPreRecordDuration() { return (BRelTime)get(preRecordDuration); }
  
  /**
   * Set the {@code preRecordDuration} property.
   * The pre-record duration/amount of recording, i.e. the amount of video
   * before the start of the recording that is added to the recording.
   * @see #preRecordDuration
   */
  public void setPreRecordDuration(BRelTime v) { set(preRecordDuration, v, null); }

  //endregion Property "preRecordDuration"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Returned by getType. The framework uses it to find recordDuration and preRecordDuration and
   * their defaults.
   */
  public static final Type TYPE = Sys.loadType(BVideoRecordingParams.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
