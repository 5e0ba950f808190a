// Stand-in for the video network driver framework (com.tridium.nvideo.event): the proxy extension of
// a video event point. Events are pushed by the device (never polled); each event read is stamped
// into the point's alarm extensions, fired on the videoEvent topic and given to the point in the
// point's own kind (boolean: off normal; numeric: the event type's ordinal; string: the event's
// text), and kept by the camera's event recall. Detection on the device is switched by the
// enableDetection/disableDetection actions.
package com.tridium.nvideo.event;

import com.tridium.ndriver.point.BNProxyExt;
import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.videoDriver.event.BIVideoEventDetection;
import com.tridium.videoDriver.event.BIVideoEventSource;
import com.tridium.videoDriver.event.BVideoEvent;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public abstract class BVideoEventProxyExt
  extends BNProxyExt
  implements BIVideoEventDetection, BIVideoEventSource
{
  public static final Action enableDetection = newAction(0, null);
  public void enableDetection() { invoke(enableDetection, null, null); }
  public void doEnableDetection() throws Exception { implEnableDetection(true); }

  public static final Action disableDetection = newAction(0, null);
  public void disableDetection() { invoke(disableDetection, null, null); }
  public void doDisableDetection() throws Exception { implEnableDetection(false); }

  /** Fired with each event the point reads. */
  public static final Topic videoEvent = newTopic(0, null);
  public Topic getVideoEventTopic() { return videoEvent; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoEventProxyExt.class);

  /** Switches detection of the point's event on the device on or off. */
  protected abstract void implEnableDetection(boolean onOff) throws Exception;

  /** Called once the extension has started. */
  public void videoProxyExtStarted() {}

  public void started() throws Exception
  {
    super.started();
    videoProxyExtStarted();
  }

  public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

  /** The camera the point is under. */
  public BVideoCamera getVideoCamera()
  {
    BComplex p = getParent();
    while (p != null && !(p instanceof BVideoCamera)) p = p.getParent();
    return (BVideoCamera)p;
  }

  public void readOk(BStatusValue value)
  {
    if (value instanceof BVideoEventStatus)
    {
      BVideoEvent event = ((BVideoEventStatus)value).getValue();
      if (getParentPoint() != null) event.updateProxyAlarmExt(this, BOrd.NULL);
      if (getVideoCamera() != null) getVideoCamera().getEventRecaller().eventReceived(event);
      if (isRunning()) fire(videoEvent, (BVideoEvent)event.newCopy(), null);
      value = toPointValue(event, value);
    }
    super.readOk(value);
  }

  private BStatusValue toPointValue(BVideoEvent event, BStatusValue read)
  {
    BControlPoint point = getParentPoint();
    BStatusValue out = point == null ? null : point.getOutStatusValue();
    BStatusValue v;
    if (out instanceof BStatusBoolean) v = new BStatusBoolean(!event.getIsNormal());
    else if (out instanceof BStatusNumeric) v = new BStatusNumeric(event.getEventType().getOrdinal());
    else if (out instanceof BStatusString || out == null) v = new BStatusString(event.toString(null));
    else return read;
    v.setStatus(read.getStatus());
    return v;
  }
}
