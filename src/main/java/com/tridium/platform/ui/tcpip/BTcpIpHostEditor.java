/*
 * Builds an editor form from host TCP/IP settings and writes the edits back. doLoadValue reads the
 * settings and adds a labelled row for each value. Some rows appear only if any adapter supports
 * IPv6, or only if the host keeps its network settings at host level. It records those choices in
 * fields, and doSaveValue and doSetReadonly rely on the same fields later. Every input is linked
 * to setModified, so any edit marks the view modified. handleComponentEvent copies outside changes
 * into the form while it is unmodified, and passes adapter changes to the matching adapter editor.
 */
package com.tridium.platform.ui.tcpip;

import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.ui.util.LabelUtil;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.view.BWbView;

/**
 * The Workbench editor for a BTcpIpHostSettings component: the host name, the host-level
 * domain, gateway and DNS servers (where the host does not keep them per adapter), the hosts file
 * and one BTcpIpAdapterEditor tab per adapter.
 */
public class BTcpIpHostEditor
  extends BWbView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTcpIpHostEditor.class);

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // The value must be a BTcpIpHostSettings; any other object fails the cast. Its read-only flag
    // is kept so that doSaveValue and doSetReadonly can honour it together with the view's own
    // flag.
    BTcpIpHostSettings settings = (BTcpIpHostSettings)value;
    hostReadonly = settings.getIsReadonly();

    // Two columns: each LabelUtil.addLabelWidgetPair call fills one row with a label and its
    // widget.
    BGridPane grid = new BGridPane(2);
    grid.setHalign(BHalign.left);
    grid.setValign(BValign.top);
    grid.setColumnGap(10.0);
    grid.setRowGap(6.0);

    LabelUtil.addLabelWidgetPair(grid, LexiconText.make(TYPE, "TcpIpHostEditor.hostName"), hostNameField = new BTextField(settings.getHostName(), 32));
    modifies(hostNameField, BTextEditor.textModified);

    // The IPv6 rows are shown if at least one adapter reports IPv6 support. For example, adapters
    // reporting false and true give true. With no adapters the value stays false.
    boolean ipv6Supported = false;
    for (SlotCursor<Property> c = settings.getAdapters().getProperties(); c.next(BTcpIpAdapterSettings.class); )
      ipv6Supported |= ((BTcpIpAdapterSettings)c.get()).getIsIpv6Supported();
    // Reset on every load, so that after loading settings without IPv6 support doSaveValue sees
    // null and skips writing niagaraUsesIpv6.
    usesIpv6CheckBox = null;
    if (ipv6Supported)
    {
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make(TYPE, "TcpIpHostEditor.niagaraUsesIpv6"), usesIpv6CheckBox = new BCheckBox());
      usesIpv6CheckBox.setSelected(settings.getNiagaraUsesIpv6());
      modifies(usesIpv6CheckBox, BCheckBox.actionPerformed);
    }

    // doSaveValue checks hostLevel before it reads domainField, gatewayFE and dnsFE. When the host
    // keeps these settings per adapter, the rows are never built and those values are never
    // written.
    hostLevel = !settings.getUsesAdapterLevelSettings();
    if (hostLevel)
    {
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make(TYPE, "TcpIpHostEditor.domain"), domainField = new BTextField(settings.getDomain(), 32));
      modifies(domainField, BTextEditor.textModified);
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make(TYPE, "TcpIpAdapterEditor.gateway"), gatewayFE = new BIpHostFE());
      // The gateway string is wrapped in a BString for the field, and doSaveValue turns the saved
      // value back into a string with toString.
      gatewayFE.loadValue(BString.make(settings.getDefaultGateway()));
      modifies(gatewayFE, BWbPlugin.pluginModified);
      LabelUtil.addLabelWidgetPair(grid, LexiconText.make(TYPE, "TcpIpAdapterEditor.dnsHost"), dnsFE = new BIpHostVectorFE());
      // A copy of the DNS vector is loaded, so the field works on its own instance and the
      // settings change only when doSaveValue stores the field's result.
      dnsFE.loadValue(settings.getDnsHosts().newCopy());
      modifies(dnsFE, BWbPlugin.pluginModified);
      // The IPv6 gateway and DNS rows need both host-level settings and IPv6 support. doSaveValue
      // detects them through ipv6GatewayFE being non-null.
      if (ipv6Supported)
      {
        LabelUtil.addLabelWidgetPair(grid, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6Gateway"), ipv6GatewayFE = new BIpHostFE(true));
        ipv6GatewayFE.loadValue(BString.make(settings.getIpv6DefaultGateway()));
        modifies(ipv6GatewayFE, BWbPlugin.pluginModified);
        LabelUtil.addLabelWidgetPair(grid, LexiconText.make(TYPE, "TcpIpAdapterEditor.ipv6DnsHost"), ipv6DnsFE = new BIpHostVectorFE(true));
        ipv6DnsFE.loadValue(settings.getIpv6DnsHosts().newCopy());
        modifies(ipv6DnsFE, BWbPlugin.pluginModified);
      }
    }

    // loadedHostFile is the baseline that isHostFileDirty compares the pane's current text
    // against.
    loadedHostFile = settings.getHostFileContents();
    hostFilePane = new BTextEditorPane(loadedHostFile, 10, 60, true);
    // The link is made on the pane's inner editor, because that editor fires textModified.
    modifies(hostFilePane.getEditor(), BTextEditor.textModified);
    LabelUtil.addLabelWidgetPair(grid, LexiconText.make(TYPE, "TcpIpHostEditor.hostsFile"), hostFilePane);

    BTabbedPane adaptersPane = new BTabbedPane();
    // Cleared so that a reload does not keep the editors of an earlier load. Otherwise save,
    // read-only handling and event routing would also act on those old editors.
    adapterEditors.clear();
    for (SlotCursor<Property> c = settings.getAdapters().getProperties(); c.next(BTcpIpAdapterSettings.class); )
    {
      BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)c.get();
      BTcpIpAdapterEditor editor = new BTcpIpAdapterEditor();
      // Each adapter editor loads its own adapter. Its pluginModified link makes any adapter edit
      // mark the whole host view as modified.
      editor.loadValue(adapter, cx);
      modifies(editor, BWbPlugin.pluginModified);
      adapterEditors.add(editor);
      // Each tab is titled with the adapter's id.
      adaptersPane.addPane(adapter.getAdapterId(), editor);
    }
    LabelUtil.addLabelWidgetPair(grid, LexiconText.make(TYPE, "TcpIpHostEditor.interfaceCategory"), adaptersPane);

    setContent(new BEdgePane(grid, null, null, null, null));
    // The current read-only state is applied to the widgets just built. doSetReadonly null-checks
    // each field, so it reaches only widgets that exist.
    doSetReadonly(isReadonly());
  }

  private void modifies(javax.baja.ui.BWidget widget, javax.baja.sys.Topic topic)
  {
    // Links the widget's topic to the setModified action, so firing the topic marks the view
    // modified.
    linkTo(null, widget, topic, setModified);
  }

////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////

  /**
   * Writes the edited values, and those of each adapter editor, back to the host settings; read-
   * only settings are returned untouched.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    BTcpIpHostSettings settings = (BTcpIpHostSettings)value;
    // Read-only settings, or a read-only view, return the value untouched. In that case none of
    // the adapter editors save either.
    if (hostReadonly || isReadonly()) return value;

    // Surrounding spaces are removed, so " host1 " is stored as "host1".
    settings.setHostName(hostNameField.getText().trim());
    // Null when no adapter supported IPv6 at load time, so the setting is left as it was.
    if (usesIpv6CheckBox != null) settings.setNiagaraUsesIpv6(usesIpv6CheckBox.isSelected());
    if (hostLevel)
    {
      settings.setDomain(domainField.getText().trim());
      settings.setDefaultGateway(gatewayFE.saveValue(cx).toString());
      settings.setDnsHosts((BVector)dnsFE.saveValue(cx));
      if (ipv6GatewayFE != null)
      {
        settings.setIpv6DefaultGateway(ipv6GatewayFE.saveValue(cx).toString());
        settings.setIpv6DnsHosts((BVector)ipv6DnsFE.saveValue(cx));
      }
    }
    settings.setHostFileContents(hostFilePane.getText());
    // After a save the saved text becomes the new baseline, so isHostFileDirty returns false until
    // the text is edited again.
    loadedHostFile = hostFilePane.getText();

    // The adapter editors save after the host values. Each one writes to the adapter it was loaded
    // with.
    for (BTcpIpAdapterEditor editor : adapterEditors)
      editor.saveValue(cx);
    return settings;
  }

  /**
   * True when the hosts file text differs from the one loaded or last saved.
   */
  public boolean isHostFileDirty()
  {
    // Returns false before the first load, when no pane exists yet.
    return hostFilePane != null && !hostFilePane.getText().equals(loadedHostFile);
  }

  protected void doSetReadonly(boolean readonly)
  {
    // The host's own read-only flag overrides the view: fields are editable only when neither flag
    // is set.
    boolean enabled = !readonly && !hostReadonly;
    if (hostNameField != null) hostNameField.setEditable(enabled);
    if (domainField != null) domainField.setEditable(enabled);
    if (hostFilePane != null) hostFilePane.getEditor().setEditable(enabled);
    // Adapter editors receive only the view's flag.
    for (BTcpIpAdapterEditor editor : adapterEditors)
      editor.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////
// Component events
////////////////////////////////////////////////////////////////

  /**
   * Shows property changes of the host settings in the unmodified editor; adapter changes go to
   * that adapter's editor.
   */
  public void handleComponentEvent(BComponentEvent event)
  {
    // Only property changes are handled; events with no slot or with a non-property slot are
    // ignored.
    if (event.getSlot() == null || !event.getSlot().isProperty()) return;
    if (event.getSourceComponent() instanceof BTcpIpAdapterSettings)
    {
      // The event goes to the editor whose adapter is the very object that changed, compared by
      // identity.
      for (BTcpIpAdapterEditor editor : adapterEditors)
        if (editor.getAdapter() == event.getSourceComponent())
          editor.processComponentEvent(event);
    }
    else if (event.getSourceComponent() instanceof BTcpIpHostSettings && !isModified())
    {
      // Reached only while the view is unmodified, so incoming changes never overwrite the user's
      // edits.
      BTcpIpHostSettings settings = (BTcpIpHostSettings)event.getSourceComponent();
      Property p = event.getSlot().asProperty();
      // A new hosts file also resets loadedHostFile, so the refreshed text does not count as
      // dirty. The domain is refreshed only when its row exists.
      if (p == BTcpIpHostSettings.hostName) hostNameField.setText(settings.getHostName());
      else if (p == BTcpIpHostSettings.hostFileContents) hostFilePane.setText(loadedHostFile = settings.getHostFileContents());
      else if (p == BTcpIpHostSettings.domain && domainField != null) domainField.setText(settings.getDomain());
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private boolean hostReadonly;
  /**
   * True when the domain, gateway and DNS rows were built at load time.
   */
  private boolean hostLevel;
  private String loadedHostFile = "";
  private BTextField hostNameField;
  /**
   * Null when no adapter supported IPv6 at the last load.
   */
  private BCheckBox usesIpv6CheckBox;
  private BTextField domainField;
  private BIpHostFE gatewayFE;
  private BIpHostVectorFE dnsFE;
  private BIpHostFE ipv6GatewayFE;
  private BIpHostVectorFE ipv6DnsFE;
  private BTextEditorPane hostFilePane;
  /**
   * A final list that each load clears and refills. It is used by save, by read-only handling and
   * by event routing.
   */
  private final List<BTcpIpAdapterEditor> adapterEditors = new ArrayList<>();
}
