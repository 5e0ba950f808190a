/*
 * Builds and runs a workbench editor view for the data recovery service: a settings grid, a
 * configuration editor and an expandable pane for each recovery block, all wrapped in a titled
 * pane with workbench buttons. doLoadValue leases the service, builds every widget from its
 * current property values and registers for component events two levels deep. handleComponentEvent
 * then keeps the widgets in step with later changes, sends configuration events to the nested
 * configuration editor and rebuilds the block list on the blocksWritten topic. doSaveValue writes
 * the edited values back and persists them, and may offer a reboot. The widget fields are shared
 * by these paths and set to null again in deactivated.
 */
package com.tridium.platDataRecovery.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.platDataRecovery.BDataRecoveryService;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManagerStatus;
import com.tridium.platDataRecovery.config.BDataRecoveryConfig;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;
import com.tridium.util.ObjectUtil;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BFloatFE;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.BPen;
import javax.baja.gx.BRectGeom;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BExpandablePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.shape.BRect;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/*
 The data recovery specific view of the data recovery service.
 */
public class BDataRecoveryServiceEditor
  extends BWbComponentView
{
  /**
   * Hidden action whose argument type is a data recovery service; its handler,
   * doUpdateDataRecoveryBlocks, rebuilds the block panes from that service.
   */
  @SuppressWarnings("unused")
  public static final Action updateDataRecoveryBlocks = newAction(Flags.HIDDEN, new BDataRecoveryService(), null);
  /**
   * Invokes the hidden action so that the rebuild runs through the action handler instead of being
   * called directly.
   */
  public void updateDataRecoveryBlocks(BDataRecoveryService blocks) { invoke(updateDataRecoveryBlocks, blocks, null); }

  /**
   * Hidden action that the station save limit editors are linked to, so that a user edit to either
   * one reaches doStationSaveLimitModified.
   */
  @SuppressWarnings("unused")
  public static final Action stationSaveLimitModified = newAction(Flags.HIDDEN, null);
  public void stationSaveLimitModified() { invoke(stationSaveLimitModified, null, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryServiceEditor.class);
  
  ////////////////////////////////////////////////////////////////////////////////////////
  //  Construction & Initialization
  ////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Constructor
   */
  public BDataRecoveryServiceEditor()
  {
    // Registration is done by hand in doLoadValue, which fixes the depth at 2 and uses the loaded
    // service as the root.
    autoRegisterForComponentEvents = false;
  }
/////////////////////////////////////////////////////////////////////
// Overrides
/////////////////////////////////////////////////////////////////////
@Override
public void deactivated()
{
  // Each widget field is cleared below, and the event handlers test for null before they use one,
  // so an event that arrives after deactivation is ignored.
  super.deactivated();

  // Null out the widgets
  blocksPane = null;
  serviceStatusLabel = null;
  lastStationSave = null;
  lastStationSaveSuccessful = null;
  serviceEnabled = null;
  persistentStorageSizeFE = null;
  alertOnReplayFE = null;
  configurationEditor = null;
}

/**
 * Load the data recovery service data recovery specific display.
 */
protected final void doLoadValue(BObject value, Context cx)
  throws Exception
{
  // setup the data recovery service and lease it three levels deep
  final BDataRecoveryService dataRecoveryService = (BDataRecoveryService)value;
  // Leasing three levels deep keeps the service, its blocks vector and each block manager loaded
  // for the loops below that read them.
  dataRecoveryService.lease(3);

  // positional grid
  BGridPane settingsPane = new BGridPane(2);
  settingsPane.setValign(BValign.top);
  settingsPane.setHalign(BHalign.left);
  // With fill alignment and column 1 stretched, the value column takes up the spare width; the
  // left() wrapper keeps each value widget at its natural size.
  settingsPane.setColumnAlign(BHalign.fill);
  settingsPane.setStretchColumn(1);
  settingsPane.setColumnGap(10);
  settingsPane.setRowGap(6);
  settingsPane.setColorRows(false);

  // The enabled property
  addLabelWidgetPair(settingsPane, text("settings.serviceEnabled.label"),
    left(serviceEnabled = new BBooleanFE()), true);
  serviceEnabled.loadValue(BBoolean.make(dataRecoveryService.getEnabled()), cx);
  serviceEnabled.setReadonly(false);
  // A toggle of the enabled box marks the whole view modified, so the workbench save runs
  // doSaveValue.
  linkTo(null, serviceEnabled, BBooleanFE.pluginModified, setModified);

  // The status
  addLabelWidgetPair(settingsPane, text("settings.status.label"),
    left(serviceStatusLabel = new BLabel()), true);
  // The status is shown as plain text and is refreshed in handleComponentEvent whenever
  // dataRecoveryStatus changes.
  serviceStatusLabel.setText(dataRecoveryService.getDataRecoveryStatus().toString(cx));
  // The last station save
  addLabelWidgetPair(settingsPane, text("settings.lastSave.label"),
    left(lastStationSave = new BAbsTimeFE()), true);
  // Read-only display; handleComponentEvent reloads it when lastStationSave changes on the
  // service.
  lastStationSave.loadValue(dataRecoveryService.getLastStationSave(), cx);
  lastStationSave.setReadonly(true);

  // The last station save successful flag
  addLabelWidgetPair(settingsPane, text("settings.lastSaveSuccessful.label"),
    left(lastStationSaveSuccessful = new BBooleanFE()), true);
  lastStationSaveSuccessful.loadValue(BBoolean.make(dataRecoveryService.getLastStationSaveSuccessful()), cx);
  lastStationSaveSuccessful.setReadonly(true);

  // get the remote platDataRecovery module version over FOX; the station save limit
  // is only shown for version 3.8.19 or later
  if (dataRecoveryService.getSession() instanceof BFoxSession)
  {
    // Only a Fox session can be asked for the remote module version; the call returns the version
    // of the platDataRecovery module for the service's runtime profile.
    remoteDataRecoveryVersion = (Version)((BFoxSession)dataRecoveryService.getSession())
      .fw(404, "platDataRecovery", BDataRecoveryService.TYPE.getRuntimeProfile().name(), null, null);
  }
  else
  {
    // A null version hides the station save limit editors, which leaves stationSaveLimitFE and
    // stationSaveLimitPeriodFE null; doSaveValue and the event handler check for that.
    remoteDataRecoveryVersion = null;
  }

  // Any compareTo result other than -1 counts as at least 3.8.19; for example, a remote 3.8.19
  // compares as 0 and the limit editors are shown.
  if (remoteDataRecoveryVersion != null && remoteDataRecoveryVersion.compareTo(new Version("3.8.19")) != -1)
  {
    // The station save limit
    LabelUtil.addLabelWidgetPair(settingsPane, text("settings.stationSaveLimit"),
      left(stationSaveLimitFE = BWbFieldEditor.makeFor(BInteger.make(1), BDataRecoveryService.stationSaveLimit.getFacets())), true);
    // The slot facets are given as the load context, so the editor applies the limits and units
    // declared on the stationSaveLimit property.
    stationSaveLimitFE.loadValue(BInteger.make(dataRecoveryService.getStationSaveLimit()),
      BDataRecoveryService.stationSaveLimit.getFacets());
    // Linked to the special action rather than setModified, so a save writes the limit fields only
    // after the user has touched one.
    linkTo(null, stationSaveLimitFE, BWbPlugin.pluginModified, stationSaveLimitModified);

    // The station save limit period
    LabelUtil.addLabelWidgetPair(settingsPane, text("settings.stationSaveLimitPeriod"),
      left(stationSaveLimitPeriodFE = BWbFieldEditor.makeFor(BRelTime.HOUR,
        BDataRecoveryService.stationSaveLimitPeriod.getFacets())), true);
    stationSaveLimitPeriodFE.loadValue(dataRecoveryService.getStationSaveLimitPeriod(),
      BDataRecoveryService.stationSaveLimitPeriod.getFacets());
    linkTo(null, stationSaveLimitPeriodFE, BWbPlugin.pluginModified, stationSaveLimitModified);
  }

  // The persistent storage size
  addLabelWidgetPair(settingsPane, text("settings.persistentStorageSize.label"),
    left(persistentStorageSizeFE = new BFloatFE()), true);
  // Read-only, and loaded with the property's own slot facets so the value shows with that slot's
  // formatting.
  persistentStorageSizeFE.loadValue(BDouble.make(dataRecoveryService.getPersistentStorageSize()),
    dataRecoveryService.getSlotFacets(BDataRecoveryService.persistentStorageSize));
  persistentStorageSizeFE.setReadonly(true);

  // The AlertOnReplay Boolean
  addLabelWidgetPair(settingsPane, text("settings.alertOnReplay.label"),
    left(alertOnReplayFE = new BBooleanFE()), true);
  alertOnReplayFE.loadValue(BBoolean.make(dataRecoveryService.getAlertOnReplay()), cx);
  alertOnReplayFE.setReadonly(false);
  linkTo(null, alertOnReplayFE, BBooleanFE.pluginModified, setModified);

  // The DataRecoveryAlarmSupport property
  addLabelWidgetPair(settingsPane, text("settings.platformAlarmSupport.label"),
  left(new BExpandablePane(
    new BNullWidget(),
    dataRecoveryAlarmSupportFE = BWbFieldEditor.makeFor(new BPlatformAlarmSupport(),
      BDataRecoveryService.dataRecoveryAlarmSupport.getFacets()))), true);

  // putting settings pane into a border for the view
  BEdgePane mainPane = new BEdgePane();
  // The settings grid sits in the top region and so keeps its preferred height, while the center
  // region holds the configuration and block splitter.
  mainPane.setTop(new BBorderPane(new BScrollPane(settingsPane),
    makeLabel(text("settings.border.label"), true),
    BBorder.solid));

  // data recovery config editor
  configurationEditor = new BDataRecoveryConfigEditor();
  // The configuration editor gets its own value and handles readonly state and configuration
  // events itself.
  configurationEditor.loadValue(dataRecoveryService.getDataRecoveryConfiguration(),
    dataRecoveryService.getSlotFacets(BDataRecoveryService.dataRecoveryConfiguration));
  BBorderPane configBorder = new BBorderPane(
    new BScrollPane(configurationEditor),
    makeLabel(text("config.border.label"), true),
    BBorder.solid);
  configBorder.setMargin(BInsets.make(5, 0, 0, 0));

  // A one-column grid with one expandable row per block; the field is kept so
  // doUpdateDataRecoveryBlocks can later remove and rebuild its rows.
  blocksPane = new BGridPane(1);
  blocksPane.setValign(BValign.top);
  blocksPane.setHalign(BHalign.left);
  blocksPane.setColumnAlign(BHalign.fill);
  blocksPane.setStretchColumn(0);
  blocksPane.setColorRows(false);

  // load the data recovery blocks
  int blocks = 0;
  BExpandablePane firstExpandable = null;
  SlotCursor<Property> propertySlotCursor = dataRecoveryService.getDataRecoveryBlocks().loadSlots().getProperties();
  while (propertySlotCursor.next())
  {
    // Blocks are numbered from 1 in cursor order, so the third block's header reads the lexicon
    // prefix followed by " 3".
    blocks++;
    BDataRecoveryBlockManager block = (BDataRecoveryBlockManager)propertySlotCursor.get();
    BDataRecoveryBlockManagerView blockManagerView = new BDataRecoveryBlockManagerView();
    // Each block view is attached to this view before it is loaded; doUpdateDataRecoveryBlocks
    // unattaches it again when it is removed.
    attach(blockManagerView);
    blockManagerView.loadValue(block, cx);
    BBorderPane borderedBlock = new BBorderPane(blockManagerView, 0.0, 0.0, 0.0, 0.0);
    borderedBlock.setBorder(BBorder.inset);
    BExpandablePane expandable = new BExpandablePane(
        makeLabel(text("blocks.prefix") + " " + blocks, true), borderedBlock);
    // Only the first block whose manager status is active or reserved is kept for expansion; every
    // later match is ignored.
    if (firstExpandable == null &&
        (block.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.active ||
        block.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.reserved))
    {
      firstExpandable = expandable;
    }
    blocksPane.add(null, expandable, null);
  }
  // force relayout first, then expand the first active or reserved block.
  blocksPane.relayout();
  // With no active or reserved block, all block panes stay collapsed.
  if (firstExpandable != null)
  {
    firstExpandable.setExpanded(true);
  }
  BScrollPane scrollBlocksPane =
    new BScrollPane(new BBorderPane(blocksPane));
  scrollBlocksPane.setBorderPolicy(BScrollBarPolicy.asNeeded);

  // Create the data recovery block color legend for the bottom of the views
  BFlowPane legendPane = new BFlowPane();
  BGridPane usedLegendItem = new BGridPane(2);
  BGridPane overheadLegendItem = new BGridPane(2);
  BGridPane freeLegendItem = new BGridPane(2);
  // The legend rectangles and labels are instance fields created once. Copies of them are added
  // here on each load.
  usedLegendItem.add("usedRect", usedLegendRect.newCopy());
  // newCopy is used for each legend rect and label, so the instance fields act as templates and
  // are never placed in the widget tree themselves.
  usedLegendItem.add("usedLabel", usedLabel.newCopy());
  overheadLegendItem.add("overheadRect", overheadLegendRect.newCopy());
  overheadLegendItem.add("overheadLabel", overheadLabel.newCopy());
  freeLegendItem.add("freeRect", freeLegendRect.newCopy());
  freeLegendItem.add("freeLabel", freeLabel.newCopy());

  legendPane.add("usedItem", usedLegendItem);
  legendPane.add("overheadItem", overheadLegendItem);
  legendPane.add("freeItem", freeLegendItem);
  // The legend is placed at the bottom of the blocks border, under the scrolling block list.
  BBorderPane legendBorderPane = new BBorderPane(legendPane, makeLabel(text("blocks.legend.border.label"), true));

  // Create border for Blocks view.
  BEdgePane edgeBlockPane = new BEdgePane();
  edgeBlockPane.setBottom(legendBorderPane);
  edgeBlockPane.setCenter(scrollBlocksPane);
  BBorderPane blocksBorder = new BBorderPane(edgeBlockPane, makeLabel(text("blocks.border.label"), true),
       BBorder.solid);
  blocksBorder.setMargin(BInsets.make(5, 0, 0, 0));

  // Splitter for the configuration and the data recovery blocks

  BSplitPane configBlocksPane = new BSplitPane(configBorder, blocksBorder);
  // Horizontal orientation puts the configuration border and the blocks border side by side.
  configBlocksPane.setOrientation(BOrientation.horizontal);
  mainPane.setCenter(configBlocksPane);

  // make the button pane
  BButtonPane buttonPane = new BButtonPane();
  // Adds the standard workbench buttons for this view, such as the save command that leads to
  // doSaveValue.
  buttonPane.addWorkbenchButtons(this);

  // Register for component events
  registerForComponentEvents(dataRecoveryService, 2);

  // The button pane goes in the top slot of the edge pane and the scrolling main pane in the
  // center.
  setContent(
    new BTitlePane(getTypeDisplayName(cx),
      new BEdgePane(null,
        new BBorderPane(buttonPane, 5, 5, 0, 5),
        null,
        null,
        new BBorderPane(new BScrollPane(mainPane)))));

  // Loaded only after the content is set, with the context facets and the dataRecoveryAlarmSupport
  // slot facets combined.
  dataRecoveryAlarmSupportFE.loadValue(dataRecoveryService.getDataRecoveryAlarmSupport(),
    BFacets.make(cx.getFacets(), BDataRecoveryService.dataRecoveryAlarmSupport.getFacets()));
  // Alarm support edits mark the view modified like the other editable settings.
  linkTo(null, dataRecoveryAlarmSupportFE, BWbPlugin.pluginModified, setModified);
}

/**
 * Writes the edited values to the service, persists them and returns the same service object.
 */
protected final BObject doSaveValue(BObject obj, Context cx)
  throws Exception
{
  BDataRecoveryService dataRecoveryService = (BDataRecoveryService)obj;
  // A change to the enabled state is the only edit that leads to the reboot prompt; the setter
  // runs only when the value differs.
  boolean enabledState = ((BBoolean)serviceEnabled.saveValue(cx)).getBoolean();
  boolean rebootRequired = false;
  if (enabledState != dataRecoveryService.getEnabled())
  {
    dataRecoveryService.setEnabled(((BBoolean)serviceEnabled.saveValue(cx)).getBoolean());
    rebootRequired = true;
  }
  // Alert-on-replay and alarm support are written on every save, whether or not they were edited.
  dataRecoveryService.setAlertOnReplay(((BBoolean)alertOnReplayFE.saveValue(cx)).getBoolean());
  dataRecoveryService.setDataRecoveryAlarmSupport((BPlatformAlarmSupport)dataRecoveryAlarmSupportFE.saveValue(cx));
  // The two editors are reloaded from the values now stored on the service, so they show what was
  // written.
  alertOnReplayFE.loadValue(BBoolean.make(dataRecoveryService.getAlertOnReplay()));
  dataRecoveryAlarmSupportFE.loadValue(dataRecoveryService.getDataRecoveryAlarmSupport());

  // only save these fields if the user changed them
  if (isStationSaveLimitModified)
  {
    // The editors exist only when the remote version is at least 3.8.19, so each one is checked
    // for null even when the flag is set.
    if (stationSaveLimitFE != null)
    {
      dataRecoveryService.setStationSaveLimit(((BInteger)stationSaveLimitFE.saveValue(cx)).getInt());
    }
    if (stationSaveLimitPeriodFE != null)
    {
      dataRecoveryService.setStationSaveLimitPeriod((BRelTime) stationSaveLimitPeriodFE.saveValue(cx));
    }
    // Clearing the flag lets handleComponentEvent refresh these editors from the service again.
    isStationSaveLimitModified = false;
  }

  // Save the data recovery service (to persist the modified properties).
  dataRecoveryService.savePlatformServiceProperties();
  // Short-circuiting means the dialog appears only when the enabled state changed, and the reboot
  // runs only on a YES answer.
  if (rebootRequired && BDialog.YES == BDialog.confirm(this, getLexicon().getText("DataRecoveryService.rebootNow.title"),
    getLexicon().getText("DataRecoveryService.rebootNow.message")) )
  {
    // Call the reboot method on the system platform service.
    BSystemPlatformService sys = (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(dataRecoveryService);
    // The platform service is resolved through its service ord relative to the data recovery
    // service, then told to reboot.
    sys.reboot();
  }
  return dataRecoveryService;
}


/**
 * Handler for the stationSaveLimitModified action, reached from pluginModified on either limit
 * editor.
 */
public void doStationSaveLimitModified()
{
  // While the modified state is locked, the edit is not recorded and the view is not marked
  // modified.
  if(!isModifiedStateLocked())
  {
    isStationSaveLimitModified = true;
    // The flag is set before setModified is invoked, so doSaveValue knows the limit fields must be
    // written and the event handler stops overwriting them.
    invoke(setModified, null, null);
  }
}
/**
 * Called whenever the view is set to readonly state or not.
 */
public final void doSetReadonly(boolean readonly)
{
  configurationEditor.setReadonly(readonly);
}


/**
 * Handler for rebuilding the block list; handleComponentEvent calls it directly when the service
 * fires blocksWritten.
 */
public void doUpdateDataRecoveryBlocks(BDataRecoveryService dataRecoveryService)
{
  // blocksPane is null after deactivated, and the method then does nothing.
  if (blocksPane != null)
  {
    // remove existing BExpandablePane with BDataRecoveryBlockManagerView from blocksPane (BGridPane)
    Array<BExpandablePane> toRemove =  new Array<BExpandablePane>(BExpandablePane.class);
    // The panes are only gathered during the cursor walk and removed afterwards, so the grid's
    // slots do not change while the cursor is in use.
    SlotCursor<Property> propertySlotCursor = blocksPane.loadSlots().getProperties();
    while (propertySlotCursor.next(BExpandablePane.class))
    {
      BExpandablePane current = (BExpandablePane)propertySlotCursor.get();
      BBorderPane currentBorder = (BBorderPane)current.getExpansion();
      BDataRecoveryBlockManagerView old = (BDataRecoveryBlockManagerView)currentBorder.getContent();
      // Each old block view is unattached so it stops working as part of this view before its pane
      // is dropped.
      unattach(old);
      toRemove.add(current);
    }
    for (int i = 0; i < toRemove.size(); i++)
    {
      blocksPane.remove(toRemove.get(i));
    }
    // Relayout after the removal and again after the rebuild, so the grid reflects both the
    // emptied and the refilled state.
    blocksPane.relayout();

    // load the data recovery blocks
    int blocks = 0;
    BExpandablePane firstExpandable = null;
    BVector dataRecoveryBlocks = dataRecoveryService.getDataRecoveryBlocks();
    // The blocks vector is leased before its slots are read, because it may have changed since the
    // three-level lease in doLoadValue.
    dataRecoveryBlocks.lease();
    propertySlotCursor = dataRecoveryBlocks.loadSlots().getProperties();
    while (propertySlotCursor.next(BDataRecoveryBlockManager.class))
    {
      blocks++;
      BDataRecoveryBlockManager block = (BDataRecoveryBlockManager) propertySlotCursor.get();
      BDataRecoveryBlockManagerView blockManagerView = new BDataRecoveryBlockManagerView();
      attach(blockManagerView);
      blockManagerView.loadValue(block, getCurrentContext());
      BBorderPane borderedBlock = new BBorderPane(blockManagerView, 0.0, 0.0, 0.0, 0.0);
      borderedBlock.setBorder(BBorder.inset);
      BExpandablePane expandable =
          new BExpandablePane(makeLabel(text("blocks.prefix") + " " + blocks, true), borderedBlock);
      // Here only an active status picks the pane to expand; a reserved block stays collapsed
      // after a rebuild.
      if (firstExpandable == null &&
          block.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.active)
      {
        firstExpandable = expandable;
      }
      blocksPane.add(null, expandable, null);
    }
    blocksPane.relayout();
    if (firstExpandable != null)
    {
      firstExpandable.setExpanded(true);
    }
  }
}

/**
 * Dispatches by slot kind: service properties refresh the matching widget, configuration events go
 * to the configuration editor, and the blocksWritten topic rebuilds the blocks.
 */
@Override
public final void handleComponentEvent(BComponentEvent event)
{
  // update individual properties
  if (event.getSlot().isProperty())
  {
    // handle events on the Data Recovery Service
    if (event.getSourceComponent() instanceof BDataRecoveryService)
    {
      BDataRecoveryService dataRecoveryService = (BDataRecoveryService) event.getSourceComponent();
      Property property = event.getSlot().asProperty();
      // The current value is read from the service rather than from the event, then cast to the
      // type that the matching widget expects.
      Object propertyValue = dataRecoveryService.get(property);
        // handle enable DR service change
      if (property == BDataRecoveryService.enabled)
      {
        if (serviceEnabled != null)
        {
          serviceEnabled.loadValue((BBoolean) propertyValue);
        }
      }
// handle event that updates the service status label
      else if (property == BDataRecoveryService.dataRecoveryStatus)
      {
        if (serviceStatusLabel != null)
        {
          // Trimmed plain toString is used here, while doLoadValue uses the context-aware toString
          // for the first text.
          serviceStatusLabel.setText(propertyValue.toString().trim());
        }
      }
// handle event that updates the last station save property
      else if (property == BDataRecoveryService.lastStationSave)
      {
        if (lastStationSave != null)
        {
          lastStationSave.loadValue((BAbsTime) propertyValue);
        }
      }
// handle event that updates the last station save successful property
      else if (property == BDataRecoveryService.lastStationSaveSuccessful)
      {
        if (lastStationSaveSuccessful != null)
        {
          lastStationSaveSuccessful.loadValue((BBoolean) propertyValue);
        }
      }
      // handle station save limit property change
      else if (property == BDataRecoveryService.stationSaveLimit)
      {
        // only populate if the value is not changed by the user
        if (!isStationSaveLimitModified && stationSaveLimitFE != null)
        {
          // Skipped once the user has edited a limit field, so an incoming change cannot overwrite
          // an unsaved edit.
          stationSaveLimitFE.loadValue((BInteger) propertyValue);
        }
      }
      // handle station save limit period property change
      else if (property == BDataRecoveryService.stationSaveLimitPeriod)
      {
        // only populate if the value is not changed by the user
        if (!isStationSaveLimitModified && stationSaveLimitPeriodFE != null)
        {
          stationSaveLimitPeriodFE.loadValue((BRelTime) propertyValue);
        }
      }
      // handle event that updates the persistent storage property
      else if (property == BDataRecoveryService.persistentStorageSize)
      {
        if (persistentStorageSizeFE != null)
        {
          persistentStorageSizeFE.loadValue((BDouble) propertyValue,
              dataRecoveryService.getSlotFacets(BDataRecoveryService.persistentStorageSize));
        }
      }

      else if (property == BDataRecoveryService.dataRecoveryAlarmSupport)
      {
        if (dataRecoveryAlarmSupportFE != null)
        {
          dataRecoveryAlarmSupportFE.loadValue((BPlatformAlarmSupport) propertyValue);
        }
      }
      else if (property == BDataRecoveryService.alertOnReplay)
      {
        if (alertOnReplayFE != null)
        {
          alertOnReplayFE.loadValue((BBoolean)propertyValue);
        }
      }
      else if (property == BDataRecoveryService.dataRecoveryConfiguration)
      {
        // events on the configuration itself go to the configurationEditor below
      }
      else if (property == BDataRecoveryService.dataRecoveryBlocks)
      {
        // Do nothing; blocks written is handled below
      }
    }
    else if (event.getSourceComponent() instanceof BDataRecoveryConfig)
    {
      // Events from the configuration object are forwarded unchanged; this view updates none of
      // its own widgets for them.
      configurationEditor.handleComponentEvent(event);
    }
    else
    {
      super.handleComponentEvent(event);
    }
  }
  // update actions
  else if (event.getSlot().isAction())
  {
    super.handleComponentEvent(event);
  }
  else if (event.getSlot().isTopic())
  {
    if (event.getSourceComponent() instanceof BDataRecoveryService)
    {
      BDataRecoveryService dataRecoveryService = (BDataRecoveryService) event.getSourceComponent();
      Topic topic = event.getSlot().asTopic();
      // Only blocksWritten is acted on; any other topic from the service is dropped without
      // reaching the superclass.
      if (topic == BDataRecoveryService.blocksWritten)
      {
        doUpdateDataRecoveryBlocks(dataRecoveryService);
      }
    }
    else
    {
      super.handleComponentEvent(event);
    }
  }
  else
  {
    super.handleComponentEvent(event);
  }
}

  ////////////////////////////////////////////////////////////////////////////////////////
  //  Utility
  ////////////////////////////////////////////////////////////////////////////////////////
  
  private static String text(String text) { return lex.getText("DataRecoveryService." + text); }

  /**
   * Wraps a widget in a left-aligned one-column grid, so the stretched value column of the
   * settings grid does not widen the widget.
   */
  private static BWidget left(BWidget content)
  {
    BGridPane result = new BGridPane(1);
    result.setHalign(BHalign.left);
    result.setColumnAlign(BHalign.left);
    result.add(null, content);
    return result;
  }

  /**
   * Adds a label and a widget as the next row of a two-column grid; only the label gets a
   * generated slot name, and the widget's slot is left unnamed.
   */
  private static void addLabelWidgetPair(BGridPane grid, String text, BWidget widget, boolean bold)
  {
    String fieldName = text.trim();
    // Names are cut to 10 characters, so "Last Station Save" becomes "Last Stati" before escaping.
    if ( fieldName.length() > 10 )
    {
      fieldName = fieldName.substring(0, 10);
    }
    // Escaping makes the text a legal slot name, and the unique-name step avoids a clash when two
    // labels share their first 10 characters.
    fieldName = ObjectUtil.generateUniqueName(SlotPath.escape(fieldName), new NameContainer(grid));
    grid.add(fieldName, makeLabel(text, bold));
    grid.add(null, widget);
  }

  /**
   * Adapter that lets ObjectUtil test candidate names against the slots already on a complex.
   */
  private final static class NameContainer
    implements ObjectUtil.NameContainer
  {
    public NameContainer(BComplex pComplex) { complex = pComplex; }

    /**
     * A name counts as taken when the complex already has a slot with that name.
     */
    public boolean contains(String name) { return complex.getSlot(name) != null; }

    BComplex complex = null;
  }

  public static BLabel makeLabel(String text, boolean bold) { return makeLabel(text, bold, BHalign.left); }
  public static BLabel makeLabel(String text, boolean bold, BHalign align)
  {
    // A null text gives an empty label rather than passing null on.
    BLabel result = new BLabel(text == null ? "" : text, align);
    if (bold)
    {
      result.setFont(BOLD_TEXT_FONT);
    }
    return result;
  }

  /**
   * Square 15 by 15 legend swatches filled with the brushes below and drawn with a black brush and
   * a 1-width pen; only copies of them are shown.
   */
  private final BRect freeLegendRect =  new BRect(BRectGeom.make(0, 0, 15, 15), freeBrush, BBrush.makeSolid(BColor.black), BPen.make(1));
  private final BRect usedLegendRect =  new BRect(BRectGeom.make(0, 0, 15, 15), usedBrush, BBrush.makeSolid(BColor.black), BPen.make(1));
  private final BRect overheadLegendRect =  new BRect(BRectGeom.make(0, 0, 15, 15), overheadBrush, BBrush.makeSolid(BColor.black), BPen.make(1));

  private final BLabel freeLabel = makeLabel(text("blocks.free"), false);
  private final BLabel usedLabel = makeLabel(text("blocks.used"), false);
  private final BLabel overheadLabel = makeLabel(text("blocks.overhead"), false);

  /**
   * Shared bold font that makeLabel uses when bold is true.
   */
  private static final BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();
  private static final Lexicon lex = Lexicon.make("platDataRecovery");
  /**
   * Replaced with a new one-column grid on each load and set to null on deactivation.
   */
  BGridPane blocksPane = new BGridPane();
  /**
   * Set on each load to the remote module version, or to null when the session is not a Fox
   * session.
   */
  Version remoteDataRecoveryVersion = Version.NULL;
  private BLabel serviceStatusLabel = null;
  private BAbsTimeFE lastStationSave = null;
  private BBooleanFE serviceEnabled = null;
  private BBooleanFE lastStationSaveSuccessful = null;
  private BFloatFE persistentStorageSizeFE = null;
  private BBooleanFE alertOnReplayFE = null;
  private BWbFieldEditor dataRecoveryAlarmSupportFE = null;
  private BWbFieldEditor stationSaveLimitFE;
  private BWbFieldEditor stationSaveLimitPeriodFE;
  /**
   * True from a user edit of a limit field until the next save.
   */
  private boolean isStationSaveLimitModified = false;
  private BDataRecoveryConfigEditor configurationEditor = null;
  /**
   * Brush names come from the lexicon with built-in defaults, so a deployment can recolor the
   * legend and the block views without a code change.
   */
  private static final String freeBrushString = lex.get("DataRecoveryServiceEditor.freeBrush", "whiteSmoke");
  private static final String usedBrushString = lex.get("DataRecoveryServiceEditor.usedBrush", "maroon");
  private static final String overheadBrushString = lex.get("DataRecoveryServiceEditor.overheadBrush", "darkOrange");

  /**
   * Public brushes, used for the legend swatches above and open to the block views through these
   * static fields.
   */
  public static final BBrush freeBrush = BBrush.make(freeBrushString);
  public static final BBrush usedBrush = BBrush.make(usedBrushString);
  public static final BBrush overheadBrush = BBrush.make(overheadBrushString);
}
