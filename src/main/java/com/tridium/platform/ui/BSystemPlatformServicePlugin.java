package com.tridium.platform.ui;

import com.tridium.platform.BEngineWatchdogPolicy;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.ui.util.LabelUtil;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Workbench view of the system platform service: the host, software and JVM of the platform in
 * a ledger of labels, and editors for the engine watchdog and the station save settings.
 * Subclasses for one OS family add their rows to the ledger and save their fields in
 * doSaveSystemPlatformServiceFields.
 */
public class BSystemPlatformServicePlugin
  extends BWbComponentView
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformServicePlugin.class);

  public BSystemPlatformServicePlugin()
  {
    ledgerPane = new BGridPane(2);
    ledgerPane.setHalign(BHalign.left);
    ledgerPane.setValign(BValign.top);
    ledgerPane.setColumnGap(10.0);
    ledgerPane.setRowGap(6.0);
    ledgerPane.setColorRows(true);

    for (int i = 0; i < INFO.length; ++i)
      LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system." + INFO[i].getName()), infoLabels[i] = new BLabel());

    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.engineWatchdogPolicy"),
      watchdogPolicyFE = editor(BEngineWatchdogPolicy.DEFAULT, BSystemPlatformService.engineWatchdogPolicy));
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.engineWatchdogTimeout"),
      watchdogTimeoutFE = editor(BRelTime.DEFAULT, BSystemPlatformService.engineWatchdogTimeout));
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.isStationAutoSaveEnabled"),
      autoSaveEnabledFE = editor(BBoolean.TRUE, BSystemPlatformService.isStationAutoSaveEnabled));
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.stationAutoSaveFrequency"),
      autoSaveFrequencyFE = editor(BRelTime.DEFAULT, BSystemPlatformService.stationAutoSaveFrequency));
    LabelUtil.addLabelWidgetPair(ledgerPane, LexiconText.make(TYPE, "labels.system.stationSaveBackupCount"),
      saveBackupCountFE = editor(BInteger.DEFAULT, BSystemPlatformService.stationSaveBackupCount));

    setContent(new BScrollPane(ledgerPane));
  }

  private BWbFieldEditor editor(BObject value, Property prop)
  {
    BWbFieldEditor fe = BWbFieldEditor.makeFor(value, prop.getFacets());
    linkTo(null, fe, BWbPlugin.pluginModified, setModified);
    return fe;
  }

////////////////////////////////////////////////////////////////
// Load / save
////////////////////////////////////////////////////////////////

  /**
   * Loads the system service, or the one in the platform service container the view is on.
   */
  protected void doLoadValue(BObject value, Context cx)
  {
    boolean wasLoading = loading;
    loading = true;
    try
    {
      BSystemPlatformService service = getService(value);
      service.lease(4);
      if (!isRegisteredForComponentEvents(service))
        registerForComponentEvents(service);
      for (int i = 0; i < INFO.length; ++i)
        infoLabels[i].setText(service.get(INFO[i]).toString());
      watchdogPolicyFE.loadValue(service.getEngineWatchdogPolicy(), BSystemPlatformService.engineWatchdogPolicy.getFacets());
      watchdogTimeoutFE.loadValue(service.getEngineWatchdogTimeout(), BSystemPlatformService.engineWatchdogTimeout.getFacets());
      autoSaveEnabledFE.loadValue(BBoolean.make(service.getIsStationAutoSaveEnabled()), BSystemPlatformService.isStationAutoSaveEnabled.getFacets());
      autoSaveFrequencyFE.loadValue(service.getStationAutoSaveFrequency(), BSystemPlatformService.stationAutoSaveFrequency.getFacets());
      saveBackupCountFE.loadValue(BInteger.make(service.getStationSaveBackupCount()), BSystemPlatformService.stationSaveBackupCount.getFacets());
    }
    finally
    {
      loading = wasLoading;
    }
  }

  /**
   * Writes the edited settings and those of the subclass to the service, then has it save the
   * platform services.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    saving = true;
    try
    {
      BSystemPlatformService service = getService(value);
      if (!service.getIsServiceReadonly())
      {
        service.setEngineWatchdogPolicy((BEngineWatchdogPolicy)watchdogPolicyFE.saveValue(cx));
        service.setEngineWatchdogTimeout((BRelTime)watchdogTimeoutFE.saveValue(cx));
        service.setIsStationAutoSaveEnabled(((BBoolean)autoSaveEnabledFE.saveValue(cx)).getBoolean());
        service.setStationAutoSaveFrequency((BRelTime)autoSaveFrequencyFE.saveValue(cx));
        service.setStationSaveBackupCount(((BInteger)saveBackupCountFE.saveValue(cx)).getInt());
      }
      doSaveSystemPlatformServiceFields(service, cx);
      service.savePlatformServiceProperties();
    }
    finally
    {
      saving = false;
    }
    return value;
  }

  /**
   * Writes the fields that a subclass shows to the service; nothing here.
   */
  protected void doSaveSystemPlatformServiceFields(BSystemPlatformService service, Context cx)
    throws Exception
  {
  }

  private static BSystemPlatformService getService(BObject value)
  {
    if (value instanceof BPlatformServiceContainer)
      return ((BPlatformServiceContainer)value).getChildren(BSystemPlatformService.class)[0];
    return (BSystemPlatformService)value;
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Shows the new value of a host, software or JVM field of the service.
   */
  public void handleComponentEvent(BComponentEvent evt)
  {
    if (saving || loading || evt == null || evt.getSlot() == null || !evt.getSlot().isProperty()) return;
    if (!(evt.getSourceComponent() instanceof BSystemPlatformService)) return;
    for (int i = 0; i < INFO.length; ++i)
      if (evt.getSlot() == INFO[i])
      {
        infoLabels[i].setText(evt.getSourceComponent().get(INFO[i]).toString());
        BWidget content = getContent();
        if (content != null) content.relayout();
      }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Property[] INFO =
  {
    BSystemPlatformService.hostId,
    BSystemPlatformService.model,
    BSystemPlatformService.product,
    BSystemPlatformService.niagaraVersion,
    BSystemPlatformService.javaVmName,
    BSystemPlatformService.javaVmVendor,
    BSystemPlatformService.javaVmVersion,
    BSystemPlatformService.osName,
    BSystemPlatformService.osArch,
    BSystemPlatformService.osVersion,
    BSystemPlatformService.locale,
  };

  protected BGridPane ledgerPane;
  protected boolean loading;
  protected boolean saving;

  private final BLabel[] infoLabels = new BLabel[INFO.length];
  private BWbFieldEditor watchdogPolicyFE;
  private BWbFieldEditor watchdogTimeoutFE;
  private BWbFieldEditor autoSaveEnabledFE;
  private BWbFieldEditor autoSaveFrequencyFE;
  private BWbFieldEditor saveBackupCountFE;
}
