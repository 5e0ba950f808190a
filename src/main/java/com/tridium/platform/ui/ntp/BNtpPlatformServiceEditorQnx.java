/*
 * Extends the base NTP editor for the Qnx service with a host-mode enum row and checkboxes for
 * ntp, sync at boot, local backup and statistics. Fields are read after super.doLoadValue, each
 * with its property's facets, and written onto the service before super.doSaveValue persists them
 * and offers a reboot. Host mode is editable only when remoteNiagaraVersion is 4.9 or later,
 * checked in both doSetReadonly and doOnEnabledChanged. Turning the enabled flag off, or a
 * read-only view, makes every added editor and the server list read-only.
 */
package com.tridium.platform.ui.ntp;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.posix.BNtpHostMode;
import com.tridium.platform.qnx.BNtpPlatformServiceQnx;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;

import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;
import javax.baja.util.Version;

/**
 * BNtpPlatformServiceEditorQnx
 * Property editor for BNtpPlatformServiceQnx.
 */
public class BNtpPlatformServiceEditorQnx
  extends BNtpPlatformServiceEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpPlatformServiceEditorQnx.class);

////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////

  public BNtpPlatformServiceEditorQnx()
  {
    this.autoRegisterForComponentEvents = false;

    // Host mode is the first row added, directly below the base class's enabled row.
    LabelUtil.addLabelWidgetPair(
      ledgerPane,
      LexiconText.make(TYPE, "NtpPlatformServicePosix.hostMode.label"),
      hostModeFe = new BFrozenEnumFE());
    linkTo(null, hostModeFe, BFrozenEnumFE.pluginModified, setModified);

    LabelUtil.addLabelWidgetPair(
      ledgerPane,
      LexiconText.make(TYPE, "NtpPlatformServicePosix.ntp.label"),
      ntpFe = new BBooleanFE());
    linkTo(null, ntpFe, BBooleanFE.pluginModified, setModified);

    // The sync-at-boot row sits between ntp and local backup in the ledger.
    LabelUtil.addLabelWidgetPair(
      ledgerPane,
      LexiconText.make(TYPE, "NtpPlatformService.syncAtBoot.label"),
      syncAtBootFe = new BBooleanFE());
    linkTo(null, syncAtBootFe, BBooleanFE.pluginModified, setModified);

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
    Context cx = contextIn == null ? new BasicContext() : contextIn;
    BNtpPlatformServiceQnx ntpService = (BNtpPlatformServiceQnx)value;

    // Leased and polled here as well as in super, so the getters below read current values.
    ntpService.lease(Integer.MAX_VALUE);
    ntpService.poll();

    // The base load fills the enabled and server editors and sets remoteNiagaraVersion before the
    // fields below are loaded.
    super.doLoadValue(value, cx);

    // Each editor gets a context that carries its property's facets layered on the resolved
    // context.
    BasicContext feContext = new BasicContext(cx, BNtpPlatformServiceQnx.ntp.getFacets());
    ntpFe.loadValue(BBoolean.make(ntpService.getNtp()), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceQnx.hostMode.getFacets());
    // The enum value is loaded as it is, without the BBoolean wrapping used for the checkboxes.
    hostModeFe.loadValue(ntpService.getHostMode(), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceQnx.syncAtBoot.getFacets());
    syncAtBootFe.loadValue(BBoolean.make(ntpService.getSyncAtBoot()), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceQnx.localBackup.getFacets());
    localBackupFe.loadValue(BBoolean.make(ntpService.getLocalBackup()), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceQnx.statistics.getFacets());
    statsFe.loadValue(BBoolean.make(ntpService.getStatistics()), feContext);

    BSystemPlatformService sys =
      (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(ntpService);
    sys.lease();

    // Reapplied after all editors are loaded; remoteNiagaraVersion is already set by
    // super.doLoadValue.
    setReadonly(sys.getIsServiceReadonly());
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BNtpPlatformServiceQnx ntpService = (BNtpPlatformServiceQnx)value;

    // Validation runs here first and again inside super.doSaveValue.
    doValidate(ntpService, cx);

    ntpService.setNtp(((BBoolean)ntpFe.saveValue()).getBoolean());
    // The enum editor's saved value is cast to BNtpHostMode and written even if host mode was
    // read-only, so an unchanged value is written back.
    ntpService.setHostMode((BNtpHostMode)hostModeFe.saveValue());
    ntpService.setSyncAtBoot(((BBoolean)syncAtBootFe.saveValue()).getBoolean());
    ntpService.setLocalBackup(((BBoolean)localBackupFe.saveValue()).getBoolean());
    ntpService.setStatistics(((BBoolean)statsFe.saveValue()).getBoolean());

    // Called after all five setters, so the persisted settings include them.
    return super.doSaveValue(value, cx);
  }

////////////////////////////////////////////////////////////////////////////////
// Read-only
////////////////////////////////////////////////////////////////////////////////

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    super.doSetReadonly(readonly);

    // if remote version does not support 'host mode', disable its editing
    boolean hostModeReadonly = ( readonly ) || ( remoteNiagaraVersion.compareTo(HOST_MODE_VERSION) < 0 );

    ntpFe.setReadonly(readonly);
    hostModeFe.setReadonly(hostModeReadonly);
    syncAtBootFe.setReadonly(readonly);
    localBackupFe.setReadonly(readonly);
    statsFe.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////////////////////

  public BNtpPlatformServiceQnx service()
  {
    return (BNtpPlatformServiceQnx)getCurrentValue();
  }

////////////////////////////////////////////////////////////////////////////////
// Enabled Changed Action
////////////////////////////////////////////////////////////////////////////////

  public void doOnEnabledChanged(Context cx) throws Exception
  {
    // True only when the enabled checkbox is set and the view is not read-only.
    boolean enabled = ((BBoolean)enabledFe.saveValue()).getBoolean() && !isReadonly();

    // if remote version supports 'host mode', enable its editing
    boolean hostModeEnabled =
      ( enabled ) && ( remoteNiagaraVersion.compareTo(HOST_MODE_VERSION) >= 0 );

    // These calls and doSetReadonly write the same read-only flags, so whichever runs last decides
    // the state.
    ntpFe.setReadonly(!enabled);
    hostModeFe.setReadonly(!hostModeEnabled);
    statsFe.setReadonly(!enabled);
    localBackupFe.setReadonly(!enabled);
    syncAtBootFe.setReadonly(!enabled);
    // The server list is made read-only here rather than disabled.
    serversFe.setReadonly(!enabled);
  }

////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////

  protected BBooleanFE ntpFe;
  protected BFrozenEnumFE hostModeFe;
  protected BBooleanFE syncAtBootFe;
  protected BBooleanFE localBackupFe;
  protected BBooleanFE statsFe;

  /**
   * Compared with remoteNiagaraVersion; for example 4.8 is below it and keeps host mode read-only,
   * while 4.9 and later allow editing.
   */
  private static final Version HOST_MODE_VERSION = new Version("4.9"); // first remote version supporting ntp host mode
}
