// Stand-in for the video network driver framework (com.tridium.nvideo.event): the event recall a
// camera hands out. It keeps the video events the camera's event points read (those its network
// received from the camera), stamped with the time they came in when the camera sent none, and
// answers a retrieval with the events of the asked range: from the time index on, the first
// numEvents (numEvents > 0), or the last -numEvents before it (numEvents < 0). A camera that is in
// fault, disabled or down answers retrieveFailed with the reason.
package com.tridium.nvideo.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.videoDriver.event.BRetrieveActionParam;
import com.tridium.videoDriver.event.BVideoEvent;
import com.tridium.videoDriver.event.BVideoEventRecall;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BVideoCameraEventRecall
  extends BVideoEventRecall
{
  public BVideoCameraEventRecall() { this(null); }

  public BVideoCameraEventRecall(BVideoCamera camera) { this.camera = camera; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoCameraEventRecall.class);

  /** Keeps a copy of an event the camera sent. */
  public void eventReceived(BVideoEvent event)
  {
    BVideoEvent copy = (BVideoEvent)event.newCopy();
    if (copy.getTimestamp().isNull()) copy.setTimestamp(BAbsTime.now());
    events.add(copy);
  }

  public void doRetrieveEvents(BRetrieveActionParam param)
  {
    if (camera != null && (camera.isFault() || camera.isDisabled() || camera.isDown()))
    {
      String cause = camera.getFaultCause();
      if (cause.isEmpty() && camera.getNetwork() != null) cause = camera.getNetwork().getFaultCause();
      param.setFaultCause(BFormat.make(camera.getName() + " is " + camera.getStatus().toString(null) + ": " + cause));
      fireRetrieveFailed(param);
      return;
    }
    BAbsTime time = param.getTimeIndex();
    int n = param.getNumEvents();
    List<BVideoEvent> side = new ArrayList<>();
    for (BVideoEvent e : events)
      if (n > 0 ? !e.getTimestamp().isBefore(time) : e.getTimestamp().isBefore(time)) side.add(e);
    List<BVideoEvent> range = n > 0 ? side.subList(0, Math.min(n, side.size())) : side.subList(Math.max(0, side.size() + n), side.size());
    BVideoEvent[] list = new BVideoEvent[range.size()];
    for (int i = 0; i < list.length; i++) list[i] = (BVideoEvent)range.get(i).newCopy();
    eventListRetrieved(list, param);
  }

  private final BVideoCamera camera;
  private final List<BVideoEvent> events = new CopyOnWriteArrayList<>();
}
