/*
 * Exposes station-side RPC entry points for a web client. They list cameras, report what a camera
 * can do, drive focus, iris, pan/tilt and zoom, start and stop HLS streams, and fetch recorded
 * playback events. Most methods take an ORD string and resolve it against the caller's context
 * with resolveTo. Control calls then require admin invoke on protected objects through
 * hasAdminInvoke before delegating to the camera interfaces. Event retrieval is asynchronous: a
 * Subscriber on the event recaller fills a shared list and signals a RetrieveStatus monitor, while
 * the calling thread waits up to a configurable timeout.
 */
package com.tridium.videoDriver.util;

import com.tridium.json.JSONObject;
import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.nvideo.camera.controlHelper.BCameraControlTimings;
import com.tridium.nvideo.dvr.BVideoDvr;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.BVideoPlaybackChooser;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.camera.control.BIVideoStorePresetControl;
import com.tridium.videoDriver.camera.control.BIVideoZoomControl;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.enums.BVideoFocusEnum;
import com.tridium.videoDriver.enums.BVideoIrisEnum;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.event.BIVideoEventProvider;
import com.tridium.videoDriver.event.BRetrieveActionParam;
import com.tridium.videoDriver.event.BRetrieveTopicEvent;
import com.tridium.videoDriver.event.BVideoEvent;
import com.tridium.videoDriver.event.BVideoEventRecall;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.box.BIBoxVideoStream;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BIProtected;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoDriverRpc is to expose RPC methods for the web client to consume
 */
@NiagaraType
public class BVideoDriverRpc extends BObject
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoDriverRpc.class);
  //////////////////////////////////////////////////////////////////////
  // Camera List Entry Structure
  //  {display name} | {camera slot path}
  // Pipe '|' separates slots of data
  //////////////////////////////////////////////////////////////////////

  /*-
  getCameraList doc = {
    @returns a list of assigned video cameras
  }
  -*/
  ///////////////////////////////////////////////////////////////////////
  // Camera Utility methods
  ///////////////////////////////////////////////////////////////////////
  @NiagaraRpc(
    permissions = "unrestricted",
    transports = {
      @Transport(type = TransportType.box)
    }
  )

  public static List<String> getCameraList(Context cx)
  {
    // Camera ORDs come from the playback chooser's cached camera set rather than a fresh station
    // walk.
    BVideoPlaybackChooser playbackChooser = new BVideoPlaybackChooser();
    BOrdList ordList = playbackChooser.getAllCamerasUsingCache();

    // Each ORD becomes one "displayName|slotPath" string. Both parts are passed through
    // SlotPath.escape before being joined on the pipe.
    return Arrays.stream(ordList.toArray())
      .map( eachOrd -> {
          // Any failure for a single camera (unresolvable ORD, failed cast, missing slot path) is
          // swallowed per entry, so one bad camera never makes the whole list fail.
          try
          {
            BIVideoCamera camera = (BIVideoCamera) eachOrd.get(Sys.getStation(), cx);
            String displayName = getCameraDisplayName(camera);
            BComponent comp = (BComponent) camera;

            return SlotPath.escape(displayName) + "|" + SlotPath.escape(comp.getSlotPath().toString());
          }
          catch (Exception e)
          {
            // The null is a marker that the filter below removes, so failed cameras simply do not
            // appear in the result.
            return null;
          }
      })
      .filter(input -> input != null)
      .collect(Collectors.toList());
  }
  
  /**
   * Builds the label shown in the camera list. It is the camera description, prefixed with
   * "dvrDescription - " when the camera has a DVR that reports a description.
   */
  public static String getCameraDisplayName(BIVideoCamera camera)
  {
    // This may be null if the camera returns null; the result then carries "null" only when a DVR
    // prefix is concatenated.
    String displayName = camera.getCameraDescription();

    BIVideoDvr videoCameraDvr = camera.getDvr();
    if (videoCameraDvr != null)
    {
      String dvrDescription = videoCameraDvr.getDvrDescription();
      if (dvrDescription != null)
      {
        // Long DVR descriptions are capped at 43 characters: a 50-character description becomes
        // its first 40 characters plus "...", while one of exactly 43 characters is kept whole.
        if (dvrDescription.length() > 43)
        {
          dvrDescription = dvrDescription.substring(0, 40) + "...";
        }
        displayName = dvrDescription + " - " + displayName;
      }
    }
    return displayName;
  }

  /*-
  getCameraInfo doc = {
    @returns a json object that says if various things like pan tilt zoom are enabled or not
  }
  -*/
  @NiagaraRpc(
          permissions = "unrestricted",
          transports = {
                  @Transport(type = TransportType.box)
          }
  )
  public static JSONObject getCameraInfo(String ordString, Context cx)
  {
    // Throws IllegalArgumentException when the ORD does not resolve to a camera, so the overload
    // below always receives a camera from this path.
    BIVideoCamera camera = resolveTo(ordString, BIVideoCamera.class, cx);
    return getCameraInfo(camera, cx);
  }

  /**
   * Returns a JSON capability summary. It holds flags for each control, the preset action names,
   * the encoded preset enum, the display name and the per-control repeat intervals in
   * milliseconds.
   */
  public static JSONObject getCameraInfo(BIVideoCamera camera, Context cx)
  {
    if (camera == null)
    {
      throw new IllegalArgumentException("camera required");
    }

    JSONObject obj = new JSONObject();
    // Every flag starts false and every action name starts empty, so a capability the camera does
    // not implement is reported as disabled.
    boolean irisEnabled = false;
    boolean focusEnabled = false;
    boolean panTiltEnabled = false;
    boolean zoomEnabled = false;
    boolean isTimestampPreferred = false;
    boolean moveToPresetEnabled = false;
    boolean storePresetEnabled = false;

    String storePresetAction = "";
    String moveToPresetAction = "";
    // These 1000 ms intervals are used unless the camera is a BVideoCamera with its own control
    // timings.
    long moveInterval = 1000;
    long focusInterval = 1000;
    long irisInterval = 1000;
    long zoomInterval = 1000;
    BDynamicEnum presetEnum = BDynamicEnum.DEFAULT;

    // Control capabilities are only probed for callers with admin invoke. Without it, every
    // control flag stays false and the action names stay empty, so the client shows no controls
    // the caller could not invoke anyway.
    if (hasAdminInvoke(camera, cx))
    {
      if (camera instanceof BIVideoIrisControl)
      {
        irisEnabled = ((BIVideoIrisControl) camera).isIrisEnabled();
      }
      if (camera instanceof BIVideoFocusControl)
      {
        focusEnabled = ((BIVideoFocusControl) camera).isFocusEnabled();
      }
      if (camera instanceof BIVideoPanTiltControl)
      {
        panTiltEnabled = ((BIVideoPanTiltControl) camera).isPanTiltEnabled();
      }
      if (camera instanceof BIVideoZoomControl)
      {
        zoomEnabled = ((BIVideoZoomControl) camera).isZoomEnabled();
      }
      if (camera instanceof BIVideoMoveToPresetControl)
      {
        moveToPresetEnabled = ((BIVideoMoveToPresetControl) camera).isMoveToPresetEnabled();
        Action action = ((BIVideoMoveToPresetControl) camera).getMoveToPresetAction();
        if (action != null) {
          moveToPresetAction = action.getName();
          if (camera instanceof BComponent)
          {
            // The default argument of the move-to-preset action supplies the list of preset names.
            // It is used only when the camera is a component and that default is a dynamic enum;
            // otherwise BDynamicEnum.DEFAULT is kept.
            BValue argument = ((BComponent) camera).getActionParameterDefault(action);
            if (argument instanceof BDynamicEnum)
            {
              presetEnum = (BDynamicEnum) argument;
            }
          }
        }
      }
      if (camera instanceof BIVideoStorePresetControl)
      {
        storePresetEnabled = ((BIVideoStorePresetControl) camera).isStorePresetEnabled();
        Action action = ((BIVideoStorePresetControl) camera).getStorePresetAction();
        if (action != null) {
          storePresetAction = action.getName();
        }
      }
    }

    // The timestamp preference is read regardless of permissions, because it affects display
    // rather than control.
    if (camera instanceof BIVideoSource)
    {
      isTimestampPreferred = ((BIVideoSource) camera).isTimestampPreferred();
    }

    if (camera instanceof BDevice)
    {
      BDevice device = (BDevice) camera;
      // A camera in fatal fault makes the whole call fail with its fault cause instead of
      // returning a capability object.
      if (device.isFatalFault())
      {
        throw new IllegalStateException(device.getFaultCause());
      }

      // Walk up the parents to find an enclosing DVR and fail if it is in fatal fault.
      BVideoDvr videoDvr = null;
      // Only the nearest ancestor DVR is checked. The walk stops at the first BVideoDvr found or
      // at the root.
      BComplex parent = device.getParent();
      while (parent != null)
      {
        if (parent instanceof BVideoDvr)
        {
          videoDvr = (BVideoDvr) parent;
          break;
        }
        parent = parent.getParent();
      }
      if (videoDvr != null && videoDvr.isFatalFault())
      {
        throw new IllegalStateException(videoDvr.getFaultCause());
      }
    }

    // get timing information
    if (camera instanceof BVideoCamera)
    {
      // Each Rel time interval from the camera's timing settings is converted to milliseconds for
      // the client.
      BCameraControlTimings timings = ((BVideoCamera)camera).getControlTiming();
      moveInterval = timings.getMoveInterval().getMillis();
      focusInterval = timings.getFocusInterval().getMillis();
      irisInterval = timings.getIrisInterval().getMillis();
      zoomInterval = timings.getZoomInterval().getMillis();
    }

    obj.put("irisEnabled", irisEnabled);
    obj.put("focusEnabled", focusEnabled);
    obj.put("panTiltEnabled", panTiltEnabled);
    obj.put("zoomEnabled", zoomEnabled);
    obj.put("moveToPresetEnabled", moveToPresetEnabled);
    obj.put("storePresetEnabled", storePresetEnabled);
    obj.put("isTimestampPreferred", isTimestampPreferred);
    obj.put("moveToPresetAction", moveToPresetAction);
    obj.put("storePresetAction", storePresetAction);
    obj.put("displayName", camera.getCameraDescription());
    obj.put("moveInterval", moveInterval);
    obj.put("focusInterval", focusInterval);
    obj.put("irisInterval", irisInterval);
    obj.put("zoomInterval", zoomInterval);

    try
    {
      // If the preset enum cannot be encoded, the "presetEnum" key is absent and all other keys
      // are still returned.
      obj.put("presetEnum", presetEnum.encodeToString());

    } catch (IOException e)
    {
      // the preset enum is left out of the result
    }
    return obj;
  }

  /*-
  focusControl doc = {
    @param ordString an ord to a BIVideoFocusControl
    @param focusControlEnumString to represent the post focus control
  }
  -*/
  @NiagaraRpc(
    permissions = "unrestricted",
    transports = {
      @Transport(type = TransportType.box)
    }
  )
  public static void focusControl(String ordString, String focusControlEnumString, Context cx)
  {
    // Every control RPC follows the same order: resolve the ORD and check its type, require admin
    // invoke, require the control to be enabled, and only then parse the enum string and send the
    // command.
    BIVideoFocusControl camera = resolveTo(ordString, BIVideoFocusControl.class, cx);
    ensureAdminInvokePermissions(camera, cx);

    if (!camera.isFocusEnabled())
    {
      throw new IllegalStateException("Focus not enabled");
    }
    // The enum is parsed from its tag string at this point, so an unknown tag fails after the
    // permission and enabled checks have passed.
    camera.focusControl(BVideoFocusEnum.make(focusControlEnumString));
  }

  /*-
  irisControl doc = {
    @param ordString ord to a BIVideoIrisControl object
    @param irisControlEnumString iris control to execute on the given BIVideoIrisControl
  }
  -*/
  @NiagaraRpc(
    permissions = "unrestricted",
    transports = {
      @Transport(type = TransportType.box)
    }
  )
  public static void irisControl(String ordString, String irisControlEnumString, Context cx)
  {
    // Same resolve, permission and enabled sequence as focusControl, applied to the iris control.
    BIVideoIrisControl camera = resolveTo(ordString, BIVideoIrisControl.class, cx);
    ensureAdminInvokePermissions(camera, cx);

    if (!camera.isIrisEnabled())
    {
      throw new IllegalStateException("Iris not enabled");
    }
    camera.irisControl(BVideoIrisEnum.make(irisControlEnumString));
  }

  /*-
  move doc = {
    @param ordString ord to a BIVideoPanTiltControl object
    @param panTiltControlEnumString a pan tilt enum
  }
  -*/
  @NiagaraRpc(
    permissions = "unrestricted",
    transports = {
      @Transport(type = TransportType.box)
    }
  )
  public static void move(String ordString, String panTiltControlEnumString, Context cx)
  {
    // Same sequence for pan/tilt. A disabled pan/tilt raises IllegalStateException before any move
    // is issued.
    BIVideoPanTiltControl camera = resolveTo(ordString, BIVideoPanTiltControl.class, cx);
    ensureAdminInvokePermissions(camera, cx);

    if (!camera.isPanTiltEnabled())
    {
      throw new IllegalStateException("Pan/tilt not enabled");
    }
    camera.move(BVideoPanTiltEnum.make(panTiltControlEnumString));
  }

  /*-
  zoom doc = {
    @param ordString an Ord to a BIVideoZoomControl object
    @param zoomControlEnumString zoom control enum
  }
  -*/
  @NiagaraRpc(
    permissions = "unrestricted",
    transports = {
      @Transport(type = TransportType.box)
    }
  )
  public static void zoom(String ordString, String zoomControlEnumString, Context cx)
  {
    // Same sequence for zoom.
    BIVideoZoomControl camera = resolveTo(ordString, BIVideoZoomControl.class, cx);
    ensureAdminInvokePermissions(camera, cx);

    if (!camera.isZoomEnabled())
    {
      throw new IllegalStateException("Zoom not enabled");
    }
    camera.zoom(BVideoZoomEnum.make(zoomControlEnumString));
  }

  /*-
  startHlsStream doc = {
    @param ordString this is an ORD to an IBoxVideoStream object
    @returns an JSONObject that contains the stream url returned by the IBoxVideoStream
  }
  -*/
  @NiagaraRpc(
    permissions = "unrestricted",
    transports = {
      @Transport(type = TransportType.box),
      @Transport(type = TransportType.web)
    }
  )
  public static JSONObject startHlsStream(String ordString, Context cx)
  {
    // Unlike the other RPCs, this resolves without resolveTo. A target that is not a box video
    // stream yields an empty streamUrl instead of an exception.
    BOrd ord = BOrd.make(ordString);
    BComponent c = ord.get(null, cx).asComponent();
    String streamUrl = "";

    if (c instanceof BIBoxVideoStream)
    {
      // The stream component is passed as well as being the receiver, together with the caller's
      // context.
      streamUrl = ((BIBoxVideoStream) c).startLiveStream(c, cx);
    }

    JSONObject obj = new JSONObject();
    obj.put("streamUrl", streamUrl);

    return obj;
  }

  /*-
  stopHlsStream doc = {
    @param ordString an ORD to an IBoxVideoStream object
  }
  -*/
  @NiagaraRpc(
    permissions = "unrestricted",
    transports = {
      @Transport(type = TransportType.box),
      @Transport(type = TransportType.web)
    }
  )
  public static void stopHlsStream(String ordString, Context cx)
  {
    // Resolving to BComponent still rejects ORDs to non-components. A component that is not a box
    // video stream is silently ignored.
    BComponent c = resolveTo(ordString, BComponent.class, cx);
    if (c instanceof BIBoxVideoStream)
    {
      ((BIBoxVideoStream) c).stopLiveStream(c, cx);
    }
  }

  /*-
  isFoxVideoStreamPreferred doc = {
    @param ordString and ord to a video source component
    @return true if the given BIVideoSource has FoxVideoStream as preferred, otherwise false
  }
  -*/
  @NiagaraRpc(
    permissions = "unrestricted",
    transports = {
      @Transport(type = TransportType.box),
      @Transport(type = TransportType.web)
    }
  )
  public static boolean isFoxVideoStreamPreferred(String ordString, Context cx)
  {
    // Returns false for any component that is not a video source, rather than failing.
    BComponent c = resolveTo(ordString, BComponent.class, cx);
    if (c instanceof BIVideoSource)
    {
      return  ((BIVideoSource) c).isFoxVideoStreamPreferred();
    }

    return false;
  }

  /*-
  getCameraPlaybackEvents doc = {
    @param ordString ord to a BIVideoEventProvider object
    @param epicenter a time string to to fetch events from
    @param eventFetchOffsetVector the number of events to fetch
    @returns a list of camera events
  }
  -*/
  @NiagaraRpc(
    permissions = "unrestricted",
    transports = {
      @Transport(type = TransportType.box)
    }
  )
  public static List<JSONObject> getCameraPlaybackEvents(String ordString, String epicenter, double eventFetchOffsetVector, Context cx) throws Exception {
    // This overload resolves against the station as base. The epicenter string is decoded with
    // BAbsTime.make, and the double count is truncated toward zero, so 10.9 requests 10 events.
    BOrd ord = BOrd.make(ordString);
    BIVideoEventProvider eventProvider = (BIVideoEventProvider) ord.get(Sys.getStation(), cx);
    return getCameraPlaybackEvents(eventProvider, BAbsTime.make(epicenter), (int)eventFetchOffsetVector, cx);
  }

  /**
   * Completion state shared between the subscriber callback and the waiting caller. The instance
   * also serves as the monitor used for wait and notify.
   */
  private static class RetrieveStatus {
    private boolean complete = false;
    private boolean failure = false;
    private String errorMessage;

    public RetrieveStatus()
    {
    }

    public void markComplete()
    {
      this.complete = true;
    }

    /**
     * A failure also counts as completion, so the waiter wakes up. Callers must therefore test
     * isFailure before relying on isComplete to mean success.
     */
    public void markFailure(String msg)
    {
      this.complete = true;
      this.failure = true;
      this.errorMessage = msg;
    }

    public boolean isFailure()
    {
      return this.failure;
    }

    public boolean isComplete()
    {
      return this.complete;
    }

    public String getErrorMessage()
    {
      return this.errorMessage;
    }
  }

  /**
   * Asks the provider's event recaller for eventFetchOffsetVector events around epicenter. It then
   * blocks until the recaller reports success or failure, or until the timeout expires, and
   * returns one JSON object per event with "timeIndex" and "description".
   */
  public static List<JSONObject> getCameraPlaybackEvents(
    BIVideoEventProvider eventProvider, BAbsTime epicenter, int eventFetchOffsetVector, Context cx) throws Exception {

    if (eventProvider == null)
    {
      throw new IllegalArgumentException("BIVideoEventProvider not found to retrieve events");
    }
    BVideoEventRecall eventRecall = eventProvider.getEventRecaller();
    // The retrieve parameter carries both the time index and the requested event count to the
    // recaller.
    BRetrieveActionParam retrieveActionParam = new BRetrieveActionParam();
    retrieveActionParam.setTimeIndex(epicenter);
    retrieveActionParam.setNumEvents(eventFetchOffsetVector);

    ArrayList<JSONObject> eventJSONList = new ArrayList<>();
    RetrieveStatus status = new RetrieveStatus();

    // Waits for the recaller to report either the retrieved events or a failure
    Subscriber eventsSub = Subscriber.make((event -> {
      // Only events with id 5 on the retrieveOk or retrieveFailed slots are handled. Everything
      // else the recaller fires is ignored.
      if (event.getId() == 5 &&
        event.getSlotName().equals(BVideoEventRecall.retrieveOk.getName()))
      {
        synchronized (status) {
          // The list is filled inside the monitor before markComplete and notify, so the caller
          // sees every event once it wakes.
          BRetrieveTopicEvent topicEvent = (BRetrieveTopicEvent) event.getValue();
          BVideoEvent[] events = topicEvent.getEventsArray();
          for (BVideoEvent videoEvent : events)
          {
            JSONObject eventJSON = new JSONObject();

            eventJSON.put("timeIndex", videoEvent.getTimestamp().encodeToString());
            eventJSON.put("description", videoEvent.getDescription());
            eventJSONList.add(eventJSON);
          }
          status.markComplete();
          status.notify();
        }
      }
      else if (event.getId() == 5 &&
        event.getSlotName().equals(BVideoEventRecall.retrieveFailed.getName())) {
        synchronized (status) {
          BValue eventDataValue = event.getValue();
          BRetrieveActionParam retrieveAction = (BRetrieveActionParam)eventDataValue;

          // The fault cause of the failed retrieve parameter is formatted with the caller's
          // context and becomes the message of the exception thrown to the caller.
          status.markFailure(retrieveAction.getFaultCause().format(null, cx));
          status.notify();
        }
      }
    }));

    // Subscribing before calling retrieveEvents ensures a reply that arrives immediately is not
    // missed.
    eventsSub.subscribe(eventRecall);

    eventRecall.retrieveEvents(retrieveActionParam);

    try {
      synchronized (status) {
        // Checking completion under the lock before waiting covers a notify that happened between
        // retrieveEvents and this block. Without the check, the caller would sleep for the full
        // timeout.
        if(!status.isComplete()) {
          status.wait(VIDEO_EVENT_TIMEOUT_MILLIS);
        }
      }

      // Failure is tested first because markFailure also sets complete.
      if (status.isFailure()) {
        throw new Exception(status.getErrorMessage());
      }

      // Still incomplete after the wait means no reply arrived within the timeout, which is
      // reported as a localized timeout error.
      if (!status.isComplete()) {
        throw new LocalizableException("videoDriver", "VideoPlaybackView.BrowseEventsCommand.Timeout");
      }

      return eventJSONList;
    } catch (InterruptedException e) {
      throw new LocalizableException("videoDriver", "VideoPlaybackView.BrowseEventsCommand.Interrupted");
    } finally {
      // Always detaches the subscriber, whether the call succeeded, failed, timed out or was
      // interrupted, so no callback outlives the request.
      eventsSub.unsubscribeAll();
    }
  }

  /**
   * The event wait timeout is read once at class load from a system property inside a privileged
   * block. It falls back to 20000 ms when the property is absent or not an integer.
   */
  private static int VIDEO_EVENT_TIMEOUT_MILLIS = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> {
    int timeoutMillis = Integer.getInteger("niagara.videodriver.videoevent.timeout", 20000);
    return timeoutMillis;
  });

  ///////////////////////////////////////////////////////////////////////////
  // Private Implementation
  ///////////////////////////////////////////////////////////////////////////

  private static <T extends BIObject> T resolveTo(String ord, Class<T> clazz, Context cx)
  {
    // Resolves with a null base. The type check uses the resolved object's runtime class, so an
    // object that only adapts to clazz through as() is rejected.
    BObject obj = BOrd.make(ord).get(null, cx);
    if (!clazz.isAssignableFrom(obj.getClass()))
    {
      // Callers rely on this exception to fail fast before any permission check or command.
      throw new IllegalArgumentException("ORD does not point to a " + clazz);
    }
    return (T) obj.as(clazz);
  }

  private static void ensureAdminInvokePermissions(BIObject obj, Context cx)
  {
    if (!hasAdminInvoke(obj, cx))
    {
      throw new PermissionException("Admin invoke required");
    }
  }

  /**
   * Objects that are not BIProtected carry no permissions and are treated as allowing admin
   * invoke.
   */
  private static boolean hasAdminInvoke(BIObject obj, Context cx)
  {
    if (obj instanceof BIProtected)
    {
      return ((BIProtected) obj).getPermissions(cx).hasAdminInvoke();
    }
    else
    {
      return true;
    }
  }
}
