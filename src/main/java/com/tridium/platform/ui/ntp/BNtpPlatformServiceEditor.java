/*
 * Abstract workbench view for editing an NTP platform service. It shows a titled pane with a
 * settings ledger that starts with the enabled flag, a time-server list editor and a button pane.
 * doLoadValue leases and polls the service and fills the editors. It then reads the read-only flag
 * and remote version from the system platform service and finally runs doOnEnabledChanged.
 * doSaveValue validates, writes the editors back, persists through the platform unless it is
 * read-only, and offers a reboot for non-Win32 services. Subclasses append rows to ledgerPane in
 * their constructors and extend load, save, read-only and enabled handling, calling super.
 */
package com.tridium.platform.ui.ntp;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.ntp.BNtpPlatformService;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.win32.BNtpPlatformServiceWin32;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BBooleanFE;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.LexiconText;
import javax.baja.util.Version;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BNtpPlatformServiceEditor
 * Forms part of the foundation for platform service property editors.
 */
public abstract class BNtpPlatformServiceEditor
  extends BWbComponentView
{
  /**
   * Invoking this action routes to doOnEnabledChanged; the constructor links the enabled editor's
   * modified event to it, so toggling the checkbox re-evaluates which editors are usable.
   */
  public void onEnabledChanged()      { invoke(onEnabledChanged, null, null); }
  public static final Action onEnabledChanged = newAction(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpPlatformServiceEditor.class);

////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////

  public BNtpPlatformServiceEditor()
  {
    // Turned off so the view does not register for component events by itself; the shown values
    // come from the explicit lease and poll in doLoadValue.
    this.autoRegisterForComponentEvents = false;

    // Two columns, so each row is a label and its editor; subclasses append their rows after the
    // enabled row added here.
    ledgerPane = new BGridPane(2);                    // create ledger pane for master properties
    ledgerPane.setHalign(BHalign.left);
    ledgerPane.setValign(BValign.top);
    ledgerPane.setColumnGap(10);
    ledgerPane.setRowGap(6);
    ledgerPane.setColorRows(true);                    // set to alternate color
    LabelUtil.addLabelWidgetPair(
      ledgerPane,
      LexiconText.make(TYPE, "NtpPlatformService.enabled.label"),
      enabledFe = new BBooleanFE());
    // The same modified event drives two links: this one marks the view modified, the next one
    // fires onEnabledChanged.
    linkTo(null, enabledFe, BWbFieldEditor.pluginModified, setModified);
    linkTo(null, enabledFe, BWbFieldEditor.pluginModified, onEnabledChanged);

    BGridPane serverGrid = new BGridPane(
      new BWidget[]{
        serversFe = new BNtpServerVectorFE()
      });
    linkTo(null, serversFe, BWbFieldEditor.pluginModified, setModified);
    serverGrid.setHalign(BHalign.left);
    serverGrid.setValign(BValign.top);

    BBorderPane ledgerBorder = new BBorderPane(ledgerPane);
    ledgerBorder.setBorder(BBorder.solid);
    ledgerBorder.setLabel(
      LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformService.settings.label"), true));
    ledgerBorder.setMargin(BInsets.make(0, 0, 6, 0));

    BBorderPane serversBorder = new BBorderPane(serverGrid);
    serversBorder.setBorder(BBorder.solid);
    serversBorder.setLabel(
      LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformService.timeServers.label"), true));

    // The ledger sits at the top edge and the server list fills the center, both inside one scroll
    // pane.
    BScrollPane scrollpane = new BScrollPane(
      new BBorderPane(
        new BEdgePane(
          ledgerBorder,
          null,
          null,
          null,
          serversBorder)));

    buttonPane = new BButtonPane();                       // create button pane

    // compose this pane with grid, button pane, and title
    setContent(
      new BTitlePane(
        getTypeDisplayName(null),
        new BEdgePane(
          null,
          new BBorderPane(buttonPane, 5, 5, 0, 5),
          null,
          null,
          new BBorderPane(scrollpane, BBorder.none, BInsets.DEFAULT))));
  }

////////////////////////////////////////////////////////////////////////////////
// Transacting
////////////////////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context contextIn) throws Exception
  {
    // A null context is replaced for the field editors, but doOnEnabledChanged at the end still
    // receives the caller's original contextIn.
    Context cx = contextIn == null ? new BasicContext() : contextIn;
    BNtpPlatformService ntpService = (BNtpPlatformService)value;

    // Leases the service to depth Integer.MAX_VALUE and polls it, so the getters below read
    // current values.
    ntpService.lease(Integer.MAX_VALUE);
    ntpService.poll();

    // Cleared before adding, so repeated loads do not stack duplicate workbench buttons.
    buttonPane.removeAll();
    buttonPane.addWorkbenchButtons(this);

    serversFe.readonlyInitialized = true;
    enabledFe.loadValue(
      BBoolean.make(
        ntpService.getEnabled()),
      cx);
    serversFe.loadValue(
      ntpService.getTimeServers(), // fetch time servers
      cx);

    // Resolved relative to the NTP service; its read-only flag and reported version decide which
    // editors can change.
    BSystemPlatformService sys =
      (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(ntpService);
    sys.lease();

    setReadonly(
      sys.getIsServiceReadonly());

    // An empty version string is treated as 3.0, which the subclasses' host-mode check compares
    // below 4.9, keeping host mode read-only.
    if (sys.getNiagaraVersion().equals(""))
    {
      // No version reported by the remote platform; assume version 3.0
      remoteNiagaraVersion = new Version("3.0");
    }
    else
    {
      remoteNiagaraVersion = new Version(sys.getNiagaraVersion());
    }
    // Runs last, so remoteNiagaraVersion and the read-only state are already set when subclasses
    // decide which editors are usable.
    doOnEnabledChanged(contextIn);
  }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BNtpPlatformService ntpService = (BNtpPlatformService)value;
    ntpService.lease(Integer.MAX_VALUE);

    // Validation comes before any setter, so an exception here leaves the service object
    // unchanged.
    doValidate(ntpService, cx);

    // Only the Win32 variant skips the reboot prompt after saving.
    boolean requiresReboot = !( ntpService instanceof BNtpPlatformServiceWin32 );

    ntpService.setEnabled(((BBoolean)enabledFe.saveValue()).getBoolean());

    serversFe.saveValue(cx);

    BSystemPlatformService system =
      (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(ntpService);
    // Polled before its read-only flag is read, so a change on the platform since load is seen.
    system.poll();
    system.lease();

    // On a read-only platform nothing is persisted and no reboot is offered, although the setters
    // above have already changed the local service object.
    if (!system.getIsServiceReadonly())
    {
      ntpService.savePlatformServiceProperties();         // persist platform settings
      if (requiresReboot)
      {
        // 12 = yes/no buttons, 4 = yes
        int reply =
          BDialog.confirm(this,
                          getLexicon().getText("NtpPlatformService.rebootPrompt.dlgTitle"),
                          getLexicon().getText("NtpPlatformService.rebootPrompt.dlgMessage"),
                          12);

        // Only the yes reply reboots; any other reply skips the reboot, and the settings stay
        // saved.
        if (reply == 4)
          system.reboot();
      }
    }
    // The same instance that was passed in is returned.
    return ntpService;
  }

  protected void doValidate(BNtpPlatformService ntpService, Context cx) throws Exception
  {
    // Only the time-server list is checked here; subclasses call this before setting their own
    // values.
    serversFe.doValidate(cx);
  }

////////////////////////////////////////////////////////////////////////////////
// Read-only
////////////////////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean readonly)
  {
    enabledFe.setReadonly(readonly);
    serversFe.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////////////////////
// onEnabledChanged Action
////////////////////////////////////////////////////////////////////////////////

  public void doOnEnabledChanged(Context cx) throws Exception
  {
  }

////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////

  protected BGridPane   ledgerPane;
  /**
   * Editor for the service's time-server list; its modified event marks the view modified.
   */
  protected BNtpServerVectorFE serversFe;
  protected BButtonPane buttonPane;
  protected BBooleanFE  enabledFe;
  /**
   * Version reported by the remote platform, reset on every load, and 3.0 when the platform
   * reports none.
   */
  protected Version remoteNiagaraVersion;
}
