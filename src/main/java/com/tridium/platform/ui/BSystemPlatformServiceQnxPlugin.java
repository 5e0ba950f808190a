/*
 * Shows and edits a QNX system platform service in Workbench, on top of the generic platform
 * service plugin. The constructor builds every row into ledgerPane once and hides the rows that
 * only the legacy or Javelina subclasses support. doLoadValue fills all widgets from a service and
 * reveals the rows that fit its subclass. handleComponentEvent then refreshes single widgets as
 * service properties change, and doSaveSystemPlatformServiceFields writes the editors back. The
 * two reboot-limit editors route edits through the rebootLimitModified action, so those values are
 * saved only after the user touches them and live events don't overwrite them meanwhile.
 */
package com.tridium.platform.ui;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.qnx.BSystemPlatformServiceQnx;
import com.tridium.platform.qnx.BSystemPlatformServiceQnxJavelina;
import com.tridium.platform.qnx.BSystemPlatformServiceQnxLegacy;
import com.tridium.platform.ui.util.BCoordinatedGridPane;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BExpandablePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Workbench plugin for BSystemPlatformServiceQnx and subclasses BSystemPlatformServiceQnxJavelina
 * and BSystemPlatformServiceQnxLegacy.
 */
public class BSystemPlatformServiceQnxPlugin extends BSystemPlatformServicePlugin {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Action "rebootLimitModified"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>rebootLimitModified</code> action.
   *
   */
  public static final Action rebootLimitModified = newAction(4,
      null);

  /**
   * Invoke the <code>rebootLimitModified</code> action.
   *
   */
  public void rebootLimitModified() { invoke(rebootLimitModified, null, null); }
  
  /**
   * Type is loaded reflectively from this class, so the TYPE field must keep referencing
   * BSystemPlatformServiceQnxPlugin.class.
   */
  @Override
  public Type getType() { return TYPE; }
  
  /** Type for this class. */
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceQnxPlugin.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  private BLabel isJumperPresentLabel;
  /**
   * Read-only display of the legacy jumper flag; it is loaded but never saved.
   */
  private BWbFieldEditor isJumperPresentVal;
  private BLabel isBatteryPresentLabel;
  /**
   * Editable legacy battery flag; edits mark the plugin modified, and it is saved only for a
   * legacy service.
   */
  private BWbFieldEditor isBatteryPresentVal;

  /**
   * Linked to rebootLimitModified rather than setModified, so edits also raise
   * isRebootLimitModified.
   */
  private BWbFieldEditor failureRebootLimitFE;
  private BWbFieldEditor failureRebootLimitPeriodFE;
  /**
   * Set by doRebootLimitModified and cleared after a save; while true, incoming property events
   * leave both reboot-limit editors alone and saving writes their values.
   */
  private boolean isRebootLimitModified;

  private BLabel serialNumberLabel;
  private BLabel hardwareRevisionLabel;

  /**
   * Each resource section pairs an integer editor for the minimum-free threshold with read-only
   * labels for live sizes and a status label showing either the low-resource text or the ok text.
   */
  private BIntegerFE minFreeHeapFE;
  private BLabel maxHeapLabel;
  private BLabel freeHeapLabel;
  private BLabel heapStatusLabel;

  private BIntegerFE minRamDiskFE;
  private BLabel ramDiskLabel;
  private BLabel ramDiskStatusLabel;

  private BIntegerFE minFreeFileDescriptorFE;
  private BLabel maxOpenFileDescriptorLabel;
  private BLabel freeFileDescriptorLabel;
  private BLabel fileDescriptorStatusLabel;

  private BIntegerFE minFreeMemoryFE;
  private BLabel physMemoryStatusLabel;

  private BIntegerFE minFreeDiskFE;
  private BLabel diskStatusLabel;

  private BIntegerFE minFileFreeFE;
  private BLabel fileCountStatusLabel;

  private BLabel tamperEnabledLabel;
  private BWbFieldEditor tamperEnabledVal;
  private BLabel tamperOkLabel;
  private BWbFieldEditor tamperOkVal;
  private BLabel tamperSwitchAlarmSupportLabel;
  private BWbFieldEditor tamperSwitchAlarmSupportVal;
  /**
   * Wraps the alarm-support editor so it can be expanded; it is shown and hidden together with
   * that editor.
   */
  private BExpandablePane tamperSwitchAlarmSupportExpansion;
  
  /**
   * Builds the whole layout up front; data only arrives later in doLoadValue, so every label
   * starts empty and every editor starts from a placeholder value.
   */
  public BSystemPlatformServiceQnxPlugin()
  {
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.qnx.serialNumber"), serialNumberLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.qnx.hardwareRevision"), hardwareRevisionLabel = new BLabel());
    // The jumper and battery rows are created hidden and become visible only when doLoadValue
    // receives a legacy service.
    isJumperPresentLabel = LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.isJumperPresent"), true);
    isJumperPresentLabel.setVisible(false);
    // The facets come from the legacy property slot so this editor formats the value the same way
    // the service does.
    isJumperPresentVal = BWbFieldEditor.makeFor(BBoolean.FALSE, BSystemPlatformServiceQnxLegacy.isJumperPresent.getFacets());
    isJumperPresentVal.setVisible(false);
    isJumperPresentVal.setReadonly(true);
    ledgerPane.add(null, isJumperPresentLabel);
    ledgerPane.add(null, isJumperPresentVal);
    isBatteryPresentLabel = LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.isBatteryPresent"), true);
    isBatteryPresentLabel.setVisible(false);
    isBatteryPresentVal = BWbFieldEditor.makeFor(BBoolean.FALSE, BSystemPlatformServiceQnxLegacy.isBatteryPresent.getFacets());
    isBatteryPresentVal.setVisible(false);
    ledgerPane.add(null, isBatteryPresentLabel);
    ledgerPane.add(null, isBatteryPresentVal);
    // The battery editor is editable, so its changes flag the plugin as modified, unlike the
    // read-only jumper editor above.
    linkTo(null, isBatteryPresentVal, BWbPlugin.pluginModified, setModified);
    // The starting values 1 and one hour only seed the editors; doLoadValue replaces both with the
    // service's values.
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.failureRebootLimit"), failureRebootLimitFE = BWbFieldEditor.makeFor(BInteger.make(1), BSystemPlatformServiceQnx.failureRebootLimit.getFacets()));
    // Both reboot-limit editors call rebootLimitModified instead of setModified so the
    // pending-edit flag is raised before the plugin is marked modified.
    linkTo(null, failureRebootLimitFE, BWbPlugin.pluginModified, rebootLimitModified);
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.failureRebootLimitPeriod"), failureRebootLimitPeriodFE = BWbFieldEditor.makeFor(BRelTime.HOUR, BSystemPlatformServiceQnx.failureRebootLimitPeriod.getFacets()));
    linkTo(null, failureRebootLimitPeriodFE, BWbPlugin.pluginModified, rebootLimitModified);

    // Cells fill the four columns row by row, so each section adds a header row of four cells and
    // then a value row of four; BNullWidget fills any cell a section has no use for.
    BCoordinatedGridPane grid = new BCoordinatedGridPane(4);
    grid.setColumnGap(8);

    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.minFree"), true, BHalign.center));
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.size"), true, BHalign.center));
    // This section has no free-size column, so an empty cell keeps the status header in the fourth
    // column.
    grid.add(null, new BNullWidget());
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.status"), true, BHalign.center));
    grid.add(null, (minRamDiskFE = new BIntegerFE()));
    linkTo(null, minRamDiskFE, BWbPlugin.pluginModified, setModified);
    // A right-aligned flow pane holds the value and its units label together inside one grid cell.
    BFlowPane fePane = new BFlowPane(BHalign.right);
    fePane.add(null, (ramDiskLabel = new BLabel("", BHalign.right)));
    fePane.add(null, new BLabel(getLexicon().getText("labels.system.qnx.ramDiskSizeUnits")));
    grid.add(null, fePane);
    grid.add(null, new BNullWidget());
    grid.add(null, (ramDiskStatusLabel = new BLabel()));

    // The whole grid becomes a single widget in the ledger, paired with the section's label.
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.qnx.ramDisk"), grid);

    // Each later grid is built from the previous grid instead of a column count, and it keeps the
    // same four-column pattern.
    grid = new BCoordinatedGridPane(grid);

    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.minFree"), true, BHalign.center));
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.max"), true, BHalign.center));
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.free"), true, BHalign.center));
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.status"), true, BHalign.center));
    // Heap section: threshold editor, maximum, free amount and status, each numeric cell followed
    // by the heap units label.
    fePane = new BFlowPane(BHalign.right);
    fePane.add(null, (minFreeHeapFE = new BIntegerFE()));
    fePane.add(null, new BLabel(getLexicon().getText("labels.system.qnx.freeHeapUnits")));
    grid.add(null, fePane);
    linkTo(null, minFreeHeapFE, BWbPlugin.pluginModified, setModified);
    fePane = new BFlowPane(BHalign.right);
    fePane.add(null, (maxHeapLabel  = new BLabel("", BHalign.right)));
    fePane.add(null, new BLabel(getLexicon().getText("labels.system.qnx.freeHeapUnits")));
    grid.add(null, fePane);
    fePane = new BFlowPane(BHalign.right);
    fePane.add(null, (freeHeapLabel = new BLabel("", BHalign.right)));
    fePane.add(null, new BLabel(getLexicon().getText("labels.system.qnx.freeHeapUnits")));
    grid.add(null, fePane);
    grid.add(null, (heapStatusLabel = new BLabel()));

    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.qnx.javaHeap"), grid);

    linkTo(null, minFreeHeapFE, BWbPlugin.pluginModified, setModified);

    grid = new BCoordinatedGridPane(grid);

    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.minFree"), true, BHalign.center));
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.maxOpen"), true, BHalign.center));
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.free"), true, BHalign.center));
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.status"), true, BHalign.center));
    grid.add(null, (minFreeFileDescriptorFE = new BIntegerFE()));
    linkTo(null, minFreeFileDescriptorFE, BWbPlugin.pluginModified, setModified);
    // File descriptor values have no units label, so the labels go into the grid directly.
    grid.add(null, (maxOpenFileDescriptorLabel = new BLabel("", BHalign.right)));
    grid.add(null, (freeFileDescriptorLabel = new BLabel("", BHalign.right)));
    grid.add(null, (fileDescriptorStatusLabel = new BLabel()));
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.qnx.fileDescriptors"), grid);

    grid = new BCoordinatedGridPane(grid);

    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.minFree"), true, BHalign.center));
    grid.add(null, new BNullWidget());
    grid.add(null, new BNullWidget());
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.status"), true, BHalign.center));

    // Physical memory, disk space and file count sections use only the threshold and status
    // columns; the middle two cells stay empty in both rows.
    fePane = new BFlowPane(BHalign.right);
    fePane.add(null, (minFreeMemoryFE = new BIntegerFE()));
    fePane.add(null, new BLabel(getLexicon().getText("labels.system.qnx.freePhysUnits")));
    grid.add(null, fePane);
    linkTo(null, minFreeMemoryFE, BWbPlugin.pluginModified, setModified);
    grid.add(null, new BNullWidget());
    grid.add(null, new BNullWidget());
    grid.add(null, (physMemoryStatusLabel = new BLabel()));

    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.qnx.physMemoryLimits"), grid);

    grid = new BCoordinatedGridPane(grid);

    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.minFree"), true, BHalign.center));
    grid.add(null, new BNullWidget());
    grid.add(null, new BNullWidget());
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.status"), true, BHalign.center));

    grid.add(null, (minFreeDiskFE = new BIntegerFE()));
    linkTo(null, minFreeDiskFE, BWbPlugin.pluginModified, setModified);
    grid.add(null, new BNullWidget());
    grid.add(null, new BNullWidget());

    grid.add(null, (diskStatusLabel = new BLabel()));


    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.qnx.diskSpace"), grid);

    grid = new BCoordinatedGridPane(grid);

    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.minFree"), true, BHalign.center));
    grid.add(null, new BNullWidget());
    grid.add(null, new BNullWidget());
    grid.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.status"), true, BHalign.center));

    grid.add(null, (minFileFreeFE = new BIntegerFE()));
    linkTo(null, minFileFreeFE, BWbPlugin.pluginModified, setModified);
    grid.add(null, new BNullWidget());
    grid.add(null, new BNullWidget());

    grid.add(null, (fileCountStatusLabel = new BLabel()));


    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.qnx.fileCount"), grid);

    // start of tamper switch and platform alarm support section
    tamperEnabledLabel = LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.tamperEnabled"), true);
    tamperEnabledLabel.setVisible(false);
    tamperEnabledVal = BWbFieldEditor.makeFor(BBoolean.FALSE, BSystemPlatformServiceQnxJavelina.tamperSwitchEnabled.getFacets());
    linkTo(null, tamperEnabledVal, BWbPlugin.pluginModified, setModified);
    tamperEnabledVal.setVisible(false);
    ledgerPane.add(null, tamperEnabledLabel);
    ledgerPane.add(null, tamperEnabledVal);
    tamperOkLabel = LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.tamperSwitchOk"), true);
    tamperOkLabel.setVisible(false);
    tamperOkVal = BWbFieldEditor.makeFor(BBoolean.FALSE, BSystemPlatformServiceQnxJavelina.tamperSwitchOk.getFacets());
    tamperOkVal.setVisible(false);
    // Tamper switch state is display-only; only the enabled flag and the alarm support are saved.
    tamperOkVal.setReadonly(true);
    ledgerPane.add(null, tamperOkLabel);
    ledgerPane.add(null, tamperOkVal);
    tamperSwitchAlarmSupportLabel = LabelUtil.makeLabel(LexiconText.make(TYPE, "labels.system.qnx.tamperSwitchAlarmSupport"), true);
    tamperSwitchAlarmSupportLabel.setVisible(false);
    tamperSwitchAlarmSupportVal = BWbFieldEditor.makeFor(new BPlatformAlarmSupport(), BSystemPlatformServiceQnxJavelina.tamperSwitchAlarmSupport.getFacets());
    linkTo(null, tamperSwitchAlarmSupportVal, BWbPlugin.pluginModified, setModified);
    tamperSwitchAlarmSupportVal.setVisible(false);
    ledgerPane.add(null, tamperSwitchAlarmSupportLabel);
    // The expandable pane has an empty header and holds the alarm-support editor as its body.
    tamperSwitchAlarmSupportExpansion = new BExpandablePane(new BNullWidget(), tamperSwitchAlarmSupportVal);
    tamperSwitchAlarmSupportExpansion.setVisible(false);
    ledgerPane.add(null, tamperSwitchAlarmSupportExpansion);
  }
  
  /**
   * Reads every displayed value from the service, reveals subclass-specific rows, and then lets
   * the superclass load its own fields.
   */
  @Override
  protected void doLoadValue(BObject value, Context contextIn)
  {
    // A missing context is replaced with a BasicContext for the superclass call; the legacy
    // editors below still receive the original contextIn.
    Context cx = contextIn == null ? new BasicContext() : contextIn;
    // While loading is true, handleComponentEvent returns at once, so property events raised
    // during the load don't rewrite widgets halfway through.
    loading = true;
    
    // The value must be a BSystemPlatformServiceQnx or its subclass; any other type fails this
    // cast.
    BSystemPlatformServiceQnx systemPlatformService = (BSystemPlatformServiceQnx)value;
    // Leases the service before its slots are read, so the getters below see current values.
    systemPlatformService.lease(4);
    serialNumberLabel.setText(String.valueOf(systemPlatformService.getSerialNumber()));
    hardwareRevisionLabel.setText(String.valueOf(systemPlatformService.getHardwareRevision()));
    // Nothing in this class hides the legacy rows again once they have been shown.
    if (value instanceof BSystemPlatformServiceQnxLegacy)
    {
      isJumperPresentLabel.setVisible(true);
      isJumperPresentVal.setVisible(true);
      isJumperPresentVal.loadValue(BBoolean.make(((BSystemPlatformServiceQnxLegacy)systemPlatformService).getIsJumperPresent()), contextIn);
      isBatteryPresentLabel.setVisible(true);
      isBatteryPresentVal.setVisible(true);
      isBatteryPresentVal.loadValue(BBoolean.make(((BSystemPlatformServiceQnxLegacy)systemPlatformService).getIsBatteryPresent()), contextIn);
    }
    ramDiskLabel.setText(String.valueOf(systemPlatformService.getRamDiskSize()));
    // Reboot-limit editors are loaded with the property's static facets, while the threshold
    // editors below take facets looked up on the service instance.
    failureRebootLimitFE.loadValue(BInteger.make(systemPlatformService.getFailureRebootLimit()),
        BSystemPlatformServiceQnx.failureRebootLimit.getFacets());
    failureRebootLimitPeriodFE.loadValue(systemPlatformService.getFailureRebootLimitPeriod(),
        BSystemPlatformServiceQnx.failureRebootLimitPeriod.getFacets());

    // The facets are found by slot name, so each string here must match the service's slot
    // exactly.
    minFreeHeapFE.loadValue(BInteger.make(systemPlatformService.getMinFreeHeap()),
        systemPlatformService.getSlotFacets(systemPlatformService.getSlot("minFreeHeap")));
    maxHeapLabel.setText(String.valueOf(systemPlatformService.getMaxHeap()));
    freeHeapLabel.setText(String.valueOf(systemPlatformService.getFreeHeap()));
    // The status label shows the low-heap text when the service's flag is set, and the ok text
    // otherwise; the other sections follow the same rule.
    if (systemPlatformService.getLowHeap())
      heapStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowHeap"));
    else
      heapStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));

    minRamDiskFE.loadValue(BInteger.make(systemPlatformService.getMinFreeRamDiskPercentage()),
        systemPlatformService.getSlotFacets(systemPlatformService.getSlot("minFreeRamDiskPercentage")));
    if (systemPlatformService.getLowRamDiskSpace())
      ramDiskStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowRamDiskSpace"));
    else
      ramDiskStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));

    minFreeFileDescriptorFE.loadValue(BInteger.make(systemPlatformService.getMinFreeFileDescriptors()),
        systemPlatformService.getSlotFacets(systemPlatformService.getSlot("minFreeFileDescriptors")));
    maxOpenFileDescriptorLabel.setText(String.valueOf(systemPlatformService.getMaxOpenFileDescriptors()));
    // Free descriptors are maximum minus open, shown only when both are non-negative; for example,
    // max 1024 and open 200 give 824, while a max of -1 gives the text -1.
    if (systemPlatformService.getMaxOpenFileDescriptors() >= 0 && systemPlatformService.getOpenFileDescriptors() >= 0)
    {
      freeFileDescriptorLabel.setText(
        String.valueOf(systemPlatformService.getMaxOpenFileDescriptors() -
          systemPlatformService.getOpenFileDescriptors()));
    }
    else
    {
      freeFileDescriptorLabel.setText(String.valueOf(-1));
    }
    
    if (systemPlatformService.getTooManyOpenFiles())
      fileDescriptorStatusLabel.setText(getLexicon().getText("labels.system.qnx.tooManyOpenFiles"));
    else
      fileDescriptorStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));

    minFreeMemoryFE.loadValue(BInteger.make(systemPlatformService.getMinFreePhysicalMemory()),
        systemPlatformService.getSlotFacets(systemPlatformService.getSlot("minFreePhysicalMemory")));
    if (systemPlatformService.getLowMemory())
      physMemoryStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowMemory"));
    else
      physMemoryStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));

    minFreeDiskFE.loadValue(BInteger.make(systemPlatformService.getMinFreeDiskPercentage()),
        systemPlatformService.getSlotFacets(systemPlatformService.getSlot("minFreeDiskPercentage")));
    if (systemPlatformService.getLowDiskSpace())
      diskStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowDiskSpace"));
    else
      diskStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));

    minFileFreeFE.loadValue(BInteger.make(systemPlatformService.getMinAvailableFiles()),
        systemPlatformService.getSlotFacets(systemPlatformService.getSlot("minAvailableFiles")));
    if (systemPlatformService.getLowAvailableFiles())
      fileCountStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowFilesAvailable"));
    else
      fileCountStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));

    // Javelina values are loaded before their rows are made visible, so placeholder values are
    // never shown.
    if (value instanceof BSystemPlatformServiceQnxJavelina)
    {
      BSystemPlatformServiceQnxJavelina javelina = (BSystemPlatformServiceQnxJavelina)value;
      
      tamperEnabledVal.loadValue(BBoolean.make(javelina.getTamperSwitchEnabled()));
      tamperOkVal.loadValue(BBoolean.make(javelina.getTamperSwitchOk()));
      tamperSwitchAlarmSupportVal.loadValue(javelina.getTamperSwitchAlarmSupport());

      tamperEnabledLabel.setVisible(true);
      tamperEnabledVal.setVisible(true);
      tamperOkLabel.setVisible(true);
      tamperOkVal.setVisible(true);
      tamperSwitchAlarmSupportLabel.setVisible(true);
      tamperSwitchAlarmSupportVal.setVisible(true);
      tamperSwitchAlarmSupportExpansion.setVisible(true);
    }

    // The superclass runs last with the non-null context; loading is cleared only after it
    // returns.
    super.doLoadValue(value, cx);
    loading = false;
  }

  /**
   * Writes each editor back to the service; the superclass decides when this runs and supplies the
   * context.
   */
  @Override
  protected void doSaveSystemPlatformServiceFields(BSystemPlatformService svc, Context cx) throws Exception
  {
    BSystemPlatformServiceQnx systemPlatformService = (BSystemPlatformServiceQnx)svc;

    // The battery flag is written only for a legacy service; the jumper flag is display-only and
    // is skipped.
    if (svc instanceof BSystemPlatformServiceQnxLegacy)
    {
      BBoolean boolObj = (BBoolean)isBatteryPresentVal.saveValue(cx);
      ((BSystemPlatformServiceQnxLegacy)systemPlatformService).setIsBatteryPresent(boolObj.getBoolean());
    }

    // Each threshold editor returns a BInteger, which is unwrapped and passed to the matching
    // setter.
    BInteger intObj = (BInteger)minFreeHeapFE.saveValue(cx);
    systemPlatformService.setMinFreeHeap(intObj.getInt());

    intObj = (BInteger)minRamDiskFE.saveValue(cx);
    systemPlatformService.setMinFreeRamDiskPercentage(intObj.getInt());

    intObj = (BInteger)minFreeFileDescriptorFE.saveValue(cx);
    systemPlatformService.setMinFreeFileDescriptors(intObj.getInt());

    intObj = (BInteger)minFreeMemoryFE.saveValue(cx);
    systemPlatformService.setMinFreePhysicalMemory(intObj.getInt());

    intObj = (BInteger)minFreeDiskFE.saveValue(cx);
    systemPlatformService.setMinFreeDiskPercentage(intObj.getInt());

    intObj = (BInteger)minFileFreeFE.saveValue(cx);
    systemPlatformService.setMinAvailableFiles(intObj.getInt());

    // The reboot limit and its period are written only if the user edited one of them since the
    // last save; both are then written together and the flag is reset.
    if (isRebootLimitModified)
    {
      systemPlatformService.setFailureRebootLimit(((BInteger)failureRebootLimitFE.saveValue(cx)).getInt());
      systemPlatformService.setFailureRebootLimitPeriod((BRelTime)failureRebootLimitPeriodFE.saveValue(cx));
      isRebootLimitModified = false;
    }

    if (svc instanceof BSystemPlatformServiceQnxJavelina)
    {
      BSystemPlatformServiceQnxJavelina javelina = (BSystemPlatformServiceQnxJavelina)svc;
      BBoolean boolObj2 = (BBoolean)tamperEnabledVal.saveValue(cx);
      javelina.setTamperSwitchEnabled(boolObj2.getBoolean());
      // After the alarm support is stored, the editor is reloaded from the service so it reflects
      // what the service now holds.
      javelina.setTamperSwitchAlarmSupport((BPlatformAlarmSupport)tamperSwitchAlarmSupportVal.saveValue(cx));
      tamperSwitchAlarmSupportVal.loadValue(javelina.getTamperSwitchAlarmSupport());
    }
  }
  
  /**
   * Runs when the rebootLimitModified action fires from either reboot-limit editor; when
   * isModifiedStateLocked reports true, the edit neither raises the flag nor marks the plugin
   * modified.
   */
  public void doRebootLimitModified()
  {
    if (!isModifiedStateLocked()) {
      isRebootLimitModified = true;
      // The flag is raised before setModified, so a save triggered from that point writes the
      // reboot values.
      invoke(setModified, null, null); 
    }
  }
  
  /**
   * Refreshes only the widget tied to the property that changed, instead of reloading everything.
   */
  @Override
  public void handleComponentEvent(BComponentEvent evt) {
    // Ignores events during save or load, events with no slot, and non-property slots such as
    // actions.
    if (saving || loading || (evt == null) || (evt.getSlot() == null) || !evt.getSlot().isProperty()) return;
    
    boolean handled = false;

    if (evt.getSourceComponent() instanceof BSystemPlatformService)
    {
      // The new value is read from the source component rather than the event, so each widget
      // shows the property's current value.
      BSystemPlatformServiceQnx systemPlatformService = (BSystemPlatformServiceQnx)evt.getSourceComponent();
      Property property = evt.getSlot().asProperty();
      Object propertyValue = systemPlatformService.get(property);
      if (property == BSystemPlatformServiceQnxLegacy.isJumperPresent)
      {
        isJumperPresentVal.loadValue((BBoolean)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.serialNumber)
      {
        serialNumberLabel.setText(propertyValue.toString());
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.hardwareRevision)
      {
        hardwareRevisionLabel.setText(propertyValue.toString());
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.minFreeHeap)
      {
        minFreeHeapFE.loadValue((BInteger)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.failureRebootLimit)
      {
        // While the user has an unsaved reboot-limit edit, incoming values are not loaded, so the
        // edit is kept; the event still counts as handled.
        if (!isRebootLimitModified)
          failureRebootLimitFE.loadValue((BObject)propertyValue, BSystemPlatformServiceQnx.failureRebootLimit.getFacets());
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnxLegacy.isBatteryPresent)
      {
        isBatteryPresentVal.loadValue((BBoolean)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.failureRebootLimitPeriod)
      {
        if (!isRebootLimitModified)
          failureRebootLimitPeriodFE.loadValue((BObject)propertyValue, BSystemPlatformServiceQnx.failureRebootLimitPeriod.getFacets());
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.ramDiskSize)
      {
        ramDiskLabel.setText(propertyValue.toString());
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.maxHeap)
      {
        maxHeapLabel.setText(propertyValue.toString());
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.freeHeap)
      {
        freeHeapLabel.setText(propertyValue.toString());
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.lowHeap)
      {
        if (((BBoolean)propertyValue).getBoolean())
          heapStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowHeap"));
        else
          heapStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.minFreeRamDiskPercentage)
      {
        minRamDiskFE.loadValue((BInteger)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.lowRamDiskSpace)
      {
        if (((BBoolean)propertyValue).getBoolean())
          ramDiskStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowRamDiskSpace"));
        else
          ramDiskStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.minFreeFileDescriptors)
      {
        minFreeFileDescriptorFE.loadValue((BInteger)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.maxOpenFileDescriptors ||
               property == BSystemPlatformServiceQnx.openFileDescriptors)
      {
        // Only the maximum has its own label; the open count appears solely through the free
        // value.
        if (property == BSystemPlatformServiceQnx.maxOpenFileDescriptors)
          maxOpenFileDescriptorLabel.setText(propertyValue.toString());
        if (systemPlatformService.getMaxOpenFileDescriptors() >= 0 && systemPlatformService.getOpenFileDescriptors() >= 0)
        {
          freeFileDescriptorLabel.setText(
            String.valueOf(systemPlatformService.getMaxOpenFileDescriptors() -
              systemPlatformService.getOpenFileDescriptors()));
        }
        else
        {
          freeFileDescriptorLabel.setText(String.valueOf(-1));
        }
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.tooManyOpenFiles)
      {
        if (((BBoolean)propertyValue).getBoolean())
          fileDescriptorStatusLabel.setText(getLexicon().getText("labels.system.qnx.tooManyOpenFiles"));
        else
          fileDescriptorStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.minFreePhysicalMemory)
      {
        minFreeMemoryFE.loadValue((BInteger)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.lowMemory)
      {
        if (((BBoolean)propertyValue).getBoolean())
          physMemoryStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowMemory"));
        else
          physMemoryStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.minFreeDiskPercentage)
      {
        minFreeDiskFE.loadValue((BInteger)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.lowDiskSpace)
      {
        if (((BBoolean)propertyValue).getBoolean())
          diskStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowDiskSpace"));
        else
          diskStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.minAvailableFiles)
      {
        minFileFreeFE.loadValue((BInteger)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnx.lowAvailableFiles)
      {
        if (((BBoolean)propertyValue).getBoolean())
          fileCountStatusLabel.setText(getLexicon().getText("labels.system.qnx.lowFilesAvailable"));
        else
          fileCountStatusLabel.setText(getLexicon().getText("labels.system.qnx.ok"));
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnxJavelina.tamperSwitchEnabled)
      {
        tamperEnabledVal.loadValue((BBoolean)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnxJavelina.tamperSwitchOk)
      {
        tamperOkVal.loadValue((BBoolean)propertyValue);
        handled = true;
      }
      else if (property == BSystemPlatformServiceQnxJavelina.tamperSwitchAlarmSupport)
      {
        tamperSwitchAlarmSupportVal.loadValue((BPlatformAlarmSupport)propertyValue);
        handled = true;
      }
    }
    
    // Handled changes trigger a relayout because label text lengths may change; any other property
    // goes to the superclass handler.
    if (handled)
      getContent().relayout();
    else
      super.handleComponentEvent(evt);
  }
}
