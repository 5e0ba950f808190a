/*
 * Lets the user edit the host's TCP/IP settings inside the commissioning wizard. The first enter()
 * loads a baseline from the daemon session into the model, merges in DHCP server and link settings
 * when the host supports those servlets, and keeps a working copy. The editor always gets a fresh
 * copy of a model value, so the model changes only when exit() saves and validates. On save, both
 * the edited and the original settings are serialized to XML and compared to decide whether a
 * TCP/IP update is needed. The undo command reloads the editor from the baseline.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.TcpUtil;
import com.tridium.platform.tcpip.dhcpd.BDhcpdHostSettings;
import com.tridium.platform.tcpip.dhcpd.DhcpdUtil;
import com.tridium.platform.tcpip.link.BLinkCfgHostSettings;
import com.tridium.platform.tcpip.link.LinkCfgUtil;
import com.tridium.platform.ui.tcpip.BTcpIpHostEditor;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.xml.XWriter;

/**
 * The wizard step whereby a user can edit the TCP/IP configuration for their host.
 *
 */
public class TcpIpStep
  extends CommissioningWizardStep
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public TcpIpStep(CommissioningWizardModel wizardModel)
  {
    super(wizardModel);

    BGridPane headers = new BGridPane(1);
    headers.setHalign(BHalign.left);
    headers.add(null, LabelUtil.makeLabel(getLexiconText("CommissioningWizard.tcpip.header"), false));

    // The editor field is assigned inside this expression; enter(), exit() and UndoChanges all use
    // it.
    BScrollPane scrollPane = new BScrollPane(new BBorderPane(editor = new BTcpIpHostEditor(), 5, 0, 0, 0));
    scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground());
    scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);

    BButtonPane buttons = new BButtonPane(
      new Command[]{new UndoChanges()});

    setContent(
      new BEdgePane(
        new BBorderPane(headers, 0, 0, 4, 0),
        new BBorderPane(buttons, 4, 0, 4, 0),
        null, null,
        scrollPane));

    editor.setReadonly(false);
  }

////////////////////////////////////////////////////////////////
// CommissioningWizardStep
////////////////////////////////////////////////////////////////

  public String getStepName()
  {
    return "tcpip";
  }

  public String getSectionName()
  {
    return "tcpip";
  }

  public void enter()
  {
    // Settings load only on the first visit. Later visits reuse the model's working copy, so edits
    // saved on an earlier exit survive going back and forward.
    if (wizardModel.tcpIpSettings == null)
    {
      try
      {
        wizardModel.originalTcpIpSettings = new BTcpIpHostSettings();

        // Get settings from the target host. These settings will be compared at
        // commit time with the ones we eventually push.
        TcpUtil.loadFromSession(wizardModel.originalTcpIpSettings, wizardModel.daemonSession);

        if (wizardModel.daemonSession.getHostProperties().supportsServlet("dhcpd"))
        {
          wizardModel.dhcpdHostSettings = new BDhcpdHostSettings();
          DhcpdUtil.loadFromSession(wizardModel.dhcpdHostSettings, wizardModel.daemonSession);
          DhcpdUtil.loadDhcpdConfFile(wizardModel.dhcpdHostSettings, wizardModel.daemonSession);
          // The DHCP server data is copied into the original settings before the working copy is
          // made, so the baseline and the working copy start out identical.
          DhcpdUtil.copyDhcpdSlotToAdapters(wizardModel.dhcpdHostSettings, wizardModel.originalTcpIpSettings);
        }

        if (wizardModel.daemonSession.getHostProperties().supportsServlet("linkcfg"))
        {
          wizardModel.linkCfgHostSettings = new BLinkCfgHostSettings();
          LinkCfgUtil.loadFromSession(wizardModel.linkCfgHostSettings, wizardModel.daemonSession);
          LinkCfgUtil.loadLinkCfgFile(wizardModel.linkCfgHostSettings, wizardModel.daemonSession);
          LinkCfgUtil.copyLinkCfgSlotToHost(wizardModel.linkCfgHostSettings, wizardModel.originalTcpIpSettings);
        }

        // Copy the settings for the ones we'll display and/or modify.
        // These settings will be pushed at commit time but only if they differ
        // from the ones we got from the session.
        wizardModel.tcpIpSettings = (BTcpIpHostSettings)wizardModel.originalTcpIpSettings.newCopy();
      }
      catch (RuntimeException re)
      {
        // Unchecked exceptions pass through unchanged, and only checked ones are wrapped.
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    // Passing a copy means editor changes don't reach the model until exit() saves them.
    editor.loadValue(wizardModel.tcpIpSettings.newCopy());
  }

  public boolean exit(int direction)
  {
    // Validation and saving happen only for direction 2. Any other direction returns true without
    // touching the model, so the next enter() shows the last saved settings and drops any unsaved
    // editor changes.
    if (direction == 2)
    {
      try
      {
        // save the dirty flag before releasing everything to "save".
        wizardModel.hostFileDirty = editor.isHostFileDirty();

        BTcpIpHostSettings hostSettings = (BTcpIpHostSettings)editor.saveValue();

        BHostProperties props = wizardModel.daemonSession.getHostProperties();

        // For example, a 16-character host name on a Windows host throws CannotSaveException and
        // the user stays on this step.
        if (props.getOsName().startsWith("win"))
        {
          // Windows host names are limited to 15 characters

          if (hostSettings.getHostName().length() > 15)
          {
            throw new CannotSaveException(Lexicon.make("platform").getText("TcpIpHostSettings.invalidHostName"));
          }
        }
        else if (props.getOsName().startsWith("qnx-jace") || props.getOsName().startsWith("tridium-qnx7"))
        {
          // Only one enabled DHCP adapter and one enabled auto IPv6 adapter
          // are allowed on these hosts.

          int dhcpCount = 0;
          // Only adapters that are enabled count. An adapter that has DHCP turned on but is
          // disabled adds nothing, so two DHCP adapters pass when one of them is disabled.
          int autoIpv6Count = 0;
          SlotCursor<Property> c = hostSettings.getAdapters().getProperties();

          while (c.next(BTcpIpAdapterSettings.class))
          {
            BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)c.get();
            if (adapter.getIsAdapterEnabled() && adapter.getIsDhcpEnabled()) dhcpCount++;

            // An adapter counts as auto IPv6 only when the adapter, IPv6 and IPv6 DHCP are all
            // enabled.
            if (adapter.getIsAdapterEnabled() && adapter.getIsIpv6Enabled() && adapter.getIsIpv6DhcpEnabled())
            {
              autoIpv6Count++;
            }
          }

          if (dhcpCount > 1)
          {
            throw new CannotSaveException(Lexicon.make("platform").getText("TcpIpHostSettings.multipleDhcpAdapters"));
          }

          if (autoIpv6Count > 1)
          {
            throw new CannotSaveException(Lexicon.make("platform").getText("TcpIpHostSettings.multipleAutoIPv6Adapters"));
          }
        }

        // The model is updated only after validation passes; a CannotSaveException above leaves
        // the previous working copy in place.
        wizardModel.tcpIpSettings = hostSettings;

        ByteBuffer buffer = new ByteBuffer();
        XWriter out = new XWriter(buffer.getOutputStream());
        TcpUtil.getHostSettingsXml(wizardModel.tcpIpSettings).write(out);
        out.flush();

        // Both XML strings are built the same way with the platform default charset, so equal
        // settings give equal strings.
        String newHostSettingsString = new String(buffer.getBytes(), 0, buffer.getLength());

        // A new buffer is needed so the original XML doesn't get appended to the bytes of the new
        // settings.
        buffer = new ByteBuffer();
        out = new XWriter(buffer.getOutputStream());
        TcpUtil.getHostSettingsXml(wizardModel.originalTcpIpSettings).write(out);
        out.flush();

        String originalHostSettingsString = new String(buffer.getBytes(), 0, buffer.getLength());

        // Only update if the serialized settings differ from the original
        // ones or the host file was changed.

        wizardModel.updateTcpIpSettings = !newHostSettingsString.equals(originalHostSettingsString) ||
                                     wizardModel.hostFileDirty;

        // DHCP server and link settings are refreshed from the edited host settings and always
        // flagged for update, with no comparison like the one used for TCP/IP.
        if (wizardModel.dhcpdHostSettings != null)
        {
          DhcpdUtil.copyDhcpdSlotFromAdapters(wizardModel.dhcpdHostSettings, wizardModel.tcpIpSettings);
          wizardModel.updateDhcpdSettings = true;
        }

        if (wizardModel.linkCfgHostSettings != null)
        {
          LinkCfgUtil.copyLinkCfgSlotFromHost(wizardModel.linkCfgHostSettings, wizardModel.tcpIpSettings);
          wizardModel.updateLinkSettings = true;
        }
      }
      catch (CannotSaveException cse)
      {
        // Silent exceptions show no dialog. setModified keeps the editor marked as changed, and
        // returning false keeps the wizard on this step.
        if (!cse.isSilent()) BDialog.error(wizardModel.owner, cse);
        editor.setModified();
        return false;
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }
    return true;
  }

  public int getMode()
  {
    return 3;
  }

  /**
   * skipTcp is the flag FirstStep.exit() sets from the TCP/IP checkbox.
   */
  public boolean isSkipped()
  {
    return wizardModel.skipTcp;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  private class UndoChanges
    extends Command
  {
    public UndoChanges()
    {
      super(wizardModel.owner, Lexicon.make("platDaemon"), "CommissioningWizard.tcpStep.revert");
    }

    public CommandArtifact doInvoke()
    {
      // Only the editor is reset. The model's working copy keeps its last saved value until exit()
      // saves again, and loading a copy keeps the baseline unchanged for later undos and
      // comparisons.
      editor.loadValue(wizardModel.originalTcpIpSettings.newCopy());
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BTcpIpHostEditor editor;

}
