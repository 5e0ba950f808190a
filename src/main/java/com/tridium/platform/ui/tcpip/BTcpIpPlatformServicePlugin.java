/*
 * Workbench view for the TCP/IP platform service, offered to users with write permission. Loading
 * polls the service, registers for its component events, leases and syncs its host settings into a
 * BTcpIpHostEditor, and builds a titled pane with refresh, save and, outside the web shell, audit
 * buttons. Saving proceeds only when the view is modified and the settings are not read-only. It
 * then records an audit of the old versus the new settings outside the web shell, saves the
 * platform properties and asks whether to reboot through the system platform service. Component
 * events from host or adapter settings are forwarded to the host editor.
 */
package com.tridium.platform.ui.tcpip;

import com.tridium.platform.BPlatform;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.BTcpIpPlatformService;
import com.tridium.platform.ui.util.AuditUtil;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.workbench.shell.BNiagaraWbWebShell;

import java.util.logging.Level;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

@NiagaraType(
 agent=@AgentOn(
   types="platform:TcpIpPlatformService",
   requiredPermissions="W"
 )
)
public class BTcpIpPlatformServicePlugin
        extends BWbComponentView
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
    /**
     * The Niagara Type for this component
     */
  public static final Type TYPE = Sys.loadType(BTcpIpPlatformServicePlugin.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BTcpIpPlatformServicePlugin()
  {
    // Event registration is done explicitly in doLoadValue for the loaded service.
    autoRegisterForComponentEvents = false;

    hostEditor = new BTcpIpHostEditor();
    scrollpane = new BScrollPane(new BBorderPane(hostEditor, 10.0, 10.0, 10.0, 10.0));

    // Any change in the host editor marks this view modified so save applies.
    linkTo(null, hostEditor, BTcpIpHostEditor.pluginModified, setModified);
  }

  protected void doLoadValue(BObject value, Context cx)
          throws Exception
  {
    BTcpIpPlatformService service = (BTcpIpPlatformService)value;
    // Polling first means the editor starts from the service's current values.
    service.poll();

    try
    {
      registerForComponentEvents(service, 4);
    }
    catch (Throwable t)
    {
      // A failure here is only logged, so the view still loads without live updates.
      BPlatform.log.log(Level.WARNING, "exception occurred registering for component events", t);
    }

    BTcpIpHostSettings hostSettings = service.getSettings();
    hostSettings.lease(4);
    // Syncing the component space after the lease brings the settings up to date before they are
    // loaded into the editor.
    hostSettings.getComponentSpace().sync();
    hostEditor.loadValue(hostSettings);

    BWbShell shell = getWbShell();
    if (shell != null)
    {
      BButtonPane buttons = new BButtonPane();
      buttons.add(shell.getRefreshCommand(), true, true);
      buttons.add(shell.getSaveCommand(), true, true);

      // The audit command is left out in the web shell, so auditCommand can stay null.
      if (!(shell instanceof BNiagaraWbWebShell))
      {
        buttons.add(auditCommand = new AuditUtil.ViewAuditCommand("ipchanges", this), true, true);
        auditCommand.setEnabled(!isReadonly() && auditCommand.auditFileExists());
      }

      setContent(new BTitlePane(getTypeDisplayName(cx),
              new BEdgePane(null,
                      new BBorderPane(buttons, 5.0, 0.0, 0.0, 0.0),
                      null, null,
                      new BBorderPane(scrollpane, BBorder.none, BInsets.DEFAULT))));

    }
    else
    {
      setContent(new BTitlePane(getTypeDisplayName(cx),
              new BBorderPane(scrollpane, BBorder.none, BInsets.DEFAULT)));
    }

    BSystemPlatformService sys = (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(service);
    sys.lease();
    // The view is read-only if the settings say so or if the view itself already is.
    boolean readonly = (service.getSettings().getIsReadonly() || isReadonly());
    if (isReadonly() == readonly)
    {
      // When the flag already matches, setting it again would not change it, so doSetReadonly is
      // called directly to push the state to the host editor and audit button.
      doSetReadonly(readonly);
    }
    else
    {
      setReadonly(readonly);
    }
  }

  protected BObject doSaveValue(BObject value, Context cx)
          throws Exception
  {
    // Unmodified views return the value untouched, with no audit, save or reboot prompt.
    if (!isModified())
    {
      return value;
    }


    BTcpIpPlatformService service = (BTcpIpPlatformService)value;
    if (service.getSettings().getIsReadonly())
    {
      return value;
    }


    // The copy is taken before the editor saves, so the audit has the prior settings to compare
    // against.
    BTcpIpHostSettings oldSettings = (BTcpIpHostSettings)service.getSettings().newCopy();
    BTcpIpHostSettings newSettings = (BTcpIpHostSettings)hostEditor.saveValue(cx);

    BWbShell shell = getWbShell();
    if (shell != null && !(shell instanceof BNiagaraWbWebShell))
    {
      AuditUtil.audit("ipchanges",
              ((BTcpIpPlatformService)value).getHost(),
              TYPE,
              oldSettings,
              newSettings);

    }

    // The system platform service is needed for the reboot below.
    BSystemPlatformService system = (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(service);
    system.poll();
    system.lease();

    // Only write out tcpip changes if the settings are not read-only
    if (!service.getSettings().getIsReadonly())
    {
      service.savePlatformServiceProperties();

      // 12 = yes/no buttons, 4 = yes
      if (4 == BDialog.confirm(
              this,
              getLexicon().getText("TcpIpPlatformServicePlugin.reboot.dlgTitle"),
              getLexicon().getText("TcpIpPlatformServicePlugin.reboot.dlgMessage"),
              12))
      {
        // The system reboots only if the user answers yes.
        system.reboot();
      }

      if (auditCommand != null)
      {
        // The audit button is refreshed because a save may have just created the audit file.
        auditCommand.setEnabled(!isReadonly() && auditCommand.auditFileExists());
      }

    }
    return value;
  }

  /**
   * The audit button is enabled only when the view is writable and an audit file exists.
   */
  protected void doSetReadonly(boolean readonly)
  {
    hostEditor.setReadonly(readonly);
    if (auditCommand != null)
    {
      auditCommand.setEnabled(!readonly && auditCommand.auditFileExists());
    }
  }

/////////////////////////////////////////////////////////////
// Component Events
//////////////////////////////////////////////////////////////

  public final void handleComponentEvent(BComponentEvent event)
  {
    // Events from host or adapter settings go to the host editor; all others take the default
    // handling.
    if ((event.getSourceComponent() instanceof BTcpIpHostSettings) ||
            (event.getSourceComponent() instanceof BTcpIpAdapterSettings))
    {
      hostEditor.handleComponentEvent(event);
    }
    else
    {
      super.handleComponentEvent(event);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private AuditUtil.ViewAuditCommand auditCommand;
  private BTcpIpHostEditor    hostEditor;
  private BScrollPane         scrollpane;

}
