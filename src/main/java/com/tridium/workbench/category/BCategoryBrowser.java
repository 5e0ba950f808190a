/*
 * A Workbench view that edits category masks over a session's navigation tree, shown as a tree
 * table with a name column, an inherit column and one column per visible category. Loading builds
 * the root nodes from the session's categorizable spaces and reads the category list once a
 * component space is found. Each Node lazily builds its children and holds its own mask, or null
 * to inherit from its parent. Clicks in the controller change masks and set a dirty flag. On save,
 * dirty component nodes are written inside a transaction and all other nodes are written to the
 * service's ord-to-category map, which is then rebuilt.
 */
package com.tridium.workbench.category;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.TreeTableTheme;
import com.tridium.util.HistoryCategoryUtil;
import com.tridium.workbench.nav.NavMonitor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.category.BOrdToCategoryMap;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableCellRenderer;
import javax.baja.ui.treetable.TreeTableController;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;

/**
 * Editor for the category tags in a node hierarchy.
 */
public class BCategoryBrowser extends BCategoryViewSupport
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryBrowser.class);

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  public BCategoryBrowser()
  {
    table = new BTreeTable();
    table.setStyleClasses("category-browser");
    table.setMultipleSelection(false);

    // The model must exist before any Node is built, because the root Node constructor takes it;
    // roots themselves are only added later, in doLoadValue.
    model = new Model();
    table.setModel(model);
    
    table.setCellRenderer(new Renderer());
    table.setController(new Controller());
    
    setContent(new BTitlePane(lex.getText("category.browser.title"), table));
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    // The model receives nav events only while the view is started; stopped() removes it, so each
    // start must be paired with a stop.
    BNavRoot.INSTANCE.addNavListener(model);
  }
  
  public void stopped() throws Exception
  {
    super.stopped();
    BNavRoot.INSTANCE.removeNavListener(model);
  }
  
////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////  

  public BMenu[] getViewMenus()
  {
    BMenu menu = UiLexicon.bajaui().buildMenu("CategoryBrowser");
    // A new ShowConfigured command is created for both the menu and the toolbar, so the two do not
    // share a command instance.
    menu.add(null, new ShowConfigured());
    return new BMenu[]{ menu };
  }
  
  public BToolBar getViewToolBar()
  {
    BToolBar toolBar = new BToolBar(); 
    toolBar.add(null, new ShowConfigured());
    return toolBar;
  }
  
////////////////////////////////////////////////////////////////
// Load/Save
////////////////////////////////////////////////////////////////  
  
  public void doLoadValue(BObject obj, Context cx) throws Exception
  {
    // The service field is read right after this call, so the superclass load has to run first.
    super.doLoadValue(obj, cx);
    
    // setup roots; a component space is loaded as a
    // single tree, other spaces are loaded by ord
    BISession session = BOrd.toSession(service);
    // Clearing the roots first makes each load replace the tree instead of adding to it.
    roots.clear();
    BINavNode[] spaces = session.getNavChildren();
    // len stays 0 when the session has no component space, and loadVisible(0) then leaves no
    // category columns; with several component spaces, the last one's categories win.
    int len = 0;
    for(int i=0; i<spaces.length; ++i)
    {
      // Only spaces that are categorizable become roots; other nav children of the session are
      // skipped.
      if (spaces[i] instanceof BSpace && spaces[i] instanceof BINavNode && spaces[i] instanceof BICategorizable)
      {
        if (spaces[i] instanceof BComponentSpace)
        {          
          BComponent root = ((BComponentSpace)spaces[i]).getRootComponent();
          Node node = new Node(model, root);
          roots.add(node);          
          
          // The first entry of the result is dropped, so categories gets res.categories.length - 1
          // entries; a result of 5 entries gives 4 category columns. node.mask is not null here
          // because the root constructor replaces an inherited mask.
          Category.Result res = Category.load(getWbShell(), node.mask.size()+1);
          len = res.categories.length - 1;
    
          this.categories = new Category[len];
          System.arraycopy(res.categories, 1, this.categories, 0, len);
    
          // Where namedCategoryMap has an entry for a category's index, its name replaces the
          // display text used for the column header and the column list.
          if(!namedCategoryMap.isEmpty())
          {
        	  java.util.Arrays.stream(this.categories).forEach(category -> {
    		    if(namedCategoryMap.containsKey(category.index))
    		    {
    		    	category.display = namedCategoryMap.get(category.index).name;
    		    }
        	  });
          }
          
        }
        else
        {
          // Non-component spaces are resolved by their session ord against the current value and
          // added only if the result is a nav node.
          addRoot( ((BSpace)spaces[i]).getOrdInSession() );
        }
      }
    }
    // Column visibility is reset on every load, so any hidden columns become visible again.
    loadVisible(len);
    
    // let the model know we loaded a new value
    // but if it hasn't been initialized yet then
    // we don't actually need to refresh the data
    if (!model.needsInitialization())
      model.updateTreeTable(true);
  }
  
  private void addRoot(BOrd ord)
  {
    try
    {
      // A failure to resolve or add one space is printed and skipped, so the other roots still
      // load.
      BObject obj = ord.get( getCurrentValue() );
      if (!(obj instanceof BINavNode)) return;
      addRoot( (BINavNode)obj );
    }
    catch(Exception e)
    {
      System.out.println("Cannot add root: " + ord);
      e.printStackTrace();
    }
  }

  private void addRoot(BINavNode nav)
  {
    try
    {
      // A nav node that is not categorizable is left out here; the Node constructor would throw
      // for it, and any exception while building the node is printed.
      if (nav instanceof BICategorizable)
        roots.add(new Node(model, nav));
    }
    catch(Exception e)
    {
      System.out.println("Cannot add root: " + nav.getNavOrd());
      System.out.println("  " + e);
    }
  }

  public BObject doSaveValue(BObject obj, Context cx) throws Exception
  {
    // The existing ord map entries are copied into a HashMap first, so entries for nodes that were
    // never loaded survive the save; a duplicate ord keeps its last mask.
    BOrdToCategoryMap ordMap = service.getOrdMap();
    int len = ordMap.size();
    Map<BOrd, BCategoryMask> map = new HashMap<BOrd, BCategoryMask>();
    for(int i=0; i<len; ++i)
      map.put(ordMap.getOrd(i), ordMap.getCategoryMask(i));    
    
    // for any root which is a component, save all its
    // descendants in a transaction; other roots are
    // saved to the ord map
    for(int i=0; i<roots.size(); ++i)
    {
      Node root = (Node)roots.get(i);
      // Virtual roots go through the ord-map path even when they are components, since their masks
      // live in the service map and not on the component.
      if (root.nav instanceof BComponent && !root.virtual)
      {
        BComponentSpace space = ((BComponent)root.nav).getComponentSpace();
        // All masks under one component root share one transaction, passed as the context to
        // setCategoryMask, and are committed together after the whole subtree is walked.
        Transaction tx = space.newTransaction();
        saveComponentNodes(root, tx, map);
        tx.commit();
      }
      else
      {
        saveOrdMappedNodes(root, map);
      }
    }
    
    // build the ord map back up for the BOrdToCategoryMap in our service 
    Array<BOrd> ords = new Array<BOrd>(BOrd.class);
    Array<BCategoryMask> masks = new Array<BCategoryMask>(BCategoryMask.class);
    for(Iterator<BOrd> it = map.keySet().iterator(); it.hasNext(); )
    {
      BOrd ord = it.next();
      BCategoryMask mask = map.get(ord);
      // Entries whose mask is null or null-valued are dropped, so the rebuilt map holds only
      // explicit masks.
      if (mask == null || mask.isNull()) continue;  // don't include nulls
      ords.add(ord);
      masks.add(mask);
    }
    // The whole ordMap property is replaced; entry order follows HashMap iteration order, not the
    // order of the earlier map.
    service.set(BCategoryService.ordMap, BOrdToCategoryMap.make(
      ords.trim(), masks.trim()), cx);    
    
    BCategorySheet.update(service, cx);
    return service;
  }
  
  /**
   * Only dirty nodes are written. An inherited node gets BCategoryMask.NULL, which clears its own
   * mask. Nodes whose kids are still null were never built, so they hold no edits. A virtual child
   * switches its whole subtree to the ord-map path.
   */
  private void saveComponentNodes(Node node, Context cx, Map<BOrd, BCategoryMask> map)
  {
    // update node in component space
    if (node.dirty)
    {
      if (node.inherited())
        ((BComponent)node.nav).setCategoryMask(BCategoryMask.NULL, cx);
      else            
        ((BComponent)node.nav).setCategoryMask(node.mask, cx);
    }

    if (node.kids == null) return;
    for(int i=0; i<node.kids.length; ++i)
    {
      if (node.kids[i].virtual) 
        saveOrdMappedNodes(node.kids[i], map);
      else          
        saveComponentNodes(node.kids[i], cx, map);
    }    
  }
 
  private boolean remoteStationUsesHistoryShorthand()
  {
    // True only for a Fox session whose remote version is 4.9 or later; for example 4.9 or 4.10
    // gives true, 4.8 gives false, and any other session type gives false.
    if(service.getSession() instanceof BFoxSession)
    {
      BFoxSession session = (BFoxSession)service.getSession();
      Version   version   = session.getConnection().getRemoteVersion();
      return version.compareTo(VER_49) >= 0;
    }
    
    return false;
  }
  
  private void saveOrdMappedNodes(Node node, Map<BOrd, BCategoryMask> map)
  {
    if( node.dirty )
    {
      // The map key is the node's session-relative categorizable ord, converted to shorthand form
      // with the station name when the remote station uses it.
      BOrd ord = node.categorizableOrd;
      
      if( remoteStationUsesHistoryShorthand() )
      {
        ord = HistoryCategoryUtil.convertToShorthand( ord, ((BFoxSession)service.getSession()).getStationName() );
      }
      
      // Returning to inherited removes the key entirely, and an explicit mask replaces whatever
      // entry was there.
      if(node.inherited())
      {
        map.remove( ord );
      }
      else
      {
        map.put( ord, node.mask );
      }
    }

    // Children are walked whether or not the parent was dirty, since any descendant can hold its
    // own edit.
    if( node.kids == null ) return;
    
    for( int i = 0; i < node.kids.length; ++i )
    {
      saveOrdMappedNodes( node.kids[i], map );
    }    
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////
 
  class Model extends TreeTableModel implements NavListener
  {
    public int getRootCount()  { return roots.size(); }
    public TreeTableNode getRoot(int index) { return (TreeTableNode)roots.get(index); }
    /**
     * Column 0 is the name, column 1 the inherit marker, and column c >= 2 shows
     * categories[viewIdx[c-2]]; with visible {true,false,true}, viewIdx starts {0,2}, so column 3
     * shows categories[2].
     */
    public int getColumnCount() { return visibleSize+2; }

    public String getColumnName(int col) 
    { 
      if (col == 0) return "";
      if (col == 1) return lex.getText("category.inherit.label");
      return categories[viewIdx[col-2]].display; 
    }
    
    /**
     * Export mirrors what the renderer draws: the marker text where the inherit check or a
     * category dot would appear, and the not-applicable text for an explicitly masked root.
     */
    public BObject export(int row, int col)
    {
      if (col == 0) return super.export(row, col);
      if (col == 1) 
      {
        Node node = (Node)model.rowToNode(row);
        if (node.inherited()) return BString.make(lex.getText("category.marker"));
        if (node.isRoot)      return BString.make(lex.getText("category.notApplicable"));
        return BString.DEFAULT;
      }

      Node node = (Node)model.rowToNode(row);
      int n = categories[viewIdx[col-2]].index;
      // An inherited row exports the bits it gets from its ancestors through applied(), not its
      // own null mask.
      if (node.inherited())
        return node.applied().get(n) ? (BString)BString.make(lex.getText("category.marker")) : BString.DEFAULT;
      return node.mask.get(n) ? (BString)BString.make(lex.getText("category.marker")) : BString.DEFAULT;      
    }
    
    public void navEvent(NavEvent event)
    {
      // Only events with id 2 are handled; all other events are ignored.
      if (event.getId() != 2) return;
      
      Node parent = eventToNode(event);
      if (parent == null) return;
      if (!(parent.nav instanceof BComponent)) return;
      
      BComponent comp = (BComponent)parent.nav;
      // For a virtual gateway, the root component of its virtual space is checked instead; if that
      // lookup throws, the gateway itself is checked.
      if (comp instanceof BVirtualGateway)
      {
        try
        {
          comp = (BComponent)((BVirtualGateway)comp).getVirtualSpace().getRootComponent();
        }
        catch(Exception e) {}
      }
      
      // check if we have already done a full load on comp's property broker
      ComponentSlotMap fw = (ComponentSlotMap)comp.fw(1);
      // If the slot map reports that broker properties are already loaded, the node is left alone;
      // otherwise the next expand of the parent rebuilds its children.
      if (fw.isBrokerPropsLoaded()) return;

      parent.performFullLoad = true;    
    }
    
    Node eventToNode(NavEvent event)
    {
      // The parent ord is made session-relative so it can be compared with each node's
      // navOrdRelStr; roots are searched in order and the first match wins.
      BOrd ord = event.getParentOrd();
      if (ord == null) return null;
      
      String relOrd = ord.relativizeToSession().toString();
      Node  p = null;
      for(int j=0; j<roots.size(); ++j)
      {
        p = findNodeByNavOrd(relOrd, (Node)roots.get(j));
        if (p != null) break;
      }
      return p;
    }
    
    Node findNodeByNavOrd(String ord, Node node)
    {
      // A node is descended only when the target starts with its ord string, and only into kids
      // already built, so this search never loads unexpanded parts of the tree.
      if (ord.equals(node.navOrdRelStr)) return node;
      if (ord.startsWith(node.navOrdRelStr))
      {
        Node[] children = node.kids;
        if (children != null)
        {
          for(int i=0; i<children.length; ++i)
          {
            Node result = findNodeByNavOrd(ord, children[i]);
            if (result != null) return result;
          }
        }
      }
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Node
////////////////////////////////////////////////////////////////
  
  class Node extends TreeTableNode
  {
    /**
     * A root with an inherited mask is given an explicit mask and marked dirty, so the next save
     * writes it. Roots always keep an explicit mask, because the inherit column ignores clicks on
     * roots, and applied() stops climbing there.
     */
    Node(Model model, BINavNode nav) 
    { 
      super(model);   
      this.nav = nav; 
      this.isRoot = true;
      init();
      if (inherited())
      {
        mask = BCategoryMask.make("1");
        dirty = true;
      }
    }
    
    Node(Node parent, BINavNode nav) 
    { 
      // Child nodes keep the mask read in init and start clean, not dirty.
      super(parent); 
      this.nav = nav; 
      this.isRoot = false;
      init();
    }
    
    void init()
    {
      // Non-categorizable nav nodes are rejected with IllegalStateException; callers filter them
      // out before constructing nodes.
      if (!(nav instanceof BICategorizable))
        throw new IllegalStateException(nav.getClass().getName() + " is not BICategorizable");
      
      this.virtual = nav instanceof BVirtualComponent;
      BOrd navOrd = nav.getNavOrd();
      BOrd navOrdRel = navOrd.relativizeToSession();
      // A virtual component is keyed by its own categorizable ord, not its nav ord. Both ords are
      // cached as strings for the ord-string matching done by findNodeByNavOrd and findNode.
      this.categorizableOrd = virtual ? 
        ((BVirtualComponent)nav).getCategorizableOrd().relativizeToSession() : navOrdRel; 
      this.categorizableOrdRelStr = categorizableOrd.toString();
      this.navOrdRelStr = navOrdRel.toString();
      this.object = navOrd.get(service);      
      this.icon= BImage.make(nav.getNavIcon());
      
      // Non-virtual components carry their mask on the component itself; everything else,
      // including virtual components and other spaces, is looked up in the service ord map.
      if (nav instanceof BComponent && !virtual)
        mask = ((BICategorizable)nav).getCategoryMask();
      else
        mask = HistoryCategoryUtil.getOrdMapCategoryMask( categorizableOrd, service );
    }
    
    public Object getSubject() { return nav; }
    
    public Object getValueAt(int col) 
    { 
      if (col == 0) return nav.getNavDisplayName(null); 
      // Only the name column has a text value; the other columns are drawn by the renderer and
      // exported by the model.
      return "";
    }
    
    public BImage getIcon() { return icon; }
    
    public boolean hasChildren() 
    { 
      // Before the children are built, this asks the nav node; afterwards it uses the filtered
      // kids, which can be empty even when the nav node has children.
      if (kids == null) return nav.hasNavChildren();
      return kids.length > 0;
    }
    
    /**
     * Both accessors build the children on first use, so asking for a count can trigger nav
     * loading.
     */
    public int getChildCount() { build(); return kids.length; }  
    public TreeTableNode getChild(int index) { build(); return kids[index]; }
    
    boolean inherited()
    {
      return mask == null || mask.isNull();
    }
    
    /**
     * Walks up the parents until a node with an explicit mask is found. A parent that is the root
     * history folder is skipped and its own parent is used instead. The folder class is loaded
     * once into a static field; if loading fails, the exception is ignored and the direct parent
     * is used.
     */
    BCategoryMask applied()
    {
      if (inherited())
      {
        Node parentNode = (Node)getParent();
        
    	try
        {
          if( rootHistoryFolderClass == null )
          {
            rootHistoryFolderClass = Sys.loadClass("history", "com.tridium.history.BRootHistoryFolder");
          }
        
          if( rootHistoryFolderClass.isInstance( parentNode.nav ) )
          {
        	parentNode = (Node) parentNode.getParent();
          }
        }
        catch(Exception e)
        {
          // History module likely not present
        }

        return parentNode.applied();
      }
      else
      {
        return mask;
      }
    }

    void build()
    {
      // Children are built once, unless expanded() has set buildChildren after a nav event; the
      // flag is cleared before building.
      if( !buildChildren && kids != null ) return;
      buildChildren = false;
      
      enterBusy();
      try
      {
        // A station nested below a root shows no children; a station that is itself a root is
        // expanded normally.
        if( object instanceof BStation && !isRoot )
        {
          // stations below the root get no children
          kids = new Node[0];
        }
        else
        {
          BINavNode[] n = nav.getNavChildren();
          Array<Node> a = new Array<Node>(Node.class);
          for(int i=0; i<n.length; ++i)
          {
            if (n[i] instanceof BICategorizable)
            {
            	try
            	{
            	  if( historyMirrorClass == null )
                  {
            	    historyMirrorClass = Sys.loadClass("history", "com.tridium.history.BHistoryMirror");
                  }
            	  
            	  // History mirror nodes are left out of the tree; if the history class cannot be
            	  // loaded, no child is filtered this way.
            	  if( historyMirrorClass.isInstance( n[i] ) ) continue;
            	}
            	catch(Exception e)
            	{
            	  // History module likely not present
            	}
            	
              a.add(new Node(this, n[i]));
            }
          }
          kids = (Node[])a.trim();
        }
      }
      finally
      {
        // exitBusy sits in finally, so the busy state is cleared even when a nav lookup throws.
        exitBusy();
      }
    }
    
    public void expanded() 
    {
      if( performFullLoad )
      {
        // The flag set by navEvent is consumed here and turned into a rebuild on the next build()
        // call.
        performFullLoad = false;
        buildChildren = true;
      }

      NavMonitor.touch(); 
    }
    
    /**
     * Session-relative ord used as the key in the service ord map and matched by the
     * configured-node visitors.
     */
    BOrd categorizableOrd;
    String categorizableOrdRelStr;
    String navOrdRelStr;
    BINavNode nav;
    BObject object;
    BImage   icon;
    /**
     * Null or a null-valued mask means the node inherits; otherwise it holds the node's own
     * categories.
     */
    BCategoryMask mask;
    
    boolean virtual;
    /**
     * Set by every edit and by the root constructor; saving writes only dirty nodes.
     */
    boolean dirty = false;
    boolean isRoot;
    
    /**
     * Null until build() runs; a null value means the subtree was never loaded and has nothing to
     * save.
     */
    Node[] kids;
    
    boolean performFullLoad = false;
    
    boolean buildChildren = false;
  }
  
////////////////////////////////////////////////////////////////
// Renderer
////////////////////////////////////////////////////////////////
  
  class Renderer extends TreeTableCellRenderer
  {  
    public BBrush getBackground(Cell cell)
    {
      // nodes that are not inherited use the band brush
      Node node = (Node)model.rowToNode(cell.row);
      // Rows with their own mask get the band brush, so explicitly set nodes stand out from
      // inherited ones.
      if (!node.inherited()) return Theme.table().getBandBrush(getTable());
      return super.getBackground(cell);
    }
    
    public BBrush getSelectionForeground(Cell cell)
    {
      // Selected cells use the normal colors, so selection does not hide the explicit or inherited
      // look of a row.
      return getForeground(cell);
    }
    
    public BBrush getSelectionBackground(Cell cell)
    {
      return getBackground(cell);
    }

    public void paintCell(Graphics g, Cell cell)
    {
      BTable table = getTable();
      TreeTableTheme theme = Theme.treeTable();
      // The current brush is captured as the foreground after the background is painted and is
      // used for the text of explicit rows.
      paintCellBackground(g, cell);
      BBrush fg = g.getBrush();

      if (cell.column == 0)
      {
        Node node = (Node)model.rowToNode(cell.row);
        int depth = node.getDepth();
        double x = theme.getIndent(depth);
        
        if ( model.isDepthExpandable(depth) )
        {
          if (node.hasChildren())
          {
            // state 2 is expanded, 1 is collapsed
            int state = node.isExpanded() ? 2 : 1;
            // Centers the expander vertically; for a 20-pixel cell and a 9-pixel expander, y is
            // 5.5.
            double y = ((double)cell.height-theme.getExpanderHeight())/2;
            paintExpander(g, theme, x, y, state);
          }
          x += theme.getExpanderWidth() + 5;
        }          

        BImage icon = model.getRowIcon(cell.row); 
        if (icon != null)
        {
          // Icons are treated as 16 pixels tall, so a 20-pixel cell draws at y 2, and x then
          // advances 18 to leave a 2-pixel gap before the text.
          double y = ((double)cell.height-16)/2;
          if (node.inherited())
            g.drawImage(icon.getDisabledImage(), x, y);
          else      
            g.drawImage(icon, x, y);
          x += 18;
        }
        
        String text = getCellText(cell);
        if (text != null && text.length() > 0)
        {
          BFont font = theme.getCellFont(table);
          if (node.inherited())
            g.setBrush(theme.getTextDisabled());
          else
            g.setBrush(fg);
          g.setFont(font);
          // Places the baseline so the text sits centered between ascent and descent within the
          // cell height.
          g.drawString(text, x, ((double)cell.height+font.getAscent()-font.getDescent())/2);        
        }
      }
      else if (cell.column == 1)
      {
        Node node = (Node)model.rowToNode(cell.row);
        if (node.inherited())
        {
          // Column 1 shows a check for inherited rows, the not-applicable text for roots with
          // their own mask, and nothing for other explicit rows.
          g.drawImage(INHERIT, 4, ((double)cell.height-INHERIT.getHeight())/2);   
        }
        else if (node.isRoot)
        {
          BFont font = theme.getCellFont(table);
          g.setBrush(theme.getTextDisabled());
          g.setFont(font);
          g.drawString(lex.getText("category.notApplicable"), 
            4, ((double)cell.height+font.getAscent()-font.getDescent())/2);
        }
      }
      else
      {
        Node node = (Node)model.rowToNode(cell.row);
        Category category = categories[ viewIdx[cell.column-2] ];
        int n = category.index;

        // Columns the user has no permission for are shaded first; the dot is still drawn over the
        // shading.
        if( !hasCategoryPermissions( category ) )
        {
          g.setBrush( Theme.table().getControlShadow() );
          g.fillRect( 0, 0, cell.width, cell.height );
        }
        if (node.inherited())
        {
          // Inherited rows show the bits they get from ancestors as disabled dots, while explicit
          // rows show their own bits in full color.
          if (node.applied().get(n))
            g.drawImage(DOT.getDisabledImage(), 4, ((double)cell.height-DOT.getDisabledImage().getHeight())/2);   
        }
        else if (node.mask.get(n))
        {
          g.drawImage(DOT, 4, ((double)cell.height-DOT.getHeight())/2);   
        }
      }
      
      paintVerticalLine(g, cell);
    }
       
    private void paintExpander(Graphics g, TreeTableTheme theme, double x, double y, int state)
    {
      // The caller's brush is restored after the theme paints the expander.
      BBrush origBrush = g.getBrush();
      Theme.tree().paintExpander(g, null, x, y, (state == 2));
      g.setBrush(origBrush);
            
    }
    
    BBrush EXPANDER_BRUSH = BColor.black.toBrush();
    BBrush CONNECTING_BRUSH = BColor.make(192, 192, 192).toBrush();
    BImage DOT     = BImage.make("module://icons/x16/bullet.png");
    BImage INHERIT = BImage.make("module://icons/x16/check.png");
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////  
   
  class Controller extends TreeTableController
  {
    private boolean isColumnEditable( int col )
    {
      // In debug-click mode every category column is editable; otherwise admin read access and
      // permission for that column's category are both required.
      if( debugClickEnabled )
      {
        return true;
      }
      else
      {
        return (hasAdminRead && hasCategoryPermissions( categories[ viewIdx[col-2] ] ));
      }
    }

    public void cellPressed(BMouseEvent event, int row, int col)
    {
      // The name and inherit columns always pass this check; only category columns are gated.
      boolean editable = ( col == 0 || col == 1 ) ? true : isColumnEditable(col);
      
      if (event.isButton1Down() && editable)
        leftClick(event, row, col);
      else if (event.isButton3Down() && editable)
        rightClick(event, row, col);   
    }

    protected void cellEntered(BMouseEvent event, int row, int column)
    {
      Node node = (Node)model.rowToNode(row);
      String text = ( (BINavNode) node.getSubject() ).getNavDisplayName( null ).toString();
      // Column 0 has an empty name, so hovering over the name column shows the display name
      // followed by a bare slash.
      text += ( "/" + model.getColumnName( column ) );
      
      getWbShell().showStatus(text);
    }

    private void leftClick(BMouseEvent event, int row, int col)
    {
      // if clicking on name column, use normal tree behavior
      if (col == 0) 
      {
        super.cellPressed(event, row, col);
        return;
      }
      
      // if clicking on inherit column
      if (col == 1)
      {
        Node node = (Node)model.rowToNode(row);
        // Roots cannot be switched to inherit, which keeps an explicit mask at the top of every
        // tree.
        if (node.isRoot) return;
        
        // Turning inherit off copies the effective mask from ancestors, so the row keeps showing
        // the same dots but now owns them.
        if (node.inherited())
          node.mask = node.applied();
        else
          node.mask = null;
        node.dirty = true;

        setModified();
        
        repaint();
        return;
      }

      // normal category cell            
      Node node = (Node)model.rowToNode(row);
      BCategoryMask m = node.mask;
      // The flip is based on the node's own mask, not applied(), and only indexes in the category
      // list are carried into the new mask. With categories 1, 2 and 3 and a mask of {1,3},
      // clicking the column for 3 gives {1}; clicking 1 when the mask is only {1} would give an
      // empty mask and is rejected below.
      if (m == null) m = BCategoryMask.NULL;
      
      // Builds the new mask from all categories, with the clicked category flipped. A set
      // category that sits in a hidden column is kept in the new mask.
      Array<Integer> a = new Array<Integer>(Integer.class);
      for(int i=0; i<categories.length; ++i)
      {
        int n = categories[i].index;
        if ( i == viewIdx[col-2] )
        {
          if ( !m.get(n) ) a.add(new Integer(n));
        }
        else
        {
          if (m.get(n)) a.add(new Integer(n));
        }
      }
      
      int[] ndx = new int[a.size()];
      for(int i=0; i<a.size(); ++i) ndx[i] = ((Integer)a.get(i)).intValue();
      BCategoryMask newMask = BCategoryMask.make(ndx);
      if (newMask.isNull()) return;  // don't allow an empty mask
      node.mask = newMask;
      node.dirty = true;
      
      // mark gui modified
      setModified();
        
      repaint();
    }
    
    private void rightClick(BMouseEvent event, int row, int col)
    {
      BMenu menu = new BMenu();
      
      Node node = (Node)model.rowToNode(row);
      // The clear command is scoped to the clicked row's subtree.
      menu.add(null, new ClearConfigured(node));
      menu.open(BCategoryBrowser.this, event.getX(), event.getY());
    }
    
    protected BMenu makeOptionsMenu()
    {
      // Adds show-all, hide-all and a column picker to the table's options menu.
      BMenu menu = super.makeOptionsMenu();
      menu.add(null, new BSeparator());
      menu.add(null, new ShowAllColumns(true));
      menu.add(null, new ShowAllColumns(false));
      menu.add(null, new ConfigureColumns(false));
      return menu;
    }        
  }
 
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  class ShowConfigured extends Command
  {
    ShowConfigured()
    {
      super(BCategoryBrowser.this, lex, "category.showConfigured");
    }
    
    public CommandArtifact doInvoke() throws Exception
    {
      // Expands the ancestors of every node that has an explicit mask, so those nodes become
      // visible.
      new ShowConfiguredVisitor().visitAll();
      return null;
    }
  }
     
  class ClearConfigured extends Command
  {
    ClearConfigured(Node fromNode)
    {
      super(BCategoryBrowser.this, lex, "category.clearConfigured");
      this.fromNode = fromNode;
    }
    
    public CommandArtifact doInvoke() throws Exception
    {
      // Resets every explicit mask within the chosen node's subtree to inherit.
      new ClearConfiguredVisitor(fromNode).visitAll();
      return null;
    }
    
    Node fromNode;
  }
  
  abstract class ConfiguredNodeVisitor
  {
    /**
     * Finds configured nodes from two sources: components matched by a BQL query on the service,
     * then every ord in the service ord map. Each ord is searched from every root, so a node found
     * in both sources is visited twice. Visitors must tolerate repeat visits.
     */
    void visitAll()
    {
      BCategoryBrowser.this.enterBusy();
      try
      {
        // query the category mask info
        BOrd query = BOrd.make("station:|slot:/|bql:select navOrd from baja:Component where not categoryMask.isNull");
        BITable<BIObject> table = (BITable<BIObject>)query.resolve(service).get();
        Column col = table.getColumns().get(0);
        TableCursor<BIObject> c = table.cursor();
        Array<BOrd> arr = new Array<BOrd>(BOrd.class);
        // Each navOrd cell is parsed and made session-relative so it compares directly with
        // categorizableOrdRelStr.
        while (c.next())
          arr.add(BOrd.make(c.cell(col).toString(null)).relativizeToSession());
        BOrd[] ords = arr.trim();

        // resolve all ords in one batch
        new BatchResolve(ords).resolve(service);

        for(int i=0; i<ords.length; ++i)
        {
          String ord = ords[i].toString();
          for(int j=0; j<roots.size(); ++j) findNode(ord, (Node)roots.get(j));
        }
        
        // also visit ords in the service's ord map
        BOrdToCategoryMap ordMap = service.getOrdMap();
        int len = ordMap.size();
        for(int i=0; i<len; ++i)
        {
          String ord = ordMap.getOrd(i).relativizeToSession().toString();
          for(int j=0; j<roots.size(); ++j) findNode(ord, (Node)roots.get(j));
        }
      }
      finally
      {
        // Busy state is cleared and the view repainted even if the query or resolve throws.
        BCategoryBrowser.this.exitBusy();
        BCategoryBrowser.this.repaint();
      }
    }
    
    void findNode(String ord, Node node)
    {
      // An exact match is visited. Otherwise a node is descended when its ord is a prefix of the
      // target. getChildCount builds children, so unlike findNodeByNavOrd this search loads
      // unexpanded subtrees along the path.
      String compareOrd = node.categorizableOrdRelStr;
      if (ord.equals(compareOrd))
      {
        visitNode(node);
      }
      // history ords may use shorthand notation, so from the history
      // root also descend into history:/ ords that are not history://
      else if( ord.startsWith(compareOrd) || ( compareOrd.equals( "history:///" ) && ord.startsWith( "history:/" ) && !ord.startsWith( "history://" ) ) )
      {
        for(int i=0, count=node.getChildCount(); i<count; ++i)
          findNode(ord, (Node)node.getChild(i));
      }
    }
    
    abstract void visitNode(Node node);
  }

  class ShowConfiguredVisitor extends ConfiguredNodeVisitor
  {
    void visitNode(Node node)
    {
      // Roots are not expanded for their own sake; for other nodes, every ancestor from the parent
      // up to the root is expanded.
      if (node.isRoot) return;
      expandNode( (Node)node.getParent() );
    }
    
    void expandNode(Node node)
    {      
      node.setExpanded(true);
      if (node.isRoot) return;
      expandNode( (Node)node.getParent() );
    }
  }
      
  class ClearConfiguredVisitor extends ConfiguredNodeVisitor
  {
    ClearConfiguredVisitor(Node fromNode)
    {
      this.fromNode = fromNode;
    }
    
    void visitNode(Node node)
    {
      // Only non-root nodes inside fromNode's subtree, including fromNode itself, are cleared;
      // nodes that already inherit are skipped, so a repeat visit changes nothing.
      if (node.isRoot) return;
      if (!isAncestor(fromNode, node)) return;
      if (node.inherited()) return;
      node.mask = null;
      node.dirty = true;
      setModified();
    }
    
    boolean isAncestor(Node a, Node b)
    {
      // True when a is b or any ancestor of b; the walk stops at b's root.
      if (b == a) return true;
      if (b.isRoot) return false;
      return isAncestor(a, (Node)b.getParent());
    }
    
    Node fromNode;
  }
  
  class ShowAllColumns extends Command
  {
    ShowAllColumns(boolean show)
    {
      super(BCategoryBrowser.this, show ?
        lex.getText("category.showAll") :
        lex.getText("category.hideAll"));
      this.show = show;
    }
    
    public CommandArtifact doInvoke()
    {
      // Every category gets the same visibility, then viewIdx is rebuilt and the table laid out
      // again for the new column count.
      for(int i=0; i<visible.length; ++i)
        visible[i] = show;
      updateVisible();
      table.relayout();
      return null;
    }
    
    boolean show;
  }
  
  class ConfigureColumns extends Command 
  {
    ConfigureColumns(boolean show)
    {
      super(BCategoryBrowser.this, lex.getText("category.show"));
    }
    
    public CommandArtifact doInvoke()
    {
      // List item i matches categories[i], so the selection indexes map straight onto visible.
      BCheckList list = new BCheckList();
      for(int i=0; i<categories.length; ++i)
        list.addItem( categories[i].display );
        
      // select current visible categories
      list.getSelection().deselectAll();
      for(int i=0; i<categories.length; ++i)
        if (visible[i])
          list.getSelection().select(i);     
              
      // open dialog
      BDialog.open(BCategoryBrowser.this, 
        lex.getText("category.categories"), list, 1);
        
      // update visible
      for(int i=0; i<categories.length; ++i)
        visible[i] = list.getSelection().isSelected(i);
      updateVisible();
      table.relayout();
      
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////
  
  private void updateVisible()
  {
    // Compacts the visible flags into viewIdx; with visible {true,false,true}, viewIdx becomes
    // {0,2,...} and visibleSize 2. Entries past visibleSize are left over and never read.
    visibleSize = 0;
    for(int i=0; i<visible.length; ++i)
    {
      if (!visible[i]) continue;
      viewIdx[visibleSize++] = i;
    }        
  }
  
  private void loadVisible(int len)
  {
    // Both arrays are sized to the category count and every category starts visible, because the
    // model and renderer index categories through viewIdx.
    visible = new boolean[len];
    viewIdx = new int[len];    
    visibleSize = len;
    for(int i=0; i<len; ++i)
    {
      visible[i] = true;
      viewIdx[i] = i;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final Lexicon lex = Lexicon.make(BCategoryBrowser.class);
  /**
   * Cached history class lookups shared by all instances, loaded on first use and left null if
   * loading fails.
   */
  static Class<?> rootHistoryFolderClass = null;
  static Class<?> historyMirrorClass = null;

  /**
   * Remote stations at this version or later get history ords written in shorthand form.
   */
  private static final Version VER_49 = new Version( "4.9" );
  
  BTreeTable table;
  Model model;
  /**
   * Top-level tree nodes, rebuilt on every load and walked by save and by the visitors.
   */
  Array<Node> roots = new Array<Node>(Node.class);
  boolean[] visible;
  int visibleSize;
  int[] viewIdx;
}
