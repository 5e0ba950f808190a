package com.tridium.videoDriver.alarm;

import com.tridium.videoDriver.camera.BIRemoteVideoCamera;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;

import javax.baja.agent.AgentList;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Allows the user to configure the camera reference, preset and record on alarm values for a video camera.
 *
 * BVideoAlarmExtParameters instantiates a subscriber that monitors its parent BAlarmSourceExt. On component events,
 * the BVideoAlarmExtParameters object merges this information into the BAlarmSourceExt "metaData" property.
 */
public class BVideoAlarmExtParameters
    extends BComponent
{

//region Property "videoCamera"

  /**
   * Slot for the {@code videoCamera} property.
   * Location of video camera on station.
   * @see #getVideoCamera
   * @see #setVideoCamera
   */
  public static final Property videoCamera = newProperty(0, BOrd.NULL, BFacets.make("uxFieldEditor", BString.make("nmodule/videoDriver/rc/alarm/VideoCameraChooser")));

  /**
   * Get the {@code videoCamera} property.
   * Location of video camera on station.
   * @see #videoCamera
   */
  public BOrd getVideoCamera() { return (BOrd)get(videoCamera); }

  /**
   * Set the {@code videoCamera} property.
   * Location of video camera on station.
   * @see #videoCamera
   */
  public void setVideoCamera(BOrd v) { set(videoCamera, v, null); }

//endregion Property "videoCamera"

//region Property "startRecording"

  /**
   * Slot for the {@code startRecording} property.
   * @see #getStartRecording
   * @see #setStartRecording
   */
  public static final Property startRecording = newProperty(8, new BStatusBoolean(true), null);

  /**
   * Get the {@code startRecording} property.
   * @see #startRecording
   */
  public BStatusBoolean getStartRecording() { return (BStatusBoolean)get(startRecording); }

  /**
   * Set the {@code startRecording} property.
   * @see #startRecording
   */
  public void setStartRecording(BStatusBoolean v) { set(startRecording, v, null); }

//endregion Property "startRecording"

//region Property "gotoPreset"

  /**
   * Slot for the {@code gotoPreset} property.
   * If "Start Recording" and "Goto Camera Preset" are true then the camera preset is merged into the
   alarm extension's meta data; otherwise it is removed from it.
   * @see #getGotoPreset
   * @see #setGotoPreset
   */
  public static final Property gotoPreset = newProperty(0, false, null);

  /**
   * Get the {@code gotoPreset} property.
   * If "Start Recording" and "Goto Camera Preset" are true then the camera preset is merged into the
   alarm extension's meta data; otherwise it is removed from it.
   * @see #gotoPreset
   */
  public boolean getGotoPreset() { return getBoolean(gotoPreset); }

  /**
   * Set the {@code gotoPreset} property.
   * If "Start Recording" and "Goto Camera Preset" are true then the camera preset is merged into the
   alarm extension's meta data; otherwise it is removed from it.
   * @see #gotoPreset
   */
  public void setGotoPreset(boolean v) { setBoolean(gotoPreset, v, null); }

//endregion Property "gotoPreset"

//region Property "cameraPreset"

  /**
   * Slot for the {@code cameraPreset} property.
   * The camera preset used when "Goto Camera Preset" is true.
   * NOTE -- When a camera with a move to preset control is chosen, this value is reset to the default
   parameter of the camera's move to preset action, so its type follows that action.
   * @see #getCameraPreset
   * @see #setCameraPreset
   */
  public static final Property cameraPreset = newProperty(0, BString.make(""), null);

  /**
   * Get the {@code cameraPreset} property.
   * The camera preset used when "Goto Camera Preset" is true.
   * NOTE -- When a camera with a move to preset control is chosen, this value is reset to the default
   parameter of the camera's move to preset action, so its type follows that action.
   * @see #cameraPreset
   */
  public BValue getCameraPreset() { return get(cameraPreset); }

  /**
   * Set the {@code cameraPreset} property.
   * The camera preset used when "Goto Camera Preset" is true.
   * NOTE -- When a camera with a move to preset control is chosen, this value is reset to the default
   parameter of the camera's move to preset action, so its type follows that action.
   * @see #cameraPreset
   */
  public void setCameraPreset(BValue v) { set(cameraPreset, v, null); }

//endregion Property "cameraPreset"

//region Property "wasThisAlarmExtParametersJustAdded"

  /**
   * Slot for the {@code wasThisAlarmExtParametersJustAdded} property.
   * @see #getWasThisAlarmExtParametersJustAdded
   * @see #setWasThisAlarmExtParametersJustAdded
   */
  public static final Property wasThisAlarmExtParametersJustAdded = newProperty(69, false, null);

  /**
   * Get the {@code wasThisAlarmExtParametersJustAdded} property.
   * @see #wasThisAlarmExtParametersJustAdded
   */
  public boolean getWasThisAlarmExtParametersJustAdded() { return getBoolean(wasThisAlarmExtParametersJustAdded); }

  /**
   * Set the {@code wasThisAlarmExtParametersJustAdded} property.
   * @see #wasThisAlarmExtParametersJustAdded
   */
  public void setWasThisAlarmExtParametersJustAdded(boolean v) { setBoolean(wasThisAlarmExtParametersJustAdded, v, null); }

//endregion Property "wasThisAlarmExtParametersJustAdded"

//region Property "sendAlarmToDisplay"

  /**
   * Slot for the {@code sendAlarmToDisplay} property.
   * If true the alarm is flagged in the alarm extension's meta data to be sent to the video alarm display.
   * @see #getSendAlarmToDisplay
   * @see #setSendAlarmToDisplay
   */
  public static final Property sendAlarmToDisplay = newProperty(0, false, null);

  /**
   * Get the {@code sendAlarmToDisplay} property.
   * If true the alarm is flagged in the alarm extension's meta data to be sent to the video alarm display.
   * @see #sendAlarmToDisplay
   */
  public boolean getSendAlarmToDisplay() { return getBoolean(sendAlarmToDisplay); }

  /**
   * Set the {@code sendAlarmToDisplay} property.
   * If true the alarm is flagged in the alarm extension's meta data to be sent to the video alarm display.
   * @see #sendAlarmToDisplay
   */
  public void setSendAlarmToDisplay(boolean v) { setBoolean(sendAlarmToDisplay, v, null); }

//endregion Property "sendAlarmToDisplay"

//region Type

  /** @return the instance Type. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoAlarmExtParameters.class);

//endregion Type

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList al = super.getAgents(cx);
    al.add("workbench:NavMenuAgent");
    return al;
  }

  @Override
  public void started()
  {
    // The subscriber must exist before the merge because its constructor subscribes to the parent
    // extension. getAlarmExt() casts the parent, which isParentLegal limits to a BAlarmSourceExt.
    alarmExtSubscriber = new AlarmExtSubscriber();
    // The camera is configured before the merge so that the first merge already uses the ancestor
    // camera's ord.
    autoConfigureCamera();
    mergeMetaData();
  }

  protected BIVideoAlarmRecorder getParentCamera()
  {
    BComplex parent = getParent();

    // Walks up through every ancestor, not just the direct parent, and stops at the first
    // recorder. It returns null when none is found.
    while(parent != null && ! (parent instanceof BIVideoAlarmRecorder))
    {
      parent = parent.getParent();
    }

    return (BIVideoAlarmRecorder) parent;
  }

  protected void autoConfigureCamera()
  {
    BIVideoAlarmRecorder camera = getParentCamera();

    if(camera != null)
    {
      // The slot path ord is only available on a BComponent, so a recorder that is not one is
      // rejected here instead of failing on the cast.
      if(!(camera instanceof BComponent))
      {
        throw new IllegalStateException("Nav ancestor is a BIVideoAlarmRecorder but is not a BComponent.");
      }

      BComponent component = (BComponent) camera;
      // The slot path is prefixed with "station:|" so the ord resolves from the station root
      // instead of relative to this component.
      setVideoCamera(BOrd.make("station:|" + component.getSlotPathOrd().toString()));
    }

  }

  @Override
  public void changed(Property property, Context context)
  {
    // Edits made while stopped or while decoding are ignored. Merging during decoding could
    // rewrite the extension's meta data before the station has loaded it.
    if(!isRunning() || context == Context.decoding)
    { return; }

    // The prop is videoCamera and a new camera has been paired to the Video Extension Param object.
    // Set the Video Extension param's "cameraPreset" default value to match the camera's default preset action value
    if(property.equals(videoCamera))
    {
      try
      {
        BObject resolvedObject = getVideoCamera().get(this);

        if(resolvedObject instanceof BComponent)
        {
          BComponent resolvedComponent = (BComponent) resolvedObject;

          if(resolvedObject instanceof BIVideoMoveToPresetControl)
          {
            BIVideoMoveToPresetControl presettable = (BIVideoMoveToPresetControl) resolvedObject;
            Action moveToPresetAction = presettable.getMoveToPresetAction();
            // The preset is reset to the action's default parameter, so the stored value takes on
            // the type that action expects.
            BValue actionDefault = resolvedComponent.getActionParameterDefault(moveToPresetAction);
            setCameraPreset(actionDefault);
          }
        }
      }
      catch(Exception e)
      {
        // The camera could not be resolved; the current preset is kept.
      }
    }

    // Merge meta-data into the alarm extension on every property change event (startRecord, camera, Camera preset, etc)
    mergeMetaData();
  }

  /**
   * The parent for this component must be a AlarmSourceExt
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BAlarmSourceExt;
  }

  @Override
  public boolean isNavChild()
  {
    Property propertyInParent = getPropertyInParent();

    if(propertyInParent == null)
    { return false; }

    BComplex parent = getParent();

    if(parent == null)
    { return false; }

    BFacets propertyInParentFacets = parent.getSlotFacets(propertyInParent);
    // The object shows in the nav tree only when the parent's slot carries a "forceNav" facet set
    // to true. A missing facet counts as false.
    return propertyInParentFacets.getb("forceNav", false);
  }

  public BAlarmSourceExt getAlarmExt()
  {
    // The parent is cached on first use; a later reparent would not refresh it.
    if(alarmSourceExt == null)
    {
      alarmSourceExt = (BAlarmSourceExt) getParent();
    }

    return alarmSourceExt;
  }

  protected void cleanupMetaData()
  {
    BFacets existingMeta = getAlarmExt().getMetaData();
    BFacets newMeta = existingMeta;

    if(newMeta.get("cameraOrd") != null)
    {
      newMeta = BFacets.makeRemove(newMeta, "cameraOrd");
    }

    if(newMeta.get("cameraHandleOrd") != null)
    {
      newMeta = BFacets.makeRemove(newMeta, "cameraHandleOrd");
    }

    if(newMeta.get("cameraPreset") != null)
    {
      newMeta = BFacets.makeRemove(newMeta, "cameraPreset");
    }

    if(newMeta.get("startRecording") != null)
    {
      newMeta = BFacets.makeRemove(newMeta, "startRecording");
    }

    if(newMeta.get("sendAlarmToDisplay") != null)
    {
      newMeta = BFacets.makeRemove(newMeta, "sendAlarmToDisplay");
    }

    // The meta data is written only if at least one key was removed.
    if(newMeta != existingMeta)
    { getAlarmExt().setMetaData(newMeta); }
  }

  protected String getAbsoluteOrdSting(BComponent component)
  {
    BOrd absoluteOrd = component.getAbsoluteOrd();
    String absoluteOrdString = absoluteOrd.toString();

    String localPrefix = "local:|";

    // Only a "local:|" prefix is removed; any other absolute ord is returned unchanged.
    if(absoluteOrdString.startsWith(localPrefix))
    { return absoluteOrdString.substring(localPrefix.length()); }

    return absoluteOrdString;
  }

  /**
   * Returns the remote video ord when the camera is a remote camera, otherwise null.
   */
  protected BOrd checkForRemoteCameraOrd(BOrd videoCameraOrd, BComponent cameraComponent, boolean checkHandleOrd)
  {
    if(cameraComponent instanceof BIRemoteVideoCamera)
    {
      BIRemoteVideoCamera remoteCamera = (BIRemoteVideoCamera) cameraComponent;

      // checkHandleOrd is not used here, so both callers get the same remote video ord.
      return remoteCamera.getRemoteVideoOrd();
    }

    return null;
  }

  protected void mergeMetaData()
  {
    BFacets existingMeta = getAlarmExt().getMetaData();
    BOrd videoCameraOrd = getVideoCamera();
    boolean startRecording = getStartRecording().getValue();
    boolean gotoPreset = getGotoPreset();
    boolean sendAlarmToDisplay = getSendAlarmToDisplay();
    BValue cameraPreset = getCameraPreset();

    // An unset camera merges nothing, and a cleared one takes out the keys merged for it earlier.
    if(videoCameraOrd == null || videoCameraOrd.isNull() || videoCameraOrd.toString().trim().length() <= 0)
    { cleanupMetaData(); return; }

    // Like changed(), this resolve is wrapped in a try, so an ord that cannot be resolved leaves
    // the camera object null and the remaining values are still merged.
    BObject cameraObject = null;
    try
    {
      cameraObject = videoCameraOrd.get(this);
    }
    catch(Exception e)
    {
      // The camera could not be resolved; the configured ord is merged as it is.
    }

    if(cameraObject instanceof BComponent)
    {
      // A remote camera stores its remote video ord as cameraOrd instead of the configured ord.
      // The same ord is then passed to mergeCameraPreset, so its NULL check runs against the
      // replaced ord.
      BOrd remoteCamOrd = checkForRemoteCameraOrd(videoCameraOrd, (BComponent) cameraObject, false);
      if(remoteCamOrd != null)
      { videoCameraOrd = remoteCamOrd; }
    }

    BFacets newMeta = mergeCameraOrd(existingMeta, videoCameraOrd);

    if(cameraObject instanceof BComponent)
    {
      BComponent component = (BComponent) cameraObject;
      BOrd cameraHandleOrd = component.getHandleOrd();

      // The remote handle ord is only looked up once the station is at steady state
      if(Sys.atSteadyState())
      {
        BOrd remoteCamOrd = checkForRemoteCameraOrd(videoCameraOrd, (BComponent) cameraObject, true);
        if(remoteCamOrd != null)
        { cameraHandleOrd = remoteCamOrd; }
      }

      newMeta = mergeCameraHandleOrd(newMeta, cameraHandleOrd);
    }

    newMeta = mergeStartRecording(newMeta, startRecording);
    newMeta = mergeCameraPreset(newMeta, startRecording, cameraPreset, gotoPreset, videoCameraOrd);
    newMeta = mergeSendAlarmToDisplay(newMeta, sendAlarmToDisplay);

    // Every merge helper returns its input instance when nothing changed, so this identity check
    // skips the write. Skipping it matters because each write fires a metaData event that calls
    // this method again.
    if(newMeta != existingMeta)
    { getAlarmExt().setMetaData(newMeta); }
  }

  protected static BFacets mergeCameraPreset(BFacets newMeta, boolean startRecording, BValue cameraPreset, boolean gotoPreset, BOrd videoCameraOrd)
  {
    BObject existingCameraPreset = newMeta.get("cameraPreset");

    // The preset is kept only while a camera is set and both gotoPreset and startRecording are
    // true; in any other case a stored preset is removed.
    if(!videoCameraOrd.equals(BOrd.NULL) && gotoPreset && startRecording)
    {
      // Presets are compared by their data value form, since that is how they are stored. If
      // cameraPreset is null while a preset is stored, toDataValue throws.
      if((existingCameraPreset == null && cameraPreset != null) || (existingCameraPreset != null && !existingCameraPreset.equals(cameraPreset.toDataValue())))
      { newMeta = BFacets.make(newMeta, BFacets.make("cameraPreset", cameraPreset.toDataValue())); }
    }
    else if(newMeta.get("cameraPreset") != null)
    {
      newMeta = BFacets.makeRemove(newMeta, "cameraPreset");
    }

    return newMeta;
  }

  protected static BFacets mergeStartRecording(BFacets newMeta, boolean startRecording)
  {
    BObject startRecordingFV = newMeta.get("startRecording");

    // A missing key or a value of another type is overwritten with a BBoolean. A matching BBoolean
    // leaves the facets instance as it is.
    if(startRecordingFV == null)
    {
      newMeta = BFacets.make(newMeta, "startRecording", BBoolean.make(startRecording));
    }
    else if(startRecordingFV instanceof BBoolean)
    {
      boolean existingVal = ((BBoolean) startRecordingFV).getBoolean();

      if(existingVal != startRecording)
      { newMeta = BFacets.make(newMeta, "startRecording", BBoolean.make(startRecording)); }
    }
    else // Field value was not the expected BBoolean
    {
      newMeta = BFacets.make(newMeta, "startRecording", BBoolean.make(startRecording));
    }

    return newMeta;
  }

  protected static BFacets mergeSendAlarmToDisplay(BFacets newMeta, boolean sendAlarmToDisplay)
  {
    BObject sendAlarmToDisplayFV = newMeta.get("sendAlarmToDisplay");

    if(sendAlarmToDisplayFV == null)
    {
      newMeta = BFacets.make(newMeta, "sendAlarmToDisplay", BBoolean.make(sendAlarmToDisplay));
    }
    else if(sendAlarmToDisplayFV instanceof BBoolean)
    {
      boolean existingVal = ((BBoolean) sendAlarmToDisplayFV).getBoolean();

      if(existingVal != sendAlarmToDisplay)
      { newMeta = BFacets.make(newMeta, "sendAlarmToDisplay", BBoolean.make(sendAlarmToDisplay)); }
    }
    else // Field value was not the expected BBoolean
    {
      newMeta = BFacets.make(newMeta, "sendAlarmToDisplay", BBoolean.make(sendAlarmToDisplay));
    }

    return newMeta;
  }

  protected static BFacets mergeCameraHandleOrd(BFacets newMeta, BOrd componentHandleOrd)
  {
    String existingCameraHandle = newMeta.gets("cameraHandleOrd", null);

    if(existingCameraHandle == null)
    {
      // A NULL handle with no stored key changes nothing. A NULL handle with a stored key removes
      // that key.
      if(componentHandleOrd.equals(BOrd.NULL))
      { return newMeta; }

      newMeta = BFacets.make(newMeta, BFacets.make("cameraHandleOrd", componentHandleOrd.toString()));
    }
    else
    {
      if(componentHandleOrd.equals(BOrd.NULL))
      { return BFacets.makeRemove(newMeta, "cameraHandleOrd"); }

      String newCameraHandle = componentHandleOrd.toString();

      // The ord is compared by its string form, so the stored facet is replaced only when the text
      // differs.
      if(newCameraHandle.equals(existingCameraHandle))
      { return newMeta; }

      newMeta = BFacets.make(newMeta, BFacets.make("cameraHandleOrd", componentHandleOrd.toString()));
    }

    return newMeta;
  }

  protected static BFacets mergeCameraOrd(BFacets newMeta, BOrd videoCameraOrd)
  {
    String existingCameraOrd = newMeta.gets("cameraOrd", null);

    if(existingCameraOrd == null)
    {
      if(videoCameraOrd.equals(BOrd.NULL))
      { return newMeta; }

      // The ord is stored as its data value but compared by its string form below.
      newMeta = BFacets.make(newMeta, BFacets.make("cameraOrd", videoCameraOrd.toDataValue()));
    }
    else
    {
      if(videoCameraOrd.equals(BOrd.NULL))
      { return BFacets.makeRemove(newMeta, "cameraOrd"); }

      String newCameraOrd = videoCameraOrd.toString();

      if(newCameraOrd.equals(existingCameraOrd))
      { return newMeta; }

      newMeta = BFacets.make(newMeta, BFacets.make("cameraOrd", videoCameraOrd.toDataValue()));
    }

    return newMeta;
  }

  class AlarmExtSubscriber
      extends Subscriber
  {
    AlarmExtSubscriber()
    {
      subscribe(getAlarmExt());
    }

    public void event(BComponentEvent event)
    {
      switch(event.getId())
      {
        // Event ids follow BComponentEvent: 0 is a property change and 2 is a property removal.
        case 0: // property changed

          if(event.getSourceComponent() == getAlarmExt())
          {
            // The metaData slot is watched so that edits made elsewhere are merged back in. A
            // second pass sees the facets already match, mergeMetaData writes nothing, and the
            // loop ends.
            if(event.getSlot().equals(BAlarmSourceExt.metaData) || event.getSlot().equals(BAlarmSourceExt.status))
            {
              mergeMetaData();
            }
          }

          break;
        case 2: // property removed

          // Only the removal of this very component triggers cleanup; removal of any other slot on
          // the extension is ignored. Unsubscribing first stops the meta data write in
          // cleanupMetaData from coming back as a change event.
          if(event.getValue() == BVideoAlarmExtParameters.this)
          {
            unsubscribeAll();
            cleanupMetaData();
          }

          break;

        default:
          break;
      }
    }
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.make("module://videoDriver/icons/alarmExtParmeters.png");

  protected AlarmExtSubscriber alarmExtSubscriber;
  protected BAlarmSourceExt alarmSourceExt;
}
