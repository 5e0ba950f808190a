/*
 * Base for discovery in a Niagara manager: it loads a target component and keeps a
 * FoxSessionSupport built from the target's fox session, which the connect helpers delegate to.
 * bqlDiscover asks the remote station, over its point channel, for its networks, folders and
 * devices, and builds a nav tree from them. It then lets the user edit a BQL query in a query
 * builder rooted at that tree, runs the query it returns and passes the result to updateTable.
 * Each result row becomes a Node whose cells line up with getColumns, and a Column reads its cell
 * by its own position among those columns. The query projection is each Column's projection
 * followed by an icon column, which Node.update expects to be last.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BPointChannel;
import com.tridium.workbench.bql.builder.BBqlQueryBuilder;

import java.util.ArrayList;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.gx.BImage;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidget;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * NiagaraLearn is a base class for niagara point device discovery.
 */
public abstract class NiagaraLearn
    extends MgrLearn
{
  /**
   * Constructor
   */
  public NiagaraLearn(BAbstractManager manager)
  {
    super(manager);
  }

  /**
   * Get the target.
   */
  public BComponent getTarget()
  {
    return target;
  }
  
  /**
   * Make a job bar for this learn.  The default return value is null, so no jobbar will appear.
   */
  protected BWidget makeJobBar()
  {
    return null;
  }  

  /**
   * Load the target.
   *
   * @param target   must be a BComponent instance.
   */
  public void load(BComponent target)
  {
    // A new FoxSessionSupport is built on each load; when the target isn't in a fox session, its
    // target session is null, so every connect through it shows an error and returns null.
    super.load(target);
    this.target = target;

    BISession session = target.getSession();
    if (session instanceof BFoxSession)
      sessionSupport = new FoxSessionSupport(getManager(), (BFoxSession)session);
    else
      sessionSupport = new FoxSessionSupport(getManager(), null);
  }

  /**
   * Helper function for making connections to a talking station.
   */
  public BFoxSession connect(BNiagaraStation s)
  {
    // Passes getStationName() as the name the found or new session must match.
    s.lease(1);
    return sessionSupport.connect(s.getStationName(), s.getAddress(), s.getClientConnection().getPort(), s.getClientConnection().getUseFoxs());
  }

  /**
   * Helper function for making connections to a non-talking station.
   */
  public BFoxSession connect(BLearnStation s, boolean useHostName)
  {
    String host = useHostName ? s.getHostName() : s.getHostAddress();
    boolean useFoxs = false;
    if (s.getScheme().equalsIgnoreCase("foxs")) { useFoxs = true; }
    return sessionSupport.connect(s.getStationName(), BOrd.make("ip:" + host), s.getFoxPort(), useFoxs);
  }

  /**
   * Helper function for making connections to a non-talking station.
   */
  public BFoxSession connect(String stationName, BOrd host, int foxPort, boolean useFoxs)
  {
    return sessionSupport.connect(stationName, host, foxPort, useFoxs);
  }

  /**
   * Helper function to perform a Bql query.
   */
  public void bqlDiscover(BNiagaraStation station, BTypeSpec filterType)
    throws Exception
  {
    String stationName = station.getStationName();
    
    BFoxSession session = (BFoxSession)station.getSession();

    // The query is built only on the first discovery, from getBqlProjection and filterType; later
    // calls start from the query last returned by the builder, so filterType then has no effect.
    if (bqlQuery == null)
    {
      String projection = getBqlProjection();
      bqlQuery = BOrd.make("station:|slot:/|bql:select " + projection + " from " + filterType);
    }
    
    // create navtree base for device selection BOrds
    BOrd findBasesOrd = BOrd.make("station:|slot:/|bql:select name, navDisplayName, navOrd, icon.encodeToString from driver:DeviceNetwork, driver:DeviceFolder, driver:Device");
    // Both discovery queries go through the station's point channel, scoped to
    // station.getPoints().
    BPointChannel channel = (BPointChannel)session.getConnection().getChannels().get("point", BPointChannel.TYPE);
    BITable<?> networksAndDevices = (BITable)channel.discover(station.getPoints(), findBasesOrd);

    ColumnList cols = networksAndDevices.getColumns();

    // The root holds a single "config" base for the whole station, and every network, folder or
    // device node ends up under that base or one of its descendants.
    BIcon baseIcon = new BStation().getNavIcon();
    BOrd baseOrd = BOrd.make("station:|slot:/");
    String baseDisplayName = bajaLex.get("nav.station");
    final BNiagaraPointLearnBase root = new BNiagaraPointLearnBase("config", baseDisplayName, baseOrd, baseIcon);
    BNiagaraPointLearnBase base = new BNiagaraPointLearnBase("config", baseDisplayName, baseOrd, baseIcon);
    root.addNavChild(base);
    try(TableCursor<?> c = networksAndDevices.cursor()) 
    {
      // ancestorBases should contain all base nodes up to currently selected baseNode
      Array<BNiagaraPointLearnBase> ancestorBases = new Array<>(BNiagaraPointLearnBase.class);
      // Holds the chain of bases from the station base to the last added node; a row nests under
      // the nearest one whose ord plus "/" is a prefix of the row's ord.
      ancestorBases.push(base);
      while (c.next())
      {
        String name = c.cell(cols.get(0)).toString();
        String navName = c.cell(cols.get(1)).toString();
        String navOrdString = c.cell(cols.get(2)).toString();
        // The session-relative ord is used both for the node and, as a string, for prefix matching
        // against the stacked bases.
        BOrd navOrd = BOrd.make(navOrdString).relativizeToSession();
        navOrdString = navOrd.toString();

        BIcon navIcon = BIcon.make(c.cell(cols.get(3)).toString());

        BNiagaraPointLearnBase currentBase = new BNiagaraPointLearnBase(name, navName, navOrd, navIcon);
        
        BNiagaraPointLearnBase ancestorBase = (BNiagaraPointLearnBase)ancestorBases.peek();
        String ancestorOrdStr = ancestorBase.getNavOrd().toString();
        // The trailing "/" makes base station:|slot:/Drivers/Net1 match
        // station:|slot:/Drivers/Net1/Dev but not station:|slot:/Drivers/Net10.
        if (!ancestorOrdStr.endsWith("/")) ancestorOrdStr += "/";

        // Pops bases until one's ord prefixes the row's; any exception from pop or peek ends the
        // search with ancestorBase null.
        while (ancestorBase != null && !navOrdString.startsWith(ancestorOrdStr))
        {
          try
          {
            ancestorBases.pop();
            ancestorBase = (BNiagaraPointLearnBase)ancestorBases.peek();
            ancestorOrdStr = ancestorBase.getNavOrd().toString();
            if (!ancestorOrdStr.endsWith("/")) ancestorOrdStr += "/";
          }
          catch(Exception e)
          {
            ancestorBase = null;
          }
        }

        // With no matching ancestor the row goes under the station base, which is pushed back if
        // the stack was emptied.
        if (ancestorBase == null)
        {
          ancestorBase = base;
          if (ancestorBases.size() < 1)
          {
            ancestorBases.push(base);
          }
        }

        // name already used under this ancestor, so append the nav ord to keep it unique
        if (ancestorBase.getNavChild(currentBase.getNavName()) != null)
        {
          // For example, a second Dev1 under the same base becomes "Dev1
          // (station:|slot:/Drivers/A/Dev1)".
          currentBase = new BNiagaraPointLearnBase(name + " (" + navOrdString + ")", navName, navOrd, navIcon);
        }

        ancestorBase.addNavChild(currentBase);
        // Each new node becomes the first candidate parent for the rows that follow.
        ancestorBases.push(currentBase);

      }
    }

    BBqlQueryBuilder builder = new BBqlQueryBuilder(root, bqlQuery, false);
    
    // A null result from the builder returns early, leaving the table and the saved query
    // unchanged.
    BOrd bql = builder.open(getManager());
    if (bql == null) return;

    // The returned query is kept session-relative and becomes the builder's starting query on the
    // next discovery.
    this.bqlQuery = (BOrd)bql.relativizeToSession();
    BITable<?> table = (BITable)channel.discover(station.getPoints(), bqlQuery);
    updateTable(table);
  }

  /**
   * Get the bql query projection.
   */
  public String getBqlProjection()
  {
    // For example, columns with projections name and out give "name,out,icon.encodeToString";
    // every column must be a NiagaraLearn.Column or the cast fails.
    StringBuffer s = new StringBuffer();
    MgrColumn[] cols = getColumns();
    for(int i=0; i<cols.length; ++i)
    {
      if (i > 0) s.append(",");
      Column col = (Column)cols[i];
      s.append(col.projection);
    }
    s.append(",icon.encodeToString");
    return s.toString();
  }

  /**
   * Get the icon for the discovery.  Default implementation is the node's icon.
   */
  public BImage getIcon(Object node)
  {
    return ((Node)node).getIcon();
  }

  public boolean hasChildren(Object node)
  {
    return ((Node)node).hasChildren();
  }

  public Object[] getChildren(Object node)
  {
    return ((Node)node).getChildren();
  }

  public void updateTable(BITable<?> table)
  {
    // Each table row becomes a top-level Node, so the list is flat unless a Node subclass reports
    // children.
    this.lastLearn = table;
    ArrayList<Node> roots = new ArrayList<>(32);

    try(TableCursor<?> c = table.cursor())
    {
      while(c.next())
      {
        Node n = makeNode();
        n.update(c.row());
        roots.add(n);
      }
    }
    
    updateRoots(roots.toArray(new Node[roots.size()]));
  }
  
  /**
   * Subclasses can return a Node subtype here to change how rows are read or shown.
   */
  protected Node makeNode()
  {
    return new Node();
  }

////////////////////////////////////////////////////////////////
// Column
////////////////////////////////////////////////////////////////

  public static class Column extends MgrColumn
  {
    public final String projection;

    public Column(String displayName, String projection)
    {
      this(displayName, projection, 0, 0);
    }
    
    public Column(String displayName, String projection, int flags)
    {
      this(displayName, projection, flags, 0);
    }

    public Column(String displayName, String projection, int flags, int special)
    {
      super(displayName, flags);
      this.projection = projection;
      this.special    = special;
    }

    /**
     * Get the index of this column.
     */
    public int getColumnIndex()
    {
      // Found once by identity among the learn's columns and cached; the index is both the cell
      // position in Node.cells and the column's place in the projection.
      if (colIndex == -1)
      {
        MgrColumn[] cols = (MgrColumn[])getManager().getLearn().getColumns();
        for(int i=0; i<cols.length; ++i)
          if (cols[i] == this) { colIndex=i; break; }
        if (colIndex == -1)
          throw new IllegalStateException("Column not in manager.getDiscoveryColumns()");
      }
      return colIndex;
    }

    /**
     * Get the cell value, unescaped as a string if the UNESCAPE flag is set.
     */
    public Object get(Object discovery)
    {
      Object x = ((Node)discovery).cells[getColumnIndex()];
      // With UNESCAPE set, slot-path escapes are removed from the cell's string form, so a String
      // is returned instead of the BObject.
      if ((special & UNESCAPE) != 0)
        return SlotPath.unescape(x.toString());
      return x;
    }

    int colIndex = -1;
    int special;
  }

  /**
   * Bit for Column's special argument that turns on unescaping in get.
   */
  public static final int UNESCAPE = 1;

////////////////////////////////////////////////////////////////
// Node
////////////////////////////////////////////////////////////////

  public static class Node
  {
    public BImage getIcon() { return icon; }
    
    public Object get(MgrColumn col) { return col.get(this); }
    
    public boolean hasChildren() { return false; }
    
    public Node[] getChildren() { return new Node[0]; }

    public void update(Row<?> row)
    {
      ColumnList cols = row.getTable().getColumns();
      // For example, four table columns give three cells, with the fourth read below as the icon.
      cells = new BObject[cols.size()-1]; // last column is always 'icon'
      for(int c=0; c<cells.length; ++c)
        cells[c] = (BObject)row.cell(cols.get(c)).as(BObject.class);

      icon = BImage.make(row.cell(cols.get(cols.size()-1)).toString());
    }

    public BImage icon;
    public BObject[] cells;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static Lexicon bajaLex = Lexicon.make("baja");

  /**
   * Set by load; null before the first load.
   */
  BComponent target;

  /**
   * Null until load runs, so the connect helpers need load to be called first.
   */
  FoxSessionSupport sessionSupport;
  BOrd              bqlQuery;
  /**
   * The table most recently passed to updateTable.
   */
  BITable<?>        lastLearn;
}
