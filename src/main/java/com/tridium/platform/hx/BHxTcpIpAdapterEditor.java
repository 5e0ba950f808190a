/*
 * Renders, checks and applies an HTML form for one TCP/IP network adapter's settings: IPv4 address
 * and mask, DHCP client, IPv6, adapter-level domain, DNS and gateway, and an optional DHCP server
 * block held in the adapter's dhcpdAdapterSettings child. One shared instance keeps a field-editor
 * helper for each form field. write emits hidden inputs carrying capability flags, then a table of
 * labelled rows, and loads a client script that is started on page load with the op's path.
 * validate and save walk the same decision tree: adapter enabled, then DHCP client off for static
 * IPv4, then IPv6 enabled and IPv6 DHCP off for static IPv6, then adapter-level settings, then
 * DHCP server fields. updatePermanentReadonly rewrites the helpers' shared read-only flags from
 * the adapter and the operator's write permission before the editors are used.
 */
package com.tridium.platform.hx;

import com.tridium.platform.hx.util.HxBooleanHelper;
import com.tridium.platform.hx.util.HxStringHelper;
import com.tridium.platform.hx.util.HxStringListHelper;
import com.tridium.platform.hx.util.HxViewHelper;
import com.tridium.platform.hx.util.TcpIpAddressValidator;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.dhcpd.BDhcpdAdapterSettings;
import com.tridium.platform.tcpip.dhcpd.DhcpdUtil;

import java.util.HashMap;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

public class BHxTcpIpAdapterEditor
  extends BHxView
{
  /**
   * Shared instance. Its editor helpers are fields, so their read-only flags are rewritten by
   * updatePermanentReadonly on each pass and reflect the adapter most recently processed. write
   * calls it unconditionally; validate and save call it only after their early return for a
   * read-only adapter.
   */
  public static final BHxTcpIpAdapterEditor INSTANCE = new BHxTcpIpAdapterEditor();

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHxTcpIpAdapterEditor.class);

  /**
   * These helpers are built once in the constructor and reused by write, validate, save and
   * getPropertyValue. The same helper object renders a field and later reads that field's
   * submitted value back.
   */
  private HxViewHelper domainEditor, gatewayEditor, dnsEditor, ipv6GatewayEditor, ipv6DnsEditor,
    adapterEnabledEditor, ipAddressEditor, subnetMaskEditor, dhcpEnabledEditor, ipv6EnabledEditor,
    ipv6DhcpEnabledEditor, ipv6AddressEditor, ipv6SubnetPrefixLengthEditor,
    dhcpdv4EnabledEditor, dhcpdv4DefaultLeaseTimeEditor, dhcpdv4MaxLeaseTimeEditor, dhcpdv4SubnetEditor,
    dhcpdv4NetmaskEditor, dhcpdv4ClientRangeLowEditor, dhcpdv4MaxClientsEditor;

  protected BHxTcpIpAdapterEditor()
  {
    // IPv4 address, gateway, DNS and DHCP server address fields use TcpIpAddressValidator.INSTANCE
    // and masks use INSTANCE_SUBNET. The IPv6 address uses INSTANCEv6, while the IPv6 gateway and
    // DNS list use INSTANCEv6_PERMIT_NULL.
    domainEditor = HxStringHelper.makeFE("domain", null);
    gatewayEditor = HxStringHelper.makeFE("gateway", TcpIpAddressValidator.INSTANCE, null);
    dnsEditor = HxStringListHelper.makeFE("dnsHosts", TcpIpAddressValidator.INSTANCE, null);

    ipv6GatewayEditor = HxStringHelper.makeFE("ipv6Gateway", TcpIpAddressValidator.INSTANCEv6_PERMIT_NULL, null);
    ipv6DnsEditor = HxStringListHelper.makeFE("ipv6DnsHosts", TcpIpAddressValidator.INSTANCEv6_PERMIT_NULL, null);

    ipAddressEditor = HxStringHelper.makeFE("ipAddress", TcpIpAddressValidator.INSTANCE, null);
    subnetMaskEditor = HxStringHelper.makeFE("subnetMask", TcpIpAddressValidator.INSTANCE_SUBNET, null);

    ipv6AddressEditor = HxStringHelper.makeFE("ipv6Address", TcpIpAddressValidator.INSTANCEv6, null);
    // Numeric and time editors take their facets from the property definitions on the settings
    // types, so whatever limits or units those facets declare apply to the form as well.
    ipv6SubnetPrefixLengthEditor = HxViewHelper.makeFE("ipv6SubnetPrefixLength", BInteger.DEFAULT, BTcpIpAdapterSettings.ipv6SubnetPrefixLength.getFacets());

    dhcpdv4DefaultLeaseTimeEditor = HxViewHelper.makeFE("dhcpdv4DefaultLeaseTime", BRelTime.DEFAULT, BDhcpdAdapterSettings.defaultLeaseTime.getFacets());
    dhcpdv4MaxLeaseTimeEditor = HxViewHelper.makeFE("dhcpdv4MaxLeaseTime", BRelTime.DEFAULT, BDhcpdAdapterSettings.maxLeaseTime.getFacets());
    dhcpdv4SubnetEditor = HxStringHelper.makeFE("dhcpdv4Subnet", TcpIpAddressValidator.INSTANCE, null);
    dhcpdv4NetmaskEditor = HxStringHelper.makeFE("dhcpdv4Netmask", TcpIpAddressValidator.INSTANCE_SUBNET, null);
    dhcpdv4ClientRangeLowEditor = HxStringHelper.makeFE("dhcpdv4ClientRangeLow", TcpIpAddressValidator.INSTANCE, null);
    dhcpdv4MaxClientsEditor = HxViewHelper.makeFE("dhcpdv4MaxClients", BInteger.DEFAULT, BDhcpdAdapterSettings.range.getFacets());

    // trueText/falseText facets hold %lexicon(...)% references, so the boolean editors show
    // localized wording instead of plain true/false. There is one facet set per boolean field.
    BFacets dhcpEnabledFacets = BFacets.make(
      new String[] { "trueText", "falseText" },
      new BString[] {
        BString.make("%lexicon(platform:TcpIpAdapterEditor.isDhcpEnabled.true)%"),
        BString.make("%lexicon(platform:TcpIpAdapterEditor.isDhcpEnabled.false)%") });

    BFacets dhcpv6EnabledFacets = BFacets.make(
      new String[] { "trueText", "falseText" },
      new BString[] {
        BString.make("%lexicon(platform:TcpIpAdapterEditor.isIpv6DhcpEnabled.true)%"),
        BString.make("%lexicon(platform:TcpIpAdapterEditor.isIpv6DhcpEnabled.false)%") });

    BFacets ipv6EnabledFacets = BFacets.make(
      new String[] { "trueText", "falseText" },
      new BString[] {
        BString.make("%lexicon(platform:TcpIpAdapterEditor.isIpv6Enabled.true)%"),
        BString.make("%lexicon(platform:TcpIpAdapterEditor.isIpv6Enabled.false)%") });

    BFacets adapterEnabledFacets = BFacets.make(
      new String[] { "trueText", "falseText" },
      new BString[] {
        BString.make("%lexicon(platform:TcpIpAdapterEditor.adapterEnabled.true)%"),
        BString.make("%lexicon(platform:TcpIpAdapterEditor.adapterEnabled.false)%") });

    BFacets dhcpdv4EnabledFacets = BFacets.make(
      new String[] { "trueText", "falseText" },
      new BString[] {
        BString.make("%lexicon(platform:TcpIpAdapterEditorDhcpd.isDhcpdEnabled.true)%"),
        BString.make("%lexicon(platform:TcpIpAdapterEditorDhcpd.isDhcpdEnabled.false)%") });

    {
      // The onChange attribute names a handler expected in BHxTcpIpAdapterEditor.js, which write
      // adds to the page. Each boolean editor gets its own handler name.
      HashMap<String,String> attrs = new HashMap<>();
      attrs.put("onChange", "onAdapterEnabledChanged(event)");
      adapterEnabledEditor = HxBooleanHelper.makeFE("adapterEnabled", attrs, adapterEnabledFacets);
    }

    {
      HashMap<String,String> attrs = new HashMap<>();
      attrs.put("onChange", "onDhcpEnabledChanged(event)");
      dhcpEnabledEditor = HxBooleanHelper.makeFE("dhcpEnabled", attrs, dhcpEnabledFacets);
    }

    {
      HashMap<String,String> attrs = new HashMap<>();
      attrs.put("onChange", "onIpv6EnabledChanged(event)");
      ipv6EnabledEditor = HxBooleanHelper.makeFE("ipv6Enabled", attrs, ipv6EnabledFacets);
    }

    {
      HashMap<String,String> attrs = new HashMap<>();
      attrs.put("onChange", "onIpv6DhcpEnabledChanged(event)");
      ipv6DhcpEnabledEditor = HxBooleanHelper.makeFE("ipv6DhcpEnabled", attrs, dhcpv6EnabledFacets);
    }

    {
      HashMap<String,String> attrs = new HashMap<>();
      attrs.put("onChange", "onDhcpdv4EnabledChanged(event)");
      dhcpdv4EnabledEditor = HxBooleanHelper.makeFE("dhcpdv4Enabled", attrs, dhcpdv4EnabledFacets);
    }
  }


  public void write(HxOp op)
    throws Exception
  {
    // The op must carry a BTcpIpAdapterSettings; any other object makes this cast throw
    // ClassCastException.
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();
    // This script supplies the onChange handlers named in the constructor and the
    // executeAdapterOnLoad function called from the onload hook at the end.
    BOrd ord = BOrd.make("module://platform/lib/BHxTcpIpAdapterEditor.js");
    op.addJavaScript(ord);

    // Must run before any editor writes, because each editor renders according to the read-only
    // flag set here.
    updatePermanentReadonly(op);

    boolean operatorCanWrite = op.canWrite();
    // The adapter counts as read-only if either its own flag or the host settings flag is set.
    // canDisableAdapter and canDisableIpv6 below are forced false in that case. For example, a
    // host read-only flag of true gives isAdapterReadonly true and canDisableAdapter false, even
    // when getCanDisableAdapter() returns true.
    boolean isAdapterReadonly = adapter.getIsAdapterReadonly() || adapter.getHostSettings().getIsReadonly();
    boolean canDisableAdapter = !isAdapterReadonly && adapter.getCanDisableAdapter();
    boolean isAdapterEnabled = adapter.getIsAdapterEnabled();
    boolean canUseDhcp = adapter.getCanUseDhcp();
    boolean isIpv6Supported = adapter.getIsIpv6Supported();
    // IPv6 inherits the adapter's read-only state and can also be locked separately through the
    // host's IPv6 read-only flag.
    boolean isIpv6Readonly = isAdapterReadonly || adapter.getHostSettings().getIsIPv6Readonly();
    boolean isIpv6Enabled = adapter.getIsIpv6Enabled();
    boolean canDisableIpv6 = !isAdapterReadonly && adapter.getCanDisableIpv6();
    boolean canUseIpv6Dhcp = adapter.getCanUseIpv6Dhcp();

    HtmlWriter out = op.getHtmlWriter();

    out.println();
    // Hidden inputs pass the server-side flags to the client script. Concatenating a boolean
    // produces the text "true" or "false", and each name is passed through op.scope.
    out.w("<input type='hidden' name='").w(op.scope("operatorCanWrite.hidden")).w("' value='" + operatorCanWrite).println("'/>");

    out.w("<input type='hidden' name='").w(op.scope("adapterEnabled.hidden")).w("' value='" + isAdapterEnabled).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("adapterReadonly.hidden")).w("' value='" + isAdapterReadonly).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("canDisableAdapter.hidden")).w("' value='" + canDisableAdapter).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("canUseDhcp.hidden")).w("' value='" + canUseDhcp).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("dhcpEnabled.hidden")).w("' value='" + adapter.getIsDhcpEnabled()).println("'/>");

    out.w("<input type='hidden' name='").w(op.scope("ipv6Supported.hidden")).w("' value='" + isIpv6Supported).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("canDisableIpv6.hidden")).w("' value='" + canDisableIpv6).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("ipv6Enabled.hidden")).w("' value='" + isIpv6Enabled).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("ipv6Readonly.hidden")).w("' value='" + isIpv6Readonly).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("canUseIpv6Dhcp.hidden")).w("' value='" + canUseIpv6Dhcp).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("ipv6DhcpEnabled.hidden")).w("' value='" + adapter.getIsIpv6DhcpEnabled()).println("'/>");

    // With no DHCP server child, the server counts as unsupported and read-only. These defaults
    // feed the hidden inputs below.
    boolean canUseDhcpdv4 = false;
    boolean isDhcpdv4Readonly = true;
    BDhcpdAdapterSettings dhcpdAdapterSettings = (BDhcpdAdapterSettings)adapter.loadSlots().get("dhcpdAdapterSettings");
    if (dhcpdAdapterSettings != null)
    {
      canUseDhcpdv4 = dhcpdAdapterSettings.getIsDhcpdIpv4Supported();
      isDhcpdv4Readonly = isAdapterReadonly || dhcpdAdapterSettings.getIsReadOnly();
    }

    out.w("<input type='hidden' name='").w(op.scope("canUseDhcpdv4.hidden")).w("' value='" + canUseDhcpdv4).println("'/>");
    out.w("<input type='hidden' name='").w(op.scope("dhcpdv4Readonly.hidden")).w("' value='" + isDhcpdv4Readonly).println("'/>");
    // Without the child, the literal "false" is written. With it, Boolean.valueOf yields "true" or
    // "false", so the hidden value has the same form in both cases.
    out.w("<input type='hidden' name='").w(op.scope("dhcpdv4Enabled.hidden")).w("' value='" + (dhcpdAdapterSettings != null ? Boolean.valueOf(dhcpdAdapterSettings.getIsDhcpdIpv4Enabled()) : "false")).println("'/>");

    out.println("<table cellpadding='5'>");
    out.w("<tr>");
    // Labels come from the lexicon as HTML-safe text. Adapter-supplied strings in the value cells
    // go through safe(...) rather than w(...).
    out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.interfaceId").getHtmlSafeText(op)).w("</b></td>");
    out.w("<td>").safe(adapter.getAdapterId(), false).w("</td>");
    out.println("</tr>");

    out.w("<tr>");
    out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.interfaceDesc").getHtmlSafeText(op)).w("</b></td>");
    out.w("<td>").safe(adapter.getDescription(), false).w("</td>");
    out.println("</tr>");

    out.w("<tr>");
    out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.macAddress").getHtmlSafeText(op)).w("</b></td>");
    out.w("<td>").safe(adapter.getMediaAccessControlAddress(), false).w("</td>");
    out.println("</tr>");

    out.w("<tr>");
    out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.isAdapterEnabled").getHtmlSafeText(op)).w("</b></td>");
    out.w("<td>");
    // The editor receives the stored property value. Whether it shows an input or read-only text
    // follows the flag set by updatePermanentReadonly.
    adapterEnabledEditor.write(adapter.get(BTcpIpAdapterSettings.isAdapterEnabled), op);
    out.w("</td>");
    out.println("</tr>");

    // The DHCP client row appears only when the adapter supports DHCP. The canUseDhcp hidden input
    // carries the same flag to the script.
    if (adapter.getCanUseDhcp())
    {
      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.isDhcpEnabled").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      dhcpEnabledEditor.write(adapter.get(BTcpIpAdapterSettings.isDhcpEnabled), op);
      out.w("</td>");
      out.println("</tr>");
    }

    // Domain, gateway and DNS rows appear only for adapters that use adapter-level settings.
    // Otherwise updatePermanentReadonly locks their editors, and validate and save skip them
    // through the same getter.
    if (adapter.getUsesAdapterLevelSettings())
    {
      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.domain").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      domainEditor.write(adapter.get(BTcpIpAdapterSettings.domain), op);
      out.w("</td>");
      out.println("</tr>");
    }

    out.w("<tr>");
    out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.ipAddress").getHtmlSafeText(op)).w("</b></td>");
    out.w("<td>");
    ipAddressEditor.write(adapter.get(BTcpIpAdapterSettings.ipAddress), op);
    out.w("</td>");
    out.println("</tr>");

    if (adapter.getUsesAdapterLevelSettings())
    {
      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.gateway").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      gatewayEditor.write(adapter.get(BTcpIpAdapterSettings.defaultGateway), op);
      out.w("</td>");
      out.println("</tr>");
    }

    out.w("<tr>");
    out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.subnetMask").getHtmlSafeText(op)).w("</b></td>");
    out.w("<td>");
    subnetMaskEditor.write(adapter.get(BTcpIpAdapterSettings.subnetMask), op);
    out.w("</td>");
    out.println("</tr>");

    if (adapter.getCanUseDhcp())
    {
      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.dhcpHost").getHtmlSafeText(op)).w("</b></td>");
      // DHCP lease information is display-only. The strings are trimmed before being escaped and
      // written.
      out.w("<td>").safe(adapter.getDhcpHost().trim(), false).w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.dhcpLeaseGranted").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>").safe(adapter.getDhcpLeaseGranted().trim(), false).w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.dhcpLeaseExpires").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>").safe(adapter.getDhcpLeaseExpires().trim(), false).w("</td>");
      out.println("</tr>");
    }

    if (adapter.getUsesAdapterLevelSettings())
    {
      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.dnsHostHx").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      // The DNS list editor is given the BVector returned by getDnsHosts, not a value fetched
      // through adapter.get as the single-value fields are.
      dnsEditor.write(adapter.getDnsHosts(), op);
      out.w("</td>");
      out.println("</tr>");
    }

    // IPv6
    out.w("<tr>");
    // IPv6 support is shown as fixed lexicon text picked by the flag, not through an editor.
    out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.isIpv6Supported").getHtmlSafeText(op)).w("</b></td>");
    if (isIpv6Supported)
    {
      out.w("<td>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.isIpv6Supported.true").getHtmlSafeText(op)).w("</td>");
    }
    else
    {
      out.w("<td>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.isIpv6Supported.false").getHtmlSafeText(op)).w("</td>");
    }
    out.println("</tr>");

    if (isIpv6Supported)
    {
      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.isIpv6Enabled").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      ipv6EnabledEditor.write(adapter.get(BTcpIpAdapterSettings.isIpv6Enabled), op);
      out.w("</td>");
      out.println("</tr>");
    }

    // This condition reduces to isIpv6Supported && (isIpv6Enabled || canDisableIpv6). Supported,
    // disabled and able to be disabled shows the rows. Supported, disabled and unable to be
    // disabled hides them. Supported and enabled shows them regardless of canDisableIpv6.
    if ((isIpv6Supported && !isIpv6Enabled && canDisableIpv6) || (isIpv6Supported && isIpv6Enabled))
    {
      if (canUseIpv6Dhcp)
      {
        out.w("<tr>");
        out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.isIpv6DhcpEnabled").getHtmlSafeText(op)).w("</b></td>");
        out.w("<td>");
        ipv6DhcpEnabledEditor.write(adapter.get(BTcpIpAdapterSettings.isIpv6DhcpEnabled), op);
        out.w("</td>");
        out.println("</tr>");
      }

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6Address").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      ipv6AddressEditor.write(adapter.get(BTcpIpAdapterSettings.ipv6Address), op);
      out.w("</td>");
      out.println("</tr>");

      if (adapter.getUsesAdapterLevelSettings())
      {
        out.w("<tr>");
        out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6Gateway").getHtmlSafeText(op)).w("</b></td>");
        out.w("<td>");
        ipv6GatewayEditor.write(adapter.get(BTcpIpAdapterSettings.ipv6DefaultGateway), op);
        out.w("</td>");
        out.println("</tr>");
      }

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6SubnetPrefixLength").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      // The prefix length is rebuilt as a BInteger from the property's string form before being
      // handed to the integer editor.
      ipv6SubnetPrefixLengthEditor.write(BInteger.make(adapter.get(BTcpIpAdapterSettings.ipv6SubnetPrefixLength).toString()), op);
      out.w("</td>");
      out.println("</tr>");
    }

    // This uses the same visibility test as the IPv6 rows above, plus IPv6 DHCP support and a host
    // string that is non-null and, after trimming, neither "n/a" (ignoring case) nor empty. For
    // example, " N/A " hides the rows. The printed values are not trimmed, unlike the IPv4 DHCP
    // rows.
    if (((isIpv6Supported && !isIpv6Enabled && canDisableIpv6) || (isIpv6Supported && isIpv6Enabled)) && (canUseIpv6Dhcp) && (adapter.getIpv6DhcpHost() != null) && (!(adapter.getIpv6DhcpHost().trim().equalsIgnoreCase("n/a"))) && (!(adapter.getIpv6DhcpHost().trim().equalsIgnoreCase(""))))
    {
      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6DhcpHost").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>").safe(adapter.getIpv6DhcpHost(), false).w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6DhcpLeaseGranted").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>").safe(adapter.getIpv6DhcpLeaseGranted(), false).w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6DhcpLeaseExpires").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>").safe(adapter.getIpv6DhcpLeaseExpires(), false).w("</td>");
      out.println("</tr>");
    }

    // The IPv6 DNS row needs IPv6 to be stored as enabled. The other IPv6 rows also appear when
    // IPv6 is disabled but can be disabled.
    if (adapter.getUsesAdapterLevelSettings() && isIpv6Supported && isIpv6Enabled)
    {
      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6DnsHostHx").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      ipv6DnsEditor.write(adapter.getIpv6DnsHosts(), op);
      out.w("</td>");
      out.println("</tr>");
    }  

    // dhcpd v4

    if ((dhcpdAdapterSettings != null) && dhcpdAdapterSettings.getIsDhcpdIpv4Supported())
    {
      // The DHCP server rows appear only when the child exists and reports IPv4 DHCP server
      // support. Their values are read from the child, not from the adapter.
      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.isDhcpdEnabled").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      dhcpdv4EnabledEditor.write(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.isDhcpdIpv4Enabled), op);
      out.w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.defaultLeaseTime.label").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      dhcpdv4DefaultLeaseTimeEditor.write(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.defaultLeaseTime), op);
      out.w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.maxLeaseTime.label").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      dhcpdv4MaxLeaseTimeEditor.write(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.maxLeaseTime), op);
      out.w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.subnet.label").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      dhcpdv4SubnetEditor.write(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.subnet), op);
      out.w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.netmask.label").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      dhcpdv4NetmaskEditor.write(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.subnetMask), op);
      out.w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.rangestart.label").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      dhcpdv4ClientRangeLowEditor.write(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.startClientAddress), op);
      out.w("</td>");
      out.println("</tr>");

      out.w("<tr>");
      out.w("<td><b>").w(LexiconText.make(TYPE, "TcpIpAdapterEditorDhcpd.rangesize.label").getHtmlSafeText(op)).w("</b></td>");
      out.w("<td>");
      // The max-clients editor edits the child's range property, whose facets were attached to
      // this editor in the constructor.
      dhcpdv4MaxClientsEditor.write(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.range), op);
      out.w("</td>");
      out.println("</tr>");
    }

    out.println("</table>");

    // Registers an onload call that passes this view's path, inside double quotes, to the client
    // script. It runs after the page, including the hidden inputs and table written above, has
    // loaded.
    String function = "executeAdapterOnLoad(\"" + op.getPath() + "\");";
    op.addOnload(function);
  }

  /**
   * Returns the submitted value as converted by the editor when the editor is writable and the
   * form carries the field; otherwise returns the stored value. It neither validates nor writes to
   * parent. Its result depends on the read-only flags left by the last updatePermanentReadonly
   * call.
   */
  protected BSimple getPropertyValue(BComplex parent, Property prop, HxViewHelper editor, HxOp op)
    throws Exception
  {
    BSimple currentValue = (BSimple)parent.get(prop);

    if (!editor.isReadonly() && editor.isFormValueAvailable(op))
    {
      return (BSimple)editor.save(currentValue, op);
    }
         
    return currentValue;
  }

  /**
   * Reads the IPv6-enabled choice as submitted, falling back to the stored value. The cast assumes
   * the editor yields a BBoolean.
   */
  public boolean isIpv6EnabledSelected(HxOp op)
    throws Exception
  {
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();
    return ((BBoolean)getPropertyValue(adapter, BTcpIpAdapterSettings.isIpv6Enabled, ipv6EnabledEditor, op)).getBoolean();
  }

  /**
   * Gives the IPv4 address the user submitted, or the stored one when the field is read-only or
   * absent from the form.
   */
  public String getAdapterIPValue(HxOp op)
    throws Exception
  {
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();
    return ((BString)getPropertyValue(adapter, BTcpIpAdapterSettings.ipAddress, ipAddressEditor, op)).getString();
  }

  public String getAdapterSubnetMaskValue(HxOp op)
    throws Exception
  {
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();
    return ((BString)getPropertyValue(adapter, BTcpIpAdapterSettings.subnetMask, subnetMaskEditor, op)).getString();
  }

  /**
   * The same submitted-or-stored lookup as the accessors above, applied to the adapter-enabled
   * choice.
   */
  public boolean isAdapterEnabledSelected(HxOp op)
    throws Exception
  {
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();
    return ((BBoolean)getPropertyValue(adapter, BTcpIpAdapterSettings.isAdapterEnabled, adapterEnabledEditor, op)).getBoolean();
  }

  public boolean isDhcpEnabledSelected(HxOp op)
    throws Exception
  {
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();
    return ((BBoolean)getPropertyValue(adapter, BTcpIpAdapterSettings.isDhcpEnabled, dhcpEnabledEditor, op)).getBoolean();
  }

  /**
   * The property comes from BDhcpdAdapterSettings and is read from the adapter's
   * dhcpdAdapterSettings child; false when that child is absent.
   */
  public boolean isDhcpdv4EnabledSelected(HxOp op)
    throws Exception
  {
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();
    BDhcpdAdapterSettings dhcpdAdapterSettings = (BDhcpdAdapterSettings)adapter.loadSlots().get("dhcpdAdapterSettings");
    // The && short-circuits, so a missing child returns false without consulting the editor.
    return (dhcpdAdapterSettings != null) && ((BBoolean)getPropertyValue(dhcpdAdapterSettings, BDhcpdAdapterSettings.isDhcpdIpv4Enabled, dhcpdv4EnabledEditor, op)).getBoolean();
  }

  /**
   * Checks the submitted form against the rules that save will apply, without changing the
   * adapter. Local copies such as adapterEnabled and dhcpEnabled carry the submitted choices, so
   * later branches test the state the user asked for rather than the stored state.
   */
  public void validate(HxOp op)
    throws Exception
  {
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();
    // This early return tests only the adapter's own read-only flag. A read-only host is handled
    // through the editor flags set by updatePermanentReadonly.
    if (adapter.getIsAdapterReadonly())
    {
      return;
    }

    updatePermanentReadonly(op);

    String ipv4Address = null;
    String ipv4SubnetMask = null;

    // Starts from the stored value and overrides it with the validated form value only when the
    // adapter may be disabled and the field was submitted.
    BBoolean adapterEnabled = BBoolean.make(adapter.getIsAdapterEnabled());
    if (adapter.getCanDisableAdapter() && adapterEnabledEditor.isFormValueAvailable(op))
    {
      adapterEnabledEditor.validate(adapter.get(BTcpIpAdapterSettings.isAdapterEnabled), op);
      adapterEnabled = (BBoolean)adapterEnabledEditor.save(adapter.get(BTcpIpAdapterSettings.isAdapterEnabled), op);
    }

    if (adapterEnabled.getBoolean())
    {
      BBoolean dhcpEnabled = BBoolean.make(adapter.getIsDhcpEnabled());
      if (adapter.getCanUseDhcp() && dhcpEnabledEditor.isFormValueAvailable(op))
      {
        dhcpEnabledEditor.validate(adapter.get(BTcpIpAdapterSettings.isDhcpEnabled), op);
        dhcpEnabled = (BBoolean)dhcpEnabledEditor.save(adapter.get(BTcpIpAdapterSettings.isDhcpEnabled), op);
      }

      // Static IPv4 values are captured only when the DHCP client is off. Otherwise ipv4Address
      // and ipv4SubnetMask stay null and are passed as null to DhcpdUtil below.
      if (!dhcpEnabled.getBoolean())
      {
        if (ipAddressEditor.isFormValueAvailable(op))
        {
          ipAddressEditor.validate(adapter.get(BTcpIpAdapterSettings.ipAddress), op);
          ipv4Address = ((BString)ipAddressEditor.save(adapter.get(BTcpIpAdapterSettings.ipAddress), op)).getString();
        }

        if (subnetMaskEditor.isFormValueAvailable(op))
        {
          subnetMaskEditor.validate(adapter.get(BTcpIpAdapterSettings.subnetMask), op);
          ipv4SubnetMask = ((BString)subnetMaskEditor.save(adapter.get(BTcpIpAdapterSettings.subnetMask), op)).getString();
        }
      }

      BBoolean ipv6Enabled = BBoolean.make(adapter.getIsIpv6Enabled());
      // FALSE is a placeholder; the variable is read only inside the ipv6Enabled branch, where it
      // is reassigned first.
      BBoolean ipv6DhcpEnabled = BBoolean.FALSE;
      if (adapter.getIsIpv6Supported() && adapter.getCanDisableIpv6() && ipv6EnabledEditor.isFormValueAvailable(op))
      {
         ipv6EnabledEditor.validate(adapter.get(BTcpIpAdapterSettings.isIpv6Enabled), op);
         ipv6Enabled = (BBoolean)ipv6EnabledEditor.save(adapter.get(BTcpIpAdapterSettings.isIpv6Enabled), op);
      }

      if (ipv6Enabled.getBoolean())
      {
        ipv6DhcpEnabled = BBoolean.make(adapter.getIsIpv6DhcpEnabled());
        if (adapter.getCanUseIpv6Dhcp() && ipv6DhcpEnabledEditor.isFormValueAvailable(op))
        {
          ipv6DhcpEnabledEditor.validate(adapter.get(BTcpIpAdapterSettings.isIpv6DhcpEnabled), op);
          ipv6DhcpEnabled = (BBoolean)ipv6DhcpEnabledEditor.save(adapter.get(BTcpIpAdapterSettings.isIpv6DhcpEnabled), op);
        }

        // Static IPv6 fields are checked only when IPv6 DHCP is off in the submitted state.
        if (!ipv6DhcpEnabled.getBoolean())
        {
          if (ipv6AddressEditor.isFormValueAvailable(op))
          {
            ipv6AddressEditor.validate(adapter.get(BTcpIpAdapterSettings.ipv6Address), op);
          }

          // The prefix length is gated on the editor not being read-only, not on
          // isFormValueAvailable as the address is. The lease-time and max-clients editors below
          // follow the same pattern.
          if (!ipv6SubnetPrefixLengthEditor.isReadonly())
          {
            ipv6SubnetPrefixLengthEditor.validate(adapter.get(BTcpIpAdapterSettings.ipv6SubnetPrefixLength), op);
          }
        }
      }

      // Domain, DNS and gateway are checked only when the submitted DHCP client state is off. The
      // IPv6 DNS and gateway are checked whenever IPv6 is enabled, whatever the IPv6 DHCP choice.
      if (adapter.getUsesAdapterLevelSettings())
      {
        if (!dhcpEnabled.getBoolean())
        {
          if (domainEditor.isFormValueAvailable(op))
          {
            domainEditor.validate(adapter.get(BTcpIpAdapterSettings.domain), op);
          }

          if (dnsEditor.isFormValueAvailable(op))
          {
            dnsEditor.validate(adapter.getDnsHosts(), op);
          }

          if (gatewayEditor.isFormValueAvailable(op))
          {
            gatewayEditor.validate(adapter.get(BTcpIpAdapterSettings.defaultGateway), op);
         }
        }

        if (ipv6Enabled.getBoolean())
        {
          if (ipv6DnsEditor.isFormValueAvailable(op))
          {
            ipv6DnsEditor.validate(adapter.getIpv6DnsHosts(), op);
          }

          if (ipv6GatewayEditor.isFormValueAvailable(op))
          {
            ipv6GatewayEditor.validate(adapter.get(BTcpIpAdapterSettings.ipv6DefaultGateway), op);
          }
        }
      }

      // DHCP server checks are reached only when the submitted adapter state is enabled.
      BDhcpdAdapterSettings dhcpdAdapterSettings = (BDhcpdAdapterSettings)adapter.loadSlots().get("dhcpdAdapterSettings");
      if ((dhcpdAdapterSettings != null) && dhcpdAdapterSettings.getIsDhcpdIpv4Supported())
      {
        BBoolean dhcpdv4Enabled = BBoolean.make(dhcpdAdapterSettings.getIsDhcpdIpv4Enabled());
        if (dhcpdv4EnabledEditor.isFormValueAvailable(op))
        {
          dhcpdv4EnabledEditor.validate(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.isDhcpdIpv4Enabled), op);
          dhcpdv4Enabled = (BBoolean)dhcpdv4EnabledEditor.save(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.isDhcpdIpv4Enabled), op);
        }

        if (dhcpdv4Enabled.getBoolean())
        {
          if (!dhcpdv4DefaultLeaseTimeEditor.isReadonly())
          {
            dhcpdv4DefaultLeaseTimeEditor.validate(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.defaultLeaseTime), op);
          }

          if (!dhcpdv4MaxLeaseTimeEditor.isReadonly())
          {
            dhcpdv4MaxLeaseTimeEditor.validate(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.maxLeaseTime), op);
          }

          if (dhcpdv4SubnetEditor.isFormValueAvailable(op))
          {
            dhcpdv4SubnetEditor.validate(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.subnet), op);
          }

          if (dhcpdv4NetmaskEditor.isFormValueAvailable(op))
          {
            dhcpdv4NetmaskEditor.validate(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.subnetMask), op);
          }

          if (dhcpdv4ClientRangeLowEditor.isFormValueAvailable(op))
          {
            dhcpdv4ClientRangeLowEditor.validate(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.startClientAddress), op);
          }

          if (!dhcpdv4MaxClientsEditor.isReadonly())
          {
            dhcpdv4MaxClientsEditor.validate(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.range), op);
          }

          // dhcpdv4Enabled is already true inside this branch. The DHCP server is rejected when
          // the adapter supports DHCP and the submitted DHCP client state is on. For example,
          // client on plus server on raises the bothDhcpdAndDhcp lexicon error.
          if (dhcpdv4Enabled.getBoolean() && adapter.getCanUseDhcp() && dhcpEnabled.getBoolean())
          {
            throw new LocalizableRuntimeException ("platform", "TcpIpAdapterEditorDhcpdError.bothDhcpdAndDhcp");
          }

          try
          {
            // Receives the child as currently stored, because the submitted server fields are
            // applied only in save. It also gets the submitted static IPv4 address and mask, which
            // are null when the DHCP client is on or the field was not sent. Any exception's
            // message is rethrown as the lexicon key of a LocalizableRuntimeException in the
            // platform module.
            DhcpdUtil.checkAdapterDhcpdSetting(dhcpdAdapterSettings, ipv4Address, ipv4SubnetMask, adapter.getAdapterId(), 240);
          }
          catch (Exception e)
          {
            throw new LocalizableRuntimeException("platform", e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Applies the form to the adapter and returns it, unchanged if the adapter is read-only. Unlike
   * validate, each choice is written into the adapter first and then read back through getters.
   * For example, a form that turns DHCP on calls setIsDhcpEnabled(true), and the static IPv4 block
   * then skips.
   */
  public BObject save(HxOp op)
    throws Exception
  {
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();
    if (adapter.getIsAdapterReadonly())
    {
      return adapter;
    }

    updatePermanentReadonly(op);

    // If the adapter ends up disabled after this step, nothing below runs, and other submitted
    // fields are left at their stored values.
    if (adapter.getCanDisableAdapter() && adapterEnabledEditor.isFormValueAvailable(op))
    {
      adapter.setIsAdapterEnabled(((BBoolean) adapterEnabledEditor.save(adapter.get(BTcpIpAdapterSettings.isAdapterEnabled), op)).getBoolean());
    }

    if (adapter.getIsAdapterEnabled())
    {
      if (adapter.getCanUseDhcp() && dhcpEnabledEditor.isFormValueAvailable(op))
      {
        adapter.setIsDhcpEnabled(((BBoolean) dhcpEnabledEditor.save(adapter.get(BTcpIpAdapterSettings.isDhcpEnabled), op)).getBoolean());
      }

      if (!adapter.getIsDhcpEnabled())
      {
        if (ipAddressEditor.isFormValueAvailable(op))
        {
          // The editor returns a BSimple; its string form is what the String setter stores.
          adapter.setIpAddress(ipAddressEditor.save(adapter.get(BTcpIpAdapterSettings.ipAddress), op).toString());
        }

        if (subnetMaskEditor.isFormValueAvailable(op))
        {
          adapter.setSubnetMask(subnetMaskEditor.save(adapter.get(BTcpIpAdapterSettings.subnetMask), op).toString());
        }
      }

      if (adapter.getCanDisableIpv6() && ipv6EnabledEditor.isFormValueAvailable(op))
      {
        adapter.setIsIpv6Enabled(((BBoolean) ipv6EnabledEditor.save(adapter.get(BTcpIpAdapterSettings.isIpv6Enabled), op)).getBoolean());
      }

      // The IPv6 DHCP choice is applied only when IPv6 is enabled after the previous step, so
      // switching IPv6 off leaves the stored IPv6 DHCP flag as it was.
      if (adapter.getIsIpv6Enabled() && adapter.getCanUseIpv6Dhcp() && ipv6DhcpEnabledEditor.isFormValueAvailable(op))
      {
        adapter.setIsIpv6DhcpEnabled(((BBoolean) ipv6DhcpEnabledEditor.save(adapter.get(BTcpIpAdapterSettings.isIpv6DhcpEnabled), op)).getBoolean());
      }

      if (adapter.getIsIpv6Enabled() && !adapter.getIsIpv6DhcpEnabled())
      {
        if (ipv6AddressEditor.isFormValueAvailable(op))
        {
          adapter.setIpv6Address(ipv6AddressEditor.save(adapter.get(BTcpIpAdapterSettings.ipv6Address), op).toString());
        }

        if (!ipv6SubnetPrefixLengthEditor.isReadonly())
        {
          // The prefix length is saved whenever its editor is writable. The editor's value is cast
          // to BInteger and stored as an int.
          adapter.setIpv6SubnetPrefixLength(((BInteger)ipv6SubnetPrefixLengthEditor.save(adapter.get(BTcpIpAdapterSettings.ipv6SubnetPrefixLength), op)).getInt());
        }
      }

      if (adapter.getUsesAdapterLevelSettings())
      {
        if (!adapter.getIsDhcpEnabled())
        {
          if (domainEditor.isFormValueAvailable(op))
          {
            adapter.setDomain(domainEditor.save(adapter.get(BTcpIpAdapterSettings.domain), op).toString());
          }

          if (dnsEditor.isFormValueAvailable(op))
          {
            adapter.setDnsHosts((BVector)dnsEditor.save(adapter.getDnsHosts(), op));
          }

          if (gatewayEditor.isFormValueAvailable(op))
          {
            adapter.setDefaultGateway(gatewayEditor.save(adapter.get(BTcpIpAdapterSettings.defaultGateway), op).toString());
          }
        }

        // The IPv6 DNS and gateway are saved whenever IPv6 is enabled, whether or not IPv6 DHCP
        // is on.
        if (adapter.getIsIpv6Enabled())
        {
          if (ipv6DnsEditor.isFormValueAvailable(op))
          {
            adapter.setIpv6DnsHosts((BVector)ipv6DnsEditor.save(adapter.getIpv6DnsHosts(), op));
          }

          if (ipv6GatewayEditor.isFormValueAvailable(op))
          {
            adapter.setIpv6DefaultGateway(ipv6GatewayEditor.save(adapter.get(BTcpIpAdapterSettings.ipv6DefaultGateway), op).toString());
          }
        }
      }

      // DHCP server values are written to the child. Its detailed fields are saved only when the
      // server is enabled after the submitted enable choice has been applied.
      BDhcpdAdapterSettings dhcpdAdapterSettings = (BDhcpdAdapterSettings)adapter.loadSlots().get("dhcpdAdapterSettings");
      if ((dhcpdAdapterSettings != null) && dhcpdAdapterSettings.getIsDhcpdIpv4Supported())
      {
        if (dhcpdv4EnabledEditor.isFormValueAvailable(op))
        {
          dhcpdAdapterSettings.setIsDhcpdIpv4Enabled(((BBoolean) dhcpdv4EnabledEditor.save(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.isDhcpdIpv4Enabled), op)).getBoolean());
        }

        if (dhcpdAdapterSettings.getIsDhcpdIpv4Enabled())
        {
          if (!dhcpdv4DefaultLeaseTimeEditor.isReadonly())
          {
            dhcpdAdapterSettings.setDefaultLeaseTime((BRelTime)dhcpdv4DefaultLeaseTimeEditor.save(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.defaultLeaseTime), op));
          }

          if (!dhcpdv4MaxLeaseTimeEditor.isReadonly())
          {
            dhcpdAdapterSettings.setMaxLeaseTime((BRelTime)dhcpdv4MaxLeaseTimeEditor.save(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.maxLeaseTime), op));
          }

          if (dhcpdv4SubnetEditor.isFormValueAvailable(op))
          {
            dhcpdAdapterSettings.setSubnet(dhcpdv4SubnetEditor.save(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.subnet), op).toString());
          }

          if (dhcpdv4NetmaskEditor.isFormValueAvailable(op))
          {
            dhcpdAdapterSettings.setSubnetMask(dhcpdv4NetmaskEditor.save(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.subnetMask), op).toString());
          }

          if (dhcpdv4ClientRangeLowEditor.isFormValueAvailable(op))
          {
            dhcpdAdapterSettings.setStartClientAddress(dhcpdv4ClientRangeLowEditor.save(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.startClientAddress), op).toString());
          }

          if (!dhcpdv4MaxClientsEditor.isReadonly())
          {
            dhcpdAdapterSettings.setRange(((BInteger)dhcpdv4MaxClientsEditor.save(dhcpdAdapterSettings.get(BDhcpdAdapterSettings.range), op)).getInt());
          }
        }
      }
    }

    return adapter;
  }

  /**
   * Recomputes the read-only flag of every editor helper from the adapter, its host and child
   * settings, and op.canWrite(). write, validate and save call it before they consult those flags.
   */
  private void updatePermanentReadonly(HxOp op)
  {
    BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)op.get();

    // Leases the host settings before its read-only flags are read below.
    adapter.getHostSettings().lease(Integer.MAX_VALUE);

    boolean operatorCanWrite = op.canWrite();
    boolean isAdapterReadonly = adapter.getIsAdapterReadonly() || adapter.getHostSettings().getIsReadonly();
    boolean initialAdapterEnabled = adapter.getIsAdapterEnabled();
    boolean canDisableAdapter = !isAdapterReadonly && adapter.getCanDisableAdapter();
    boolean canUseDhcp = adapter.getCanUseDhcp();
    boolean isIpv6Supported = adapter.getIsIpv6Supported();
    boolean isIpv6Readonly = isAdapterReadonly || adapter.getHostSettings().getIsIPv6Readonly();
    boolean initialIpv6Enabled = adapter.getIsIpv6Enabled();
    boolean canDisableIpv6 = !isAdapterReadonly && adapter.getCanDisableIpv6();
    boolean canUseIpv6Dhcp = adapter.getCanUseIpv6Dhcp();

    // The enable toggle is locked when the adapter is read-only, the operator cannot write, or the
    // adapter cannot be disabled.
    adapterEnabledEditor.setReadonly(isAdapterReadonly || !operatorCanWrite || !canDisableAdapter);

    // Uses the stored enabled state, not the submitted one. Stored disabled with canDisableAdapter
    // false locks every IPv4 field. Stored disabled with canDisableAdapter true leaves them
    // editable, as does stored enabled on a writable adapter.
    boolean baseAdapterReadonly = isAdapterReadonly || !operatorCanWrite || (!initialAdapterEnabled && !canDisableAdapter);

    dhcpEnabledEditor.setReadonly(baseAdapterReadonly || !canUseDhcp);

    ipAddressEditor.setReadonly(baseAdapterReadonly);
    subnetMaskEditor.setReadonly(baseAdapterReadonly);

    // Without adapter-level settings, gateway, DNS and domain are forced read-only even for a
    // writable adapter.
    if (adapter.getUsesAdapterLevelSettings())
    {
      gatewayEditor.setReadonly(baseAdapterReadonly);
      dnsEditor.setReadonly(baseAdapterReadonly);
      domainEditor.setReadonly(baseAdapterReadonly);

    }
    else
    {
      gatewayEditor.setReadonly(true);
      dnsEditor.setReadonly(true);
      domainEditor.setReadonly(true);
    }

    if (isIpv6Supported)
    {
      // Locked when IPv6 is read-only or cannot be disabled, on top of the adapter-wide
      // conditions.
      ipv6EnabledEditor.setReadonly(baseAdapterReadonly || isIpv6Readonly || !canDisableIpv6);

      // Same pattern as the IPv4 base: stored IPv6 disabled with canDisableIpv6 false locks all
      // IPv6 fields, and IPv6 DHCP is further locked when unsupported.
      boolean baseIPv6Readonly = baseAdapterReadonly || isIpv6Readonly || (!initialIpv6Enabled && !canDisableIpv6);
      ipv6DhcpEnabledEditor.setReadonly(baseIPv6Readonly || !canUseIpv6Dhcp);
      ipv6AddressEditor.setReadonly(baseIPv6Readonly);
      ipv6SubnetPrefixLengthEditor.setReadonly(baseIPv6Readonly);

      if (adapter.getUsesAdapterLevelSettings())
      {
        ipv6GatewayEditor.setReadonly(baseIPv6Readonly);
        ipv6DnsEditor.setReadonly(baseIPv6Readonly);
      }
      else
      {
        ipv6GatewayEditor.setReadonly(true);
        ipv6DnsEditor.setReadonly(true);
      }
    }
    else
    {
      ipv6EnabledEditor.setReadonly(true);
      ipv6DhcpEnabledEditor.setReadonly(true);
      ipv6AddressEditor.setReadonly(true);
      ipv6SubnetPrefixLengthEditor.setReadonly(true);

      ipv6GatewayEditor.setReadonly(true);
      ipv6DnsEditor.setReadonly(true);
    }

    // A missing child leaves the DHCP server unsupported and read-only, so the else branch below
    // locks its editors.
    boolean canUseDhcpdv4 = false;
    boolean isDhcpdv4Readonly = true;
    BDhcpdAdapterSettings dhcpdAdapterSettings = (BDhcpdAdapterSettings)adapter.loadSlots().get("dhcpdAdapterSettings");
    if (dhcpdAdapterSettings != null)
    {
      canUseDhcpdv4 = dhcpdAdapterSettings.getIsDhcpdIpv4Supported();
      isDhcpdv4Readonly = isAdapterReadonly || dhcpdAdapterSettings.getIsReadOnly();
    }

    if (canUseDhcpdv4)
    {
      // All DHCP server editors share one flag. It does not depend on whether the DHCP client is
      // supported; that conflict is caught in validate instead.
      boolean baseDhpcdv4Readonly = baseAdapterReadonly || isDhcpdv4Readonly;
      dhcpdv4EnabledEditor.setReadonly(baseDhpcdv4Readonly);
      dhcpdv4DefaultLeaseTimeEditor.setReadonly(baseDhpcdv4Readonly);
      dhcpdv4MaxLeaseTimeEditor.setReadonly(baseDhpcdv4Readonly);
      dhcpdv4SubnetEditor.setReadonly(baseDhpcdv4Readonly);
      dhcpdv4NetmaskEditor.setReadonly(baseDhpcdv4Readonly);
      dhcpdv4ClientRangeLowEditor.setReadonly(baseDhpcdv4Readonly);
      dhcpdv4MaxClientsEditor.setReadonly(baseDhpcdv4Readonly);
    }
    else
    {
      dhcpdv4EnabledEditor.setReadonly(true);
      dhcpdv4DefaultLeaseTimeEditor.setReadonly(true);
      dhcpdv4MaxLeaseTimeEditor.setReadonly(true);
      dhcpdv4NetmaskEditor.setReadonly(true);
      dhcpdv4SubnetEditor.setReadonly(true);
      dhcpdv4ClientRangeLowEditor.setReadonly(true);
      dhcpdv4MaxClientsEditor.setReadonly(true);
    }
  }
}
