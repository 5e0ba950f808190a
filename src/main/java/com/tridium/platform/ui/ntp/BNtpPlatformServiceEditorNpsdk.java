/*
 * Extends the base NTP editor for the Npsdk service with a host-mode enum row and checkboxes for
 * ntp, local backup and statistics. Fields are read after super.doLoadValue using each property's
 * facets, and written onto the service before super.doSaveValue persists them. Host mode stays
 * read-only unless the remote platform reports version 4.9 or later, checked against
 * remoteNiagaraVersion in both doSetReadonly and doOnEnabledChanged. When the enabled flag is off
 * or the view is read-only, the checkbox and host-mode editors become read-only and the server
 * list is disabled.
 */
package com.tridium.platform.ui.ntp;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.npsdk.BNtpPlatformServiceNpsdk;
import com.tridium.platform.posix.BNtpHostMode;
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
 * BNtpPlatformServiceEditorNpsdk
 * Property editor for BNtpPlatformServiceNpsdk.
 */
public class BNtpPlatformServiceEditorNpsdk
  extends BNtpPlatformServiceEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpPlatformServiceEditorNpsdk.class);

////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////

  public BNtpPlatformServiceEditorNpsdk()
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
    BNtpPlatformServiceNpsdk ntpService = (BNtpPlatformServiceNpsdk)value;

    // Leased and polled here as well as in super, so the getters below read current values.
    ntpService.lease(Integer.MAX_VALUE);
    ntpService.poll();

    // The base load sets remoteNiagaraVersion, which the host-mode checks in this class compare
    // against HOST_MODE_VERSION.
    super.doLoadValue(value, cx);

    BasicContext feContext = new BasicContext(cx, BNtpPlatformServiceNpsdk.ntp.getFacets());
    ntpFe.loadValue(BBoolean.make(ntpService.getNtp()), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceNpsdk.hostMode.getFacets());
    // The enum value is loaded as it is, without the BBoolean wrapping used for the checkboxes.
    hostModeFe.loadValue(ntpService.getHostMode(), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceNpsdk.localBackup.getFacets());
    localBackupFe.loadValue(BBoolean.make(ntpService.getLocalBackup()), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceNpsdk.statistics.getFacets());
    statsFe.loadValue(BBoolean.make(ntpService.getStatistics()), feContext);

    BSystemPlatformService sys =
      (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(ntpService);
    sys.lease();

    // Reapplied after all editors are loaded; by now super.doLoadValue has set
    // remoteNiagaraVersion.
    setReadonly(sys.getIsServiceReadonly());
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BNtpPlatformServiceNpsdk ntpService = (BNtpPlatformServiceNpsdk)value;

    // Validation runs here first and again inside super.doSaveValue.
    doValidate(ntpService, cx);

    ntpService.setNtp(((BBoolean)ntpFe.saveValue()).getBoolean());
    // The enum editor's saved value is cast to BNtpHostMode and written even when the editor was
    // read-only, so an unchanged value is written back.
    ntpService.setHostMode((BNtpHostMode)hostModeFe.saveValue());
    ntpService.setLocalBackup(((BBoolean)localBackupFe.saveValue()).getBoolean());
    ntpService.setStatistics(((BBoolean)statsFe.saveValue()).getBoolean());

    // Called after the setters above, so the persisted settings include them.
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
    statsFe.setReadonly(readonly);
    localBackupFe.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////////////////////

  public BNtpPlatformServiceNpsdk service()
  {
    return (BNtpPlatformServiceNpsdk)getCurrentValue();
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

    // These calls and doSetReadonly write the same read-only flags, so whichever runs last
    // decides; only the server list uses setEnabled instead.
    ntpFe.setReadonly(!enabled);
    hostModeFe.setReadonly(!hostModeEnabled);
    statsFe.setReadonly(!enabled);
    localBackupFe.setReadonly(!enabled);
    serversFe.setEnabled(enabled);
  }

////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////

  protected BBooleanFE ntpFe;
  protected BFrozenEnumFE hostModeFe;
  protected BBooleanFE statsFe;
  protected BBooleanFE localBackupFe;

  /**
   * Compared with remoteNiagaraVersion; for example 4.8 is below it and keeps host mode read-only,
   * while 4.9 and later allow editing.
   */
  private static final Version HOST_MODE_VERSION = new Version("4.9"); // first remote version supporting ntp host mode
}
