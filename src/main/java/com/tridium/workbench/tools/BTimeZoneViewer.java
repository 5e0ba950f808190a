/*
 * Builds a four-tab workbench view over the time zone database: the rules version and all
 * supported zone IDs grouped by prefix, the current time and standard and daylight rules of one
 * chosen zone, one zone's daylight start and end for a chosen year, and a converter that shows one
 * instant in a source zone and a target zone. doLoadValue creates every widget into instance
 * fields, fills each tab once, and then links drop-down and field-editor events to the five
 * actions declared at the top. Invoking an action runs its matching do… method, which rereads the
 * widgets, recomputes, updates labels or editors and relays out. All drop-downs draw on the one
 * static zonesAsZones array. deactivated drops the widget references, so the handlers depend on
 * doLoadValue having run first.
 */
package com.tridium.workbench.tools;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;
import com.tridium.util.ObjectUtil;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.time.zone.ZoneRulesException;
import java.time.zone.ZoneRulesProvider;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.NavigableMap;
import java.util.TimeZone;

import javax.baja.data.BIDataValue;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.DstRule;
import javax.baja.timezone.TimeZoneDatabase;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

public class BTimeZoneViewer
    extends BWbView
{

////////////////////////////////////////////////////////////////
// databaseTimeZoneModified
////////////////////////////////////////////////////////////////
public void databaseTimeZoneModified()
{
  // Going through invoke rather than calling doDatabaseTimeZoneModified directly routes the call
  // through the framework's action dispatch, which runs the matching do method. doLoadValue links
  // the database drop-down's valueModified event to this action.
  invoke(databaseTimeZoneModified, null, null);
}
/**
 * Invoked with a null argument, so the handler learns nothing about the change and rereads the
 * drop-down itself.
 */
public static final Action databaseTimeZoneModified = newAction(4, null);
////////////////////////////////////////////////////////////////
// dstCalculatorValuesModified
////////////////////////////////////////////////////////////////
public void dstCalculatorValuesModified()
{
  invoke(dstCalculatorValuesModified, null, null);
}
/**
 * Shared by two links, the DST zone drop-down and the year field's actionPerformed, so either
 * change reruns the whole DST calculation.
 */
public static final Action dstCalculatorValuesModified = newAction(4, null);
////////////////////////////////////////////////////////////////
// calculatorSourceTimeZoneModified
////////////////////////////////////////////////////////////////
public void calculatorSourceTimeZoneModified()
{
  invoke(calculatorSourceTimeZoneModified, null, null);
}
/**
 * Fired when the source zone changes; its handler re-expresses the same instant in the new zone.
 */
public static final Action calculatorSourceTimeZoneModified = newAction(4, null);
////////////////////////////////////////////////////////////////
// calculatorTargetTimeZoneModified
////////////////////////////////////////////////////////////////
public void calculatorTargetTimeZoneModified()
{
  invoke(calculatorTargetTimeZoneModified, null, null);
}
/**
 * Fired when the target zone changes; its handler recomputes the target field from the source
 * field's instant.
 */
public static final Action calculatorTargetTimeZoneModified = newAction(4, null);
////////////////////////////////////////////////////////////////
// calculatorSourceTimeModified
////////////////////////////////////////////////////////////////
public void calculatorSourceTimeModified()
{
  invoke(calculatorSourceTimeModified, null, null);
}
/**
 * Linked to the source time editor's pluginModified event, so each edit of the source time updates
 * the converted target time.
 */
public static final Action calculatorSourceTimeModified = newAction(4, null);

  ////////////////////////////////////////////////////////////////
  // Utility
  ////////////////////////////////////////////////////////////////
  
  /**
   * Overriden getType 
   * @return Type which is a TYPE from Sys.loadType
   */
  public Type getType() 
  { 
    // TYPE is loaded once by Sys.loadType when the class initializes, so every instance reports
    // the same Type.
    return TYPE; 
  }
  
  /**
   * Class type of BTimeZoneViewer
   */
  public static final Type TYPE = Sys.loadType(BTimeZoneViewer.class);

  /**
   * Called when this viewer is deactivated by the workbench 
   */
  public void deactivated()
  {
    // The superclass runs first. The nulling below then releases the widgets built in doLoadValue
    // while the view is inactive, and the next doLoadValue creates them again.
    super.deactivated();
    
    tabbedPane = null;
    borderedMetaPane = null;
    metaEdgePane = null;
    metaTopPane = null;
    metaVersionLabel = null;
    americasZonesProvided = null;
    indianZonesProvided = null;
    canadaZonesProvided = null;
    asiaZonesProvided = null;
    africaZonesProvided = null;
    atlanticZonesProvided = null;
    europeZonesProvided = null;
    antarcticaZonesProvided = null;
    australiaZonesProvided = null;
    otherZonesProvided = null;
    pacificZonesProvided = null;
    usZonesProvided = null;
    etcZonesProvided = null;
    
    // The calculator handlers dereference these fields, so they assume doLoadValue has run since
    // the last deactivation.
    borderedCalculatorPane = null;
    calculatorPane = null;
    sourceTimeFE = null;
    targetTimeFE = null;
    sourceTimeZoneDropDown = null;
    targetTimeZoneDropDown = null;

    borderedDatabasePane = null;
    databasePane = null;       
    databaseTimeZoneDropDown = null;
    currentTimeInTimeZoneFE = null;
    activeEraPane = null;
    utcOffsetLabel = null;
    standardNameLabel = null;
    observesDaylightSavingLabel = null;
    dstStartRuleLabel = null;
    dstEndsRuleLabel = null;
    dstAdjustmentLabel = null;
    daylightNameLabel = null;

    dstPane = null;
    dstTimeZoneDropDown = null;
    targetYear = null;
    dstStartTime = null;
    dstEndTime = null;
    inDaylightNow = null;
  }
 
  /**
   * Change the value of this viewer to the given object.
   * @param value The loaded value
   * @param cx Context
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    //
    // Create the new values
    //
    if (zonesAsZones.length <= 0)
    {
      // An empty database leaves nothing for the drop-downs to list, so an error message replaces
      // the whole view and returns early; none of the widget fields are created in this state.
      BGridPane errorPane = new BGridPane(2);
      errorPane.setHalign(BHalign.left);
      errorPane.setValign(BValign.top);
      errorPane.setColumnGap(10);
      errorPane.setRowGap(6);
      errorPane.setColorRows(false);
      errorPane.add("error", new BLabel("Time Zone Database Unavailable."));
      // A solid inner border inside an inset outer border with default insets; the other three
      // tabs use the same wrapping below.
      setContent(new BBorderPane(new BBorderPane(errorPane, BBorder.solid), BBorder.inset, BInsets.DEFAULT));
      return;
    }
    
    // The tabbed pane is filled last, after all four tab contents are built.
    tabbedPane = new BTabbedPane();
    //
    // This is the current TZ Version
    metaTopPane = new BGridPane(2);
    metaTopPane.setHalign(BHalign.left);
    metaTopPane.setValign(BValign.top);
    metaTopPane.setColumnAlign(BHalign.left);
    metaTopPane.setColumnGap(10);
    metaTopPane.setRowGap(6);
    metaTopPane.setColorRows(false);

    NavigableMap<String, ZoneRules> versions = null;
    String firstVersion = null;
    
    try
    {
      // Asks the java.time rules provider for the rule versions of the JVM's default zone ID and
      // shows the first key of that map. An ID with no provider rules throws ZoneRulesException,
      // and the label then reads Unknown.
      versions = ZoneRulesProvider.getVersions(TimeZone.getDefault().getID());
      firstVersion = versions.firstKey();
    }
    catch (ZoneRulesException zre)
    {
      firstVersion = "Unknown";
    }
    
    // addLabelWidgetPair assigns metaVersionLabel inside the call, so its text can only be set
    // after the call returns.
    addLabelWidgetPair(metaTopPane, text("meta.version"), metaVersionLabel = new BLabel(), true);
    metaVersionLabel.setText(firstVersion);
    
    //Meta Data Items
    metaEdgePane = new BEdgePane();
    metaEdgePane.setTop(metaTopPane);

    // Sorting first makes each tab's list alphabetical, because IDs are appended in array order.
    String[] zonesAsString = TimeZoneDatabase.getAllSupportedZoneIds();
    Arrays.sort(zonesAsString);
    StringBuffer africaZonesProvidedBuffer = new StringBuffer();
    StringBuffer americasZonesProvidedBuffer = new StringBuffer();
    StringBuffer antarcticaZonesProvidedBuffer = new StringBuffer();
    StringBuffer asiaZonesProvidedBuffer = new StringBuffer();
    StringBuffer atlanticZonesProvidedBuffer = new StringBuffer();
    StringBuffer australiaZonesProvidedBuffer = new StringBuffer();
    StringBuffer europeZonesProvidedBuffer = new StringBuffer();
    StringBuffer otherZonesProvidedBuffer = new StringBuffer();
    StringBuffer pacificZonesProvidedBuffer = new StringBuffer();
    StringBuffer usZonesProvidedBuffer = new StringBuffer();
    StringBuffer indianZonesProvidedBuffer = new StringBuffer();
    StringBuffer canadaZonesProvidedBuffer = new StringBuffer();
    StringBuffer etcZonesProvidedBuffer = new StringBuffer();
    // Each ID goes to the first prefix in this chain that matches, or to Other if none does, so it
    // lands in exactly one bucket. For example, US/Eastern goes to US and an ID without a slash,
    // such as UTC, goes to Other. The trailing slash in each prefix keeps IDs that merely begin
    // with the same letters out of a bucket.
    for (int i = 0; i < zonesAsString.length; i++)
    {
      if (zonesAsString[i].startsWith("Africa/"))
      {
        africaZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("Atlantic/"))
      {
        atlanticZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("America/"))
      {
        americasZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("Antarctica/"))
      {
        antarcticaZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("Asia/"))
      {
        asiaZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("Australia/"))
      {
        australiaZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("Canada/"))
      {
        canadaZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("Etc/"))
      {
        etcZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("Europe/"))
      {
        europeZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("Indian/"))
      {
        indianZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("Pacific/"))
      {
        pacificZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else if (zonesAsString[i].startsWith("US/"))
      {
        usZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
      else
      {
        otherZonesProvidedBuffer.append(zonesAsString[i]+LINE_SEPARATOR);
      }
    }

    // Each bucket becomes one text editor. An empty bucket gives an empty editor, and its tab is
    // still added below.
    africaZonesProvided = new BTextEditor(africaZonesProvidedBuffer.toString(), false);
    americasZonesProvided = new BTextEditor(americasZonesProvidedBuffer.toString(), false);
    antarcticaZonesProvided = new BTextEditor(antarcticaZonesProvidedBuffer.toString(), false);
    asiaZonesProvided = new BTextEditor(asiaZonesProvidedBuffer.toString(), false);
    atlanticZonesProvided = new BTextEditor(atlanticZonesProvidedBuffer.toString(), false);
    australiaZonesProvided = new BTextEditor(australiaZonesProvidedBuffer.toString(), false);
    europeZonesProvided = new BTextEditor(europeZonesProvidedBuffer.toString(), false);
    otherZonesProvided = new BTextEditor(otherZonesProvidedBuffer.toString(), false);
    pacificZonesProvided = new BTextEditor(pacificZonesProvidedBuffer.toString(), false);
    usZonesProvided = new BTextEditor(usZonesProvidedBuffer.toString(), false);
    indianZonesProvided = new BTextEditor(indianZonesProvidedBuffer.toString(), false);
    canadaZonesProvided = new BTextEditor(canadaZonesProvidedBuffer.toString(), false);
    etcZonesProvided = new BTextEditor(etcZonesProvidedBuffer.toString(), false);

    //This pane will use different tabs
    BTabbedPane zonesProvidedTabPane = new BTabbedPane();
    // Each editor gets 5 units of padding on every side, sits in a scroll pane for long lists, and
    // takes the theme's scroll-pane background. The tab order here is alphabetical by label and
    // differs from the order of the prefix chain above.
    BScrollPane scrollPane = new BScrollPane(new BBorderPane(africaZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Africa", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(americasZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Americas", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(antarcticaZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Antarctica", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(asiaZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Asia", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(atlanticZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Atlantic", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(australiaZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Australia", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(canadaZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Canada", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(europeZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Europe", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(etcZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Etc", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(indianZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Indian", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(otherZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Other", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(pacificZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("Pacific", false), scrollPane);
    scrollPane = new BScrollPane(new BBorderPane(usZonesProvided, 5, 5,5, 5));
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    zonesProvidedTabPane.addPane(makeLabel("US", false), scrollPane);

    // The nested edge pane pairs the bold heading with the zone tabs in its center, and becomes
    // the center of the meta pane under the version row.
    BBorderPane labelSpacer = new BBorderPane(makeLabel(text("meta.zonesProvided"),  true), BInsets.make(9, 0, 0, 0));
    metaEdgePane.setCenter(new BEdgePane(labelSpacer, null, null, null, new BBorderPane(zonesProvidedTabPane, 5, 5,5, 5)));
    
    borderedMetaPane = new BBorderPane(new BBorderPane(metaEdgePane, BBorder.solid), BBorder.inset, BInsets.DEFAULT);
    
    
    //
    // Database
    //
    databasePane = new BGridPane(2);
    databasePane.setHalign(BHalign.left);
    databasePane.setValign(BValign.top);
    databasePane.setColumnAlign(BHalign.left);
    databasePane.setColumnGap(10);
    databasePane.setRowGap(6);
    databasePane.setColorRows(false);

    addLabelWidgetPair(databasePane, text("database.sourceTimeZone"), databaseTimeZoneDropDown=new BListDropDown(), true);
    addLabelWidgetPair(databasePane, text("database.currentTime"), currentTimeInTimeZoneFE=new BAbsTimeFE(), true);
    // Each drop-down gets its own ZoneListModel built from the shared zonesAsZones array. The four
    // drop-downs therefore list the same zones in the same sorted order while keeping separate
    // selections.
    databaseTimeZoneDropDown.getList().setModel(new ZoneListModel(zonesAsZones));
    databaseTimeZoneDropDown.setSelectedItem(BTimeZone.getLocal());
    databaseTimeZoneDropDown.getList().setMultipleSelection(false);
    BTimeZone current = (BTimeZone)databaseTimeZoneDropDown.getSelectedItem();
    if (current == null)
    {
      //Unrecognized in db and in system. Default to UTC.
      current = BTimeZone.UTC;
    }
    // Shows the current instant in the chosen zone. The field is read-only and is refreshed only
    // when the zone selection changes, not as time passes.
    currentTimeInTimeZoneFE.loadValue(BAbsTime.make(System.currentTimeMillis(), current));
    currentTimeInTimeZoneFE.setReadonly(true);
    
    // The link is made after the initial selection, so that selection cannot reach the action. The
    // first fill of the active era pane comes from the direct call further down instead.
    linkTo(null, databaseTimeZoneDropDown, BListDropDown.valueModified, databaseTimeZoneModified);

    //
    // Active Era
    //
    activeEraPane = new BGridPane(2);
    activeEraPane.setHalign(BHalign.left);
    activeEraPane.setValign(BValign.top);
    activeEraPane.setColumnAlign(BHalign.left);
    activeEraPane.setColumnGap(10);
    activeEraPane.setRowGap(6);
    activeEraPane.setColorRows(false);
    
    // The database tab stacks the selector grid above a solid-bordered, labelled box that holds
    // the active era rows, offset by a 5-unit inset.
    BEdgePane edgedDatabasePane = new BEdgePane();
    edgedDatabasePane.setTop(databasePane);
    BBorderPane borderedActiveEra = new BBorderPane(activeEraPane, BBorder.solid);
    borderedActiveEra.setLabel(LabelUtil.makeLabel(text("database.activeEraLabel"),true));
    edgedDatabasePane.setCenter(new BBorderPane(borderedActiveEra, BBorder.none, BInsets.make(5, 0, 0, 0)));
    borderedDatabasePane = new BBorderPane(new BBorderPane(edgedDatabasePane, BBorder.solid), BBorder.inset, BInsets.DEFAULT);
    // Must run after activeEraPane and currentTimeInTimeZoneFE exist, because it clears and
    // refills the former. It fills the active era rows for the preselected zone.
    doDatabaseTimeZoneModified();


    //
    // DST Calculator Pane
    //
    dstPane = new BGridPane(2);
    dstPane.setHalign(BHalign.left);
    dstPane.setValign(BValign.top);
    dstPane.setColumnAlign(BHalign.left);
    dstPane.setColumnGap(10);
    dstPane.setRowGap(6);
    dstPane.setColorRows(false);

    addLabelWidgetPair(dstPane, text("dst.timezone"), dstTimeZoneDropDown=new BListDropDown(), true);
    addLabelWidgetPair(dstPane, text("dst.year"), targetYear=new BIntegerFE(), true);
    addLabelWidgetPair(dstPane, text("dst.startDate"), dstStartTime=new BLabel(), true);
    addLabelWidgetPair(dstPane, text("dst.endDate"), dstEndTime=new BLabel(), true);
    addLabelWidgetPair(dstPane, text("dst.inDaylightNow"), inDaylightNow=new BLabel(), true);
    dstTimeZoneDropDown.getList().setModel(new ZoneListModel(zonesAsZones));
    dstTimeZoneDropDown.setSelectedItem(BTimeZone.getLocal());
    dstTimeZoneDropDown.getList().setMultipleSelection(false);
    // Defaults the year to the current year under yearFacets, so the first calculation takes the
    // current-year branch of doDstCalculatorValuesModified.
    targetYear.loadValue(BInteger.make(BAbsTime.now().getYear()), yearFacets);                                                                    
    // Called directly, before the links exist, so the labels are filled once at load. It needs
    // targetYear loaded and the three result labels created above.
    doDstCalculatorValuesModified();
    linkTo(null, dstTimeZoneDropDown, BListDropDown.valueModified, dstCalculatorValuesModified);
    // Both inputs feed the same action and the handler rereads both, so the order of edits does
    // not matter.
    linkTo(null, targetYear, BIntegerFE.actionPerformed, dstCalculatorValuesModified);
    borderedDstPane = new BBorderPane(new BBorderPane(dstPane, BBorder.solid), BBorder.inset, BInsets.DEFAULT);
    
    //
    // Calculator Pane
    //
    calculatorPane = new BGridPane(2);
    calculatorPane.setHalign(BHalign.left);
    calculatorPane.setValign(BValign.top);
    calculatorPane.setColumnAlign(BHalign.left);
    calculatorPane.setColumnGap(10);
    calculatorPane.setRowGap(6);
    calculatorPane.setColorRows(false);

    addLabelWidgetPair(calculatorPane, text("calculator.sourceTime"), sourceTimeFE=new BAbsTimeFE(), true);
    addLabelWidgetPair(calculatorPane, text("calculator.sourceTimeZone"), sourceTimeZoneDropDown=new BListDropDown(), true);
    addLabelWidgetPair(calculatorPane, text("calculator.targetTimeZone"), targetTimeZoneDropDown=new BListDropDown(), true);
    addLabelWidgetPair(calculatorPane, text("calculator.targetTime"), targetTimeFE=new BAbsTimeFE(), true);
    sourceTimeZoneDropDown.getList().setModel(new ZoneListModel(zonesAsZones));
    sourceTimeZoneDropDown.setSelectedItem(BTimeZone.getLocal());
    sourceTimeZoneDropDown.getList().setMultipleSelection(false);
    
    // Now recreate the time zone object with the right time zone for the Java 
    // Clock side of things.
    BTimeZone source = (BTimeZone)sourceTimeZoneDropDown.getSelectedItem();
    if (source == null)
    {
      source = BTimeZone.UTC;
    }
    else
    { 
      source = BTimeZone.getTimeZone(source.getId());
    }

    // The source editor starts at the current instant. The showTimeZone facet set to false keeps
    // the zone out of the editor; the zone comes from the drop-down beside it.
    sourceTimeFE.loadValue(BAbsTime.make(System.currentTimeMillis(), source), BFacets.make("showTimeZone",false));
    targetTimeZoneDropDown.getList().setModel(new ZoneListModel(zonesAsZones));
    targetTimeZoneDropDown.setSelectedItem(BTimeZone.getLocal());
    targetTimeZoneDropDown.getList().setMultipleSelection(false);
    // The target editor is read-only: it only shows the source instant converted into the target
    // zone.
    targetTimeFE.setReadonly(true);
    try
    {
      BTimeZone target = (BTimeZone)targetTimeZoneDropDown.getSelectedItem();
      if (target == null)
      {
        target = BTimeZone.UTC;
      }
      else
      { // Now recreate the time zone object with the right time zone for the Java Clock side of things.
        target = BTimeZone.getTimeZone(target.getId());
      }
      // saveValue can throw, hence the try. On failure the exception is printed and the target
      // editor stays unloaded until a calculator handler succeeds.
      targetTimeFE.loadValue(BAbsTime.make(((BAbsTime)sourceTimeFE.saveValue()).getMillis(), target));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Three links drive the calculator: a new source zone re-expresses the source instant, while a
    // source-time edit or a new target zone recomputes the target.
    linkTo(null, sourceTimeZoneDropDown, BListDropDown.valueModified, calculatorSourceTimeZoneModified);
    linkTo(null, sourceTimeFE, BAbsTimeFE.pluginModified, calculatorSourceTimeModified);
    linkTo(null, targetTimeZoneDropDown, BListDropDown.valueModified, calculatorTargetTimeZoneModified);
    borderedCalculatorPane = new BBorderPane(new BBorderPane(calculatorPane, BBorder.solid), BBorder.inset, BInsets.DEFAULT);
    
    // Tab order is metadata, database, DST, calculator. Each tab label pairs lexicon text with a
    // standard icon, and two of the icons are composed with a clock badge.
    tabbedPane.addPane(makeLabel(text("meta.title"), BImage.make(BIcon.std("specification.png")), false), borderedMetaPane);
    tabbedPane.addPane(makeLabel(text("database.title"), BImage.make(BIcon.make(BIcon.std("database.png"), BIcon.std("badges/clock.png"))), false), borderedDatabasePane);
    tabbedPane.addPane(makeLabel(text("dst.title"), BImage.make(BIcon.std("calendar.png")), false), borderedDstPane);
    tabbedPane.addPane(makeLabel(text("calculator.title"), BImage.make(BIcon.make(BIcon.std("planet.png"), BIcon.std("badges/clock.png"))), false), borderedCalculatorPane);
    
    setContent(tabbedPane);
  }
  
  /**
   * Keeps the instant held in the source editor and reloads it expressed in the newly selected
   * source zone, so the wall-clock reading changes while the milliseconds do not. For example,
   * 12:00 in UTC becomes 07:00 after switching to a zone at a fixed -5 hours. The target editor is
   * left alone because the instant it converts is unchanged.
   */
  public void doCalculatorSourceTimeZoneModified()
  {
    try
    {
      // Guards against a call before doLoadValue or after deactivated, when these fields are null.
      if ((sourceTimeFE != null) && (sourceTimeZoneDropDown != null))
      {
        if (sourceTimeZoneDropDown.getSelectedItem() != null)
        {
          // saveValue returns the editor's contents as an absolute time that carries the
          // millisecond instant reused below.
          BAbsTime current = (BAbsTime)sourceTimeFE.saveValue();
          BTimeZone source = (BTimeZone)sourceTimeZoneDropDown.getSelectedItem();
          if (source == null)
          {
            source = BTimeZone.UTC;
          }
          else
          { // Now recreate the time zone object with the right time zone for the Java Clock side of things.
            source = BTimeZone.getTimeZone(source.getId());
          }
          sourceTimeFE.loadValue(BAbsTime.make(current.getMillis(), source));
          relayout();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Converts the source editor's instant into the target zone. BAbsTime.make keeps the
   * milliseconds and changes only the zone they are displayed in. Any exception, including one
   * from saveValue on an unreadable edit, is printed and ends the update.
   */
  public void doCalculatorSourceTimeModified()
  {
    try
    {
      BAbsTime current = (BAbsTime)sourceTimeFE.saveValue();
      BTimeZone target = (BTimeZone)targetTimeZoneDropDown.getSelectedItem();
      if (target == null)
      {
        target = BTimeZone.UTC;
      }
      else
      { // Now recreate the time zone object with the right time zone for the Java Clock side of things.
        target = BTimeZone.getTimeZone(target.getId());
      }
      targetTimeFE.loadValue(BAbsTime.make(current.getMillis(), target));
      relayout();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Performs the same conversion as doCalculatorSourceTimeModified, since a new target zone and a
   * new source time both require recomputing the target from the source instant.
   */
  public void doCalculatorTargetTimeZoneModified()
  {
    try
    {
      BAbsTime current = (BAbsTime)sourceTimeFE.saveValue();
      BTimeZone target = (BTimeZone)targetTimeZoneDropDown.getSelectedItem();
      if (target == null)
      {
        target = BTimeZone.UTC;
      }
      else
      { // Now recreate the time zone object with the right time zone for the Java Clock side of things.
        target = BTimeZone.getTimeZone(target.getId());
      }
      targetTimeFE.loadValue(BAbsTime.make(current.getMillis(), target));
      relayout();      
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Fills the DST tab for the chosen zone and year. For the current year it evaluates the zone's
   * own annual DstRule pair. For other years it uses java.time ZoneRules, which hold recorded
   * transitions, and falls back to the DstRule pair when java.time has no rules for the ID. An
   * unreadable year, or a zone without data, shows N/A.
   */
  public void doDstCalculatorValuesModified()
  {
    // This is only a starting value: it is replaced by the field's value, or the method returns
    // early.
    int selectedYear = BAbsTime.now().getYear();
    
    try
    {
      // saveValue throws when the field's contents cannot be saved as an integer, and all three
      // results then show N/A.
      selectedYear = ( (BInteger)targetYear.saveValue() ).getInt();
    }
    catch (Exception e)
    {
      dstStartTime.setText("N/A");
      dstEndTime.setText("N/A");
      inDaylightNow.setText("N/A");
      return;
    }
    
    BTimeZone selectedZone = (BTimeZone)dstTimeZoneDropDown.getSelectedItem();
    if (selectedZone == null)
    {
      selectedZone = BTimeZone.UTC;
    }
    else
    { 
      // Reloads the zone by its ID through BTimeZone.getTimeZone, as the calculator handlers do,
      // instead of using the list item itself.
      selectedZone = BTimeZone.getTimeZone(selectedZone.getId());
    }

    // The zone's DstRule pair is used only for the current year; any other year goes to the
    // java.time branch below.
    if (selectedYear == BAbsTime.now().getYear())
    {
      DstRule startRule = selectedZone.getDaylightStartRule();
      DstRule endRule = selectedZone.getDaylightEndRule();
      // A zone that lacks either rule has no annual daylight cycle to show, so all three labels
      // read N/A.
      if ((startRule != null) && (endRule != null))
      {
        String startDateString = null;
        String endDateString = null;
        String startTimeString = null;
        String endTimeString = null;
        // calculateDateTime returns a UTC calendar on the rule's date in that year. Only its date
        // fields are read below; the time of day is printed from the rule together with its time
        // mode.
        Calendar startCalendar = calculateDateTime(selectedYear, startRule);
        Calendar endCalendar = calculateDateTime(selectedYear, endRule);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives the weekday numbering
        // with Sunday as 0 that this code passes to BWeekday. Calendar.MONTH is already 0-based
        // and goes to BMonth unchanged.
        startDateString = BWeekday.make(startCalendar.get(Calendar.DAY_OF_WEEK)-1) + " " +
                          BMonth.make(startCalendar.get(Calendar.MONTH)) + " " +
                          startCalendar.get(Calendar.DAY_OF_MONTH);
        endDateString = BWeekday.make(endCalendar.get(Calendar.DAY_OF_WEEK)-1) + " " +
                        BMonth.make(endCalendar.get(Calendar.MONTH)) + " " +
                        endCalendar.get(Calendar.DAY_OF_MONTH);
        startTimeString = startRule.getTime().toString() + " " + timeModeToString(startRule.getTimeMode());
        endTimeString = endRule.getTime().toString() + " " + timeModeToString(endRule.getTimeMode());
        dstStartTime.setText(startDateString + " at " + startTimeString);
        dstEndTime.setText(endDateString + " at " + endTimeString);
        // The daylight flag describes the present instant in the zone, whatever year is selected.
        inDaylightNow.setText(BAbsTime.make(BAbsTime.now(), selectedZone).inDaylightTime() ? text("dst.inDaylightNow.true") : text("dst.inDaylightNow.false"));
      }
      else
      {
        dstStartTime.setText("N/A");
        dstEndTime.setText("N/A");
        inDaylightNow.setText("N/A");
      }
    }
    else
    {
      ZoneRules zoneRules = null;
      try
      {
        // An ID unknown to java.time throws ZoneRulesException, which is handled just below.
        zoneRules = ZoneRulesProvider.getRules(selectedZone.getId(), false);
      }
      catch (ZoneRulesException zre)
      {
        // No java.time rules for this zone, fall back to the zone's own DST rules
        DstRule startRule = selectedZone.getDaylightStartRule();
        DstRule endRule = selectedZone.getDaylightEndRule();
        if ((startRule != null) && (endRule != null))
        {
          String startDateString = null;
          String endDateString = null;
          String startTimeString = null;
          String endTimeString = null;
          // The fallback applies the zone's present annual rules to the selected year, using the
          // same formatting as the current-year branch.
          Calendar startCalendar = calculateDateTime(selectedYear, startRule);
          Calendar endCalendar = calculateDateTime(selectedYear, endRule);
          startDateString = BWeekday.make(startCalendar.get(Calendar.DAY_OF_WEEK)-1)+ " " +
                            BMonth.make(startCalendar.get(Calendar.MONTH)) + " " +
                            startCalendar.get(Calendar.DAY_OF_MONTH);
          endDateString = BWeekday.make(endCalendar.get(Calendar.DAY_OF_WEEK)-1)+ " " +
                          BMonth.make(endCalendar.get(Calendar.MONTH))+ " " +
                          endCalendar.get(Calendar.DAY_OF_MONTH);
          startTimeString = startRule.getTime().toString() + " " + timeModeToString(startRule.getTimeMode());
          endTimeString = endRule.getTime().toString() +  " " + timeModeToString(endRule.getTimeMode());
          dstStartTime.setText(startDateString + " at " + startTimeString);
          dstEndTime.setText(endDateString + " at " + endTimeString);
          inDaylightNow.setText(BAbsTime.make(BAbsTime.now(), selectedZone).inDaylightTime() ? text("dst.inDaylightNow.true") : text("dst.inDaylightNow.false"));
        }
        else
        {
          dstStartTime.setText("N/A");
          dstEndTime.setText("N/A");
          inDaylightNow.setText("N/A");
        }
        // Returning here keeps zoneRules, which is still null, from being used below.
        return;
      }
      
      // No transition rules and no recorded transitions mean a fixed offset, so there is no
      // daylight period to show.
      if ((zoneRules.getTransitionRules().size() == 0) && (zoneRules.getTransitions().size() == 0))
      {
        dstStartTime.setText("N/A");
        dstEndTime.setText("N/A");
        inDaylightNow.setText("N/A");
      }
      else
      {
        //
        // Search for the previous and next transitions from a fixed mid-year
        // instant of the selected year.
        //
        LocalDateTime targetYear = LocalDateTime.of(selectedYear, 07, 1, 0, 0);
        // July 1 at local midnight of the selected year is the anchor from which the previous and
        // next transitions are searched. 07 is month 7, July.
        ZonedDateTime zonedTargetYear = targetYear.atZone(ZoneId.of(selectedZone.getId()));
        Instant targetInstant = zonedTargetYear.toInstant();

        ZoneOffsetTransition startTransition = null;
        ZoneOffsetTransition endTransition = null;
      
        // Either call returns null when no transition exists on that side of the instant.
        ZoneOffsetTransition previousTransition = zoneRules.previousTransition(targetInstant);
        ZoneOffsetTransition nextTransition = zoneRules.nextTransition(targetInstant);

        // Both transitions count only when the local date-time before each change falls in the
        // selected year.
        if ((previousTransition != null) && (previousTransition.getDateTimeBefore().getYear() == selectedYear) && 
            (nextTransition != null) && (nextTransition.getDateTimeBefore().getYear() == selectedYear))
        {
          // A gap (clocks jump ahead) before the anchor and an overlap (clocks fall back) after it
          // means daylight time started and then ended within the year. The reverse order means it
          // ended early in the year and starts again later, so start and end swap. Any other
          // pairing, such as two gaps, leaves both null, and the labels read N/A.
          if (previousTransition.isGap() && nextTransition.isOverlap())
          {
            startTransition = previousTransition;
            endTransition = nextTransition;
          }
          else if (previousTransition.isOverlap() && nextTransition.isGap())
          {
            startTransition = nextTransition;
            endTransition = previousTransition;
          }

          dstStartTime.setText(createLocalDateTimeString(startTransition));
          dstEndTime.setText(createLocalDateTimeString(endTransition));
          inDaylightNow.setText(BAbsTime.make(BAbsTime.now(), selectedZone).inDaylightTime() ? text("dst.inDaylightNow.true") : text("dst.inDaylightNow.false"));
        }
        else
        {
          //
          // Only one transition falls in the selected year; pair it with
          // the matching transition of the adjacent year.
          dstStartTime.setText("N/A");
          dstEndTime.setText("N/A");
          inDaylightNow.setText("N/A");

          // First case: the year's only qualifying transition is an overlap before the anchor. It
          // is shown as the end only if the first transition after July 1 of the previous year
          // falls in that year and is a gap; the start label stays N/A.
          if ((previousTransition != null) && (previousTransition.getDateTimeBefore().getYear() == selectedYear) && 
              (previousTransition.isOverlap()))
          {
            LocalDateTime targetPreviousYear = LocalDateTime.of(selectedYear-1, 07, 1, 0, 0);
            ZonedDateTime zonedPreviousTargetYear = targetPreviousYear.atZone(ZoneId.of(selectedZone.getId()));
            Instant targetPreviousInstant = zonedPreviousTargetYear.toInstant();
            ZoneOffsetTransition previousYearsTransition = zoneRules.nextTransition(targetPreviousInstant);

            if ((previousYearsTransition != null) && 
                (previousYearsTransition.getDateTimeBefore().getYear() == selectedYear-1) &&
                (previousYearsTransition.isGap()))
            {
              endTransition = previousTransition;
              dstEndTime.setText(createLocalDateTimeString(endTransition));
              inDaylightNow.setText(BAbsTime.make(BAbsTime.now(), selectedZone).inDaylightTime() ? text("dst.inDaylightNow.true") : text("dst.inDaylightNow.false"));
            }
          }
          else if ((nextTransition != null) && (nextTransition.getDateTimeBefore().getYear() == selectedYear) &&
                   (nextTransition.isGap()))
          {
            // Second case: the qualifying transition is a gap after the anchor. It is shown as the
            // start only if the first transition after July 1 of the next year falls in that year
            // and is an overlap; the end label stays N/A.
            LocalDateTime targetNextYear = LocalDateTime.of(selectedYear+1, 07, 1, 0, 0);
            ZonedDateTime zonedNextTargetYear = targetNextYear.atZone(ZoneId.of(selectedZone.getId()));
            Instant targetNextInstant = zonedNextTargetYear.toInstant();
            ZoneOffsetTransition nextYearsTransition = zoneRules.nextTransition(targetNextInstant);

            if ((nextYearsTransition != null) && 
                (nextYearsTransition.getDateTimeBefore().getYear() == selectedYear+1) &&
                (nextYearsTransition.isOverlap()))
            {
              startTransition = nextTransition;
              dstStartTime.setText(createLocalDateTimeString(startTransition));
              inDaylightNow.setText(BAbsTime.make(BAbsTime.now(), selectedZone).inDaylightTime() ? text("dst.inDaylightNow.true") : text("dst.inDaylightNow.false"));
            }
          }
        }
      }

    } //else not current year
  }
  
  /**
   * Formats a transition from its local date-time before the change as weekday, month, day and a
   * 12-hour clock time. A null transition, left when no pairing matched, prints N/A.
   */
  private static String createLocalDateTimeString(ZoneOffsetTransition transition)
  {
    if (transition == null)
    {
      return "N/A";
    }

    LocalDateTime occurs = transition.getDateTimeBefore();
    // DayOfWeek values run from Monday 1 to Sunday 7, so %7 turns Sunday into 0 and keeps the
    // rest, matching the Sunday-0 numbering used elsewhere. getMonthValue is 1-based, hence the
    // minus 1.
    String dateString = BWeekday.make(occurs.getDayOfWeek().getValue()%7) + " " + 
                        BMonth.make(occurs.getMonthValue()-1) + " " +
                        occurs.getDayOfMonth();
    // Hours 0 and 12 both map to 12, so 00:30 prints 12:30 AM and 13:05 prints 1:05 PM. Seconds
    // appear only when they are not zero.
    int hour12 = occurs.getHour()%12 == 0 ? 12 : occurs.getHour()%12;
    String timeString = hour12 + ":" + TextUtil.padZeros(String.valueOf(occurs.getMinute()), 2); 
    if (occurs.getSecond() != 0)
    {
      timeString += ":" + TextUtil.padZeros(String.valueOf(occurs.getSecond()), 2);
    }
    timeString += (occurs.getHour() >= 12 ? " PM" : " AM");
    timeString += " Wall Time"; // the local date time before the transition is a wall time
    return dateString + " at " + timeString;
  }
  
  /**
   * Describes an annual DstRule in words from its day mode, week, weekday, month and time mode,
   * for the database tab. A day mode outside the handled values gives Undetermined, a week outside
   * 0 to 5 adds no ordinal word, and a time mode outside 0 to 2 leaves only the time followed by a
   * space.
   */
  private static String createAnnualString(DstRule rule)
  {
    if (rule == null)
    {
      return "N/A";
    }
    
    StringBuffer dateBuffer = new StringBuffer();
    
    // day modes: 0 fixed day, 1 on or after, 2 on or before, -1 day of week
    if (rule.getDayMode() == 0)
    {
      dateBuffer.append("Occurs on ");
      dateBuffer.append(rule.getMonth().toString());
      dateBuffer.append(" ");
      dateBuffer.append(rule.getDay());
    }
    else if (rule.getDayMode() == 2 || rule.getDayMode() == 1)
    {
      // Modes 1 and 2 share this wording except for on or after versus on or before, e.g. the
      // first Sunday on or after a given month and day.
      dateBuffer.append("Occurs on the first ");
      dateBuffer.append(rule.getWeekday().toString());
      dateBuffer.append(" ")
          .append((rule.getDayMode() == 1) ? "on or after " : "on or before ");
      dateBuffer.append(rule.getMonth().toString());
      dateBuffer.append(" ");
      dateBuffer.append(rule.getDay());
    }
    else if (rule.getDayMode() == -1)
    {
      dateBuffer.append("Occurs on the ");
      // Week values 0 to 3 name the first through fourth occurrence of the weekday in the month.
      switch (rule.getWeek())
      {
        case 0:
          dateBuffer.append("first ");
        break;
        case 1:
          dateBuffer.append("second ");
        break;
        case 2:
          dateBuffer.append("third ");
        break;
        case 3:
          dateBuffer.append("fourth ");
        break;
        case 4: // both 4 and 5 mean the last week
        case 5:
          dateBuffer.append("last ");
        break;
      }
      dateBuffer.append(rule.getWeekday().toString());
      dateBuffer.append(" in ");
      dateBuffer.append(rule.getMonth());
    }
    else
    {
      dateBuffer.append("Undetermined");        
    }
    
    StringBuffer timeBuffer = new StringBuffer();
    
    // The time prints through its own toString; the mode that follows names the clock the time is
    // measured on.
    timeBuffer.append(rule.getTime().toString());
    timeBuffer.append(" ");
    
    switch (rule.getTimeMode())
    {
      case 0:
        timeBuffer.append("Wall Time");
        break;
      case 1:
        timeBuffer.append("Standard Time");
        break;
      case 2:
        timeBuffer.append("Coordinated Universal Time");
        break;
    }
    
    return dateBuffer.toString() + " at " + timeBuffer.toString();
  }

  /**
   * Take an DST rule and calculate the actual date and time for the given year.
   *
   * @param year The year to calculate the date and time for.
   * @param rule The rule for which to calculate the date and time.
   * @return the calculated date and time for the given rule.
   */
  private static Calendar calculateDateTime(int year, DstRule rule)
  {
    // A UTC calendar is used so no daylight shift can move the computed date. clear resets every
    // field before the year and month are set, and the month uses the 0-based BMonth ordinal,
    // which matches Calendar.MONTH.
    Calendar newCal = new GregorianCalendar(BTimeZone.getJavaUTCInstance());
    newCal.clear();
    newCal.set(Calendar.YEAR, year);
    newCal.set(Calendar.MONTH, rule.getMonth().getOrdinal());

    if (rule.getDayMode() == -1)
    {
      // Weeks 4 and 5 both mean the last such weekday: start at the month's last day and step back
      // until the weekday matches. For example, if a 30-day month ends on a Tuesday and the rule
      // asks for Sunday, the loop moves from day 30 back to day 28.
      if (rule.getWeek() == 4 || rule.getWeek() == 5)
      {
        newCal.set(Calendar.DAY_OF_MONTH, BAbsTime.getDaysInMonth(year,
            rule.getMonth()));
        // Turning leniency off makes the calendar reject out-of-range fields when they are read,
        // instead of rolling them into another month.
        newCal.setLenient(false);
        // DAY_OF_WEEK is 1 for Sunday, so 1 plus the weekday ordinal compares the two numberings.
        // The loop ends within six steps.
        while (newCal.get(Calendar.DAY_OF_WEEK) != 1 +
            rule.getWeekday().getOrdinal())
        {
          newCal.add(Calendar.DATE, -1);
        }
      }
      else
      {
        // The nth occurrence of a weekday falls on days 1-7, 8-14, 15-21 or 22-28, so the search
        // starts at 1, 8, 15 or 22 and walks forward. For the second Sunday, if day 8 is a
        // Wednesday, the loop steps to day 12.
        int d;
        if (rule.getWeek() == 0)
        {
          d = 1;
        }
        else if (rule.getWeek() == 1)
        {
          d = 8;
        }
        else if (rule.getWeek() == 2)
        {
          d = 15;
        }
        else if (rule.getWeek() == 3)
        {
          d = 22;
        }
        else
        {
          // Any other week value throws, and the exception propagates to the caller.
          throw new IllegalArgumentException("Invalid week: " + rule.getWeek());
        }

        newCal.set(Calendar.DAY_OF_MONTH, d);
        newCal.setLenient(false);
        while (newCal.get(Calendar.DAY_OF_WEEK) != 1 +
          rule.getWeekday().getOrdinal())
        {
          newCal.add(Calendar.DATE, 1);
        }
      }
    }
    else if (rule.getDayMode() == 0)
    {
      // Mode 0 uses the rule's fixed day of the month as given.
      newCal.set(Calendar.DAY_OF_MONTH, rule.getDay());
    }
    else if (rule.getDayMode() == 2 || rule.getDayMode() == 1)
    {
      // Mode 1 walks forward from the given day and mode 2 walks back until the weekday matches; a
      // day already on the right weekday is kept.
      newCal.set(Calendar.DAY_OF_MONTH, rule.getDay());
      newCal.setLenient(false);
      while (newCal.get(Calendar.DAY_OF_WEEK) != 1 +
        rule.getWeekday().getOrdinal())
      {
        if (rule.getDayMode() == 1)
        {
          newCal.add(Calendar.DATE, 1);
        }
        else
        {
          newCal.add(Calendar.DATE, -1);
        }
      }
    }
    else
    {
      // Unknown day modes throw here, whereas createAnnualString prints Undetermined for them.
      throw new IllegalStateException("Cannot compute dst rule time.");
    }

    // The rule's time of day is copied in last. Callers in this class read only the date fields.
    newCal.set(Calendar.HOUR_OF_DAY, rule.getTime().getHour());
    newCal.set(Calendar.MINUTE, rule.getTime().getMinute());
    newCal.set(Calendar.SECOND, rule.getTime().getSecond());
    newCal.set(Calendar.MILLISECOND, rule.getTime().getMillisecond());
    return newCal;
  }
  
  /**
   * Rebuilds the active era rows for the selected database zone: the current time, the standard
   * UTC offset and name, and, when the zone has a daylight start rule, the start and end rules,
   * the adjustment and the daylight name. Exceptions are printed and leave the pane as far as it
   * had been filled.
   */
  public void doDatabaseTimeZoneModified()
  {
    try
    {
      BTimeZone current = (BTimeZone)databaseTimeZoneDropDown.getSelectedItem();
      if (current == null)
      {
        //Unrecognized in db and in system. Default to UTC.
        current = BTimeZone.UTC;
      }
      currentTimeInTimeZoneFE.loadValue(BAbsTime.make(System.currentTimeMillis(), current));
      // Rows are cleared and re-added on each call because their number depends on the zone: three
      // without daylight time, seven with it.
      activeEraPane.removeAll();
      
      //UTC Offset
      long thisUtc = current.getUtcOffset();
      // Integer division truncates toward zero and the minutes take an absolute value, so the sign
      // sits on the hours. -18000000 ms gives -5 Hours, 19800000 gives +5:30 Hours and -12600000
      // gives -3:30 Hours.
      long utcOffsetHours = thisUtc / (1000*60*60);
      long utcOffsetMinutes = Math.abs((thisUtc % (1000*60*60)) / (1000*60));
      StringBuffer result = new StringBuffer();
      if (thisUtc >= 0)
      {
        result.append("+");
      }
      result.append(String.valueOf(utcOffsetHours));
      if (utcOffsetMinutes != 0)
      {
        result.append(":");
        // pad single-digit minutes with a zero
        if (utcOffsetMinutes < 10)
        {
          result.append("0");
        }
        result.append(String.valueOf(utcOffsetMinutes));
      }
      result.append(" Hours");
      
      // Each call replaces the label fields with new labels, since removeAll dropped the old ones.
      addLabelWidgetPair(activeEraPane, text("database.standardUTCOffset"), utcOffsetLabel = new BLabel(), true);
      addLabelWidgetPair(activeEraPane, text("database.standardName"), standardNameLabel = new BLabel(), true);
      addLabelWidgetPair(activeEraPane, text("database.observesDaylight"), observesDaylightSavingLabel = new BLabel(), true);

      utcOffsetLabel.setText(result.toString());
      standardNameLabel.setText(current.getDisplayName(false, null));
      
      // The presence of a daylight start rule alone decides whether the zone is shown as observing
      // daylight time.
      if (current.getDaylightStartRule() != null)
      {
        observesDaylightSavingLabel.setText(text("database.yes"));
        
        addLabelWidgetPair(activeEraPane, text("database.daylightStartDate"), dstStartRuleLabel = new BLabel(), true);
        addLabelWidgetPair(activeEraPane, text("database.daylightEndDate"), dstEndsRuleLabel = new BLabel(), true);
        addLabelWidgetPair(activeEraPane, text("database.daylightAdjusment"), dstAdjustmentLabel = new BLabel(), true);
        addLabelWidgetPair(activeEraPane, text("database.daylightName"), daylightNameLabel = new BLabel(), true);
        
        DstRule startRule = current.getDaylightStartRule();
        DstRule endRule = current.getDaylightEndRule();
        dstStartRuleLabel.setText(createAnnualString(startRule));
        dstEndsRuleLabel.setText(createAnnualString(endRule));
        // The daylight adjustment is formatted the same way as the offset above; for example,
        // 3600000 ms gives +1 Hours.
        long thisAdj = current.getDaylightAdjustment();
        long adjHours = thisAdj / (1000*60*60);
        long adjMinutes = Math.abs((thisAdj % (1000*60*60)) / (1000*60));
        StringBuffer adjResult = new StringBuffer();
        if (thisAdj >= 0)
        {
          adjResult.append("+");
        }
        adjResult.append(String.valueOf(adjHours));
        if (adjMinutes != 0)
        {
          adjResult.append(":");
          // pad single-digit minutes with a zero
          if (adjMinutes < 10)
          {
            adjResult.append("0");
          }
          adjResult.append(String.valueOf(adjMinutes));
        }
        adjResult.append(" Hours");
        dstAdjustmentLabel.setText(adjResult.toString());
        // Passing true asks for the daylight name, where the standard name above passed false.
        daylightNameLabel.setText(current.getDisplayName(true, null));
      }
      else
      {
        observesDaylightSavingLabel.setText(text("database.no"));
      }
      
      // relayout lets the view adjust to the changed row count.
      relayout();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Class ZoneListModel
  ////////////////////////////////////////////////////////////////

  private static class ZoneListModel
    extends ListModel
  {
    /**
     * Adds the zones to an Array, sorts it with BTimeZone.OFFSET_COMPARATOR and keeps the trimmed
     * result in items, so row indices follow that comparator's order. An empty input gives a model
     * with no rows.
     */
    public ZoneListModel(BTimeZone[] zones)
    {
      Array<BTimeZone> timeZoneArray = new Array<BTimeZone>(BTimeZone.class);
      timeZoneArray.addAll(zones);
      timeZoneArray = timeZoneArray.sort(BTimeZone.OFFSET_COMPARATOR);
      items = timeZoneArray.trim();
    }
    
    public int getItemCount()
    {
      return items.length;
    }
    
    public BTimeZone getTimeZone(int row)
    {
      // Rows index into items. getItem returns the zone object itself, which is what
      // getSelectedItem hands back to the handlers that cast it to BTimeZone.
      return items[row];
    }
    
    public Object getItem(int row) 
    { 
      return getTimeZone(row); 
    }
    
    /**
     * Set once in the constructor and afterwards only read by index.
     */
    BTimeZone[] items;
  }

  /**
   * Names a DstRule time mode for the DST tab: 0 wall, 1 standard, 2 universal. Any other value
   * gives Unknown Time Mode.
   */
  private static String timeModeToString(int timeMode)
  {
    if (timeMode == 2)
    {
      return "Universal Coordinated Time";
    }
    else if (timeMode == 1)
    {
      return "Standard Time";
    }
    else if (timeMode == 0)
    {
      return "Wall Time";
    }
    return "Unknown Time Mode";
  }
  

  ////////////////////////////////////////////////////////////////
  // Label Widget Pair Utility
  ////////////////////////////////////////////////////////////////
  private static void addLabelWidgetPair(BGridPane grid,String text,BWidget widget, boolean bold)
  {
    // Builds a slot name from the label text: trimmed, cut to its first 10 characters, escaped for
    // slot paths and made unique among the grid's slots. For example, "  Source Time Zone "
    // becomes Source Tim. The widget is added right after its label, so the pair fills one row of
    // the two-column grid.
    String fieldName = text.trim();
    if (fieldName.length() > 10)
      fieldName = fieldName.substring(0, 10);
    // Two texts with the same first 10 characters would give the same name, so
    // generateUniqueSlotName gets a NameContainer that reports the names already taken in the
    // grid.
    fieldName = ObjectUtil.generateUniqueSlotName(SlotPath.escape(fieldName),new NameContainer(grid));
    grid.add(fieldName, makeLabel(text, bold));
    grid.add(null, widget);
  }

  public static BLabel makeLabel(String text, boolean bold)
  {
    // Shorthand for a left-aligned label without an image.
    return makeLabel(text, null, bold, BHalign.left);
  }

  public static BLabel makeLabel(String text, BImage image, boolean bold)
  {
    return makeLabel(text, image, bold, BHalign.left);
  }

  public static BLabel makeLabel(String text, BImage image, boolean bold, BHalign align)
  {

    // A null text becomes an empty label. The image and the bold font are applied only when asked
    // for.
    BLabel result = new BLabel((text==null) ? "" : text, align);
    if (image != null) result.setImage(image);
    if (bold) result.setFont(BOLD_TEXT_FONT);
    return result;
  }


  /**
   * Utility class that has a contains method for duplicate checks.
   */
  private static class NameContainer implements ObjectUtil.NameContainer
  {
    /**
     * Wraps a component so ObjectUtil can test candidate slot names against the component's
     * existing slots.
     */
    public NameContainer(BComplex pComplex)
    {
      complex = pComplex;
    }

    public boolean contains(String name)
    {
      // A name counts as taken when the component already has a slot with that name.
      return complex.getSlot(name) != null;
    }

    BComplex complex;
  }

  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////
  public  static BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();
  /**
   * Loaded once when the class initializes and shared by all instances.
   */
  private static final Lexicon lex = Lexicon.make("wbutil");
  
  static String text(String key)
  {
    // Every key is prefixed, so text("dst.year") looks up timeZoneViewer.dst.year in the lexicon.
    return lex.getText("timeZoneViewer." + key);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  // Meta Pane
  private BTabbedPane tabbedPane = null;
  private BBorderPane borderedMetaPane = null;
  private BEdgePane metaEdgePane = null;
  private BGridPane metaTopPane = null;
  private BLabel metaVersionLabel = null;
  /**
   * One text editor per zone-ID prefix bucket, filled by doLoadValue with one ID per line.
   */
  private BTextEditor americasZonesProvided = null;
  private BTextEditor indianZonesProvided = null;
  private BTextEditor canadaZonesProvided = null;
  private BTextEditor asiaZonesProvided = null;
  private BTextEditor africaZonesProvided = null;
  private BTextEditor atlanticZonesProvided = null;
  private BTextEditor europeZonesProvided = null;
  private BTextEditor antarcticaZonesProvided = null;
  private BTextEditor australiaZonesProvided = null;
  private BTextEditor otherZonesProvided = null;
  private BTextEditor pacificZonesProvided = null;
  private BTextEditor usZonesProvided = null;
  private BTextEditor etcZonesProvided = null;
  
  // DST Calculator Pane
  private BBorderPane borderedDstPane = null;
  /**
   * The DST tab's grid. Its three result labels are overwritten on every run of
   * doDstCalculatorValuesModified.
   */
  private BGridPane dstPane = null;
  private BListDropDown dstTimeZoneDropDown = null;
  private BIntegerFE targetYear = null;
  private BLabel dstStartTime = null;
  private BLabel dstEndTime = null;
  private BLabel inDaylightNow = null;  
  
  // Calculator Pane
  private BBorderPane borderedCalculatorPane = null;
  private BGridPane calculatorPane = null;
  /**
   * sourceTimeFE is the calculator's only editable time; each of the three calculator handlers
   * reads its instant.
   */
  private BAbsTimeFE sourceTimeFE = null;
  private BAbsTimeFE targetTimeFE = null;
  private BListDropDown sourceTimeZoneDropDown = null;
  private BListDropDown targetTimeZoneDropDown = null;

  // Database Pane
  private BBorderPane borderedDatabasePane = null;
  private BGridPane databasePane = null;       
  private BListDropDown databaseTimeZoneDropDown = null;
  private BAbsTimeFE currentTimeInTimeZoneFE = null;
  /**
   * Cleared and refilled by doDatabaseTimeZoneModified. The label fields below point at the rows
   * of the latest fill.
   */
  private BGridPane activeEraPane = null;
  private BLabel utcOffsetLabel = null;
  private BLabel standardNameLabel = null;
  private BLabel observesDaylightSavingLabel = null;
  private BLabel dstStartRuleLabel = null;
  private BLabel dstEndsRuleLabel = null;
  private BLabel dstAdjustmentLabel = null;
  private BLabel daylightNameLabel = null;

  
  // Global
  private static final BTimeZone[] zonesAsZones = TimeZoneDatabase.get().getTimeZones();
  /**
   * Bounds for the DST year field (min 1900, max 9999, field width 5); doLoadValue loads the field
   * with the current year under these facets.
   */
  private static final BFacets yearFacets = 
    BFacets.make(new String[] { "min", "max", "fieldWidth" }, 
                 new BIDataValue[] { BInteger.make(1900), BInteger.make(9999), BInteger.make(5) } );
  /**
   * Read inside doPrivileged so the property lookup runs with this class's own permissions when a
   * security manager is installed. A newline is used if the property is unset, and the separator
   * is appended after each zone ID in the meta tab.
   */
  private static final String LINE_SEPARATOR = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty( "line.separator","\n"));
}
