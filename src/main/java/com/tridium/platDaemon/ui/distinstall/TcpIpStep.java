/*
 * Builds a wizard page that shows the TCP/IP settings an incoming distribution will apply, and
 * records whether the user wants them applied. The constructor first merges two sets of settings
 * from the distribution's zip file into the distribution's host settings object. DHCP server
 * settings come from dhcpd.conf plus an adapter list, and link settings come from link.cfg. Each
 * merge runs only when the host session reports the matching servlet. The constructor then renders
 * host-level rows, optional link and STP rows, and one grid per adapter inside an indented,
 * scrollable pane. enter and exit move the checkbox state to and from the wizard model.
 */
package com.tridium.platDaemon.ui.distinstall;

import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.dhcpd.BDhcpdAdapterSettings;
import com.tridium.platform.tcpip.dhcpd.BDhcpdHostSettings;
import com.tridium.platform.tcpip.dhcpd.DhcpdUtil;
import com.tridium.platform.tcpip.link.BDaisyChainSettings;
import com.tridium.platform.tcpip.link.BLinkCfgHostSettings;
import com.tridium.platform.tcpip.link.BTcpIpLinkSettings;
import com.tridium.platform.tcpip.link.LinkCfgUtil;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;

import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * Presents a review page for TCP/IP settings in the platform
 * which will be set by the incoming distribution.
 *
 */
public class TcpIpStep
  extends DistInstallWizardStep
{
  /**
   * All loading and layout happen once, here. A failure while reading either section of the
   * distribution is logged, and only that section's merge is skipped; the page is still built.
   */
  public TcpIpStep(DistInstallWizardModel wizardModel)
  {
    super(wizardModel);

    // The DHCP server and link merges below write into this object, and the display code after
    // them reads from it, so the page shows the merged values.
    BTcpIpHostSettings hostSettings = wizardModel.getDistribution().getTcpIpChanges();

    // DHCP server handling runs only when the host advertises the "dhcpd" servlet.
    if (wizardModel.getSession().getHostProperties().supportsServlet("dhcpd"))
    {
      BDhcpdHostSettings dhcpdHostSettings = new BDhcpdHostSettings();

      File file = wizardModel.getDistribution().getLocalInstallableFile();
      // try-with-resources closes the zip even when parsing throws. Any exception, including
      // failure to open the file, lands in the catch below.
      try (ZipFile distFile = new ZipFile(file))
      {
        // Load existing config from host so DhcpdUtil can check for existing configuration
        DhcpdUtil.loadFromSession(dhcpdHostSettings, wizardModel.getSession());

        ZipEntry entry;

        boolean foundConfFile = false;
        Enumeration<? extends ZipEntry> entries;
        String[] enabledAdapters = null;

        // Find dhcpd settings in distribution and apply them
        entries = distFile.entries();
        // The scan stops as soon as both the conf file and the adapter list have been seen. If
        // either entry is absent, it reads to the end of the archive. Example: conf is entry 1 and
        // the list is entry 3, so the loop ends after entry 3.
        while (entries.hasMoreElements() && (!foundConfFile || enabledAdapters == null))
        {
          entry = entries.nextElement();

          // Entry names must match exactly, including the niagara_home prefix and forward slashes.
          if (entry.getName().equals("niagara_home/platform/dhcpd/dhcpd.conf"))
          {
            foundConfFile = true;
            DhcpdUtil.dhcpdConfToSettings(dhcpdHostSettings, distFile.getInputStream(entry));
          }
          else if (entry.getName().equals("niagara_home/platform/dhcpd/dhcpd_adapters_list"))
          {
            // Create string array from comma-separated list of adapter names, and convert
            // the OS name of each adapter to its adapter id
            enabledAdapters = TextUtil.split(FileUtil.readString(new InputStreamReader(distFile.getInputStream(entry))).trim(), ',');
            // Example: a file containing "eth0,eth1\n" is trimmed and split into two names, and
            // each OS name is replaced in place by its adapter id.
            for (int i = 0; i < enabledAdapters.length; ++i)
              enabledAdapters[i] = DhcpdUtil.adapterOsNameToId(enabledAdapters[i]);
          }
        }

        // If no dhcpd.conf was found, then don't apply any dhcpd settings
        if (foundConfFile == false)
        {
          // An adapter list without a dhcpd.conf is ignored, because null here makes the copy step
          // below do nothing.
          dhcpdHostSettings = null;
        }
        else
        {
          // Adjust the dhcpd settings to disable any adapters that are not getting enabled during the update
          SlotCursor<Property> slotCursor = dhcpdHostSettings.getDhcpdSubnets().loadSlots().getProperties();
          BDhcpdAdapterSettings dhcpdAdapterSettings;
          while (slotCursor.next())
          {
            dhcpdAdapterSettings = (BDhcpdAdapterSettings)slotCursor.get();
            dhcpdAdapterSettings.setIsDhcpdIpv4Supported(true);
            dhcpdAdapterSettings.setIsDhcpdIpv4Enabled(false);
          }

          // Then enable dhcpd on the adapters listed by the distribution
          if (enabledAdapters != null)
            for (String enabledAdapter : enabledAdapters)
            {
              // Adapter ids are escaped into valid slot names before lookup. A listed id with no
              // matching subnet slot is ignored.
              String propName = SlotPath.escape(enabledAdapter);
              dhcpdAdapterSettings = (BDhcpdAdapterSettings)dhcpdHostSettings.getDhcpdSubnets().get(propName);
              if (dhcpdAdapterSettings != null)
                dhcpdAdapterSettings.setIsDhcpdIpv4Enabled(true);
            }
        }
      }
      catch (Exception e)
      {
        wizardModel.getLogger().log(Level.SEVERE,
          "Failed to read DHCPD settings from distribution, skipping DHCPD handling",
          e);
        // On failure the settings are discarded so that partially parsed values are never copied.
        dhcpdHostSettings = null;
      }

      if (dhcpdHostSettings != null)
      {
        // Pushes the merged DHCP server settings onto the matching adapters of hostSettings; this
        // is what the per-adapter DHCP rows display later.
        DhcpdUtil.copyDhcpdSlotToAdapters(dhcpdHostSettings, hostSettings);
      }
    }

    // Link handling follows the same load, parse and copy pattern, gated on the "linkcfg" servlet.
    if (wizardModel.getSession().getHostProperties().supportsServlet("linkcfg"))
    {
      BLinkCfgHostSettings linkSettings = new BLinkCfgHostSettings();

      File file = wizardModel.getDistribution().getLocalInstallableFile();
      try (ZipFile distFile = new ZipFile(file))
      {
        // Load existing config from host so LinkCfgUtil can check for existing configuration
        LinkCfgUtil.loadFromSession(linkSettings, wizardModel.getSession());

        ZipEntry entry;

        boolean foundConfFile = false;
        Enumeration<? extends ZipEntry> entries;

        // Find link.cfg settings in distribution and apply them
        entries = distFile.entries();
        // Only one file matters here, so the scan stops at the first link.cfg entry.
        while (entries.hasMoreElements() && !foundConfFile)
        {
          entry = entries.nextElement();

          if (entry.getName().equals("niagara_home/platform/net/link.cfg"))
          {
            foundConfFile = true;
            LinkCfgUtil.linkCfgToSettings(linkSettings, distFile.getInputStream(entry));
          }
        }

        // If no link.cfg was found, then don't apply any link settings
        if (!foundConfFile)
        {
          // Null skips the copy, leaving hostSettings' link values untouched.
          linkSettings = null;
        }
      }
      catch (Exception e)
      {
        wizardModel.getLogger().log(Level.SEVERE,
          "Failed to read Link settings from distribution, skipping Link handling",
          e);
        linkSettings = null;
      }

      if (linkSettings != null)
      {
        // Writes the parsed link settings into hostSettings, where the link review below reads
        // them by slot name.
        LinkCfgUtil.copyLinkCfgSlotToHost(linkSettings, hostSettings);
      }
    }

    // Layout starts here: a header label, then an indented two-column grid of label and value
    // pairs for host-wide settings.
    BIndentPane indent = new BIndentPane();
    indent.add(LabelUtil.makeLabel(getLexiconText("DistInstaller.TcpIpStep.header"), true));
    indent.indent();
    BGridPane grid = new BGridPane(2);
    grid.setColumnGap(6);
    grid.setValign(BValign.top);
    grid.setHalign(BHalign.left);

    BTcpIpAdapterSettings adapter;
    // Scans the adapters and stops at the first one that supports IPv6. That single flag decides
    // whether host-level IPv6 rows are shown.
    boolean ipv6Supported = false;
    SlotCursor<Property> spc = hostSettings.getAdapters().getProperties();
    while (spc.next(BTcpIpAdapterSettings.class))
    {
      adapter = (BTcpIpAdapterSettings)spc.get();
      if (adapter.getIsIpv6Supported())
      {
        ipv6Supported = true;
        break;
      }
    }

    // nvl swaps null or blank values for a localized placeholder, so no value cell is left empty.
    LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpHostEditor.hostName"), new BLabel(nvl(hostSettings.getHostName())), false);
    if (ipv6Supported)
    {
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpHostEditor.niagaraUsesIpv6"), new BLabel(String.valueOf(hostSettings.getNiagaraUsesIpv6())), false);
    }
    // Domain, gateway and DNS are shown here only when settings are host-wide. Otherwise each
    // adapter grid shows its own copies further down.
    if (!hostSettings.getUsesAdapterLevelSettings())
    {
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpHostEditor.domain"), new BLabel(nvl(hostSettings.getDomain())), false);
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.gateway"), new BLabel(nvl(hostSettings.getDefaultGateway())), false);

      // DNS entries are joined with a trailing space after each. For example, hosts a and b give
      // "a b ". An empty list gives "", which nvl turns into the placeholder.
      StringBuilder dnsHosts = new StringBuilder();
      SlotCursor<Property> dnsList = hostSettings.getDnsHosts().getProperties();
      while (dnsList.next(BString.class))
      {
        dnsHosts.append(dnsList.get().toString());
        dnsHosts.append(" ");
      }
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.dnsHost"), new BLabel(nvl(dnsHosts.toString())), false);

      if (ipv6Supported)
      {
        LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.ipv6Gateway"), new BLabel(nvl(hostSettings.getIpv6DefaultGateway())), false);
        StringBuilder dns6Hosts = new StringBuilder();
        SlotCursor<Property> dns6List = hostSettings.getIpv6DnsHosts().getProperties();
        while (dns6List.next(BString.class))
        {
          dns6Hosts.append(dns6List.get().toString());
          dns6Hosts.append(" ");
        }
        LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.ipv6DnsHost"), new BLabel(nvl(dns6Hosts.toString())), false);
      }
    }

    // These slots are fetched by name; a missing slot yields null, and the null check below then
    // skips the whole link section.
    BTcpIpLinkSettings tcpIpLinkSettings = (BTcpIpLinkSettings)hostSettings.get("linkModeSettings");
    BVector linkModesSupported = (BVector)hostSettings.get("linkModesSupported");
    if (tcpIpLinkSettings != null && linkModesSupported != null)
    {
      // Skip the link review when the only supported mode is the first (ordinal 0) one and it is active
      boolean showLinkReview = true;
      // Example: if exactly one mode is supported and the active mode has ordinal 0, nothing is
      // shown. With two supported modes, the review appears even at ordinal 0.
      if (linkModesSupported.getPropertyCount() == 1 && tcpIpLinkSettings.getLinkMode().getOrdinal() == 0)
        showLinkReview = false;

      if (showLinkReview)
      {
        LabelUtil.addLabelWidgetPair(grid,
          LexiconText.make("platform", "TcpIpHostEditor.link.activeLinkMode"),
          new BLabel(tcpIpLinkSettings.getLinkMode().getDisplayTag(null)), false);

        // Prepare label widget pairs for Daisy Chain settings, if necessary
        if (tcpIpLinkSettings instanceof BDaisyChainSettings)
        {
          BDaisyChainSettings daisyChainSettings = (BDaisyChainSettings)tcpIpLinkSettings;
          // The STP enabled row appears only when STP is supported. The priority and timer rows
          // appear only when STP is also enabled.
          if (daisyChainSettings.getIsStpSupported())
          {
            LabelUtil.addLabelWidgetPair(grid,
              LexiconText.make("platform", "TcpIpHostEditor.link.daisychain.stpLabel"),
              new BLabel(String.valueOf(daisyChainSettings.getIsStpEnabled())), false);
            if (daisyChainSettings.getIsStpEnabled() == true)
            {
              LabelUtil.addLabelWidgetPair(grid,
                LexiconText.make("platform", "TcpIpHostEditor.link.daisychain.stpBridgePriority"),
                new BLabel(daisyChainSettings.getBridgePriority().getDisplayTag(null)), false);

              LabelUtil.addLabelWidgetPair(grid,
                LexiconText.make("platform", "TcpIpHostEditor.link.daisychain.stpPortPriority1"),
                new BLabel(daisyChainSettings.getPortPriority1().getDisplayTag(null)), false);

              LabelUtil.addLabelWidgetPair(grid,
                LexiconText.make("platform", "TcpIpHostEditor.link.daisychain.stpPortPriority2"),
                new BLabel(daisyChainSettings.getPortPriority2().getDisplayTag(null)), false);

              LabelUtil.addLabelWidgetPair(grid,
                LexiconText.make("platform", "TcpIpHostEditor.link.daisychain.stpHelloTime"),
                new BLabel(String.valueOf(daisyChainSettings.getHelloTime())), false);

              LabelUtil.addLabelWidgetPair(grid,
                LexiconText.make("platform", "TcpIpHostEditor.link.daisychain.stpForwardDelayTime"),
                new BLabel(String.valueOf(daisyChainSettings.getForwardDelayTime())), false);

              LabelUtil.addLabelWidgetPair(grid,
                LexiconText.make("platform", "TcpIpHostEditor.link.daisychain.stpMaxAgingTime"),
                new BLabel(String.valueOf(daisyChainSettings.getMaxAgingTime())), false);
            }
          }
        }
      }
    }

    // A caption with an empty widget heads the per-adapter grids that follow.
    LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpHostEditor.interfaceCategory"), new BNullWidget(), false);
    indent.indent();
    indent.add(grid);

    indent.indent();
    // firstPass keeps the spacer row out of the first adapter grid, so spacing appears only
    // between adapters.
    boolean firstPass = true;

    BDhcpdAdapterSettings dhcpdAdapterSettings;
    spc = hostSettings.getAdapters().getProperties();

    while (spc.next(BTcpIpAdapterSettings.class))
    {
      adapter = (BTcpIpAdapterSettings)spc.get();

      grid = new BGridPane(2);
      grid.setColumnGap(6);
      grid.setValign(BValign.top);
      grid.setHalign(BHalign.left);

      if (!firstPass)
      {
        // Two boxes fill both columns of one row, which forms a blank separator line.
        grid.add(null, new BBox(1, 1));
        grid.add(null, new BBox(1, 1));
      }
      firstPass = false;

      LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.interfaceId"), new BLabel(adapter.getAdapterId()), false);
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.interfaceDesc"), new BLabel(adapter.getDescription()), false);
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.macAddress"), new BLabel(adapter.getMediaAccessControlAddress()), false);

      LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.isAdapterEnabled"), new BLabel(String.valueOf(adapter.getIsAdapterEnabled())), false);
      // A disabled adapter shows only its id, description, MAC and enabled flag.
      if (adapter.getIsAdapterEnabled())
      {
        // Only show IPv4 settings on adapters that can use DHCP
        if (adapter.getCanUseDhcp())
        {
          LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.isDhcpEnabled"), new BLabel(String.valueOf(adapter.getIsDhcpEnabled())), false);

          if (!adapter.getIsDhcpEnabled())
          {
            LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.ipAddress"), new BLabel(nvl(adapter.getIpAddress())), false);
            LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.subnetMask"), new BLabel(nvl(adapter.getSubnetMask())), false);

            // This per-adapter domain, gateway and DNS block complements the host-wide branch
            // above; exactly one of the two is rendered, depending on the same flag.
            if (hostSettings.getUsesAdapterLevelSettings())
            {
              LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.domain"), new BLabel(nvl(adapter.getDomain())), false);
              LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.gateway"), new BLabel(nvl(adapter.getDefaultGateway())), false);

              StringBuilder dnsHosts = new StringBuilder();
              SlotCursor<Property> dnsList = adapter.getDnsHosts().getProperties();
              while (dnsList.next(BString.class))
              {
                dnsHosts.append(dnsList.get().toString());
                dnsHosts.append(" ");
              }
              LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.dnsHost"), new BLabel(nvl(dnsHosts.toString())), false);
            }
          }
        }

        // Only show IPv6 settings on adapters that support IPv6
        LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.isIpv6Supported"), new BLabel(String.valueOf(adapter.getIsIpv6Supported())), false);
        if (adapter.getIsIpv6Supported())
        {
          LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.isIpv6Enabled"), new BLabel(String.valueOf(adapter.getIsIpv6Enabled())), false);
          if (adapter.getIsIpv6Enabled())
          {
              LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.isIpv6DhcpEnabled"), new BLabel(String.valueOf(adapter.getIsIpv6DhcpEnabled())), false);

              if (!adapter.getIsIpv6DhcpEnabled())
              {
                LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.ipv6Address"), new BLabel(nvl(adapter.getIpv6Address())), false);
                // The prefix length is numeric, so String.valueOf never yields a blank string and
                // the number is always shown, even 0.
                LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.ipv6SubnetPrefixLength"), new BLabel(nvl(String.valueOf(adapter.getIpv6SubnetPrefixLength()))), false);

                if (hostSettings.getUsesAdapterLevelSettings())
                {
                  LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.ipv6Gateway"), new BLabel(nvl(adapter.getIpv6DefaultGateway())), false);

                  StringBuilder dns6Hosts = new StringBuilder();
                  SlotCursor<Property> dnsList = adapter.getIpv6DnsHosts().getProperties();
                  while (dnsList.next(BString.class))
                  {
                    dns6Hosts.append(dnsList.get().toString());
                    dns6Hosts.append(" ");
                  }
                  LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditor.ipv6DnsHost"), new BLabel(nvl(dns6Hosts.toString())), false);
                }
              }
          }
        }

        // Only show DHCP server settings if the adapter has them
        dhcpdAdapterSettings = (BDhcpdAdapterSettings)adapter.get("dhcpdAdapterSettings");
        if (dhcpdAdapterSettings != null)
        {
          LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditorDhcpd.isDhcpdEnabled"), new BLabel(String.valueOf(dhcpdAdapterSettings.getIsDhcpdIpv4Enabled())), false);
          // Lease times, subnet, netmask and address range are listed only when the DHCP server is
          // enabled on this adapter.
          if (dhcpdAdapterSettings.getIsDhcpdIpv4Enabled())
          {
            LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditorDhcpd.defaultLeaseTime.label"), new BLabel(String.valueOf(dhcpdAdapterSettings.getDefaultLeaseTime())), false);
            LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditorDhcpd.maxLeaseTime.label"), new BLabel(String.valueOf(dhcpdAdapterSettings.getMaxLeaseTime())), false);
            LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditorDhcpd.subnet.label"), new BLabel(dhcpdAdapterSettings.getSubnet()), false);
            LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditorDhcpd.netmask.label"), new BLabel(dhcpdAdapterSettings.getSubnetMask()), false);
            LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditorDhcpd.rangestart.label"), new BLabel(dhcpdAdapterSettings.getStartClientAddress()), false);
            LabelUtil.addLabelWidgetPair(grid, LexiconText.make("platform", "TcpIpAdapterEditorDhcpd.rangesize.label"), new BLabel(String.valueOf(dhcpdAdapterSettings.getRange())), false);
          }
        }
      }
      // Each adapter gets its own grid, added in the order the cursor returns the adapters.
      indent.add(grid);
    }
    indent.unindent();

    indent.unindent();
    // The checkbox is assigned inline. enter and exit both dereference this field, so it must be
    // created in the constructor.
    indent.add(updateTcpIpCheckBox = new BCheckBox(Lexicon.make("platDaemon").getText("DistInstaller.TcpIpStep.checkBox")));

    // The padded content sits in a scroll pane because the adapter list can be taller than the
    // wizard page.
    BScrollPane scroll = new BScrollPane(new BBorderPane(indent, 3, 3, 3, 3));
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    setContent(scroll);
  }

  /**
   * Returns the localized placeholder for null or whitespace-only input, and otherwise the
   * original string untrimmed. Example: "  " gives the placeholder, and " a " is returned as " a
   * ".
   */
  private String nvl(String s)
  {
    return (s == null || s.trim().length() == 0) ? Lexicon.make("platDaemon").getText("DistInstaller.TcpIpStep.empty") : s;
  }

  @Override
  public String getStepName()
  {
    // Fixed identifier that the wizard framework can use to refer to this step.
    return "TcpIpStep";
  }

  @Override
  public void enter()
  {
    // Re-reads the model's flag on each entry, so the checkbox reflects choices made earlier or
    // elsewhere in the wizard.
    updateTcpIpCheckBox.setSelected(getWizardModel().updateTcpIp());
  }

  @Override
  public boolean exit()
  {
    // Stores the user's choice in the model and returns true unconditionally, so leaving this step
    // never fails.
    getWizardModel().setUpdateTcpIp(updateTcpIpCheckBox.isSelected());
    return true;
  }

  /**
   * Created in the constructor and read or written only through enter and exit; it holds the
   * user's decision until exit saves it.
   */
  private BCheckBox updateTcpIpCheckBox;
}
