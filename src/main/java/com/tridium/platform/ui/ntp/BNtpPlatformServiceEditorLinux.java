/*
 * Workbench property editor for the Linux NTP platform service, adding NTP, local-backup and
 * statistics checkboxes to the base editor's ledger pane. Loading leases and polls the service,
 * lets the base fill its rows, then fills each checkbox using that property's facets. It finally
 * makes the editor readonly according to the system platform service. Saving validates, copies the
 * three checkbox values onto the service and then defers to the base save.
 */
package com.tridium.platform.ui.ntp;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.linux.BNtpPlatformServiceLinux;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BBooleanFE;

import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BNtpPlatformServiceEditorLinux
 * Property editor for BNtpPlatformServiceLinux.
 */
public class BNtpPlatformServiceEditorLinux
  extends BNtpPlatformServiceEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpPlatformServiceEditorLinux.class);
  
////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////

  public BNtpPlatformServiceEditorLinux()
  {
    this.autoRegisterForComponentEvents = false;

    // Each row pairs a lexicon label with a checkbox, and linking pluginModified to setModified
    // marks the whole editor dirty whenever that checkbox changes.
    LabelUtil.addLabelWidgetPair(
      ledgerPane,
      LexiconText.make(TYPE, "NtpPlatformServicePosix.ntp.label"),
      ntpFe = new BBooleanFE());
    linkTo(null, ntpFe, BBooleanFE.pluginModified, setModified);

    LabelUtil.addLabelWidgetPair(
      ledgerPane,
      LexiconText.make(TYPE, "NtpPlatformServicePosix.localBackup.label"),
      localBackupFe = new BBooleanFE());
    linkTo(null, localBackupFe, BBooleanFE.pluginModified, setModified);

    LabelUtil.addLabelWidgetPair(
      ledgerPane,
      LexiconText.make(TYPE, "NtpPlatformServicePosix.stats.label"),
      statsFe = new BBooleanFE());
    linkTo(null, statsFe, BBooleanFE.pluginModified, setModified);
  }

////////////////////////////////////////////////////////////////////////////////
// Transacting
////////////////////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context contextIn) throws Exception
  {
    // A null context is replaced with an empty one so the facet contexts built below always have a
    // parent.
    Context cx = contextIn == null ? new BasicContext() : contextIn;
    BNtpPlatformServiceLinux ntpService = (BNtpPlatformServiceLinux)value;

    // The service is leased for the largest int duration and polled before its getters are read,
    // so the checkboxes show freshly fetched values.
    ntpService.lease(Integer.MAX_VALUE);
    ntpService.poll();

    super.doLoadValue(value, cx);

    // Each checkbox gets a context layered over cx with its own property's facets.
    BasicContext feContext = new BasicContext(cx, BNtpPlatformServiceLinux.ntp.getFacets());
    ntpFe.loadValue(BBoolean.make(ntpService.getNtp()), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceLinux.localBackup.getFacets());
    localBackupFe.loadValue(BBoolean.make(ntpService.getLocalBackup()), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceLinux.statistics.getFacets());
    statsFe.loadValue(BBoolean.make(ntpService.getStatistics()), feContext);

    // The ord is resolved relative to the NTP service and leased so getIsServiceReadonly reflects
    // the station's state; setReadonly then reaches doSetReadonly below.
    BSystemPlatformService sys =
      (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(ntpService);
    sys.lease();

    setReadonly(sys.getIsServiceReadonly());
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BNtpPlatformServiceLinux ntpService = (BNtpPlatformServiceLinux)value;

    // If validation throws, none of the three setters run and the service keeps its values.
    doValidate(ntpService, cx);

    ntpService.setNtp(((BBoolean)ntpFe.saveValue()).getBoolean());
    ntpService.setLocalBackup(((BBoolean)localBackupFe.saveValue()).getBoolean());
    ntpService.setStatistics(((BBoolean)statsFe.saveValue()).getBoolean());

    return super.doSaveValue(value, cx);
  }

////////////////////////////////////////////////////////////////////////////////
// Read-only
////////////////////////////////////////////////////////////////////////////////
  
  @Override
  protected void doSetReadonly(boolean readonly)
  {
    // The base rows are switched first, then the three rows this class adds.
    super.doSetReadonly(readonly);
    ntpFe.setReadonly(readonly);
    localBackupFe.setReadonly(readonly);
    statsFe.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////////////////////

  public BNtpPlatformServiceLinux service()
  {
    // The cast fails with ClassCastException if the loaded value is not the Linux service.
    return (BNtpPlatformServiceLinux)getCurrentValue();
  }

////////////////////////////////////////////////////////////////////////////////
// Enabled Changed Action
////////////////////////////////////////////////////////////////////////////////

  public void doOnEnabledChanged(Context cx) throws Exception
  {
    // Rows are enabled only when the enabled checkbox is on and the editor is not readonly; a
    // readonly editor disables all four rows whatever the checkbox says.
    boolean enabled = ((BBoolean)enabledFe.saveValue()).getBoolean() && !isReadonly();

    // The local-backup editor is switched with the other rows, so it is disabled when NTP is
    // disabled.
    ntpFe.setEnabled(enabled);
    localBackupFe.setEnabled(enabled);
    statsFe.setEnabled(enabled);
    serversFe.setEnabled(enabled);
  }

////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////

  protected BBooleanFE ntpFe;
  protected BBooleanFE localBackupFe;
  protected BBooleanFE statsFe;
}
