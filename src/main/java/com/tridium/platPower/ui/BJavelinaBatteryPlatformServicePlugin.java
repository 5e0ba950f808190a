/*
 * A Workbench view that edits a battery platform service's settings for primary power, the NiMH
 * battery, the SLA battery and the UPS, writes edits back to it, and refreshes shown values as the
 * service changes. doLoadValue polls and leases the service, subscribes to its component events,
 * and builds four bordered two-column grids of labels, checkboxes and field editors, linking the
 * editable ones to setModified. doSaveValue copies widget values and cached status fields into the
 * service and then calls savePlatformServiceProperties. handleComponentEvent maps each changed
 * property to its widget and cached field. The loading and saving flags make it ignore events
 * while either of the other two methods is running.
 */
package com.tridium.platPower.ui;

import com.tridium.platPower.BBattery;
import com.tridium.platPower.BJavelinaBatteryPlatformService;
import com.tridium.platPower.BNimhBattery;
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
 * BJavelinaBatteryPlatformServicePlugin is the workbench view plugin for
 * BJavelinaBatteryPlatformService.
 */
@SuppressWarnings("unused")
public class BJavelinaBatteryPlatformServicePlugin extends BWbComponentView
{
  public Type getType() { return TYPE; }
  
//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BJavelinaBatteryPlatformServicePlugin.class);

  /**
   * Default constructor.
   */
  public BJavelinaBatteryPlatformServicePlugin()
  {
	 // Automatic registration is off because doLoadValue subscribes to the service itself with an
	 // explicit depth of 4.
	 autoRegisterForComponentEvents = false;
  }

//////////////////////////////////////////////////////////////////////////
// WbComponentView
//////////////////////////////////////////////////////////////////////////
  
  protected void doLoadValue(BObject value, Context cx)
  {              
    // A null context is replaced here because every facet merge below calls cx.getFacets().
    if (cx == null) cx = new BasicContext();
    // The previous flag is saved and restored in finally rather than reset to false, so an outer
    // load that is still running keeps suppressing events. While loading is true,
    // handleComponentEvent returns at once, so events raised by poll or lease never reach widgets
    // that are not built yet.
    boolean origLoading = loading;
    loading = true;
    try
    {
    BJavelinaBatteryPlatformService svc = (BJavelinaBatteryPlatformService)value;
    svc.poll();
    // The service is leased to depth 5 before its getters are read, so nested values such as the
    // batteries and alarm supports are available to the editors built below.
    svc.lease(5);
    // The subscription covers the service and its descendants to depth 4. That is how events whose
    // source is a nested BNimhBattery reach the second branch of handleComponentEvent.
    registerForComponentEvents(svc, 4);
    
    // ROOT
    BGridPane root = new BGridPane(1);
    // The root is a single stretched column with uniform width, so the four bordered sections
    // stack vertically at the same width.
    root.setRowAlign(BValign.top);
    root.setHalign(BHalign.fill);
    root.setColumnAlign(BHalign.fill);
	root.setValign(BValign.fill);
	root.setStretchColumn(0);
	root.setUniformColumnWidth(true);
    
    // POWER SETTINGS
	BGridPane powerSettings = new BGridPane(2);
	powerSettings.setHalign(BHalign.left);
	powerSettings.setValign(BValign.top);
	powerSettings.setColumnGap(10);
	powerSettings.setRowGap(6);
	powerSettings.setColorRows(false);
	// Primary power presence is shown as a read-only label, not an editor. Its text comes from the
	// lexicon key with "true" or "false" appended.
	LabelUtil.addLabelWidgetPair(powerSettings, lexicon.getText("labels.primaryPowerPresent"), (primaryPowerPresentLabel = new BLabel()), false);
	// The boolean is cached in a field because doSaveValue writes this cached value, not any
	// widget, back to the service.
	primaryPowerPresent = svc.getPrimaryPowerPresent();
	primaryPowerPresentLabel.setText(lexicon.getText("labels.primaryPowerPresent." + String.valueOf(primaryPowerPresent)));
	LabelUtil.addLabelWidgetPair(powerSettings, lexicon.getText("labels.shutdownDelay"), (shutdownDelayFE = new BRelTimeFE()), false);
	// remoteVersion is whatever svc.fw returns for these arguments, cast to Version. It is kept in
	// a field so that handleComponentEvent chooses shutdown-delay facets the same way as this
	// method does.
	remoteVersion = (Version)svc.fw(404, "platPower", null, null, null);		
	BFacets shutdownDelayFacets;
	if (remoteVersion != null && remoteVersion.compareTo(requiredPlatPowerVersion) >= 0)
	{
	  if (svc.getSlaBatteryPresent())
	  {
		shutdownDelayFacets = svc.getSlaBattery().getShutdownDelayFacets();
	  }
	  else
	  {
		shutdownDelayFacets = svc.getNimhBattery().getShutdownDelayFacets();
	  }
	}
	else
	{
	  shutdownDelayFacets = svc.getSlotFacets(BJavelinaBatteryPlatformService.shutdownDelay);
	}
	// The chosen facets are merged with the context's facets before the editor loads the service's
	// current delay.
	shutdownDelayFE.loadValue(svc.getShutdownDelay(), BFacets.make(cx.getFacets(), shutdownDelayFacets));    
	// Editing the delay fires pluginModified, which marks this view as modified so the workbench
	// save path reaches doSaveValue.
	linkTo(null, shutdownDelayFE, BRelTimeFE.pluginModified, setModified); 	
	// The alarm support editor is built from a new BPlatformAlarmSupport and wrapped in an
	// expandable pane. The service's own value is loaded into it only after setContent, near the
	// end of this method.
	LabelUtil.addLabelWidgetPair(powerSettings, lexicon.getText("labels.powerAlarmSupport"), 
	new BExpandablePane(new BNullWidget(), (powerAlarmSupportFE = 
      BWbFieldEditor.makeFor(new BPlatformAlarmSupport(), BJavelinaBatteryPlatformService.powerAlarmSupport.getFacets()))), false);
	BBorderPane powerSettingsBox = new BBorderPane(powerSettings, 
		new BLabel(lexicon.getText("labels.primaryPowerSettings"), BOLD_TEXT_FONT), BBorder.solid);    
	root.add(null, powerSettingsBox);
	
    // NIMH BATTERY SETTINGS
	BGridPane nimhBatterySettings = new BGridPane(2);
	nimhBatterySettings.setHalign(BHalign.left);
	nimhBatterySettings.setValign(BValign.top);
	nimhBatterySettings.setColumnGap(10);
	nimhBatterySettings.setRowGap(6);
	nimhBatterySettings.setColorRows(false);
	// The NiMH battery editor is chosen by makeFor from the battery value and the slot facets,
	// then loaded with the merged facets.
	LabelUtil.addLabelWidgetPair(nimhBatterySettings, lexicon.getText("labels.nimhBattery"), 
      (nimhBatteryFE = BWbFieldEditor.makeFor(svc.getNimhBattery(), BJavelinaBatteryPlatformService.nimhBattery.getFacets())), false);
	nimhBatteryFE.loadValue(svc.getNimhBattery(), BFacets.make(cx.getFacets(), BJavelinaBatteryPlatformService.nimhBattery.getFacets()));
	linkTo(null, nimhBatteryFE, BWbPlugin.pluginModified, setModified);
	// Battery health is read-only; like primary power, the boolean is cached for doSaveValue and
	// shown through a "true"/"false" lexicon key.
	LabelUtil.addLabelWidgetPair(nimhBatterySettings, lexicon.getText("labels.nimhBatteryGood"), nimhBatteryGoodLabel = new BLabel(), false);
	nimhBatteryGood = svc.getNimhBatteryGood();
	nimhBatteryGoodLabel.setText(lexicon.getText("labels.nimhBatteryGood." + String.valueOf(nimhBatteryGood)));
	LabelUtil.addLabelWidgetPair(nimhBatterySettings, lexicon.getText("labels.nimhBatteryTimeOfLastTest"), nimhBatteryTimeOfLastTestLabel = new BLabel(), false);
    // The time of the last test is cached and shown formatted with the load context.
    nimhBatteryTimeOfLastTest = svc.getNimhBatteryTimeOfLastTest();
    nimhBatteryTimeOfLastTestLabel.setText(nimhBatteryTimeOfLastTest.toString(cx));
	LabelUtil.addLabelWidgetPair(nimhBatterySettings, lexicon.getText("labels.nimhBatteryAlarmSupport"), 
	new BExpandablePane(new BNullWidget(), (nimhBatteryAlarmSupportFE = 
	  BWbFieldEditor.makeFor(new BPlatformAlarmSupport(), BJavelinaBatteryPlatformService.nimhBatteryAlarmSupport.getFacets()))), false);
    BBorderPane nimhBatterySettingsBorderPane = 
	  new BBorderPane(nimhBatterySettings, new BLabel(lexicon.getText("labels.nimhBatterySettings"), BOLD_TEXT_FONT), BBorder.solid);
	root.add(null, nimhBatterySettingsBorderPane);
	
    // SLA BATTERY SETTINGS
	BGridPane slaBatterySettings = new BGridPane(2);
	slaBatterySettings.setHalign(BHalign.left);
	slaBatterySettings.setValign(BValign.top);
	slaBatterySettings.setColumnGap(10);
	slaBatterySettings.setRowGap(6);
	slaBatterySettings.setColorRows(false);
	// Unlike the status labels, SLA presence is editable; toggling the checkbox fires
	// actionPerformed, which marks the view modified.
	LabelUtil.addLabelWidgetPair(slaBatterySettings, lexicon.getText("labels.slaBatteryPresent"), (slaBatteryPresentFE = new BCheckBox()), false);
	slaBatteryPresentFE.setSelected(svc.getSlaBatteryPresent());
	linkTo(null, slaBatteryPresentFE, BCheckBox.actionPerformed, setModified);
	// slaBatteryFE holds the service's SLA battery so that doSaveValue can write it back and
	// handleComponentEvent can reload it.
	slaBatteryFE = BWbFieldEditor.makeFor(svc.getSlaBattery(), BJavelinaBatteryPlatformService.slaBattery.getFacets());
	slaBatteryFE.loadValue(svc.getSlaBattery(), BFacets.make(cx.getFacets(), BJavelinaBatteryPlatformService.slaBattery.getFacets()));
	LabelUtil.addLabelWidgetPair(slaBatterySettings, lexicon.getText("labels.slaBatteryGood"), slaBatteryGoodLabel = new BLabel(), false);
	slaBatteryGood = svc.getSlaBatteryGood();
	slaBatteryGoodLabel.setText(lexicon.getText("labels.slaBatteryGood." + String.valueOf(slaBatteryGood)));
	LabelUtil.addLabelWidgetPair(slaBatterySettings, lexicon.getText("labels.slaBatteryTimeOfLastTest"), slaBatteryTimeOfLastTestLabel = new BLabel(), false);
    slaBatteryTimeOfLastTest = svc.getSlaBatteryTimeOfLastTest();
    slaBatteryTimeOfLastTestLabel.setText(slaBatteryTimeOfLastTest.toString(cx));
	LabelUtil.addLabelWidgetPair(slaBatterySettings, lexicon.getText("labels.slaBatteryAlarmSupport"), 
	new BExpandablePane(new BNullWidget(), (slaBatteryAlarmSupportFE = 
	  BWbFieldEditor.makeFor(new BPlatformAlarmSupport(), BJavelinaBatteryPlatformService.slaBatteryAlarmSupport.getFacets()))), false);
    BBorderPane slaBatterySettingsBorderPane = 
	  new BBorderPane(slaBatterySettings, new BLabel(lexicon.getText("labels.slaBatterySettings"), BOLD_TEXT_FONT), BBorder.solid);
	root.add(null, slaBatterySettingsBorderPane);
	
    // UPS SETTINGS
	BGridPane upsSettings = new BGridPane(2);
	upsSettings.setHalign(BHalign.left);
	upsSettings.setValign(BValign.top);
	upsSettings.setColumnGap(10);
	upsSettings.setRowGap(6);
	upsSettings.setColorRows(false);
	// UPS presence is editable in the same way as SLA presence, and its state is read by
	// doSaveValue through isSelected.
	LabelUtil.addLabelWidgetPair(upsSettings, lexicon.getText("labels.upsPresent"), (upsPresentFE = new BCheckBox()), false);
	upsPresentFE.setSelected(svc.getUpsPresent());
	linkTo(null, upsPresentFE, BCheckBox.actionPerformed, setModified);
	LabelUtil.addLabelWidgetPair(upsSettings, lexicon.getText("labels.upsAcPowerPresent"), upsAcPowerPresentLabel = new BLabel(), false);
	upsAcPowerPresent = svc.getUpsAcPowerPresent();
	upsAcPowerPresentLabel.setText(lexicon.getText("labels.upsAcPowerPresent." + String.valueOf(upsAcPowerPresent)));
	LabelUtil.addLabelWidgetPair(upsSettings, lexicon.getText("labels.upsPowerAlarmSupport"),
	new BExpandablePane(new BNullWidget(), (upsPowerAlarmSupportFE = 
	  BWbFieldEditor.makeFor(new BPlatformAlarmSupport(), BJavelinaBatteryPlatformService.upsPowerAlarmSupport.getFacets()))), false);						 	
	// upsBatteryFE is loaded from the service's UPS battery and later reloaded by
	// handleComponentEvent when that property changes.
	upsBatteryFE = BWbFieldEditor.makeFor(svc.getUpsBattery(), BJavelinaBatteryPlatformService.upsBattery.getFacets());
	upsBatteryFE.loadValue(svc.getUpsBattery(), BFacets.make(cx.getFacets(), BJavelinaBatteryPlatformService.upsBattery.getFacets()));
	LabelUtil.addLabelWidgetPair(upsSettings, lexicon.getText("labels.upsBatteryGood"), upsBatteryGoodLabel = new BLabel(), false);
	upsBatteryGood = svc.getUpsBatteryGood();
	upsBatteryGoodLabel.setText(lexicon.getText("labels.upsBatteryGood." + String.valueOf(upsBatteryGood)));	
	LabelUtil.addLabelWidgetPair(upsSettings, lexicon.getText("labels.upsBatteryTimeOfLastTest"), upsBatteryTimeOfLastTestLabel = new BLabel(), false);
    upsBatteryTimeOfLastTest = svc.getUpsBatteryTimeOfLastTest();
    upsBatteryTimeOfLastTestLabel.setText(upsBatteryTimeOfLastTest.toString(cx));
	LabelUtil.addLabelWidgetPair(upsSettings, lexicon.getText("labels.upsBatteryAlarmSupport"),
	new BExpandablePane(new BNullWidget(), (upsBatteryAlarmSupportFE = 
	  BWbFieldEditor.makeFor(new BPlatformAlarmSupport(), BJavelinaBatteryPlatformService.upsBatteryAlarmSupport.getFacets()))), false);						 	
    BBorderPane upsSettingsBorderPane = new BBorderPane(upsSettings, new BLabel(lexicon.getText("labels.upsSettings"), BOLD_TEXT_FONT), BBorder.solid);
	root.add(null, upsSettingsBorderPane);
    
	// The button pane gets the standard workbench buttons for this view.
	BButtonPane buttonPane = new BButtonPane();
	buttonPane.addWorkbenchButtons(this);
	
	// The scroll viewport takes the theme's scroll-pane control background.
	final BBrush bgcolor = Theme.scrollPane().getControlBackground(); 
	BScrollPane scrollPane = new BScrollPane(new BBorderPane(root));	
	scrollPane.setViewportBackground(bgcolor);
	// The title is the type's display name for the context. The content holds the button pane with
	// padding and the scrolling, inset-bordered form.
	setContent(new BTitlePane(getTypeDisplayName(cx),
	new BEdgePane(null, new BBorderPane(buttonPane, 5, 5, 0, 5), null, null, 
        new BBorderPane(scrollPane, BBorder.inset, BInsets.DEFAULT))));
    
	// Load the alarm support property field editors.
	powerAlarmSupportFE.loadValue(svc.getPowerAlarmSupport(), 
      BFacets.make(cx.getFacets(), BJavelinaBatteryPlatformService.powerAlarmSupport.getFacets()));
	// Each alarm support editor is loaded from the service's value with merged facets and then
	// linked to setModified, in the same order as the four sections.
	linkTo(null, powerAlarmSupportFE, BWbPlugin.pluginModified, setModified);
	nimhBatteryAlarmSupportFE.loadValue(svc.getNimhBatteryAlarmSupport(), 
	  BFacets.make(cx.getFacets(), BJavelinaBatteryPlatformService.nimhBatteryAlarmSupport.getFacets()));
	linkTo(null, nimhBatteryAlarmSupportFE, BWbPlugin.pluginModified, setModified);
	slaBatteryAlarmSupportFE.loadValue(svc.getSlaBatteryAlarmSupport(), 
      BFacets.make(cx.getFacets(), BJavelinaBatteryPlatformService.slaBatteryAlarmSupport.getFacets()));
	linkTo(null, slaBatteryAlarmSupportFE, BWbPlugin.pluginModified, setModified);
	upsPowerAlarmSupportFE.loadValue(svc.getUpsPowerAlarmSupport(), 
      BFacets.make(cx.getFacets(), BJavelinaBatteryPlatformService.upsPowerAlarmSupport.getFacets()));
	linkTo(null, upsPowerAlarmSupportFE, BWbPlugin.pluginModified, setModified);
	upsBatteryAlarmSupportFE.loadValue(svc.getUpsBatteryAlarmSupport(), 
      BFacets.make(cx.getFacets(), BJavelinaBatteryPlatformService.upsBatteryAlarmSupport.getFacets()));
	linkTo(null, upsBatteryAlarmSupportFE, BWbPlugin.pluginModified, setModified);	
   
    }
    finally
    {
      // The flag is restored even if building the view throws, so event handling is not left
      // switched off.
      loading = origLoading;
    }
  }
  
  /**
   * While saving is true, handleComponentEvent ignores the events that each setter below raises.
   * Without this, a setter's event could reload an editor whose value has not been saved yet.
   */
  protected final BObject doSaveValue(BObject value, Context cx) throws Exception
  { 
	// Unlike loading, this flag is always reset to false in finally rather than restored to an
	// earlier value.
	saving = true;
	try
	{
    BJavelinaBatteryPlatformService svc = (BJavelinaBatteryPlatformService)value;
	// Read-only statuses are written from the cached fields, which hold the last value seen at
	// load time or in handleComponentEvent.
	svc.setPrimaryPowerPresent(primaryPowerPresent);
	svc.setShutdownDelay((BRelTime)shutdownDelayFE.saveValue(cx));
	// After an alarm support is stored, its editor is reloaded from the service so that it shows
	// the value the service now holds.
	svc.setPowerAlarmSupport((BPlatformAlarmSupport)powerAlarmSupportFE.saveValue(cx)); 
	powerAlarmSupportFE.loadValue(svc.getPowerAlarmSupport());
	svc.setNimhBattery((BBattery)nimhBatteryFE.saveValue(cx));
	svc.setNimhBatteryGood(nimhBatteryGood);
	svc.setNimhBatteryTimeOfLastTest(nimhBatteryTimeOfLastTest);
	svc.setNimhBatteryAlarmSupport((BPlatformAlarmSupport)nimhBatteryAlarmSupportFE.saveValue(cx)); 
	nimhBatteryAlarmSupportFE.loadValue(svc.getNimhBatteryAlarmSupport());
	// Presence flags come straight from the checkbox state.
	svc.setSlaBatteryPresent(slaBatteryPresentFE.isSelected());
	svc.setSlaBattery((BBattery)slaBatteryFE.saveValue(cx));
	svc.setSlaBatteryGood(slaBatteryGood);
	svc.setSlaBatteryTimeOfLastTest(slaBatteryTimeOfLastTest);
	svc.setSlaBatteryAlarmSupport((BPlatformAlarmSupport)slaBatteryAlarmSupportFE.saveValue(cx)); 
	slaBatteryAlarmSupportFE.loadValue(svc.getSlaBatteryAlarmSupport());
	svc.setUpsPresent(upsPresentFE.isSelected());
	svc.setUpsAcPowerPresent(upsAcPowerPresent);
	svc.setUpsPowerAlarmSupport((BPlatformAlarmSupport)upsPowerAlarmSupportFE.saveValue(cx)); 
	svc.setUpsBatteryGood(upsBatteryGood);
	svc.setUpsBatteryTimeOfLastTest(upsBatteryTimeOfLastTest);
	svc.setUpsBatteryAlarmSupport((BPlatformAlarmSupport)upsBatteryAlarmSupportFE.saveValue(cx)); 
	upsBatteryAlarmSupportFE.loadValue(svc.getUpsBatteryAlarmSupport());
	// The platform properties are saved only after every setter has run, so one call persists the
	// whole form. The same object is returned.
	svc.savePlatformServiceProperties();
	return value;
	}
	finally
	{
	  saving = false;
	}
  }
  
  @Override
  public void handleComponentEvent(BComponentEvent event)
  {
	// Events that arrive during load or save are dropped here and are not passed to the
	// superclass.
	if (saving || loading)
	{
	  return;
	}
	// Only property-slot events are handled; a null event or slot, or a non-property slot such as
	// an action, is ignored.
	if(event != null && event.getSlot() != null && event.getSlot().isProperty())
	{
	  boolean recognized = false;
	  if ((Object)event.getSourceComponent() instanceof BJavelinaBatteryPlatformService)
	  {
		BJavelinaBatteryPlatformService svc = (BJavelinaBatteryPlatformService)event.getSourceComponent();
		Property prop = event.getSlot().asProperty();
		// The new value is read back from the service rather than from the event, then cast
		// according to the property it belongs to.
		Object value = svc.get(prop);				
		if (prop == BJavelinaBatteryPlatformService.nimhBattery)
		{
		  // Each branch null-checks its widget because an event can arrive before doLoadValue has
		  // built the view. The property still counts as recognized, so it is not passed to the
		  // superclass.
		  if (nimhBatteryFE != null)
		  {
		    nimhBatteryFE.loadValue((BBattery)value);
		  }
  		recognized = true;
		} 
		else if (prop == BJavelinaBatteryPlatformService.nimhBatteryAlarmSupport)
		{
		  if (nimhBatteryAlarmSupportFE != null)
		  {
		    nimhBatteryAlarmSupportFE.loadValue((BPlatformAlarmSupport)value);
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.nimhBatteryGood)
		{
		  if (nimhBatteryGoodLabel != null)
		  {
			// The cached boolean is updated along with the label, so a later save writes the
			// latest value and not the one seen at load.
			nimhBatteryGood = ((BBoolean)value).getBoolean();
			nimhBatteryGoodLabel.setText(lexicon.getText("labels.nimhBatteryGood." + value.toString()));
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.nimhBatteryTimeOfLastTest)
		{
		  if (nimhBatteryTimeOfLastTestLabel != null)
		  {
			nimhBatteryTimeOfLastTest = (BAbsTime)value;
			// Here the time is formatted by toString() with no context, while doLoadValue formats
			// it with the load context.
			nimhBatteryTimeOfLastTestLabel.setText(value.toString());
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.powerAlarmSupport)
		{
		  if (powerAlarmSupportFE != null)
		  {
		    powerAlarmSupportFE.loadValue((BPlatformAlarmSupport)value);
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.primaryPowerPresent)
		{
		  if (primaryPowerPresentLabel != null)
		  {
			primaryPowerPresent = ((BBoolean)value).getBoolean();
			primaryPowerPresentLabel.setText(lexicon.getText("labels.primaryPowerPresent." + value.toString()));
		  }
		  recognized = true;
		}	
		else if (prop == BJavelinaBatteryPlatformService.shutdownDelay)
		{
		  if (shutdownDelayFE != null)
		  {
			BFacets shutdownDelayFacets;
			// This repeats doLoadValue's facet choice using the remoteVersion cached at load. If
			// no load has run, remoteVersion is null and the slot facets are used. These facets
			// are not merged with any context.
			if (remoteVersion != null && remoteVersion.compareTo(requiredPlatPowerVersion) >= 0)
			{
			  if (svc.getSlaBatteryPresent())
			  {
				shutdownDelayFacets = svc.getSlaBattery().getShutdownDelayFacets();
			  }
			  else
			  {
				shutdownDelayFacets = svc.getNimhBattery().getShutdownDelayFacets();
			  }
			}
			else
			{
			  shutdownDelayFacets = svc.getSlotFacets(BJavelinaBatteryPlatformService.shutdownDelay);
    		}
			shutdownDelayFE.loadValue((BRelTime)value, shutdownDelayFacets);
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.slaBattery)
		{
		  if (slaBatteryFE != null)
		  {
		    slaBatteryFE.loadValue((BBattery)value);
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.slaBatteryAlarmSupport)
		{
		  if (slaBatteryAlarmSupportFE != null)
		  {
		    slaBatteryAlarmSupportFE.loadValue((BPlatformAlarmSupport)value);
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.slaBatteryGood)
		{
		  if (slaBatteryGoodLabel != null)
		  {
			slaBatteryGood = ((BBoolean)value).getBoolean();
			slaBatteryGoodLabel.setText(lexicon.getText("labels.slaBatteryGood." + value.toString()));
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.slaBatteryPresent)
		{
		  if (slaBatteryPresentFE != null)
		  {
			// Setting the checkbox from the service reflects a change made elsewhere; this happens
			// only outside a save, because events are dropped while saving.
			slaBatteryPresentFE.setSelected(((BBoolean)value).getBoolean());
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.slaBatteryTimeOfLastTest)
		{
		  if (slaBatteryTimeOfLastTestLabel != null)
		  {
			slaBatteryTimeOfLastTest = (BAbsTime)value;
			slaBatteryTimeOfLastTestLabel.setText(value.toString());
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.upsAcPowerPresent)
		{
		  if (upsAcPowerPresentLabel != null)
		  {
			upsAcPowerPresent = ((BBoolean)value).getBoolean();
			upsAcPowerPresentLabel.setText(lexicon.getText("labels.upsAcPowerPresent." + value.toString()));
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.upsBattery)
		{
		  if (upsBatteryFE != null)
		  {
		    upsBatteryFE.loadValue((BBattery)value);
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.upsBatteryAlarmSupport)
		{
		  if (upsBatteryAlarmSupportFE != null)
		  {
		    upsBatteryAlarmSupportFE.loadValue((BPlatformAlarmSupport)value);
		  }
		  recognized = true;
		}		
		else if (prop == BJavelinaBatteryPlatformService.upsBatteryGood)
		{
		  if (upsBatteryGoodLabel != null)
		  {
			upsBatteryGood = ((BBoolean)value).getBoolean();
			upsBatteryGoodLabel.setText(lexicon.getText("labels.upsBatteryGood." + value.toString()));
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.upsBatteryTimeOfLastTest)
		{
		  if (upsBatteryTimeOfLastTestLabel != null)
		  {
			upsBatteryTimeOfLastTest = (BAbsTime)value;
			upsBatteryTimeOfLastTestLabel.setText(value.toString());
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.upsPowerAlarmSupport)
		{
		  if (upsPowerAlarmSupportFE != null)
		  {
		    upsPowerAlarmSupportFE.loadValue((BPlatformAlarmSupport)value);
		  }
		  recognized = true;
		}
		else if (prop == BJavelinaBatteryPlatformService.upsPresent)
		{
		  if (upsPresentFE != null)
		  {
			upsPresentFE.setSelected(((BBoolean)value).getBoolean());
		  }
		  recognized = true;
		} 
	  }
	  else if ((Object)event.getSourceComponent() instanceof BNimhBattery)
	  {
        // An event from a nested NiMH battery reloads the editor only when the editor is a
        // BNimhBatteryPlugin. The event is treated as recognized either way, so it never reaches
        // the superclass.
        if (nimhBatteryFE != null && nimhBatteryFE instanceof BNimhBatteryPlugin)
        {
          BNimhBattery batt = (BNimhBattery)event.getSourceComponent();
	      nimhBatteryFE.loadValue(batt);
        }
		recognized = true;
	  }
	  // Unrecognized property events go to the superclass. Recognized ones trigger a relayout,
	  // since changed label text can change widget sizes.
	  if (!recognized) 
	  {
		super.handleComponentEvent(event);
	  } 
	  else
	  {
		getContent().relayout();
	  }     		  
	}
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////
  
  private Version requiredPlatPowerVersion = new Version("3.6.44.2"); 
  /**
   * remoteVersion stays null until doLoadValue runs. A null value sends both facet choices to the
   * shutdownDelay slot facets.
   */
  private Version remoteVersion = null;
  
  /**
   * The saving flag is set only for the duration of doSaveValue.
   */
  private boolean saving = false;
  
  /**
   * The loading flag is set for the duration of doLoadValue.
   */
  private boolean loading = false;  
  
  /**
   * All label text and status texts are looked up in the "platPower" lexicon.
   */
  private static final Lexicon lexicon = Lexicon.make("platPower");
  
  /**
   * The bold theme font is used for the title label of each of the four sections.
   */
  private static final BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();
  private BLabel primaryPowerPresentLabel = null;
  /**
   * Cached status values are the only source doSaveValue uses for the read-only properties; they
   * are set on load and on matching events.
   */
  private boolean primaryPowerPresent = false;
  private BRelTimeFE shutdownDelayFE = null;
  private BWbFieldEditor powerAlarmSupportFE = null;
  private BWbFieldEditor nimhBatteryFE = null;
  private BLabel nimhBatteryGoodLabel = null;
  private boolean nimhBatteryGood = false;
  private BLabel nimhBatteryTimeOfLastTestLabel = null;
  /**
   * Test times start as BAbsTime.NULL and are replaced on load or on matching events.
   */
  private BAbsTime nimhBatteryTimeOfLastTest = BAbsTime.NULL;
  private BWbFieldEditor nimhBatteryAlarmSupportFE = null;
  private BCheckBox slaBatteryPresentFE = null;
  private BWbFieldEditor slaBatteryFE = null;
  private BLabel slaBatteryGoodLabel = null;
  private boolean slaBatteryGood = false;
  private BLabel slaBatteryTimeOfLastTestLabel = null;
  private BAbsTime slaBatteryTimeOfLastTest = BAbsTime.NULL;
  private BWbFieldEditor slaBatteryAlarmSupportFE = null;
  private BCheckBox upsPresentFE = null;
  private BLabel upsAcPowerPresentLabel = null;
  private boolean upsAcPowerPresent = false;
  private BWbFieldEditor upsPowerAlarmSupportFE = null;
  private BWbFieldEditor upsBatteryFE = null;
  private BLabel upsBatteryGoodLabel = null;
  private boolean upsBatteryGood = false;
  private BLabel upsBatteryTimeOfLastTestLabel = null;
  private BAbsTime upsBatteryTimeOfLastTest = BAbsTime.NULL;
  /**
   * Editor and label fields stay null until doLoadValue assigns them, which is why every branch of
   * handleComponentEvent checks for null first.
   */
  private BWbFieldEditor upsBatteryAlarmSupportFE = null;
}
