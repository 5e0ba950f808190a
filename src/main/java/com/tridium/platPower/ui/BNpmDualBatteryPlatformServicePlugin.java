/*
 * Builds a workbench view for editing a dual-battery platform service. doLoadValue polls and
 * leases the service, then lays out three bordered sections (primary power, NiMH battery, SLA
 * battery) of labels, field editors and a checkbox in a scrollable pane under a button bar, and
 * ties each editor's change event to setModified. doSaveValue copies the editors and the cached
 * status values back to the service and persists them. handleComponentEvent keeps widgets and
 * cached values in step with later property changes, but ignores events while the loading or
 * saving flag is set.
 */
package com.tridium.platPower.ui;

import com.tridium.platPower.BBattery;
import com.tridium.platPower.BNimhBattery;
import com.tridium.platPower.BNpmDualBatteryPlatformService;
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
import javax.baja.ui.BCheckBox;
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
 * BNpmDualBatteryPlatformServicePlugin class provides a custom workbench plugin for the
 * BNpmDualBatteryPlatformService class.
 */
public class BNpmDualBatteryPlatformServicePlugin
  extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNpmDualBatteryPlatformServicePlugin.class);
  
  /**
   * Default constructor.
   */
  public BNpmDualBatteryPlatformServicePlugin()
  {
    super();
    // Automatic event registration is off because doLoadValue registers against the loaded service
    // itself, after polling and leasing it.
    autoRegisterForComponentEvents = false;
  }
  
  /**
   * Load the value.
   */
  protected void doLoadValue(BObject value, Context contextIn)
  {
    // The empty context keeps cx non-null for the cx.getFacets() and toString(cx) calls below.
    Context cx = (contextIn == null) ? new BasicContext() : contextIn;
    // The previous flag is saved and restored in finally rather than simply cleared, so a nested
    // load cannot end an outer load's guard. While it is true, handleComponentEvent drops every
    // event raised as the view is built.
    boolean oldLoading = loading;
    loading = true;
    try
    {

    // The cast means the view only works when loaded with this service type; any other value
    // throws ClassCastException here.
    BNpmDualBatteryPlatformService npmDualBatteryPlatformService = (BNpmDualBatteryPlatformService)value;

    // Poll, lease and registration all happen before any getter below is read, so the widgets are
    // filled from the service after it has been refreshed.
    npmDualBatteryPlatformService.poll();
    npmDualBatteryPlatformService.lease(5);
    registerForComponentEvents(npmDualBatteryPlatformService, 4);

    // Master grid pane
    BGridPane masterGridPane = new BGridPane(1);
    // The one-column master grid stacks the three section panes from top to bottom, and each
    // section stretches to the full width.
    masterGridPane.setRowAlign(BValign.top);
    masterGridPane.setHalign(BHalign.fill);
    masterGridPane.setColumnAlign(BHalign.fill);
    masterGridPane.setValign(BValign.fill);
    masterGridPane.setStretchColumn(0);
    masterGridPane.setUniformColumnWidth(true);
    
    // Power grid pane
    BGridPane powerGridPane = new BGridPane(2);
    powerGridPane.setHalign(BHalign.left);
    powerGridPane.setValign(BValign.top);
    powerGridPane.setColumnGap(10);
    powerGridPane.setRowGap(6);
    powerGridPane.setColorRows(false);

    primaryPowerPresentLabel = new BLabel();
    LabelUtil.addLabelWidgetPair(powerGridPane,
      lexicon.getText("labels.primaryPowerPresent"),
      primaryPowerPresentLabel,
      false);
    // The boolean is cached in a field because no widget edits it, and doSaveValue writes the
    // cached value back. The label text comes from a lexicon key ending in the boolean, e.g.
    // labels.primaryPowerPresent.true.
    primaryPowerPresent = npmDualBatteryPlatformService.getPrimaryPowerPresent();
    primaryPowerPresentLabel.setText(lexicon.getText("labels.primaryPowerPresent." + String.valueOf(primaryPowerPresent)));

    shutdownDelayFE = new BRelTimeFE();
    LabelUtil.addLabelWidgetPair(powerGridPane,
      lexicon.getText("labels.shutdownDelay"),
      shutdownDelayFE,
      false);
    // query the remote platPower module version
    remoteVersion = (Version)npmDualBatteryPlatformService.fw(
      404, "platPower", null, null, null);
    BFacets shutdownDelayFacets = null;
    // Facet source for the shutdown delay: when the remote version is known and at least
    // requiredPlatPowerVersion, the facets come from the SLA battery if one is present, otherwise
    // from the NiMH battery. A null or older version falls back to the service slot's own facets.
    // handleComponentEvent repeats this rule.
    if ((remoteVersion != null) && (remoteVersion.compareTo(requiredPlatPowerVersion) >= 0))
    {
      if (npmDualBatteryPlatformService.getSlaBatteryPresent())
        shutdownDelayFacets = npmDualBatteryPlatformService.getSlaBattery().getShutdownDelayFacets();
      else
        shutdownDelayFacets = npmDualBatteryPlatformService.getNimhBattery().getShutdownDelayFacets();
    }
    else
      shutdownDelayFacets = npmDualBatteryPlatformService.getSlotFacets(BNpmDualBatteryPlatformService.shutdownDelay);
    // BFacets.make merges the context facets with the chosen facets before the editor is loaded.
    shutdownDelayFE.loadValue(
      npmDualBatteryPlatformService.getShutdownDelay(),
      BFacets.make(cx.getFacets(),
        shutdownDelayFacets));
    // Each edit fires pluginModified, which marks the view as modified so the workbench offers a
    // save.
    linkTo(null, shutdownDelayFE, BWbFieldEditor.pluginModified, setModified);

    // The editor is built around a new placeholder BPlatformAlarmSupport inside a collapsible
    // pane. Its real value is loaded only near the end of this method, after setContent.
    LabelUtil.addLabelWidgetPair(powerGridPane,
      lexicon.getText("labels.powerAlarmSupport"),
      new BExpandablePane(new BNullWidget(), 
        powerAlarmSupportFE = BWbFieldEditor.makeFor(
          new BPlatformAlarmSupport(), 
          BNpmDualBatteryPlatformService.powerAlarmSupport.getFacets())),
      false);

    BBorderPane powerBorderPane = new BBorderPane(
      powerGridPane,
      new BLabel(lexicon.getText("labels.primaryPowerSettings"), BOLD_TEXT_FONT),
      BBorder.solid);
    masterGridPane.add(null, powerBorderPane);

    // NiMH battery grid pane
    BGridPane nimhBatteryGridPane = new BGridPane(2);
    nimhBatteryGridPane.setHalign(BHalign.left);
    nimhBatteryGridPane.setValign(BValign.top);
    nimhBatteryGridPane.setColumnGap(10);
    nimhBatteryGridPane.setRowGap(6);
    nimhBatteryGridPane.setColorRows(false);

    // The NiMH editor is created for the service's current battery and then loaded with merged
    // facets, so its changes reach setModified through the link below.
    LabelUtil.addLabelWidgetPair(nimhBatteryGridPane,
      lexicon.getText("labels.nimhBattery"),
      nimhBatteryFE = BWbFieldEditor.makeFor(
        npmDualBatteryPlatformService.getNimhBattery(), 
        BNpmDualBatteryPlatformService.nimhBattery.getFacets()),
      false);
    nimhBatteryFE.loadValue(
      npmDualBatteryPlatformService.getNimhBattery(),
      BFacets.make(cx.getFacets(),
        BNpmDualBatteryPlatformService.nimhBattery.getFacets()));
    linkTo(null, nimhBatteryFE, BWbPlugin.pluginModified, setModified);
    
    nimhBatteryGoodLabel = new BLabel();
    LabelUtil.addLabelWidgetPair(nimhBatteryGridPane,
      lexicon.getText("labels.nimhBatteryGood"),
      nimhBatteryGoodLabel,
      false);
    // Cached like primaryPowerPresent, so doSaveValue writes back the last loaded or event-updated
    // value.
    nimhBatteryGood = npmDualBatteryPlatformService.getNimhBatteryGood();
    nimhBatteryGoodLabel.setText(lexicon.getText("labels.nimhBatteryGood." + String.valueOf(nimhBatteryGood)));

    nimhBatteryTimeOfLastTestLabel = new BLabel();
    LabelUtil.addLabelWidgetPair(nimhBatteryGridPane,
      lexicon.getText("labels.nimhBatteryTimeOfLastTest"),
      nimhBatteryTimeOfLastTestLabel,
      false);
    nimhBatteryTimeOfLastTest = npmDualBatteryPlatformService.getNimhBatteryTimeOfLastTest();
    // At load the time is formatted with the context. Event updates in handleComponentEvent use
    // toString() with no context.
    nimhBatteryTimeOfLastTestLabel.setText(nimhBatteryTimeOfLastTest.toString(cx));
    
    LabelUtil.addLabelWidgetPair(nimhBatteryGridPane,
      lexicon.getText("labels.nimhBatteryAlarmSupport"),
      new BExpandablePane(new BNullWidget(),
        nimhBatteryAlarmSupportFE = BWbFieldEditor.makeFor(
          new BPlatformAlarmSupport(), 
          BNpmDualBatteryPlatformService.nimhBatteryAlarmSupport.getFacets())),
      false);

    BBorderPane nimhBatteryBorderPane = new BBorderPane(
      nimhBatteryGridPane,
      new BLabel(lexicon.getText("labels.nimhBatterySettings"), BOLD_TEXT_FONT),
      BBorder.solid);
    masterGridPane.add(null, nimhBatteryBorderPane);

    // SLA battery grid pane
    BGridPane slaBatteryGridPane = new BGridPane(2);
    slaBatteryGridPane.setHalign(BHalign.left);
    slaBatteryGridPane.setValign(BValign.top);
    slaBatteryGridPane.setColumnGap(10);
    slaBatteryGridPane.setRowGap(6);
    slaBatteryGridPane.setColorRows(false);

    // The checkbox is a plain widget, not a field editor, so it is linked through actionPerformed
    // instead of pluginModified.
    LabelUtil.addLabelWidgetPair(slaBatteryGridPane,
      lexicon.getText("labels.slaBatteryPresent"),
      slaBatteryPresentFE = new BCheckBox(),
      false);
    slaBatteryPresentFE.setSelected(npmDualBatteryPlatformService.getSlaBatteryPresent());
    linkTo(null, slaBatteryPresentFE, BCheckBox.actionPerformed, setModified);

    // The SLA editor is loaded with merged facets like the NiMH editor. Its saveValue result is
    // what doSaveValue stores in the SLA battery slot.
    slaBatteryFE = BWbFieldEditor.makeFor(
      npmDualBatteryPlatformService.getSlaBattery(),
      BNpmDualBatteryPlatformService.slaBattery.getFacets());
    slaBatteryFE.loadValue(
      npmDualBatteryPlatformService.getSlaBattery(),
      BFacets.make(cx.getFacets(),
        BNpmDualBatteryPlatformService.slaBattery.getFacets()));
  
    slaBatteryGoodLabel = new BLabel();
    LabelUtil.addLabelWidgetPair(slaBatteryGridPane,
      lexicon.getText("labels.slaBatteryGood"),
      slaBatteryGoodLabel,
      false);
    slaBatteryGood = npmDualBatteryPlatformService.getSlaBatteryGood();
    slaBatteryGoodLabel.setText(lexicon.getText("labels.slaBatteryGood." + String.valueOf(slaBatteryGood)));

    slaBatteryTimeOfLastTestLabel = new BLabel();
    LabelUtil.addLabelWidgetPair(slaBatteryGridPane,
      lexicon.getText("labels.slaBatteryTimeOfLastTest"),
      slaBatteryTimeOfLastTestLabel,
      false);
    slaBatteryTimeOfLastTest = npmDualBatteryPlatformService.getSlaBatteryTimeOfLastTest();
    slaBatteryTimeOfLastTestLabel.setText(slaBatteryTimeOfLastTest.toString(cx));
    
    LabelUtil.addLabelWidgetPair(slaBatteryGridPane,
      lexicon.getText("labels.slaBatteryAlarmSupport"),
      new BExpandablePane(new BNullWidget(), 
        slaBatteryAlarmSupportFE = BWbFieldEditor.makeFor(
          new BPlatformAlarmSupport(), 
          BNpmDualBatteryPlatformService.slaBatteryAlarmSupport.getFacets())),
      false);

    BBorderPane slaBatteryBorderPane = new BBorderPane(
      slaBatteryGridPane,
      new BLabel(lexicon.getText("labels.slaBatterySettings"), BOLD_TEXT_FONT),
      BBorder.solid);
    masterGridPane.add(null, slaBatteryBorderPane);
    
    // button pane
    BButtonPane buttonPane = new BButtonPane();
    // Adds the standard workbench buttons for this view to the bar that sits above the scroll
    // pane.
    buttonPane.addWorkbenchButtons(this);

    // viewport background from the theme
    BBrush paneColorBrush = Theme.scrollPane().getControlBackground();
    
    // create a scrollpane
    BScrollPane scrollPane = new BScrollPane(new BBorderPane(masterGridPane));
    // The viewport uses the theme's scroll-pane control background.
    scrollPane.setViewportBackground(paneColorBrush);
    
    // pad the button pane 5px on top, right and left
    BBorderPane buttonBorderPane =  
      new BBorderPane(buttonPane, 5, 5, 0, 5);
    
    // buttons on top, scroll pane in the center
    BEdgePane edgePane = new BEdgePane(
        null,
        buttonBorderPane,
        null,
        null,
        new BBorderPane(scrollPane, BBorder.inset, BInsets.DEFAULT));

    BTitlePane content = null;
    // The view's title is the type display name, resolved with the same context.
    content = new BTitlePane(getTypeDisplayName(cx), edgePane);
    setContent(content);

    // The three alarm-support editors now get the service's real values, replacing the
    // placeholders they were built with, again with merged facets. Each is then linked to
    // setModified.
    powerAlarmSupportFE.loadValue(
      npmDualBatteryPlatformService.getPowerAlarmSupport(), 
      BFacets.make(cx.getFacets(),
        BNpmDualBatteryPlatformService.powerAlarmSupport.getFacets()));
    linkTo(null, powerAlarmSupportFE, BWbPlugin.pluginModified, setModified);
    nimhBatteryAlarmSupportFE.loadValue(
      npmDualBatteryPlatformService.getNimhBatteryAlarmSupport(), 
      BFacets.make(cx.getFacets(),
        BNpmDualBatteryPlatformService.nimhBatteryAlarmSupport.getFacets()));
    linkTo(null, nimhBatteryAlarmSupportFE, BWbPlugin.pluginModified, setModified);
    slaBatteryAlarmSupportFE.loadValue(
      npmDualBatteryPlatformService.getSlaBatteryAlarmSupport(), 
      BFacets.make(cx.getFacets(),
        BNpmDualBatteryPlatformService.slaBatteryAlarmSupport.getFacets()));
    linkTo(null, slaBatteryAlarmSupportFE, BWbPlugin.pluginModified, setModified);

    }
    finally
    {
      // Restores the flag saved at entry instead of forcing it to false.
      loading = oldLoading;
    }
  }
  
  /**
   * Save the value.
   */
  protected final BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    // While this is true, handleComponentEvent ignores the property events that the setters below
    // raise, so editors are not reloaded partway through a save.
    saving = true;
    try
    {

    BNpmDualBatteryPlatformService npmDualBatteryPlatformService = (BNpmDualBatteryPlatformService)value;

    // The cached status values (power present, battery good, last test times) go back exactly as
    // last loaded or updated by events. The view offers no control to change them.
    npmDualBatteryPlatformService.setPrimaryPowerPresent(primaryPowerPresent);
    npmDualBatteryPlatformService.setShutdownDelay((BRelTime)shutdownDelayFE.saveValue(cx));
    npmDualBatteryPlatformService.setPowerAlarmSupport((BPlatformAlarmSupport)powerAlarmSupportFE.saveValue(cx));
    // After each alarm-support setter, the editor is reloaded from the service so it shows the
    // value the service now holds.
    powerAlarmSupportFE.loadValue(npmDualBatteryPlatformService.getPowerAlarmSupport());

    // The casts assume the battery editors return BBattery values. A different result throws and
    // skips every later step, including the final persist call.
    npmDualBatteryPlatformService.setNimhBattery((BBattery)nimhBatteryFE.saveValue(cx));
    npmDualBatteryPlatformService.setNimhBatteryGood(nimhBatteryGood);
    npmDualBatteryPlatformService.setNimhBatteryTimeOfLastTest(nimhBatteryTimeOfLastTest);
    npmDualBatteryPlatformService.setNimhBatteryAlarmSupport((BPlatformAlarmSupport)nimhBatteryAlarmSupportFE.saveValue(cx));
    nimhBatteryAlarmSupportFE.loadValue(npmDualBatteryPlatformService.getNimhBatteryAlarmSupport());

    // SLA presence comes from the checkbox, the one SLA setting edited directly in this view.
    npmDualBatteryPlatformService.setSlaBatteryPresent(slaBatteryPresentFE.isSelected());
    npmDualBatteryPlatformService.setSlaBattery((BBattery)slaBatteryFE.saveValue(cx));
    npmDualBatteryPlatformService.setSlaBatteryGood(slaBatteryGood);
    npmDualBatteryPlatformService.setSlaBatteryTimeOfLastTest(slaBatteryTimeOfLastTest);
    npmDualBatteryPlatformService.setSlaBatteryAlarmSupport((BPlatformAlarmSupport)slaBatteryAlarmSupportFE.saveValue(cx));
    slaBatteryAlarmSupportFE.loadValue(npmDualBatteryPlatformService.getSlaBatteryAlarmSupport());

    // Persisting happens once, after every setter has run. If any earlier step throws, the call is
    // skipped and the exception reaches the caller.
    npmDualBatteryPlatformService.savePlatformServiceProperties();
    
    }
    finally
    {
      // The flag is cleared even when a save step throws, so later events are handled.
      saving = false;
    }

    // Returns the same service instance it was given, now changed in place.
    return value;
  }

  /**
   * Routes a property change to the widget and cached field that show that property, then relays
   * out the content. Changes that match no branch go to the superclass handler.
   */
  public void handleComponentEvent(BComponentEvent event) 
  {
    // Drops events while this view is loading or saving, and events whose slot is missing or is
    // not a property.
    if (!saving && !loading && (event != null) && (event.getSlot() != null)
         && event.getSlot().isProperty())
    {
      boolean refreshDisplay = false;
      Property property;
      Object changedProperty;
      if (event.getSourceComponent() instanceof BNpmDualBatteryPlatformService)
      {
        BNpmDualBatteryPlatformService npmDualBatteryPlatformService = (BNpmDualBatteryPlatformService)event.getSourceComponent();
        property = event.getSlot().asProperty();
        // The new value is read from the service by property, not from the event. Each branch
        // casts it to the type that property holds.
        changedProperty = npmDualBatteryPlatformService.get(property);
        if (property == BNpmDualBatteryPlatformService.nimhBattery)
        {
          // Null checks cover events that arrive before any load has created the widgets.
          // refreshDisplay is still set in that case.
          if (nimhBatteryFE != null)
            nimhBatteryFE.loadValue((BBattery)changedProperty);
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.nimhBatteryAlarmSupport)
        {
          if (nimhBatteryAlarmSupportFE != null)
            nimhBatteryAlarmSupportFE.loadValue((BPlatformAlarmSupport)changedProperty);
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.nimhBatteryGood)
        {
          if (nimhBatteryGoodLabel != null)
          {
            // The cached boolean is only updated when the label exists, so an early event leaves
            // the cache at its default of false.
            nimhBatteryGood = ((BBoolean)changedProperty).getBoolean();
            // The key suffix here is the value's string form, whereas doLoadValue builds it with
            // String.valueOf of the boolean.
            nimhBatteryGoodLabel.setText(lexicon.getText("labels.nimhBatteryGood." + changedProperty.toString()));
          }
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.nimhBatteryTimeOfLastTest)
        {
          if (nimhBatteryTimeOfLastTestLabel != null)
          {
            nimhBatteryTimeOfLastTest = (BAbsTime)changedProperty;
            // The label uses toString() without a context, unlike the toString(cx) used at load.
            nimhBatteryTimeOfLastTestLabel.setText(changedProperty.toString());
          }
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.powerAlarmSupport)
        {
          if (powerAlarmSupportFE != null)
            powerAlarmSupportFE.loadValue((BPlatformAlarmSupport)changedProperty);
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.primaryPowerPresent)
        {
          if (primaryPowerPresentLabel != null)
          {
            primaryPowerPresent = ((BBoolean)changedProperty).getBoolean();
            primaryPowerPresentLabel.setText(lexicon.getText("labels.primaryPowerPresent." + changedProperty.toString()));
          }
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.shutdownDelay)
        {
          if (shutdownDelayFE != null)
          {
            BFacets shutdownDelayFacets = null;
            // Same version rule as doLoadValue, using the remoteVersion cached there. Here the
            // facets are passed as they are, without merging context facets.
            if ((remoteVersion != null) && (remoteVersion.compareTo(requiredPlatPowerVersion) >= 0))
            {
              if (npmDualBatteryPlatformService.getSlaBatteryPresent())
                shutdownDelayFacets = npmDualBatteryPlatformService.getSlaBattery().getShutdownDelayFacets();
              else
                shutdownDelayFacets = npmDualBatteryPlatformService.getNimhBattery().getShutdownDelayFacets();
            }
            else
              shutdownDelayFacets = npmDualBatteryPlatformService.getSlotFacets(BNpmDualBatteryPlatformService.shutdownDelay);
            shutdownDelayFE.loadValue((BRelTime)changedProperty, shutdownDelayFacets);
          }
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.slaBattery)
        {
          if (slaBatteryFE != null)
            slaBatteryFE.loadValue((BBattery)changedProperty);
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.slaBatteryAlarmSupport)
        {
          if (slaBatteryAlarmSupportFE != null)
            slaBatteryAlarmSupportFE.loadValue((BPlatformAlarmSupport)changedProperty);
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.slaBatteryGood)
        {
          if (slaBatteryGoodLabel != null)
          {
            slaBatteryGood = ((BBoolean)changedProperty).getBoolean();
            slaBatteryGoodLabel.setText(lexicon.getText("labels.slaBatteryGood." + changedProperty.toString()));
          }
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.slaBatteryPresent)
        {
          if (slaBatteryPresentFE != null)
            slaBatteryPresentFE.setSelected(((BBoolean)changedProperty).getBoolean());
          refreshDisplay = true;
        }
        else if (property == BNpmDualBatteryPlatformService.slaBatteryTimeOfLastTest)
        {
          if (slaBatteryTimeOfLastTestLabel != null)
          {
            slaBatteryTimeOfLastTest = (BAbsTime)changedProperty;
            slaBatteryTimeOfLastTestLabel.setText(changedProperty.toString());
          }
          refreshDisplay = true;
        }
      }
      else if (event.getSourceComponent() instanceof BNimhBattery)
      {
        // Events from a NiMH battery reload the NiMH editor only when that editor is a
        // BNimhBatteryPlugin. Otherwise nothing is refreshed and the superclass handles the event.
        if ((nimhBatteryFE != null) && (nimhBatteryFE instanceof BNimhBatteryPlugin))
        {
          BNimhBattery nimhBattery = (BNimhBattery)event.getSourceComponent();
          nimhBatteryFE.loadValue(nimhBattery);
          refreshDisplay = true;
        }
      }
      // One relayout covers any handled change. All other property events fall through to the
      // superclass.
      if (refreshDisplay)
        getContent().relayout();
      else
        super.handleComponentEvent(event);
    }
  }
  
  
  ////////////////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////////////////
  private Version requiredPlatPowerVersion = new Version("3.6.44.2");
  /**
   * Null until doLoadValue's query. If it stays null, the shutdown-delay facets come from the
   * service slot.
   */
  private Version remoteVersion = null;

  /**
   * Set only for the span of doSaveValue.
   */
  private boolean saving = false;
  /**
   * Set for the span of doLoadValue, and restored rather than cleared at the end.
   */
  private boolean loading = false;
  
  /**
   * Holds every label, title and boolean-suffixed status key this view uses.
   */
  private static final Lexicon lexicon = Lexicon.make("platPower");
  
  private static final BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();

  private BLabel primaryPowerPresentLabel = null;
  /**
   * Last known primary-power state, written back unchanged by doSaveValue.
   */
  private boolean primaryPowerPresent = false;
  private BRelTimeFE shutdownDelayFE = null;
  private BWbFieldEditor powerAlarmSupportFE = null;
  
  private BWbFieldEditor nimhBatteryFE = null;
  private BLabel nimhBatteryGoodLabel = null;
  private boolean nimhBatteryGood = false;
  private BLabel nimhBatteryTimeOfLastTestLabel = null;
  /**
   * Stays BAbsTime.NULL until a load or event supplies a time, and doSaveValue writes back
   * whatever it holds.
   */
  private BAbsTime nimhBatteryTimeOfLastTest = BAbsTime.NULL;
  private BWbFieldEditor nimhBatteryAlarmSupportFE = null;

  /**
   * The only editable SLA setting shown in the grid. Its state becomes slaBatteryPresent on save.
   */
  private BCheckBox slaBatteryPresentFE = null;
  private BWbFieldEditor slaBatteryFE = null;
  private BLabel slaBatteryGoodLabel = null;
  private boolean slaBatteryGood = false;
  private BLabel slaBatteryTimeOfLastTestLabel = null;
  /**
   * Same role as nimhBatteryTimeOfLastTest, for the SLA battery.
   */
  private BAbsTime slaBatteryTimeOfLastTest = BAbsTime.NULL;
  private BWbFieldEditor slaBatteryAlarmSupportFE = null;
}
