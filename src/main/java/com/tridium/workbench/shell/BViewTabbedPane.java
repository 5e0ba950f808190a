/*
 * Keeps a workbench shell's open views as tabs, each a BViewTab child stored as a property of this
 * pane, and the pane always starts with one blank selected tab. Adding or removing a child runs
 * numberOfTabsUpdated, which enables the shell's tab commands only while two or more tabs exist.
 * Dragging a tab swaps its property slot with the tab under the pointer, and a middle click closes
 * the tab under the pointer. selectionModified refreshes the shell and primes the newly selected
 * view, and toTabName builds the short label text for a tab.
 */
package com.tridium.workbench.shell;

import java.util.ArrayList;

import javax.baja.data.BIDataValue;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;

/**
 *  Multiple views managed within a BNiagaraWbShell
 */
public class BViewTabbedPane
    extends BTabbedPane
{
  /**
   * Not supported; a shell and pane are required.
   */
  public BViewTabbedPane()
  {
    // The no-argument constructor always throws, so every instance must be built with a shell and
    // a pane.
    throw new IllegalStateException();
  }

  public BViewTabbedPane(BNiagaraWbShell shell, BWbPane pane)
  {
    // Both fields must be set before addTab below, because adding a tab fires added(), which reads
    // shell.commands.
    this.shell = shell;
    this.pane = pane;

    setShowSingleTab(false);
    setPaintFullBorder(false);
    setTabSupport(new Support());

    // Adding and selecting a tab here means the pane is never constructed empty.
    addTab();

    BButton closeTabButton = new BButton(shell.commands.closeTab, false, true);
    closeTabButton.setButtonStyle(BButtonStyle.toolBar);
    setTabControl(closeTabButton);
  }

  /**
   * The cast assumes any selected label pane is a BViewTab.
   */
  public BViewTab tab() { return (BViewTab)this.getSelectedLabelPane(); }

  public BViewTab[] getTabs()
  {
    // Walks child components in slot order and keeps only BViewTab instances, so the order follows
    // any reordering done while dragging.
    ArrayList list = new ArrayList();
    SlotCursor c = getProperties();
    while ( c.nextComponent() )
      if ( c.get() instanceof BViewTab )
      {
        BViewTab tab = (BViewTab)c.get();
        list.add((BViewTab)c.get());
      }

    return (BViewTab[])list.toArray( new BViewTab[list.size()] );
  }

  public BViewTab[] getModifiedTabs()
  {
    ArrayList list = new ArrayList();
    SlotCursor c = getProperties();
    while ( c.nextComponent() )
      if ( c.get() instanceof BViewTab )
      {
        BViewTab tab = (BViewTab)c.get();
        // Tabs with no view are never counted as modified.
        if (tab.view != null && tab.view.isModified())
          list.add((BViewTab)c.get());
      }

    return (BViewTab[])list.toArray( new BViewTab[list.size()] );
  }

  /**
   * Matches by identity and returns -1 when the tab is absent.
   */
  public static int indexOf(BViewTab[] tabs, BViewTab tab)
  {
    for(int i=0; i<tabs.length; ++i)
      if (tabs[i] == tab)
        return i;
    return -1;
  }

  //////////////////////////////////////////////////////////////
  // Events
  //////////////////////////////////////////////////////////////

  public void selectionModified(BLabelPane sel)
  {
    super.selectionModified(sel);

    // make sure pane updates
    tab().updateShell();

    if (tab().view != null)
    {
      tab().view.prime();
    }
  }

  public void added(Property prop, Context cx)
  {
    super.added(prop, cx);
    numberOfTabsUpdated();
  }

  public void removed(Property prop, BValue oldValue, Context cx)
  {
    super.removed(prop, oldValue, cx);
    numberOfTabsUpdated();
  }

  void numberOfTabsUpdated()
  {
    // With exactly one tab left, closeTab and the other tab commands are disabled, so the last tab
    // cannot be closed through them.
    boolean multipleTabs = getTabs().length > 1;
    shell.commands.closeTab.setEnabled( multipleTabs );
    shell.commands.closeOtherTabs.setEnabled( multipleTabs );
    shell.commands.nextTab.setEnabled( multipleTabs );
    shell.commands.prevTab.setEnabled( multipleTabs );
    shell.commands.refreshTabs.setEnabled( multipleTabs );
  }

  public void paint(Graphics g)
  {
    super.paint(g);

    BViewTab tab = tab();
    // The overlay is drawn only when the selected tab carries a fault message.
    if (tab == null || tab.fault == null) return;

    String fault = tab.fault;
    double w = getWidth();
    double h = getHeight();
    BLabel msg = new BLabel(fault, BHalign.left);
    msg.setImage(faultIcon);
    msg.computePreferredSize();
    double mw = msg.getPreferredWidth();
    double mh = msg.getPreferredHeight();
    // Places the message 20 px in from the bottom-right corner, but never closer than 10 px to the
    // left or top edge; for w=400 and mw=200, mx=180, so the box spans 170 to 390.
    double mx = Math.max(10.0, w-mw-20.0);
    double my = Math.max(10.0, h-mh-20.0);
    // The label is laid out at its own origin; translating the graphics to (mx, my) then positions
    // it inside the box, leaving 10 px of padding on each side.
    msg.setBounds(0.0, 0.0, mw, mh);
    msg.doLayout(null);
    g.setBrush(BColor.make(255, 255, 0, 180));
    g.fillRect(mx-10.0, my-10, mw+20.0, mh+20.0);
    g.setBrush(BColor.black);
    g.strokeRect(mx-10.0, my-10, mw+20.0, mh+20.0);
    g.translate(mx, my);
    msg.paint(g);
  }

  class Support extends BTabbedPane.TabSupport
  {
    /** Show context popup menu */
    public void tabPopup(BLabelPane labelPane, BMouseEvent event)
    {
      // Assumes every label pane in this pane is a BViewTab.
      BViewTab tab = (BViewTab)labelPane;
      BMenu menu = new BMenu();
      menu.add(null, shell.commands.newTab);
      menu.add(null, new BSeparator());
      menu.add(null, shell.commands.makeCloseTab(tab));
      menu.add(null, shell.commands.makeCloseOtherTabs(tab));
      menu.open(BViewTabbedPane.this, event.getX(), event.getY());
    }
  }

  //////////////////////////////////////////////////////////////
  // Reorder on DndDrag
  //////////////////////////////////////////////////////////////

  public void mouseDragged(BMouseEvent e)
  {
    // dragged is set only when a drag starts over a BViewTab, so other drags fall straight through
    // to super.
    if (dragged != null)
    {
      BViewTab over = (BViewTab)tabAt(e.getX(), e.getY());
      // The instanceof test also rejects a null result from tabAt; a swap with the same tab within
      // 1000 ms is skipped, so the tab now under the pointer does not swap back and forth on every
      // move.
      if (over instanceof BViewTab &&
        (over != lastSwap || Clock.millis() - lastSwapTimestamp > 1000))
      {
        lastSwap = null;

        // Finds both tabs' slots among the dynamic properties; when over is the dragged tab, only
        // iOver is set, no swap happens, and the unchanged order is reapplied.
        Property[] props = getDynamicPropertiesArray();
        int iOver = -1;
        int iDrag = -1;
        for(int i=0; i<props.length; ++i)
          if (props[i] == over.getPropertyInParent())
            iOver = i;
          else if (props[i] == dragged.getPropertyInParent())
            iDrag = i;
        if (iOver != -1 && iDrag != -1)
        {
          Property temp = props[iOver];
          props[iOver] = props[iDrag];
          props[iDrag] = temp;
          lastSwap = over;
          lastSwapTimestamp = Clock.millis();
        }
        reorder(props);
      }
    }
    super.mouseDragged(e);
  }

  public void mouseDragStarted(BMouseEvent e)
  {
    BLabelPane over = this.tabAt(e.getX(), e.getY());
    if (over instanceof BViewTab)
    {
      // Clearing lastSwap ensures the first swap of a new drag is not debounced.
      dragged = (BViewTab)over;
      lastSwap = null;
    }
    super.mouseDragStarted(e);
  }

  public void mouseReleased(BMouseEvent e)
  {
    // Ends any drag reordering.
    dragged = null;
    super.mouseReleased(e);
  }


  /** Middle click will close tab */
  public void mousePressed(BMouseEvent event)
  {
    // A middle click closes the tab under the pointer and is not passed to super; a click outside
    // any tab does nothing.
    if ( event.isButton2Down() )
    {
      BLabelPane tab = tabAt( event.getX(), event.getY() );
      if ( tab != null ) ((BViewTab)tab).closeTab();
    }
    else
    {
      super.mousePressed( event );
    }
  }

  /**
   * Tab being dragged, or null when no drag is in progress.
   */
  BViewTab dragged = null;
  /**
   * Together with lastSwap, limits repeat swaps with the same tab to one per second.
   */
  long lastSwapTimestamp = -1L;
  BViewTab lastSwap = null;

  //////////////////////////////////////////////////////////////
  // Tab Management
  //////////////////////////////////////////////////////////////

  /**
   * Cycle to the next tab.
   */
  public void selectNextTab()
  {
    BViewTab[] tabs = getTabs();
    int oldIndex = indexOf(tabs, tab());
    // Wraps around; with 3 tabs, index 2 goes to 0, and a missing selection (-1) goes to index 0.
    int newIndex = (oldIndex + 1) % tabs.length;
    selectLabelPane(tabs[newIndex]);
  }

  /**
   * Cycle to the previous tab.
   */
  public void selectPrevTab()
  {
    BViewTab[] tabs = getTabs();
    int oldIndex = indexOf(tabs, tab());
    // Wraps from the first tab to the last; with 3 tabs, index 0 goes to 2, and a single tab
    // reselects itself.
    int newIndex = oldIndex - 1;
    if (newIndex < 0) newIndex = tabs.length-1;
    selectLabelPane(tabs[newIndex]);
  }

  /**
   * Add a new blank tab and select it.
   */
  public BViewTab addTab()
  {
    BViewTab tab = new BViewTab(shell);
    // Adding the tab fires added(), which updates command enablement before the new tab is
    // selected.
    add(null, tab);
    selectLabelPane(tab);
    return tab;
  }

  /**
   * Remove the specified tab.
   */
  public void removeTab(BViewTab tab)
  {
    // Only direct children of this pane can be removed.
    if (tab.getParent() != this)
      throw new IllegalStateException();
    // When the selected tab is removed, the selection moves first to the previous tab, or wraps to
    // the last one.
    if (tab == tab())
      selectPrevTab();
    remove(tab.getPropertyInParent());
  }

  /**
   * Map a BOrd to an appropriate tab name.
   */
  public static String toTabName(BOrd ord, OrdTarget ordTarget)
  {
    String name = null;

    try
    {
      if (ordTarget != null && ordTarget.get() != null)
      {
        BObject target = ordTarget.get();
        if (target instanceof BINavNode)
        {
          // Nav nodes are asked for a display name with facets marking a tab-name request and
          // carrying the ord.
          BFacets tabFacets = BFacets.make(new String[]{"tabName","ord"},
                                           new BIDataValue[]{BBoolean.TRUE,ord});
          name = ((BINavNode)target).getNavDisplayName(tabFacets);
        }
      }

      // Falls back to parsing the ord when there is no target or no nav name.
      if (name == null)
        name = toTabNameFromOrd(ord);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Any failure falls back to the ord's string form.
      name = ""+ord;
    }

    // Keeps the last 25 characters behind "..."; a 30-character name becomes 28 characters.
    if (name.length() > MAX_NAME)
    {
      name = "..." + name.substring(name.length()-MAX_NAME, name.length());
    }

    return name;
  }

  private static String toTabNameFromOrd(BOrd ord)
  {
    if (ord.isNull()) return "null";

    OrdQuery[] queries = ord.parse();
    int len = queries.length;
    int lastIndex = len-1;
    OrdQuery last = queries[lastIndex];
    String view = null;

    // When the ord ends in a view query and has a query before it, the name comes from that
    // earlier query instead.
    if (last instanceof ViewQuery && len >= 2)
    {
      String viewId = ((ViewQuery)last).getViewId();
      if (viewId != null)
      {
        int colon = viewId.indexOf(':');
        if (colon > 0)
          view = viewId.substring(colon+1);
      }
      last = queries[--lastIndex];
    }

    String name = last.toString();
    // Drops everything up to the first slash from overlong names, unless the slash is the first
    // character; this result may still exceed MAX_NAME before toTabName truncates it.
    if (name.length() > MAX_NAME)
    {
      int slash = name.indexOf('/');
      if (slash > 0) name = name.substring(slash+1);
    }

    return name;
  }

  //////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////

  private BNiagaraWbShell shell;
  private BWbPane pane;
  /**
   * Drawn beside the fault message in paint.
   */
  static final BImage faultIcon = BImage.make("module://icons/x32/warning.png");
  /**
   * Longest tab name, in characters, before truncation with a leading "...".
   */
  private static final int MAX_NAME = 25;

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BViewTabbedPane.class);
}
