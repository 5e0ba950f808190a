/*
 * Builds a Workbench view for editing a BPowerMonitorPlatformService. doLoadValue polls and leases
 * the service and registers for its events. It then lays out a primary power grid and a battery
 * grid of labels and field editors, wraps them in a scroll pane, and adds the workbench buttons.
 * Editor edits are linked to setModified, and doSaveValue writes the editor values and cached
 * flags back before calling savePlatformServiceProperties. handleComponentEvent refreshes the
 * matching label or editor when a service property or NiMH battery changes, and ignores events
 * while the loading or saving flag is set.
 */
package com.tridium.platPower.ui;

import com.tridium.platPower.BBattery;
import com.tridium.platPower.BNimhBattery;
import com.tridium.platPower.BPowerMonitorPlatformService;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BRelTimeFE;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BExpandablePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Power monitor platform service plugin
 *
 */
public class BPowerMonitorPlatformServicePlugin extends BWbComponentView
{
  public  Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPowerMonitorPlatformServicePlugin.class);

  public BPowerMonitorPlatformServicePlugin() 
  {
    // Automatic registration is turned off because doLoadValue registers explicitly with
    // registerForComponentEvents, after the service has been polled and leased.
    autoRegisterForComponentEvents = false; 
  }

  ///////////////////////////////////////////////////////////////////////////
  // BWbView
  ///////////////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    // Facets from cx are merged into every editor's facets below, so a null context is replaced
    // once by an empty BasicContext rather than checked at each use.
    if (cx == null) cx = new BasicContext();
    // Keeps the previous loading state so the finally block restores it rather than always
    // clearing it. A nested load therefore leaves the outer load still suppressing events in
    // handleComponentEvent.
    boolean doneLoading = loading;
    loading = true;
    try
    {

    BPowerMonitorPlatformService speedControl = (BPowerMonitorPlatformService)value;
    // poll runs before any getter below is read, so every captured value and label reflects the
    // state after the poll.
    speedControl.poll();
    speedControl.lease(5);
    registerForComponentEvents(speedControl, 4);
        
    //
    // contentPane: contains two panes:  power monitor settings & battery settings
    //       
    BGridPane contentPane = new BGridPane(1);
    contentPane.setRowAlign(BValign.top);
    contentPane.setHalign(BHalign.fill);
    contentPane.setColumnAlign(BHalign.fill);
    contentPane.setValign(BValign.fill);
    contentPane.setStretchColumn(0);
    contentPane.setUniformColumnWidth(true);
    
    //
    // powerPane:  contains fields specific to power monitor only
    //
    BGridPane powerPane = new BGridPane(2);
    powerPane.setHalign(BHalign.left);
    powerPane.setValign(BValign.top);
    powerPane.setColumnGap(10D);
    powerPane.setRowGap(6D);
    powerPane.setColorRows(false);
    
    // primaryPowerPresent
    LabelUtil.addLabelWidgetPair(powerPane,
                                 lexicon.getText("labels.primaryPowerPresent"),
                                 primaryPowerPresentLabel = new BLabel(),
                                 false);
    // This value has no editor, only a label, so it is cached in a field that doSaveValue writes
    // back and handleComponentEvent updates. The lexicon key appends the boolean, so true reads
    // "labels.primaryPowerPresent.true".
    primaryPowerPresent = speedControl.getPrimaryPowerPresent();
    primaryPowerPresentLabel.setText(lexicon.getText("labels.primaryPowerPresent."
            + primaryPowerPresent));
               
    // shutdownDelay: newer platPower versions supply the editor facets from the battery
    remoteVersion = (Version)speedControl.fw(404, "platPower", null, null, null);
    BFacets editorFacets;
    if ((remoteVersion != null) && (remoteVersion.compareTo(requiredPlatPowerVersion) >= 0))
    {
      editorFacets = speedControl.getBattery().getShutdownDelayFacets();
    }
    else
    {
      editorFacets = speedControl.getSlotFacets(BPowerMonitorPlatformService.shutdownDelay);
    }
    LabelUtil.addLabelWidgetPair(powerPane,
                                 lexicon.getText("labels.shutdownDelay"),
                                 shutdownDelayFE = new BRelTimeFE(),
                                 false);
    // The context facets and the chosen editor facets are combined into one BFacets for the
    // editor.
    shutdownDelayFE.loadValue(
      speedControl.getShutdownDelay(),
      BFacets.make(cx.getFacets(),
                   editorFacets));
    // Any user change in the delay editor fires pluginModified, which is linked to setModified so
    // the view becomes dirty and can be saved.
    linkTo(null, shutdownDelayFE, BRelTimeFE.pluginModified, setModified);

    // powerAlarmSupport
    LabelUtil.addLabelWidgetPair(  
      powerPane,
      lexicon.getText("labels.powerAlarmSupport"),
      new BExpandablePane(
          new BNullWidget(),
          powerAlarmSupportFE = BWbFieldEditor.makeFor(new BPlatformAlarmSupport(),
                                  BPowerMonitorPlatformService.powerAlarmSupport.getFacets())),
      false);         
    
    BBorderPane powerBorderPane =  
      new BBorderPane(powerPane,
                      new BLabel(lexicon.getText("labels.primaryPowerSettings"), BOLD_TEXT_FONT),
                      BBorder.solid);
    contentPane.add(null, powerBorderPane);
    
    //
    // nimhPane:  contains fields specific to battery
    //
    BGridPane nimhPane = new BGridPane(2);
    nimhPane.setHalign(BHalign.left);
    nimhPane.setValign(BValign.top);
    nimhPane.setColumnGap(10D);
    nimhPane.setRowGap(6D);
    nimhPane.setColorRows(false);
    
    // battery                   
    LabelUtil.addLabelWidgetPair(nimhPane,
                                 lexicon.getText("labels.battery"),
                                 batteryFE = BWbFieldEditor.makeFor(speedControl.getBattery(),
                                                                    BPowerMonitorPlatformService.battery.
                                                                    getFacets()),
                                 false);
    // batteryFE is made for the service's battery type. handleComponentEvent reloads it directly
    // from BNimhBattery events only when it turns out to be a BNimhBatteryPlugin.
    batteryFE.loadValue(speedControl.getBattery(),
                        BFacets.make(cx.getFacets(),
                                     BPowerMonitorPlatformService.battery.getFacets()));
    linkTo(null, batteryFE, BWbPlugin.pluginModified, setModified);
    
    // batteryGood   
    LabelUtil.addLabelWidgetPair(nimhPane,
                                 lexicon.getText("labels.batteryGood"),
                                 batteryGoodLabel = new BLabel(),
                                 false);
    // Cached like primaryPowerPresent, because only a label shows it and doSaveValue writes the
    // cached field back.
    batteryGood = speedControl.getBatteryGood();
    batteryGoodLabel.setText(lexicon.getText("labels.batteryGood." +
      batteryGood));           
               
    // timeOfLastTest
    LabelUtil.addLabelWidgetPair(nimhPane,
                                 lexicon.getText("labels.timeOfLastTest"),
                                 timeOfLastTestLabel = new BLabel(),
                                 false);
    // Starts as BAbsTime.NULL until this point. The label is formatted with the load context here.
    timeOfLastTest = speedControl.getTimeOfLastTest();
    timeOfLastTestLabel.setText(timeOfLastTest.toString(cx));           
               
    // batteryAlarmSupport               
    LabelUtil.addLabelWidgetPair(  
         nimhPane,
         lexicon.getText("labels.batteryAlarmSupport"),
         new BExpandablePane(
             new BNullWidget(),
             batteryAlarmSupportFE = BWbFieldEditor.makeFor(new BPlatformAlarmSupport(),
                                     BPowerMonitorPlatformService.batteryAlarmSupport.getFacets())),
         false);

    BBorderPane nimhBorderPane =  
      new BBorderPane(nimhPane,
                      new BLabel(lexicon.getText("labels.batterySettings"), BOLD_TEXT_FONT),
                      BBorder.solid);
    contentPane.add(null, nimhBorderPane);
           
    // workbench buttons
    BButtonPane buttonPane = new BButtonPane();
    // Passing this ties the standard workbench buttons to this view's save and refresh handling.
    buttonPane.addWorkbenchButtons(this);

    BBrush bgcolor = Theme.scrollPane().getControlBackground();
    BScrollPane scrollpane = new BScrollPane(new BBorderPane(contentPane));
    scrollpane.setViewportBackground(bgcolor);
      
    // The title pane holds an edge pane with the buttons in the south slot and the inset,
    // scrollable settings in the center slot. All other edge slots are left null.
    setContent( 
      new BTitlePane(  
        getTypeDisplayName(cx),
        new BEdgePane(
          null,  // top
          new BBorderPane(buttonPane, 5, 5, 0, 5),  // south
          null,  // west
          null,  // east
          new BBorderPane(scrollpane, BBorder.inset, BInsets.DEFAULT))));
        
    //
    // bind field editor to primary power alarm support
    //
    powerAlarmSupportFE.loadValue(speedControl.getPowerAlarmSupport(),
      BFacets.make(cx.getFacets(),
                   BPowerMonitorPlatformService.powerAlarmSupport.getFacets()));
    // Both alarm support editors are loaded with the service's values only after the content is in
    // place, replacing the placeholder objects created earlier. Each is then linked to setModified
    // like the other editors.
    linkTo(null, powerAlarmSupportFE, BWbPlugin.pluginModified, setModified);

    //
    // bind field editor to battery alarm support
    //
    batteryAlarmSupportFE.loadValue(speedControl.getBatteryAlarmSupport(),
      BFacets.make(cx.getFacets(),
                   BPowerMonitorPlatformService.batteryAlarmSupport.getFacets()));
    linkTo(null, batteryAlarmSupportFE, BWbPlugin.pluginModified, setModified);
    
    }
    finally
    {
      // Runs even if a cast or loadValue throws, so the view is never left stuck ignoring events.
      loading = doneLoading;
    }
  } 

  /**
   * Writes every editable and cached value back to the service in order, then persists them with
   * savePlatformServiceProperties and returns the same object it was given. primaryPowerPresent,
   * batteryGood and timeOfLastTest come from fields kept current by load and events, not from
   * editors.
   */
  protected final BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // don't process event because we are changing settings here
    saving = true;
    try
    {
    
    // saving is already true at this point, so the events raised by the setters below are dropped
    // by handleComponentEvent. The finally block resets it even when a saveValue call throws.
    BPowerMonitorPlatformService speedControl = (BPowerMonitorPlatformService)value;

    // primaryPowerPresent
    speedControl.setPrimaryPowerPresent(primaryPowerPresent);
             
    // shutdownDelay
    speedControl.setShutdownDelay((BRelTime)shutdownDelayFE.saveValue(cx));
    
    // powerAlarmSupport
    speedControl.setPowerAlarmSupport((BPlatformAlarmSupport)powerAlarmSupportFE.saveValue(cx));
    // Reloads the editor from the value the service now holds, so the display matches what was
    // stored.
    powerAlarmSupportFE.loadValue(speedControl.getPowerAlarmSupport());

    // battery
    speedControl.setBattery((BBattery)batteryFE.saveValue(cx));

    // batteryGood
    speedControl.setBatteryGood(batteryGood);
           
    // timeOfLastTest
    speedControl.setTimeOfLastTest(timeOfLastTest);
           
    // batteryAlarmSupport
    speedControl.setBatteryAlarmSupport((BPlatformAlarmSupport)batteryAlarmSupportFE.saveValue(cx));
    // Same reload as for power alarm support, so the battery alarm editor shows the stored value.
    batteryAlarmSupportFE.loadValue(speedControl.getBatteryAlarmSupport());
    
    // save properties
    speedControl.savePlatformServiceProperties();

    }
    finally
    {
      // restore processing
      saving = false;
    }
    
    return value;
  }

  /** Capture component events */
  public void handleComponentEvent(BComponentEvent evt)
  {
    // don't process event because we are changing settings here
    if (saving) return;
    if (loading) return;
    
    // Only property-change events with a slot are processed. Null events and non-property slots
    // fall through without reaching super.
    if (evt != null && evt.getSlot() != null && evt.getSlot().isProperty())
    {
      boolean handled = false;
      // Property constants are compared by identity to pick the widget to refresh. Each branch
      // tolerates a widget that doLoadValue has not built yet, and still counts the event as
      // handled.
      if (evt.getSourceComponent() instanceof BPowerMonitorPlatformService)
      {
        BPowerMonitorPlatformService speedControl = (BPowerMonitorPlatformService)evt.getSourceComponent();
        Property prop = evt.getSlot().asProperty();
        Object value = speedControl.get(prop);
                
        if (prop == BPowerMonitorPlatformService.battery)
        {
          if (this.batteryFE != null)
          {
            this.batteryFE.loadValue((BBattery)value);
          }
             
          handled = true;
        }
        else if (prop == BPowerMonitorPlatformService.batteryAlarmSupport)
        {
          if (this.batteryAlarmSupportFE != null)
          {
            this.batteryAlarmSupportFE.loadValue((BPlatformAlarmSupport)value);
          }
             
          handled = true;
        }
        else if (prop == BPowerMonitorPlatformService.batteryGood)
        {
          if (batteryGoodLabel != null)
          {
            // Updates the cached flag as well as the label, so a later save writes back the latest
            // value from the service.
            batteryGood = ((BBoolean)value).getBoolean();
            batteryGoodLabel.setText(lexicon.getText("labels.nimhBatteryGood." + 
              value.toString()));
          }
             
          handled = true;
        }
        else if (prop == BPowerMonitorPlatformService.timeOfLastTest)
        {
          if (timeOfLastTestLabel != null)
          {
            // The cached time is replaced too, because doSaveValue sets timeOfLastTest from this
            // field.
            timeOfLastTest = (BAbsTime)value;
            timeOfLastTestLabel.setText(value.toString());
          }
             
          handled = true;
        }
        else if (prop == BPowerMonitorPlatformService.powerAlarmSupport)
        {
          if (this.powerAlarmSupportFE != null)
          {
            this.powerAlarmSupportFE.loadValue((BPlatformAlarmSupport)value);
          }
             
          handled = true;
        }
        else if (prop == BPowerMonitorPlatformService.primaryPowerPresent)
        {
          if (this.primaryPowerPresentLabel != null)
          {
            primaryPowerPresent = ((BBoolean)value).getBoolean();
            primaryPowerPresentLabel.setText(lexicon.getText("labels.primaryPowerPresent." + 
              value.toString()));
          }
             
          handled = true;
        }
        else if (prop == BPowerMonitorPlatformService.shutdownDelay)
        {
          if (this.shutdownDelayFE != null)
          {
            BFacets editorFacets;
            // Repeats the version test from doLoadValue, so a changed delay keeps the same facets
            // source as when the view was built.
            if ((remoteVersion != null) && (remoteVersion.compareTo(requiredPlatPowerVersion) >= 0))
            {
              editorFacets = speedControl.getBattery().getShutdownDelayFacets();
            }
            else
            {
              editorFacets = speedControl.getSlotFacets(BPowerMonitorPlatformService.shutdownDelay);
            }
            this.shutdownDelayFE.loadValue((BRelTime)value, editorFacets);
          }
          
          handled = true;
        }
      }
      else if (evt.getSourceComponent() instanceof BNimhBattery)
      {
        // Events from a BNimhBattery are handled only when the battery editor is a
        // BNimhBatteryPlugin. Otherwise handled stays false and the event goes to super.
        if ((this.batteryFE != null) && (this.batteryFE instanceof BNimhBatteryPlugin))
        {
          BNimhBattery nimhBattery = (BNimhBattery)evt.getSourceComponent();
          this.batteryFE.loadValue(nimhBattery);
          handled = true; 
        }
      }
         
      // A relayout is needed after a handled event because label text or editor contents may have
      // changed size. Unhandled property events are passed to the superclass.
      if (handled)
      {
        getContent().relayout();
      }
      else
      {
        super.handleComponentEvent(evt);
      }

      return;
    }
  }
   
  /**
   * Version threshold used in doLoadValue and handleComponentEvent to choose between the battery's
   * shutdown delay facets and the slot facets.
   */
  private Version requiredPlatPowerVersion = new Version("3.6.44.2");
  /**
   * Set in doLoadValue from fw. It stays null when fw returns nothing, which selects slot facets.
   */
  private Version remoteVersion = null;

  /**
   * True only while doSaveValue runs, so the service's change events are not echoed back into the
   * editors.
   */
  private boolean saving = false;
  /**
   * True while doLoadValue builds the widgets, so events do not touch fields that are only partly
   * set up.
   */
  private boolean loading = false;
  
  /**
   * Supplies every label and status text. The status keys are built by appending a boolean's text
   * to a prefix.
   */
  private static final Lexicon lexicon = Lexicon.make("platPower");
  private static final BFont BOLD_TEXT_FONT =
      Theme.widget().getBoldText();
   
  // 1. primaryPowerPresent
  private BLabel primaryPowerPresentLabel = null;
  /**
   * Cached copy shown by the label and written back on save.
   */
  private boolean primaryPowerPresent = false;
   
  // 2. shutdownDelay
  private BRelTimeFE shutdownDelayFE = null;
   
  // 3. powerAlarmSupport       
  private BWbFieldEditor powerAlarmSupportFE = null;
     
  // 4. battery
  private BWbFieldEditor batteryFE = null;
      
  // 5. batteryGood
  private BLabel batteryGoodLabel = null;
  /**
   * Cached copy shown by the label and written back on save.
   */
  private boolean batteryGood = false;
           
  // 6. timeOfLastTest
  private BLabel timeOfLastTestLabel = null;
  /**
   * Stays BAbsTime.NULL until doLoadValue or a timeOfLastTest event sets it.
   */
  private BAbsTime timeOfLastTest = BAbsTime.NULL;  
           
  // 7. batteryAlarmSupport
  private BWbFieldEditor batteryAlarmSupportFE = null;
}
