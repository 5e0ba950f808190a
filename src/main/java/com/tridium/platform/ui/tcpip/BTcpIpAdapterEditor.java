/*
 * Builds a Workbench form for one TCP/IP adapter's settings and writes the edited values back to
 * the component. doLoadValue creates a header row, an IPv4 tab, an IPv6 tab and an optional DHCP
 * server tab. While it does so it records capability and read-only flags in fields, and it sets a
 * widget field to null whenever that widget is not built. Every checkbox is linked to setModified
 * and to the setEnabledStates action, whose handler doSetEnabledStates recomputes which widgets
 * are editable from those flags and the current checkbox selections. doSaveValue validates the
 * widgets and then copies them into the adapter; saveError stops a save by showing a dialog and
 * throwing. processComponentEvent copies later property changes on the adapter back into the
 * matching widgets.
 */
package com.tridium.platform.ui.tcpip;

import com.tridium.nre.util.IPAddressUtil;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.dhcpd.BDhcpdAdapterSettings;
import com.tridium.platform.tcpip.dhcpd.DhcpdUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbView;

/**
 * The Workbench editor for a BTcpIpAdapterSettings component.
 */
@NiagaraType
@NiagaraAction(
  name = "setEnabledStates",
  flags = 4
)
public final class BTcpIpAdapterEditor
  extends BWbView
{

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the {@code setEnabledStates} action.
   */
  public static final Action setEnabledStates = newAction(4,null);

  /**
   * Invoke the {@code setEnabledStates} action.
   */
  public void setEnabledStates() { invoke(setEnabledStates,null,null); }

  public Type getType() { return TYPE; }
  /**
   * Registers the type with the Baja type system.
   */
  public static final Type TYPE = Sys.loadType(BTcpIpAdapterEditor.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * Builds the editor widgets from the given adapter settings.
   */
  protected final void doLoadValue(BObject value, Context cx)
  {
    // we're editing this can never be anything but this type so can
    // make a downcast
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)value;

    // Layout root: the generic rows go in the top region and the tabbed protocol panes go in the
    // center.
    BEdgePane mainPane = new BEdgePane();

    // Two-column grid. Each LabelUtil.addLabelWidgetPair call adds one label cell and one widget
    // cell, so labels and widgets stay paired row by row.
    BGridPane genericPane = new BGridPane(2);
    genericPane.setColumnAlign(BHalign.left);
    genericPane.setHalign(BHalign.left);
    genericPane.setValign(BValign.top);
    genericPane.setRowAlign(BValign.top);
    genericPane.setColumnGap(10.0);
    genericPane.setRowGap(6.0);
    genericPane.setColorRows(false);

    // Leases the host settings before reading their read-only flag on the next line, so the flag
    // is read from a loaded component.
    adapter.getHostSettings().lease();
    // True when either the adapter or its host is read-only. doSetEnabledStates then disables
    // every editable widget, and doSaveValue returns the value untouched.
    isAdapterReadonly = adapter.getIsAdapterReadonly() || adapter.getHostSettings().getIsReadonly();
    // Forced to false when read-only, so the adapter-enabled checkbox stays greyed out even if the
    // adapter itself allows disabling.
    canDisableAdapter = !isAdapterReadonly && adapter.getCanDisableAdapter();

    //Interface ID
    LabelUtil.addLabelWidgetPair(genericPane, LexiconText.make(TYPE, "TcpIpAdapterEditor.interfaceId"), interfaceIdLabel = new BLabel(adapter.getAdapterId()));
    //Interface Description
    LabelUtil.addLabelWidgetPair(genericPane, LexiconText.make(TYPE, "TcpIpAdapterEditor.interfaceDesc"), interfaceDescLabel = new BLabel(adapter.getDescription()));
    //MAC Address
    LabelUtil.addLabelWidgetPair(genericPane, LexiconText.make(TYPE, "TcpIpAdapterEditor.macAddress"), macAddressLabel = new BLabel(adapter.getMediaAccessControlAddress()));
    //Adapter Enabled
    LabelUtil.addLabelWidgetPair(genericPane, LexiconText.make(TYPE, "TcpIpAdapterEditor.isAdapterEnabled"), adapterEnabledCheckBox = new BCheckBox(getLexicon().getText("TcpIpAdapterEditor.adapterEnabled.value")));
    // The checkbox starts from the stored flag. The two links below make each click mark the view
    // modified and re-run the enabled-state logic, so dependent fields grey out at once.
    adapterEnabledCheckBox.setSelected(adapter.getIsAdapterEnabled());
    this.linkTo(null, adapterEnabledCheckBox, BCheckBox.actionPerformed, BWbPlugin.setModified);
    this.linkTo(null, adapterEnabledCheckBox, BCheckBox.actionPerformed, BTcpIpAdapterEditor.setEnabledStates);

    mainPane.setTop(genericPane);

    BTabbedPane protocolsPane = new BTabbedPane();

    BGridPane IPv4pane = new BGridPane(2);
    IPv4pane.setHalign(BHalign.left);
    IPv4pane.setValign(BValign.top);
    IPv4pane.setRowAlign(BValign.top);
    IPv4pane.setColumnGap(10.0);
    IPv4pane.setRowGap(6.0);
    IPv4pane.setColorRows(false);

    //DHCP Enabled
    canUseDhcp = adapter.getCanUseDhcp();
    // The DHCP client checkbox exists only if the adapter supports DHCP. Otherwise the field is
    // null, and the later null checks treat the address fields as always manual.
    if (canUseDhcp)
    {
      LabelUtil.addLabelWidgetPair(IPv4pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.isDhcpEnabled"), dhcpEnabledCheckBox = new BCheckBox(getLexicon().getText("TcpIpAdapterEditor.isDhcpEnabled.value")));
      dhcpEnabledCheckBox.setSelected(adapter.getIsDhcpEnabled());
      this.linkTo(null, dhcpEnabledCheckBox, BCheckBox.actionPerformed, BWbPlugin.setModified);
      this.linkTo(null, dhcpEnabledCheckBox, BCheckBox.actionPerformed, BTcpIpAdapterEditor.setEnabledStates);
    }
    else
    {
      // Cleared explicitly because the fields persist across loads, and a widget from an earlier
      // load must not be mistaken for one in the current form.
      dhcpEnabledCheckBox = null;
    }

    //Domain
    if (adapter.getUsesAdapterLevelSettings())
    {
      // Domain, gateway and DNS rows are built only for adapter-level settings. doSaveValue writes
      // these values under the same condition, so their widgets are non-null exactly when they are
      // saved.
      LabelUtil.addLabelWidgetPair(IPv4pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.domain"), domainTextField = new BTextField(adapter.getDomain(), 32));
      this.linkTo(null, domainTextField, BTextField.textModified, BWbPlugin.setModified);
    }
    else
    {
      domainTextField = null;
    }

    //IP Address
    LabelUtil.addLabelWidgetPair(IPv4pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipAddress"), ipAddressFE = new BIpHostFE());
    // The address string is wrapped in a BString because the field editor loads a BObject. The
    // same wrapping is used for every address editor below.
    ipAddressFE.loadValue(BString.make(adapter.getIpAddress()), cx);
    this.linkTo(null, ipAddressFE, BIpHostFE.pluginModified, BWbPlugin.setModified);

    //Gateway
    if (adapter.getUsesAdapterLevelSettings())
    {
      LabelUtil.addLabelWidgetPair(IPv4pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.gateway"), gatewayFE = new BIpHostFE());
      gatewayFE.loadValue(BString.make(adapter.getDefaultGateway()), cx);
      this.linkTo(null, gatewayFE, BIpHostFE.pluginModified, BWbPlugin.setModified);
    }
    else
    {
      gatewayFE = null;
    }

    //Subnet Mask
    LabelUtil.addLabelWidgetPair(IPv4pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.subnetMask"), subnetMaskFE = new BIpHostFE());
    subnetMaskFE.loadValue(BString.make(adapter.getSubnetMask()), cx);
    this.linkTo(null, subnetMaskFE, BIpHostFE.pluginModified, BWbPlugin.setModified);

    // The DHCP host and lease rows are plain labels for information only. processComponentEvent
    // refreshes them, and only when canUseDhcp is set, because otherwise they are null.
    if (canUseDhcp)
    {
      //DHCP Host
      LabelUtil.addLabelWidgetPair(IPv4pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.dhcpHost"), dhcpHostLabel = new BLabel(adapter.getDhcpHost().trim()));

      //DHCP Lease Granted
      LabelUtil.addLabelWidgetPair(IPv4pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.dhcpLeaseGranted"), dhcpLeaseGrantedLabel = new BLabel(adapter.getDhcpLeaseGranted()));

      //DHCP Lease Expires
      LabelUtil.addLabelWidgetPair(IPv4pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.dhcpLeaseExpires"), dhcpLeaseExpiresLabel = new BLabel(adapter.getDhcpLeaseExpires()));
    }
    else
    {
      dhcpHostLabel = null;
      dhcpLeaseGrantedLabel = null;
      dhcpLeaseExpiresLabel = null;
    }

    //DNS Hosts
    if (adapter.getUsesAdapterLevelSettings())
    {
      LabelUtil.addLabelWidgetPair(IPv4pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.dnsHost"), dnsHostEditor = new BIpHostVectorFE());
      // The maxHosts facet passes the adapter's DNS host limit to the vector editor through the
      // load context.
      BasicContext feContext = new BasicContext(cx, BFacets.make("maxHosts", BInteger.make(adapter.getMaxDnsHosts())));
      dnsHostEditor.loadValue(adapter.getDnsHosts(), feContext);
      this.linkTo(null, dnsHostEditor, BIpHostVectorFE.pluginModified, BWbPlugin.setModified);
    }
    else
    {
      dnsHostEditor = null;
    }

    // The IPv4 tab header shows an icon and bold text; the grid is wrapped in a border pane.
    protocolsPane.addPane(new BLabel(BImage.make(BIcon.std("connection.png")), LexiconText.make(TYPE, "TcpIpAdapterEditor.IPv4Settings").getText(cx), BOLD_TEXT_FONT), new BBorderPane(IPv4pane));

    BGridPane IPv6pane = new BGridPane(2);
    IPv6pane.setHalign(BHalign.left);
    IPv6pane.setValign(BValign.top);
    IPv6pane.setRowAlign(BValign.top);
    IPv6pane.setColumnGap(10.0);
    IPv6pane.setRowGap(6.0);
    IPv6pane.setColorRows(false);

    // Leases the host settings again before the IPv6 flags read getIsIPv6Readonly below.
    adapter.getHostSettings().lease();

    // Stored in a field because doSaveValue, doSetEnabledStates and processComponentEvent all
    // branch on it.
    isIpv6Supported = adapter.getIsIpv6Supported();
    //Check box selected
    boolean isIpv6Enabled = isIpv6Supported && adapter.getIsIpv6Enabled();

    //ipv6 enable and ipv6 autoconfig
    canDisableIpv6 = !isAdapterReadonly && adapter.getCanDisableIpv6();
    // Kept as a field so doSetEnabledStates can gate the IPv6 DHCP checkbox without the adapter.
    canUseIpv6Dhcp = adapter.getCanUseIpv6Dhcp();
    // IPv6 widgets are locked when the whole adapter is read-only or when only the host's IPv6
    // part is read-only.
    isIPv6Readonly = isAdapterReadonly || adapter.getHostSettings().getIsIPv6Readonly();

    //IS IPv6 Supported
    String supportText = isIpv6Supported ? getLexicon().getText("TcpIpAdapterEditor.isIpv6Supported.true"): getLexicon().getText("TcpIpAdapterEditor.isIpv6Supported.false");
    // The label shows lexicon text for true or false, chosen from the supported flag.
    LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.isIpv6Supported"), ipv6SupportedLabel = new BLabel(supportText));

    if (isIpv6Supported)
    {
      //Enable IPv6
      LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.isIpv6Enabled"), ipv6EnabledCheckBox = new BCheckBox(getLexicon().getText("TcpIpAdapterEditor.isIpv6Enabled.value")));
      // Inside this branch isIpv6Supported is already true, so the selection simply equals
      // isIpv6Enabled.
      ipv6EnabledCheckBox.setSelected(isIpv6Supported && isIpv6Enabled);
      this.linkTo(null, ipv6EnabledCheckBox, BCheckBox.actionPerformed, BWbPlugin.setModified);
      this.linkTo(null, ipv6EnabledCheckBox, BCheckBox.actionPerformed, BTcpIpAdapterEditor.setEnabledStates);
    }
    else
    {
      ipv6EnabledCheckBox = null;
    }

    // Reduces to supported and (enabled or disableable). For example, if IPv6 is supported,
    // currently disabled and canDisableIpv6 is false, no address rows are built, because
    // doSetEnabledStates would lock the IPv6 checkbox unchecked anyway.
    if ((isIpv6Supported && !isIpv6Enabled && canDisableIpv6) || (isIpv6Supported && isIpv6Enabled))
    {
      //Enable IPv6 DHCP
      if (canUseIpv6Dhcp)
      {
        LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.isIpv6DhcpEnabled"), ipv6DhcpEnabledCheckBox = new BCheckBox(getLexicon().getText("TcpIpAdapterEditor.isIpv6DhcpEnabled.value")));
        ipv6DhcpEnabledCheckBox.setSelected(adapter.getIsIpv6DhcpEnabled());
        this.linkTo(null, ipv6DhcpEnabledCheckBox, BCheckBox.actionPerformed, BWbPlugin.setModified);
        this.linkTo(null, ipv6DhcpEnabledCheckBox, BCheckBox.actionPerformed, BTcpIpAdapterEditor.setEnabledStates);
      }
      else
      {
        // Null here makes doSaveValue and doSetEnabledStates treat IPv6 addressing as always
        // manual.
        ipv6DhcpEnabledCheckBox = null;
      }

      //IPv6 address
      LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6Address"), ipv6AddressFE = new BIpHostFE(true));
      ipv6AddressFE.loadValue(BString.make(adapter.getIpv6Address()), cx);
      this.linkTo(null, ipv6AddressFE, BIpHostFE.pluginModified, BWbPlugin.setModified);

      //IPv6 Gateway
      if (adapter.getUsesAdapterLevelSettings())
      {
        // The IPv6 gateway follows the same adapter-level rule as the IPv4 gateway and DNS rows.
        LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6Gateway"), ipv6GatewayFE = new BIpHostFE(true));
        ipv6GatewayFE.loadValue(BString.make(adapter.getIpv6DefaultGateway()), cx);
        this.linkTo(null, ipv6GatewayFE, BIpHostFE.pluginModified, BWbPlugin.setModified);
      } else
      {
        ipv6GatewayFE = null;
      }

      //IPv6 Subnet Prefix Length
      LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6SubnetPrefixLength"), ipv6SubnetPrefixLengthFE = BWbFieldEditor.makeFor(BInteger.make(1), BTcpIpAdapterSettings.ipv6SubnetPrefixLength.getFacets()));
      BasicContext feContext = new BasicContext(cx, BTcpIpAdapterSettings.ipv6SubnetPrefixLength.getFacets());
      ipv6SubnetPrefixLengthFE.loadValue(BInteger.make(adapter.getIpv6SubnetPrefixLength()), feContext);
      this.linkTo(null, ipv6SubnetPrefixLengthFE, BWbPlugin.pluginModified, BWbPlugin.setModified);
    }
    else
    {
      // With the IPv6 section hidden, all three editors are null, and every later access to them
      // is guarded by the IPv6 checkbox or a null check.
      ipv6AddressFE = null;
      ipv6GatewayFE = null;
      ipv6SubnetPrefixLengthFE = null;
    }

    // Same condition as the address section above, so the DHCP info rows appear only when the
    // address rows do.
    if ((isIpv6Supported && !isIpv6Enabled && canDisableIpv6) || (isIpv6Supported && isIpv6Enabled))
    {
      if (canUseIpv6Dhcp)
      {
        // The lease rows are added only when the trimmed host is neither empty nor "n/a" in any
        // letter case. With no lease host, the IPv6 tab shows no lease information.
        if (!adapter.getIpv6DhcpHost().trim().equalsIgnoreCase("n/a") && !adapter.getIpv6DhcpHost().trim().isEmpty())
        {
          //IPv6 DHCP Host
          LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6DhcpHost"), ipv6DhcpHostLabel = new BLabel(adapter.getIpv6DhcpHost().trim()));

          //IPv6 DHCP Lease Granted
          LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6DhcpLeaseGranted"), ipv6DhcpLeaseGrantedLabel = new BLabel(adapter.getIpv6DhcpLeaseGranted()));

          //IPv6 DHCP Lease Expires
          LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6DhcpLeaseExpires"), ipv6DhcpLeaseExpiresLabel = new BLabel(adapter.getIpv6DhcpLeaseExpires()));
        }
      }
      else
      {
        // Without IPv6 DHCP support there is no lease information to show, so the labels are
        // cleared.
        ipv6DhcpHostLabel = null;
        ipv6DhcpLeaseGrantedLabel = null;
        ipv6DhcpLeaseExpiresLabel = null;
      }
    }
    else
    {
      ipv6DhcpHostLabel = null;
      ipv6DhcpLeaseGrantedLabel = null;
      ipv6DhcpLeaseExpiresLabel = null;
    }

    //IPv6 DNS Hosts
    if (adapter.getUsesAdapterLevelSettings())
    {
      // The IPv6 DNS editor needs both adapter-level settings and a visible IPv6 section.
      if ((isIpv6Supported && !isIpv6Enabled && canDisableIpv6) || (isIpv6Supported && isIpv6Enabled))
      {
        LabelUtil.addLabelWidgetPair(IPv6pane, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6DnsHost"), ipv6DnsHostEditor = new BIpHostVectorFE(true));
        // Hosts are loaded only when the adapter currently has IPv6 enabled. Otherwise the editor
        // starts empty, yet it is still linked so that entries typed after enabling IPv6 mark the
        // view modified.
        if (adapter.getIsIpv6Enabled())
        {
          BasicContext feContext = new BasicContext(cx, BFacets.make("maxHosts", BInteger.make(adapter.getMaxDnsHosts())));
          ipv6DnsHostEditor.loadValue(adapter.getIpv6DnsHosts(), feContext);
        }
        this.linkTo(null, ipv6DnsHostEditor, BIpHostVectorFE.pluginModified, BWbPlugin.setModified);
      }
      else
      {
        ipv6DnsHostEditor = null;
      }
    }
    else
    {
      ipv6DnsHostEditor = null;
    }


    // The IPv6 tab header uses a different icon from the IPv4 tab.
    protocolsPane.addPane(new BLabel(BImage.make(BIcon.std("connections.png")), LexiconText.make(TYPE, "TcpIpAdapterEditor.IPv6Settings").getText(cx), BOLD_TEXT_FONT), new BBorderPane(IPv6pane));

    //DHCPD settings
    BDhcpdAdapterSettings dhcpdAdapterSettings = (BDhcpdAdapterSettings)adapter.get("dhcpdAdapterSettings");
    // The DHCP server tab appears only when the adapter has a child slot named
    // dhcpdAdapterSettings; get by name yields null when there is no such slot.
    if (dhcpdAdapterSettings != null)
    {
      BGridPane dhcpdSettingsPane = new BGridPane(2);
      dhcpdSettingsPane.setHalign(BHalign.left);
      dhcpdSettingsPane.setValign(BValign.top);
      dhcpdSettingsPane.setRowAlign(BValign.top);
      dhcpdSettingsPane.setColumnGap(10.0);
      dhcpdSettingsPane.setRowGap(6.0);
      dhcpdSettingsPane.setColorRows(false);

      // Builds the server rows and sets the dhcpd fields that doSetDhcpdEnabledStates and
      // doSaveValueDhcpd rely on.
      dhcpdLoadValue(dhcpdSettingsPane, dhcpdAdapterSettings, cx);
      protocolsPane.addPane(new BLabel(LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.label").getText(cx), BOLD_TEXT_FONT), new BBorderPane(dhcpdSettingsPane));
    }

    // Wraps the tabs in a border-less pane that has only a top margin of 8, which spaces them
    // below the generic rows.
    BBorderPane spacer = new BBorderPane(protocolsPane);
    spacer.setBorder(BBorder.none);
    spacer.setMargin(BInsets.make(8, 0, 0, 0));
    spacer.setPadding(BInsets.make(0));

    mainPane.setCenter(spacer);

    // The effective read-only state combines the view's own flag with the adapter and host flags.
    boolean readonly = isReadonly() || isAdapterReadonly || adapter.getHostSettings().getIsReadonly();
    // When the view flag already matches, doSetReadonly is called directly so that
    // doSetEnabledStates still runs over the widgets just built. Otherwise setReadonly is used to
    // change the view's own flag.
    if (isReadonly() == readonly){
      doSetReadonly(readonly);
    }
    else{
      setReadonly(readonly);
    }

    // The content is set last, once every widget exists and has its enabled state.
    setContent(mainPane);
  }


////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Writes the edited values back to the adapter settings. An
   * unsuccessful save throws a CannotSaveException.
   */
  protected final BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // An unmodified view skips validation entirely and hands back the same object.
    if (!isModified())
    {
      return value;
    }

    // A read-only adapter skips every setter, including the DHCP server settings.
    if (isAdapterReadonly)
    {
      return value;
    }

    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)value;

    // Read even when the adapter cannot be disabled, because it decides below whether anything
    // else is validated or written. When it is cleared, every other stored setting keeps its
    // value.
    boolean adapterEnabled = adapterEnabledCheckBox.isSelected();

    // The enabled flag is written before any validation, so it is already applied if a later check
    // stops the save.
    if (canDisableAdapter)
    {
      adapter.setIsAdapterEnabled(adapterEnabledCheckBox.isSelected());
    }

    if (adapterEnabled)
    {
      // Both values are read up front. Each saveError call throws, so the first failed check ends
      // the save and the setters further down never run.
      BString ipAddress = (BString)ipAddressFE.saveValue(cx);
      BString subnetMask = (BString)subnetMaskFE.saveValue(cx);
      // With a DHCP checkbox, the manual IPv4 fields are checked only while DHCP is cleared.
      // Without one, the adapter is always manual, so the same three checks always run.
      if (dhcpEnabledCheckBox != null)
      {
        if (!dhcpEnabledCheckBox.isSelected())
        {
          if (ipAddress.toString().trim().length() == 0)
          {
            saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullIpAddress");
          }

          if (subnetMask.toString().trim().length() == 0)
          {
            saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullSubnetMask");
          }

          // An empty mask is already stopped by the check above, so this format check only sees
          // non-blank text.
          if (!IPAddressUtil.isIpv4SubnetMask(subnetMask.getString().trim()))
          {
            saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.invalidSubnetMaskValue");
          }
        }
      }
      else
      {
        if (ipAddress.toString().trim().length() == 0)
        {
          saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullIpAddress");
        }

        if (subnetMask.toString().trim().length() == 0)
        {
          saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullSubnetMask");
        }

        if (!IPAddressUtil.isIpv4SubnetMask(subnetMask.getString().trim()))
        {
          saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.invalidSubnetMaskValue");
        }
      }

      // IPv6 fields are validated only when the IPv6 checkbox exists and is selected. The address
      // and prefix editors are non-null in that case because both are built in the same section.
      if (isIpv6Supported)
      {
        if (ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected())
        {
          BString ipv6Address = (BString)ipv6AddressFE.saveValue(cx);
          BInteger ipv6SubnetPrefix = (BInteger)ipv6SubnetPrefixLengthFE.saveValue(cx);
          // Same split as IPv4: with IPv6 DHCP available, blank fields are allowed while it is
          // selected.
          if (ipv6DhcpEnabledCheckBox != null)
          {
            if (!ipv6DhcpEnabledCheckBox.isSelected())
            {
              if (ipv6Address.toString().trim().length() == 0)
              {
                saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullIpv6Address");
              }

              if (ipv6SubnetPrefix.toString().trim().length() == 0)
              {
                saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullIpv6SubnetPrefixLength");
              }
            }
          }
          else
          {
            if (ipv6Address.toString().trim().length() == 0)
            {
              saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullIpv6Address");
            }

            if (ipv6SubnetPrefix.toString().trim().length() == 0)
            {
              saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullIpv6SubnetPrefixLength");
            }
          }
        }
      }

      // Gateway, domain and DNS widgets exist only under this same condition in doLoadValue.
      if (adapter.getUsesAdapterLevelSettings())
      {
        BString gateway = (BString)gatewayFE.saveValue(cx);
        // A blank gateway is rejected only for manual addressing. With DHCP selected, an empty
        // gateway is accepted and stored.
        if (dhcpEnabledCheckBox != null)
        {
          if (!dhcpEnabledCheckBox.isSelected())
          {
            if (gateway.toString().trim().length() == 0)
            {
              saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullGateway");
            }
          }
        }
        else
        {
          if (gateway.toString().trim().length() == 0)
          {
            saveError(adapter.getAdapterId(), "TcpIpAdapterEditor.nullGateway");
          }
        }

        // The gateway editor is read again here and the value is trimmed before storing. Domain
        // and DNS hosts follow, all under the adapter-level condition.
        adapter.setDefaultGateway(gatewayFE.saveValue(cx).toString().trim());
        adapter.setDomain(domainTextField.getText().trim());
        adapter.setDnsHosts((BVector)dnsHostEditor.saveValue(cx));
        if (isIpv6Supported)
        {
          // IPv6 gateway and DNS are stored only while IPv6 is selected, since both editors exist
          // only when the IPv6 section was built.
          if (ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected())
          {
            adapter.setIpv6DefaultGateway(ipv6GatewayFE.saveValue(cx).toString().trim());
            adapter.setIpv6DnsHosts((BVector)ipv6DnsHostEditor.saveValue(cx));
          }
        }
      }

      // This asks the adapter live rather than using the canUseDhcp field captured at load. A
      // false answer forces DHCP off.
      if (adapter.getCanUseDhcp())
      {
        adapter.setIsDhcpEnabled(dhcpEnabledCheckBox.isSelected());
      }
      else
      {
        adapter.setIsDhcpEnabled(false);
      }

      if (isIpv6Supported)
      {
        if (ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected())
        {
          // The IPv6 DHCP flag is written only while IPv6 is selected; otherwise the stored flag
          // is left as it was.
          if (adapter.getCanUseIpv6Dhcp())
          {
            adapter.setIsIpv6DhcpEnabled(ipv6DhcpEnabledCheckBox.isSelected());
          }
          else
          {
            adapter.setIsIpv6DhcpEnabled(false);
          }
        }
      }

      // The IPv4 address and mask are stored only for manual addressing. With DHCP selected, the
      // previously stored values stay in place.
      if (dhcpEnabledCheckBox != null)
      {
        if (!dhcpEnabledCheckBox.isSelected())
        {
          adapter.setIpAddress(ipAddressFE.saveValue(cx).toString().trim());
          adapter.setSubnetMask(subnetMaskFE.saveValue(cx).toString().trim());
        }
      }
      else
      {
        adapter.setIpAddress(ipAddressFE.saveValue(cx).toString().trim());
        adapter.setSubnetMask(subnetMaskFE.saveValue(cx).toString().trim());
      }

      if (isIpv6Supported)
      {
        // The IPv6 enabled flag is written only if the adapter allows changing it. A missing
        // checkbox stores false.
        if (adapter.getCanDisableIpv6())
        {
          adapter.setIsIpv6Enabled(ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected());
        }

        // The IPv6 address and prefix are only written while IPv6 DHCP is cleared or unsupported,
        // matching the validation above.
        if (ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected() && (ipv6DhcpEnabledCheckBox == null || !ipv6DhcpEnabledCheckBox.isSelected()))
        {
          adapter.setIpv6Address(ipv6AddressFE.saveValue(cx).toString().trim());
          // Any failure in the cast or the setter is turned into the invalid-prefix dialog and a
          // stopped save. The adapter ID is read through getAdapter, which is the view's current
          // value.
          try
          {
            adapter.setIpv6SubnetPrefixLength(((BInteger)ipv6SubnetPrefixLengthFE.saveValue(cx)).getInt());
          }
          catch (Exception e)
          {
            saveError(getAdapter().getAdapterId(), "TcpIpAdapterEditor.invalidIpv6SubnetPrefixLength");
          }
        }
      }


      // DHCP server settings are saved only for an enabled adapter that has the child slot.
      // doSaveValueDhcpd repeats its own guards.
      BDhcpdAdapterSettings dhcpdSetting = (BDhcpdAdapterSettings)adapter.get("dhcpdAdapterSettings");

      if (dhcpdSetting != null)
      {
        doSaveValueDhcpd(adapter, cx);
      }
    }


    // The same adapter instance is returned, changed in place by the setters above.
    return adapter;
  }

  /**
   * Shows an error dialog titled from the lexicon, with the message "Interface ID  <id>: "
   * followed by the lexicon text for messageTag. It then throws a CannotSaveException marked
   * silent. It never returns normally, so each call site ends the save at that point.
   */
  protected void saveError(String interfaceId, String messageTag)
    throws CannotSaveException
  {
    BDialog.error(this, getLexicon().getText("TcpIpAdapterEditor.invalidDataTitle"), "Interface ID  " + interfaceId + ": " + getLexicon().getText(messageTag));

    CannotSaveException cse = new CannotSaveException();
    cse.setSilent(true);
    throw cse;
  }

  /**
   * Casts the view's current value, which is the adapter loaded by doLoadValue.
   */
  public BTcpIpAdapterSettings getAdapter()
  {
    return (BTcpIpAdapterSettings)this.getCurrentValue();
  }

  /**
   * The adapter checkbox is always built by doLoadValue, so there is no null check, and this is
   * meaningful only after a load.
   */
  public boolean isAdapterEnabledSelected()
  {
    return adapterEnabledCheckBox.isSelected();
  }

  /**
   * False when IPv6 is unsupported, because the checkbox is then never built.
   */
  public boolean isIpv6EnabledSelected()
  {
    return (ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected());
  }

  /**
   * False when the adapter cannot use DHCP and the checkbox is null.
   */
  public boolean isDhcpEnabledSelected()
  {
    return (dhcpEnabledCheckBox != null && dhcpEnabledCheckBox.isSelected());
  }

  /**
   * Reports the IPv6 DHCP checkbox, and returns false when that checkbox was not built.
   */
  public boolean isIpv6AutoconfigurationSelected()
  {
    return (ipv6DhcpEnabledCheckBox != null && ipv6DhcpEnabledCheckBox.isSelected());
  }

  /**
   * Ignores the argument and recomputes everything from isReadonly() and the stored flags, so the
   * view flag must already hold the wanted value.
   */
  protected void doSetReadonly(boolean readonly)
  {
    this.doSetEnabledStates();
  }

  /**
   * Handler for the setEnabledStates action that the checkboxes fire. It recomputes, for every
   * widget that was built, whether it is editable. It does this from the adapter checkbox, the
   * DHCP and IPv6 selections, the view and adapter read-only flags and the capability flags
   * captured at load, and it finishes with the DHCP server widgets.
   */
  public final void doSetEnabledStates()
  {
    // The adapter checkbox depends only on write access and on whether the adapter can be
    // disabled, never on its own selection.
    boolean enabled = !isReadonly() && !isAdapterReadonly && canDisableAdapter;
    adapterEnabledCheckBox.setEnabled(enabled);

    if (ipv6EnabledCheckBox != null)
    {
      // Needs the adapter selected. The same terms are evaluated again in the IPv6 block below,
      // which gives the same result.
      enabled = adapterEnabledCheckBox.isSelected() && isIpv6Supported && !isReadonly() && !isAdapterReadonly && canDisableIpv6 && !isIPv6Readonly;
      ipv6EnabledCheckBox.setEnabled(enabled);
    }

    if (dhcpEnabledCheckBox != null)
    {
      enabled = adapterEnabledCheckBox.isSelected() && !isReadonly() && !isAdapterReadonly && canUseDhcp;
      // The DHCP client checkbox is locked while the DHCP server checkbox is selected. For
      // example, checking the server box greys out the client box until it is cleared again.
      enabled = enabled && (!isDhcpdEnabledSelected() || dhcpdEnabledCheckBox == null);
      dhcpEnabledCheckBox.setEnabled(enabled);
    }


    if (ipAddressFE != null)
    {
      // Manual IPv4 fields are editable only when DHCP is absent or cleared, the adapter box is
      // checked and nothing is read-only. For example, checking DHCP makes the address, mask,
      // gateway, DNS and domain fields read-only. The same expression is used for each of them.
      enabled = ((dhcpEnabledCheckBox != null && !dhcpEnabledCheckBox.isSelected()) || dhcpEnabledCheckBox == null) && adapterEnabledCheckBox.isSelected() && !isReadonly() && !isAdapterReadonly;
      ipAddressFE.setEnabled(enabled);
      ipAddressFE.setReadonly(!enabled);
    }

    if (subnetMaskFE != null)
    {
      enabled = ((dhcpEnabledCheckBox != null && !dhcpEnabledCheckBox.isSelected()) || dhcpEnabledCheckBox == null) && adapterEnabledCheckBox.isSelected() && !isReadonly() && !isAdapterReadonly;
      subnetMaskFE.setEnabled(enabled);
      subnetMaskFE.setReadonly(!enabled);
    }

    if (gatewayFE != null)
    {
      enabled = ((dhcpEnabledCheckBox != null && !dhcpEnabledCheckBox.isSelected()) || dhcpEnabledCheckBox == null) && adapterEnabledCheckBox.isSelected() && !isReadonly() && !isAdapterReadonly;
      gatewayFE.setEnabled(enabled);
      gatewayFE.setReadonly(!enabled);
    }

    if (dnsHostEditor != null)
    {
      enabled = ((dhcpEnabledCheckBox != null && !dhcpEnabledCheckBox.isSelected()) || dhcpEnabledCheckBox == null) && adapterEnabledCheckBox.isSelected() && !isReadonly() && !isAdapterReadonly;
      dnsHostEditor.setEnabled(enabled);
      dnsHostEditor.setReadonly(!enabled);
    }

    if (domainTextField != null)
    {
      enabled = ((dhcpEnabledCheckBox != null && !dhcpEnabledCheckBox.isSelected()) || dhcpEnabledCheckBox == null) && adapterEnabledCheckBox.isSelected() && !isReadonly() && !isAdapterReadonly;
      // A text field has no plugin read-only flag, so setEditable is used alongside setEnabled.
      domainTextField.setEditable(enabled);
      domainTextField.setEnabled(enabled);
    }

    if (isIpv6Supported)
    {
      if (ipv6EnabledCheckBox != null)
      {
        enabled =  adapterEnabledCheckBox.isSelected() && !isReadonly() && !isIPv6Readonly && !isAdapterReadonly && canDisableIpv6;
        ipv6EnabledCheckBox.setEnabled(enabled);
      }

      if (ipv6DhcpEnabledCheckBox != null)
      {
        // The IPv6 DHCP checkbox also needs the IPv6 checkbox selected, and it honours the
        // IPv6-only read-only flag.
        enabled =  adapterEnabledCheckBox.isSelected() && ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected() && canUseIpv6Dhcp && !isReadonly() && !isIPv6Readonly && !isAdapterReadonly;
        ipv6DhcpEnabledCheckBox.setEnabled(enabled);
      }

      if (ipv6DnsHostEditor != null)
      {
        // IPv6 DNS and gateway depend only on IPv6 being selected, not on IPv6 DHCP, unlike the
        // address and prefix fields below.
        enabled = adapterEnabledCheckBox.isSelected() && ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected() && !isReadonly() && !isIPv6Readonly && !isAdapterReadonly;
        ipv6DnsHostEditor.setEnabled(enabled);
        ipv6DnsHostEditor.setReadonly(!enabled);
      }

      if (ipv6AddressFE != null)
      {
        // The IPv6 address and prefix follow the IPv4 rule: they are editable only when IPv6 DHCP
        // is absent or cleared.
        enabled = ((ipv6DhcpEnabledCheckBox != null && !ipv6DhcpEnabledCheckBox.isSelected()) || ipv6DhcpEnabledCheckBox == null) && adapterEnabledCheckBox.isSelected() && ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected() && !isReadonly() && !isIPv6Readonly && !isAdapterReadonly;
        ipv6AddressFE.setEnabled(enabled);
        ipv6AddressFE.setReadonly(!enabled);
      }

      if (ipv6SubnetPrefixLengthFE != null)
      {
        enabled = ((ipv6DhcpEnabledCheckBox != null && !ipv6DhcpEnabledCheckBox.isSelected()) || ipv6DhcpEnabledCheckBox == null) && adapterEnabledCheckBox.isSelected() && ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected() && !isReadonly() && !isIPv6Readonly && !isAdapterReadonly;
        ipv6SubnetPrefixLengthFE.setEnabled(enabled);
        ipv6SubnetPrefixLengthFE.setReadonly(!enabled);
      }

      if (ipv6GatewayFE != null)
      {
        enabled = adapterEnabledCheckBox.isSelected() && ipv6EnabledCheckBox != null && ipv6EnabledCheckBox.isSelected() && !isReadonly() && !isIPv6Readonly && !isAdapterReadonly;
        ipv6GatewayFE.setEnabled(enabled);
        ipv6GatewayFE.setReadonly(!enabled);
      }
    }

    // Runs last so that it sees the final state of the adapter checkbox.
    this.doSetDhcpdEnabledStates();
  }

  /**
   * Adds the DHCP server rows to the given pane and records the server's read-only and support
   * flags. The field editors are all set to null first, so if the server is unsupported none from
   * an earlier load remain, and the later null checks skip them.
   */
  private void dhcpdLoadValue(BGridPane dhcpdPane, BDhcpdAdapterSettings dhcpdAdapterSettings, Context cx)
  {
    // Read before any widget is built; doSetDhcpdEnabledStates and doSaveValueDhcpd both check it.
    dhcpdSettingsReadonly = dhcpdAdapterSettings.getIsReadOnly();

    dhcpdLeaseTimeFieldFE = null;
    dhcpdMaxLeaseTimeFieldFE = null;
    dhcpdSubnetFieldFE = null;
    dhcpdNetmaskFieldFE = null;
    dhcpdRangeStartFieldFE = null;
    dhcpdRangeSizeFE = null;

    canUseDhcpdv4 = dhcpdAdapterSettings.getIsDhcpdIpv4Supported();
    // Every server row is built only when IPv4 DHCP serving is supported. Otherwise the tab stays
    // empty.
    if (canUseDhcpdv4)
    {
      LabelUtil.addLabelWidgetPair(dhcpdPane, LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.isDhcpdEnabled"), dhcpdEnabledCheckBox = new BCheckBox(getLexicon().getText("TcpIpAdapterEditorDhcpd.isDhcpdEnabled.value")));
      dhcpdEnabledCheckBox.setSelected(dhcpdAdapterSettings.getIsDhcpdIpv4Enabled());
      this.linkTo(null, dhcpdEnabledCheckBox, BCheckBox.actionPerformed, BWbPlugin.setModified);
      this.linkTo(null, dhcpdEnabledCheckBox, BCheckBox.actionPerformed, BTcpIpAdapterEditor.setEnabledStates);

      // BRelTime.DEFAULT only selects an editor type for a time value with these facets. The
      // stored lease time is loaded next under the same facets.
      LabelUtil.addLabelWidgetPair(dhcpdPane, LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.defaultLeaseTime.label"), dhcpdLeaseTimeFieldFE = BWbFieldEditor.makeFor(BRelTime.DEFAULT, BDhcpdAdapterSettings.defaultLeaseTime.getFacets()));
      BasicContext feContext = new BasicContext(cx, BDhcpdAdapterSettings.defaultLeaseTime.getFacets());
      dhcpdLeaseTimeFieldFE.loadValue(dhcpdAdapterSettings.getDefaultLeaseTime(), feContext);
      this.linkTo(null, dhcpdLeaseTimeFieldFE, BWbPlugin.pluginModified, BWbPlugin.setModified);

      LabelUtil.addLabelWidgetPair(dhcpdPane, LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.maxLeaseTime.label"), dhcpdMaxLeaseTimeFieldFE = BWbFieldEditor.makeFor(BRelTime.DEFAULT, BDhcpdAdapterSettings.maxLeaseTime.getFacets()));
      feContext = new BasicContext(cx, BDhcpdAdapterSettings.maxLeaseTime.getFacets());
      dhcpdMaxLeaseTimeFieldFE.loadValue(dhcpdAdapterSettings.getMaxLeaseTime(), feContext);
      this.linkTo(null, dhcpdMaxLeaseTimeFieldFE, BWbPlugin.pluginModified, BWbPlugin.setModified);

      // Subnet, netmask and range start use the same address editor as the adapter's own IPv4
      // fields.
      LabelUtil.addLabelWidgetPair(dhcpdPane, LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.subnet.label"), dhcpdSubnetFieldFE = new BIpHostFE());
      dhcpdSubnetFieldFE.loadValue(BString.make(dhcpdAdapterSettings.getSubnet()), cx);
      this.linkTo(null, dhcpdSubnetFieldFE, BIpHostFE.pluginModified, BWbPlugin.setModified);

      LabelUtil.addLabelWidgetPair(dhcpdPane, LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.netmask.label"), dhcpdNetmaskFieldFE = new BIpHostFE());
      dhcpdNetmaskFieldFE.loadValue(BString.make(dhcpdAdapterSettings.getSubnetMask()), cx);
      this.linkTo(null, dhcpdNetmaskFieldFE, BIpHostFE.pluginModified, BWbPlugin.setModified);

      LabelUtil.addLabelWidgetPair(dhcpdPane, LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.rangestart.label"), dhcpdRangeStartFieldFE = new BIpHostFE());
      dhcpdRangeStartFieldFE.loadValue(BString.make(dhcpdAdapterSettings.getStartClientAddress()), cx);
      this.linkTo(null, dhcpdRangeStartFieldFE, BIpHostFE.pluginModified, BWbPlugin.setModified);

      LabelUtil.addLabelWidgetPair(dhcpdPane, LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.rangesize.label"), dhcpdRangeSizeFE = new BIntegerFE());
      this.linkTo(null, dhcpdRangeSizeFE, BIntegerFE.pluginModified, BWbPlugin.setModified);
      // The range is loaded with the range property's facets, so the integer editor applies that
      // property's limits.
      BasicContext rangeContext = new BasicContext(cx, BDhcpdAdapterSettings.range.getFacets());
      dhcpdRangeSizeFE.loadValue(BInteger.make(dhcpdAdapterSettings.getRange()), rangeContext);
    }
  }

  /**
   * Copies the DHCP server widgets into the adapter's dhcpdAdapterSettings child and then runs the
   * settings check. It returns quietly when there is no adapter, the view is read-only or
   * unmodified, serving is unsupported, the server settings are read-only, or the child is
   * missing.
   */
  protected void doSaveValueDhcpd(BTcpIpAdapterSettings adapter, Context cx)
    throws Exception
  {
    if (adapter == null)
    {
      return;
    }

    if (isReadonly())
    {
      return;
    }

    if (!isModified())
    {
      return;
    }

    // When serving is unsupported the server widgets are null, so this guard keeps them from being
    // read.
    if (!canUseDhcpdv4)
    {
      return;
    }

    if (dhcpdSettingsReadonly)
    {
      return;
    }

    BDhcpdAdapterSettings dhcpdSettings = (BDhcpdAdapterSettings)adapter.get("dhcpdAdapterSettings");
    if (dhcpdSettings == null)
    {
      return;
    }

    // Written before the field editors are read, so it is stored even if a later value fails.
    dhcpdSettings.setIsDhcpdIpv4Enabled(dhcpdEnabledCheckBox.isSelected());

    // Kept outside the try so that the catch block can replace it with a clamped value.
    int r = 0;
    try
    {
      // Values are set one by one, so an exception partway through leaves the earlier values
      // already written.
      dhcpdSettings.setDefaultLeaseTime((BRelTime)dhcpdLeaseTimeFieldFE.saveValue(cx));
      dhcpdSettings.setMaxLeaseTime((BRelTime)dhcpdMaxLeaseTimeFieldFE.saveValue(cx));
      String dhcpdSubnet = dhcpdSubnetFieldFE.saveValue(cx).toString(cx);
      dhcpdSettings.setSubnet(dhcpdSubnet);

      String dhcpdMask = dhcpdNetmaskFieldFE.saveValue(cx).toString(cx);
      dhcpdSettings.setSubnetMask(dhcpdMask);

      String startDhcpStr = dhcpdRangeStartFieldFE.saveValue(cx).toString(cx);
      dhcpdSettings.setStartClientAddress(startDhcpStr);

      BInteger range = (BInteger)dhcpdRangeSizeFE.saveValue(cx);
      r = range.getInt();

      dhcpdSettings.setRange(r);
      // Checks the server settings against the adapter's stored IP, mask and ID. 240 is passed in
      // here and is also the upper value the catch block clamps to.
      DhcpdUtil.checkAdapterDhcpdSetting(dhcpdSettings, adapter.getIpAddress(), adapter.getSubnetMask(), adapter.getAdapterId(), 240);
    }
    catch (Exception e)
    {
      // Selects on the exception message. A rangeLessThanOne message stores range 1 and a
      // rangeTooBig message stores 240; any other message changes nothing more. For example, a
      // rejected range with the rangeTooBig message leaves 240 stored, and the dialog still
      // reports the error.
      switch (e.getMessage()) {
        case "TcpIpAdapterEditorDhcpdError.rangeLessThanOne":
          r = 1;
          dhcpdSettings.setRange(r);
          break;
        case "TcpIpAdapterEditorDhcpdError.rangeTooBig":
          r = 240;
          dhcpdSettings.setRange(r);
          break;
        default:
          break;
      }
      // The exception message doubles as the lexicon key for the dialog text, and the save stops
      // here.
      saveError(adapter.getAdapterId(), e.getMessage());
    }
  }

  /**
   * Sets the enabled and read-only states of the DHCP server widgets. Their state depends on write
   * access, on the adapter checkbox and on the server checkbox.
   */
  private void doSetDhcpdEnabledStates()
  {
    // Serving can be switched only while the view, adapter and server settings are writable, the
    // adapter box is checked and serving is supported.
    boolean dhcpdCheckBoxEnabled = (!isReadonly()) && (!isAdapterReadonly) && isAdapterEnabledSelected() && (!dhcpdSettingsReadonly) && canUseDhcpdv4;
    if (dhcpdEnabledCheckBox != null)
    {
      dhcpdEnabledCheckBox.setEnabled(dhcpdCheckBoxEnabled);
    }

    // Server fields also need the server box selected. For example, clearing the server box greys
    // out the lease times, range and subnet fields.
    boolean dhcpdSettingsEnabled = dhcpdCheckBoxEnabled && (dhcpdEnabledCheckBox != null && dhcpdEnabledCheckBox.isSelected());

    if (dhcpdLeaseTimeFieldFE != null)
    {
      dhcpdLeaseTimeFieldFE.setReadonly(!dhcpdSettingsEnabled);
      dhcpdLeaseTimeFieldFE.setEnabled(dhcpdSettingsEnabled);
    }

    if (dhcpdMaxLeaseTimeFieldFE != null)
    {
      dhcpdMaxLeaseTimeFieldFE.setReadonly(!dhcpdSettingsEnabled);
      dhcpdMaxLeaseTimeFieldFE.setEnabled(dhcpdSettingsEnabled);
    }

    if (dhcpdRangeStartFieldFE != null)
    {
      dhcpdRangeStartFieldFE.setReadonly(!dhcpdSettingsEnabled);
      dhcpdRangeStartFieldFE.setEnabled(dhcpdSettingsEnabled);
    }

    if (dhcpdRangeSizeFE != null)
    {
      dhcpdRangeSizeFE.setReadonly(!dhcpdSettingsEnabled);
      dhcpdRangeSizeFE.setEnabled(dhcpdSettingsEnabled);
    }

    if (dhcpdSubnetFieldFE != null)
    {
      dhcpdSubnetFieldFE.setReadonly(!dhcpdSettingsEnabled);
      dhcpdSubnetFieldFE.setEnabled(dhcpdSettingsEnabled);
    }

    if (dhcpdNetmaskFieldFE != null)
    {
      dhcpdNetmaskFieldFE.setReadonly(!dhcpdSettingsEnabled);
      dhcpdNetmaskFieldFE.setEnabled(dhcpdSettingsEnabled);
    }
  }

  /**
   * False when the server checkbox was never built, that is, when the tab or serving support is
   * absent.
   */
  public boolean isDhcpdEnabledSelected()
  {
    return (dhcpdEnabledCheckBox != null && dhcpdEnabledCheckBox.isSelected());
  }

  /**
   * Copies adapter property changes into the widgets built by doLoadValue, and reacts only when
   * the event's source is an adapter settings component. Branches that change an enabling checkbox
   * also re-run doSetEnabledStates. Branches for optional widgets are guarded by the capability
   * flags captured at load.
   */
  public final void processComponentEvent(BComponentEvent evt)
  {
    if (evt.getSourceComponent() instanceof BTcpIpAdapterSettings)
    {
      BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)evt.getSourceComponent();
      // The changed slot is read back from the source adapter rather than taken from the event.
      Property property = evt.getSlot().asProperty();
      Object propertyValue = adapter.get(property);

      if (property == BTcpIpAdapterSettings.isAdapterEnabled)
      {
        // Updating the checkbox does not fire its action link, so the enabled states are
        // recomputed explicitly.
        adapterEnabledCheckBox.setSelected(((BBoolean)propertyValue).getBoolean());
        doSetEnabledStates();
      }
      else if (property == BTcpIpAdapterSettings.adapterId)
      {
        interfaceIdLabel.setText(propertyValue.toString().trim());
      }
      else if (property == BTcpIpAdapterSettings.description)
      {
        interfaceDescLabel.setText(propertyValue.toString().trim());
      }
      else if (property == BTcpIpAdapterSettings.mediaAccessControlAddress)
      {
        macAddressLabel.setText(propertyValue.toString().trim());
      }
      else if (canUseDhcp && property == BTcpIpAdapterSettings.isDhcpEnabled)
      {
        dhcpEnabledCheckBox.setSelected(((BBoolean)propertyValue).getBoolean());
        doSetEnabledStates();
      }
      else if (canUseDhcp && property == BTcpIpAdapterSettings.dhcpHost)
      {
        dhcpHostLabel.setText(propertyValue.toString().trim());
      }
      else if (canUseDhcp && property == BTcpIpAdapterSettings.dhcpLeaseGranted)
      {
        dhcpLeaseGrantedLabel.setText(propertyValue.toString().trim());
      }
      else if (canUseDhcp && property == BTcpIpAdapterSettings.dhcpLeaseExpires)
      {
        dhcpLeaseExpiresLabel.setText(propertyValue.toString().trim());
      }
      else if (property == BTcpIpAdapterSettings.domain)
      {
        domainTextField.setText(propertyValue.toString().trim());
      }
      else if (property == BTcpIpAdapterSettings.ipAddress)
      {
        // The new address is loaded without a context, unlike the initial load in doLoadValue.
        ipAddressFE.loadValue((BString)propertyValue);
      }
      else if (property == BTcpIpAdapterSettings.subnetMask)
      {
        subnetMaskFE.loadValue((BString)propertyValue);
      }
      else if (property == BTcpIpAdapterSettings.defaultGateway)
      {
        gatewayFE.loadValue((BString)propertyValue);
      }
      else if (property == BTcpIpAdapterSettings.dnsHosts)
      {
        dnsHostEditor.loadValue((BVector)propertyValue);
      }
      else if (property == BTcpIpAdapterSettings.isIpv6Supported)
      {
        // Shows the property's own string form, not the lexicon text used at load.
        ipv6SupportedLabel.setText(propertyValue.toString().trim());
        doSetEnabledStates();
      }
      else if (isIpv6Supported && property == BTcpIpAdapterSettings.isIpv6DhcpEnabled)
      {
        ipv6DhcpEnabledCheckBox.setSelected(((BBoolean)propertyValue).getBoolean());
        doSetEnabledStates();
      }
      else if (isIpv6Supported && property == BTcpIpAdapterSettings.isIpv6Enabled)
      {
        // The IPv6 checkbox may be absent even when IPv6 is supported, so it is checked for null
        // here.
        if (ipv6EnabledCheckBox != null)
        {
          ipv6EnabledCheckBox.setSelected(((BBoolean)propertyValue).getBoolean());
          doSetEnabledStates();
        }
      }
      else if (isIpv6Supported && property == BTcpIpAdapterSettings.ipv6DnsHosts)
      {
        ipv6DnsHostEditor.loadValue((BVector)propertyValue);
      }
      else if (isIpv6Supported && property == BTcpIpAdapterSettings.ipv6Address)
      {
        ipv6AddressFE.loadValue((BString)propertyValue);
      }
      else if (isIpv6Supported && property == BTcpIpAdapterSettings.ipv6SubnetPrefixLength)
      {
        // The prefix editor is reloaded with the property's facets so its limits still apply.
        ipv6SubnetPrefixLengthFE.loadValue((BInteger)propertyValue, BTcpIpAdapterSettings.ipv6SubnetPrefixLength.getFacets());
      }
      else if (isIpv6Supported && property == BTcpIpAdapterSettings.ipv6DefaultGateway)
      {
        ipv6GatewayFE.loadValue((BString)propertyValue);
      }
      else if (isIpv6Supported && property == BTcpIpAdapterSettings.ipv6DhcpHost)
      {
        this.ipv6DhcpHostLabel.setText(propertyValue.toString().trim());
      }
      else if (isIpv6Supported && property == BTcpIpAdapterSettings.ipv6DhcpLeaseExpires)
      {
        this.ipv6DhcpLeaseExpiresLabel.setText(propertyValue.toString().trim());
      }
      else if (isIpv6Supported && property == BTcpIpAdapterSettings.ipv6DhcpLeaseGranted)
      {
        this.ipv6DhcpLeaseGrantedLabel.setText(propertyValue.toString().trim());
      }
      else if (canUseDhcpdv4 && property == BDhcpdAdapterSettings.isDhcpdIpv4Enabled)
      {
        // A server toggle also changes whether the DHCP client checkbox is editable, so all
        // enabled states are recomputed.
        this.dhcpdEnabledCheckBox.setSelected(((BBoolean)propertyValue).getBoolean());
        doSetEnabledStates();
      }
      else if (canUseDhcpdv4 && property == BDhcpdAdapterSettings.defaultLeaseTime)
      {
        this.dhcpdLeaseTimeFieldFE.loadValue((BRelTime)propertyValue, BDhcpdAdapterSettings.defaultLeaseTime.getFacets());
      }
      else if (canUseDhcpdv4 && property == BDhcpdAdapterSettings.maxLeaseTime)
      {
        this.dhcpdMaxLeaseTimeFieldFE.loadValue((BRelTime)propertyValue, BDhcpdAdapterSettings.maxLeaseTime.getFacets());
      }
      else if (canUseDhcpdv4 && property == BDhcpdAdapterSettings.subnet)
      {
        this.dhcpdSubnetFieldFE.loadValue((BString)propertyValue);
      }
      else if (canUseDhcpdv4 && property == BDhcpdAdapterSettings.subnetMask)
      {
        this.dhcpdNetmaskFieldFE.loadValue((BString)propertyValue);
      }
      else if ((canUseDhcpdv4 && property == BDhcpdAdapterSettings.startClientAddress) || (canUseDhcpdv4 && (property == BDhcpdAdapterSettings.range)))
      {
        // The range start and range size are reloaded together. For a start change the range is
        // taken from the editor's current value; for a range change the start is taken from the
        // start editor, so the value that did not change stays as shown.
        BString startAddress = null;
        BInteger currentRange = (BInteger)dhcpdRangeSizeFE.getCurrentValue();

        if (property == BDhcpdAdapterSettings.startClientAddress)
        {
          startAddress = (BString)propertyValue;
        }
        else if (property == BDhcpdAdapterSettings.range)
        {
          startAddress = (BString)this.dhcpdRangeStartFieldFE.getCurrentValue();
          currentRange = (BInteger)propertyValue;
        }

        this.dhcpdRangeStartFieldFE.loadValue(startAddress);
        this.dhcpdRangeSizeFE.loadValue(currentRange, BDhcpdAdapterSettings.range.getFacets());
      }
      else if (canUseDhcpdv4 && property == BDhcpdAdapterSettings.range)
      {
        this.dhcpdRangeSizeFE.loadValue((BInteger)propertyValue, BDhcpdAdapterSettings.range.getFacets());
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BLabel interfaceIdLabel = null;
  /**
   * The header labels are refreshed by processComponentEvent when the adapter's ID, description or
   * MAC address changes.
   */
  private BLabel interfaceDescLabel = null;
  private BLabel macAddressLabel = null;

  /**
   * Package-visible, and set on every load. doSaveValue, doSetEnabledStates and
   * doSetDhcpdEnabledStates all check it.
   */
  boolean isAdapterReadonly = false;

  private boolean canDisableAdapter = false;
  private boolean canUseDhcp = false;

  /**
   * The DHCP server checkbox. Its selection also locks the DHCP client checkbox in
   * doSetEnabledStates.
   */
  BCheckBox dhcpdEnabledCheckBox = null;

  /**
   * Null when the adapter cannot use DHCP; the enable and save logic then treat IPv4 addressing as
   * manual.
   */
  BCheckBox dhcpEnabledCheckBox = null;
  BCheckBox adapterEnabledCheckBox = null;
  private BTextField domainTextField = null;
  private BIpHostFE gatewayFE = null;
  private BIpHostVectorFE dnsHostEditor = null;

  private BIpHostFE ipAddressFE = null;
  private BIpHostFE subnetMaskFE = null;
  private BLabel dhcpHostLabel = null;
  private BLabel dhcpLeaseGrantedLabel = null;
  private BLabel dhcpLeaseExpiresLabel = null;

  /**
   * Starts true, so the IPv6 widgets count as locked until a load has set this flag.
   */
  private boolean isIPv6Readonly = true;
  private BLabel ipv6DhcpHostLabel = null;
  private BLabel ipv6DhcpLeaseGrantedLabel = null;
  private BLabel ipv6DhcpLeaseExpiresLabel = null;
  private BLabel ipv6SupportedLabel = null;
  /**
   * Typed as the general field editor because makeFor chooses the concrete class.
   */
  private BWbFieldEditor ipv6SubnetPrefixLengthFE = null;

  private boolean canDisableIpv6 = false;
  private boolean isIpv6Supported = false;
  private boolean canUseIpv6Dhcp = false;

  private BCheckBox ipv6EnabledCheckBox = null;
  BCheckBox ipv6DhcpEnabledCheckBox = null;

  private BIpHostFE ipv6AddressFE = null;
  private BIpHostFE ipv6GatewayFE = null;
  private BIpHostVectorFE ipv6DnsHostEditor = null;

  /**
   * Set in dhcpdLoadValue only when the adapter has DHCP server settings, and false otherwise. It
   * guards the server branches in saving and in processComponentEvent.
   */
  private boolean canUseDhcpdv4 = false;
  private boolean dhcpdSettingsReadonly = false;

  /**
   * Built only when serving is supported and null otherwise. doSetDhcpdEnabledStates checks each
   * of these editors for null.
   */
  private BWbFieldEditor dhcpdLeaseTimeFieldFE = null;
  private BWbFieldEditor dhcpdMaxLeaseTimeFieldFE = null;
  private BIpHostFE dhcpdSubnetFieldFE = null;
  private BIpHostFE dhcpdNetmaskFieldFE = null;
  private BIpHostFE dhcpdRangeStartFieldFE = null;
  private BIntegerFE dhcpdRangeSizeFE = null;


  /**
   * Read from the widget theme once, when the class is initialised, and used for the tab header
   * labels.
   */
  public static BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();
}
