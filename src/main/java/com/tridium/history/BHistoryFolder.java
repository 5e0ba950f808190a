package com.tridium.history;

import com.tridium.bql.collection.TypeColumnList;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.fox.BFoxHistorySpace;
import com.tridium.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.baja.agent.AgentList;
import javax.baja.bql.BIRelational;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryQuery;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.SortUtil;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BHistoryFolder is a nav container for the histories of a history space.
 * The root folder (no folder path) lists the devices of the space. Any other
 * folder path starts with a sort group name; the following path elements are
 * matched in order against the sort properties of that group. A folder's children
 * are one sub-folder for each distinct value of the next sort property, plus the
 * histories that have no value for it or for which no sort property is left.
 * This results in a tree structure that represents the db
 * in a similar manner to a file directory structure.
 */
public class BHistoryFolder extends BObject implements BISpaceNode, BITable<BHistoryId>, BIRelational<BIObject>
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryFolder.class);

  /////////////////////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////////////////////

  public BHistoryFolder(BHistorySpace space, String[] folderPath, BINavNode navParent)
  {
    this.space = space;
    this.folderPath = folderPath;
    this.navParent = navParent;
    if (folderPath == null)
    {
      this.folderId = "history:///";
      this.ordInSpace = BOrd.make("history:///");
    }
    else
    {
      StringBuffer sb = new StringBuffer();
      sb.append("history:/");
      for(int i=0; i<folderPath.length; i++)
      {
        sb.append("/").append(SlotPath.escape(folderPath[i]));
      }
      
      this.folderId = sb.toString();
      this.ordInSpace = BOrd.make(folderId);
    }
  }
  
  public String getHistoryFolderName()
  {
	  // The last path element is the name. The root returns "/".
	  if (folderPath != null)
      {
        return folderPath[folderPath.length-1];
      }
      else
      {
        return "/";
      }
  }
  
  /////////////////////////////////////////////////////////////////////////////////
  // BHistoryFolder support methods
  /////////////////////////////////////////////////////////////////////////////////

  /** Get the space from which this folder's histories are taken.*/
  public BSpace getSpace() { return space; }
  
//////////////////////////////////////////////////////////////////////
// BISpaceNode
//////////////////////////////////////////////////////////////////////  
  /**
   * Return the ord of this folder in its session.
   */
  public BOrd getOrdInSession() { return getOrdInSpace(); }
  /**
   * Return the ord of this folder within its space, or null if there is no space.
   */
  public BOrd getOrdInSpace() 
  { 
    // A folder without a space has no ord, even though ordInSpace was built in the constructor.
    if (space == null)
      return null;
    else
      return this.ordInSpace; 
  }

  /**
   * Folders are never pending a move.
   */
  public boolean isPendingMove() { return false; }

  /**
   * Ignored, folders are never pending a move.
   */
  public void setPendingMove(boolean pendingMove) {  }

//////////////////////////////////////////////////////////////////////
// BINavNode
//////////////////////////////////////////////////////////////////////
  /**
   * Returns the navOrd of this folder.
   * 
   * @return the space's nav ord followed by the folder path.
   */
  public BOrd getNavOrd()
  {
    if (navOrd == null)
      navOrd = BOrd.make(space.getNavOrd() + folderId.substring(8));
    return navOrd;
  }

  /**
   * Return a String for representing this node in a hyperlink with 
   * a <code>BOrd</code> and a Nav View.
   */
  public String getNavName() { return folderId; }

  /**
   * Return a String for representing this node in the nav view -- this
   * value may be translatable.
   */
  public String getNavDisplayName(Context cx)
  {
	  // The root shows the lexicon's default folder text. Other folders show their last path
	  // element unescaped.
	  if (folderPath != null)
      {
        return folderPath[folderPath.length - 1];
      }
      else
      {
        return defaultFolderTxt.getText(cx);
      }
  }

  /**
   * Return a <code>BIcon</code> for representing this node in the nav view 
   * or null if no specific icon is defined.
   */
  public BIcon getNavIcon() { return getIcon(); }

  /**
   * Return a String for representing tooltip for this node in the nav view.
   */
  public String getNavDescription(Context cx) { return null; }

  public BINavNode getNavParent()
  {
    return navParent;
  }

  /**
   * Returns whether this node has children or not.
   */
  public boolean hasNavChildren()
  {
    // Always true; children are found only when they are loaded.
    return true;
  }


  public BINavNode getNavChild(String name)
  {   
    // fw(9904) returns the space's cache of nav children per folder
    Map<BInterface, Map<String, BINavNode>> folderCache = (Map) space.fw(9904);
    if (folderCache==null) return null;    
    Map<String,BINavNode> childFolders = folderCache.get(this);
    // Children are loaded lazily. The first lookup fills folderCache through getNavChildren(),
    // which puts this folder's map as a side effect.
    boolean init = (childFolders==null);
    if(init) 
    { 
      getNavChildren(); 
      childFolders = folderCache.get(this);
    }
    if (childFolders == null) return null;
    BINavNode node = childFolders.get(name);
    // The cache already held this folder but lacked the name. For a history database, reload once,
    // since histories may have been added after the cache was filled. A freshly loaded cache is
    // not reloaded a second time.
    if ( (node==null) && !init && (space instanceof BHistoryDatabase) )
    {
      getNavChildren(); 
      childFolders = folderCache.get(this);
      if (childFolders == null) return null;
      node = childFolders.get(name);
    }           
    return node;
  }

  /**
   * Resolve the specified unqualified name of a child corresponding
   * to this node.  If not bound then throw an UnresolveException.
   */
  public BINavNode resolveNavChild(String name)
  {    
    BINavNode child = getNavChild(name);
    if (child == null)
      throw new UnresolvedException(name);
    return child;   
  }

  /**
   * Returns an array of the navigation children nodes.
   */
  public BINavNode[] getNavChildren()
  {
    try  // remember on this thread which folder is loading its children, see equals()
    {
      // This must be set before any folderCache access below, because map lookups and removals
      // call equals(), which depends on it.
      retrievingNavChildren.set(this);
      Map<BInterface, Map<String, BINavNode>> folderCache = (Map) space.fw(9904);
      if (folderCache==null) return new BINavNode[0];
      // If navigating a db and a node is being refreshed that is anywhere below the db, remove children caches of that node and any
      // child nodes
      if (BIHistoryNavSupport.getHistoryNavSupport() != null && BIHistoryNavSupport.getHistoryNavSupport().performingRefresh(this))
      {
        Object [] keys = folderCache.keySet().toArray();
        int len = keys != null ? keys.length : 0;
        for(int i=0; i<len; i++)
        {
          if (keys[i] instanceof BHistoryFolder)
          {
            BHistoryFolder key = (BHistoryFolder) keys[i];
            // Drops the cached children of every folder whose id starts with this folderId, i.e.
            // this folder and everything below it. Prefix matching also catches a sibling whose
            // escaped name merely starts with this one's.
            if (key.folderId.startsWith(folderId))
              folderCache.remove(key);
          }
        }
        folderCache.remove(this);
      }
      
      List<BINavNode> historyFolders;
      List<String> historyFolderNames;
      List<BINavNode> myHistories; //contains histories that are actually in this folder
      List<String> historyNames; //contains the display names of histories that are actually in this folder
      // Keyed by nav name for folders and devices, and by the mirror's nav name for histories. It
      // is synchronized because cursor() and spy() iterate it while holding its lock.
      Map<String, BINavNode> childFolders = Collections.synchronizedMap(new HashMap<String, BINavNode>());
      if(folderPath==null)
      {
        // The root folder lists the space's devices, keyed and sorted by device name.
        BHistoryDevice[] devs = space.listDevices();
        if (devs == null) return null;
        int len = devs.length;
        String[] devNames = new String[len];
        for(int i=0; i<devs.length; i++)
        {        
          devNames[i]=devs[i].getDeviceName();
          childFolders.put(devNames[i], devs[i]);
        }
        // Sorts the names and the devices together, so the returned order follows the device
        // names.
        SortUtil.sort(devNames, devs);
        folderCache.put(this, childFolders);
        return devs;
      }
      else if ( (space instanceof BFoxHistorySpace) )  // then do remote lookup
      { 
        BFoxHistorySpace fSpace = (BFoxHistorySpace) space;
        try
        {
          // A remote space builds its children over the channel, and the channel fills
          // childFolders. On failure, an empty array is returned and nothing is cached, so the
          // next call retries.
          BINavNode[] children = fSpace.channel().getFolderNavChildren(fSpace, this.folderPath, this, childFolders);
          folderCache.put(this, childFolders);
          return children;
        }
        catch (Exception e)
        {
          System.out.println("Could not load nav children for " + this.folderId);
          e.printStackTrace();
          return new BINavNode[0];
        }
      }
      else  // then do local lookup
      {
        // this gets the sort groups for the db so that we can traverse the histories in terms of these sort groups
        String aNames[] = BHistoryService.getSortPropertiesForGroup(space, folderPath[0]);
        if ((aNames!=null) && (aNames.length>0))
        {
          historyFolders = new ArrayList<BINavNode>();
          historyFolderNames = new ArrayList<String>();
          myHistories = new ArrayList<BINavNode>();
          historyNames = new ArrayList<String>();
          if(space instanceof BLocalHistoryDatabase)
          {
            Cursor<BHistoryConfig> c = ((BLocalHistoryDatabase)space).cursor();
            try
            {
            while(c.next())
            {
              BHistoryConfig config = c.get();            
              // compare the values of the BHistoryConfig properties with the values of the folderPath in succession to see if they all match, if not then don't add
              boolean match = true;
              // folderPath[0] is the sort group name, so path element k is compared with sort
              // property k-1. For example, path {"g","A","B"} requires prop0 = "A" and prop1 =
              // "B".
              for(int k=1; k<folderPath.length; k++)
              {
                BValue val = config.get( aNames[k-1] );
                if( (val!=null) && (folderPath[k].equals(val.toString())) ) continue;
                else
                {
                  match=false;
                  break;
                }
              }
              if (!match) continue;
              // A connection is opened and closed for every matching config, because the history
              // is fetched through it by id.
              try (HistorySpaceConnection conn = space.getConnection(null))
              {
                BIHistory history = conn.getHistory(config.getId());
                // If the path has depth d, d-1 properties are already matched. When a property is
                // left, the next one, aNames[d-1], selects the sub-folder.
                if (aNames.length > (folderPath.length - 1))  //if there are more grouping criteria left to be used to sort, then get another criteria
                {
                  BValue v = config.get(aNames[folderPath.length - 1]);
                  String val = null;
                  // A null or empty value gives no sub-folder. The history is then listed directly
                  // in this folder.
                  if (v != null)
                  {
                    String str = v.toString();
                    if (str != null && (str.length() > 0))
                    {
                      val = str;
                    }
                  }
                  if (val != null)  // add a folder
                  {
                    String folderName = val;
                    // Only one sub-folder is made per distinct value, however many histories share
                    // it.
                    if (!historyFolderNames.contains(folderName))
                    {
                      historyFolderNames.add(folderName);
                      String[] path = new String[folderPath.length+1];
                      for(int x=0; x<folderPath.length; x++)
                        path[x] = folderPath[x];
                      path[folderPath.length] = folderName;
                      BHistoryFolder f = new BHistoryFolder(space, path, this);
                      historyFolders.add(f);
                      childFolders.put(folderId+"/"+SlotPath.escape(folderName), f);
                    }            
                  }
                  else  // just add the history as a child
                  {
                    // A folder holding only the group name, with depth 1, lists sub-folders only
                    // and never histories.
                    if (folderPath.length > 1)
                    {
                      BHistoryMirror mirror = new BHistoryMirror(history, this);
                      myHistories.add(mirror);
                      historyNames.add(history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
                      childFolders.put(mirror.getNavName(), mirror);
                    }
                  }
                }
                else // add the history as a child
                {
                  if (folderPath.length > 1)
                  {
                    BHistoryMirror mirror = new BHistoryMirror(history, this);
                    myHistories.add(mirror);
                    historyNames.add(history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
                    childFolders.put(mirror.getNavName(), mirror);
                  }
                }
              }
            }
            }
            finally
            {
              c.close();
            }
          }
          else
          {
            BHistoryDevice[] devs = space.listDevices();
            int len = devs.length;
            for (int i = 0; i < len; i++)
            {
              BIHistory[] histories = space.listHistories(devs[i]);
              int num = histories.length;
              for (int j = 0; j < num; j++)
              {
                // compare the values of the history properties with the values of the folderPath in succession to see if they all match, if not then don't add 
                boolean match = true;
                for(int k=1; k<folderPath.length; k++)
                {
                  BValue val = histories[j].get( aNames[k-1] );
                  if( (val!=null) && (folderPath[k].equals(val.toString())) ) continue;
                  else
                  {
                    match=false;
                    break;
                  }
                }
                if (!match) continue;          
                               
                if (aNames.length > (folderPath.length - 1))  //if there are more grouping criteria left to be used to sort, then get another criteria
                {
                  BValue v = histories[j].get(aNames[folderPath.length - 1]);
                  String val = null;
                  if(v!=null)
                  {
                    String str = v.toString();
                    if ( (str != null) && (str.length() > 0) )
                      val = str;
                  }
                  if (val != null)  // add a folder
                  {                 
                    String folderName = val;
                    if(!historyFolderNames.contains(folderName))
                    {
                      historyFolderNames.add(folderName);
                      String[] path = new String[folderPath.length+1];
                      for(int x=0; x<folderPath.length; x++)
                        path[x] = folderPath[x];
                      path[folderPath.length] = folderName;
                      BHistoryFolder f = new BHistoryFolder(space, path, this);
                      historyFolders.add(f);
                      childFolders.put(folderId+"/"+SlotPath.escape(folderName), f);
                    }            
                  }
                  else  // just add the history as a child
                  {
                    if (folderPath.length > 1)
                    {
                      BHistoryMirror mirror = new BHistoryMirror(histories[j], this);
                      myHistories.add(mirror);
                      historyNames.add(histories[j].getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
                      childFolders.put(mirror.getNavName(), mirror);
                    }
                  }
                }
                else // add the history as a child
                {
                  if (folderPath.length > 1)
                  {
                    BHistoryMirror mirror = new BHistoryMirror(histories[j], this);
                    myHistories.add(mirror);
                    historyNames.add(histories[j].getNavDisplayName(
                      BHistory.FULL_DISPLAY_NAME_CX));
                    childFolders.put(mirror.getNavName(), mirror);
                  }
                }
              }
            }
          }
          // Sub-folders are sorted by name and histories by full display name. Folders come first
          // in the returned array.
          String[] names = historyFolderNames.toArray(new String[historyFolderNames.size()]);
          BINavNode[] folders = historyFolders.toArray(new BINavNode[historyFolders.size()]);
          SortUtil.sort(names,folders);
          String[] hNames = historyNames.toArray(new String[historyNames.size()]);
          BINavNode[] hists = myHistories.toArray(new BINavNode[myHistories.size()]);
          SortUtil.sort(hNames, hists);
          folderCache.put(this, childFolders);
          return (BINavNode[]) ArrayUtil.add(folders, hists);
        }
        else // No sort group properties found for: + folderPath[0]
        {
          // A group with no sort properties still caches an empty map, so later lookups do not
          // reload it.
          folderCache.put(this, childFolders);
          return new BINavNode[0];        
        }
      }
    } 
    finally
    {
      retrievingNavChildren.set(null);
    }
  }
  
  public void addNavChild(BINavNode child)
  {
    throw new UnsupportedOperationException();
  }
  public void removeNavChild(BINavNode child)
  {
    throw new UnsupportedOperationException();
  }

// BIRelational
  public BITable<BIObject> getRelation(String id, Context cx) 
  { 
    // Runs the query id against this folder's ord. If the ord cannot be resolved, the result is
    // null rather than an exception.
    BOrd histOrd = BOrd.make(this.getOrdInSpace(), new HistoryQuery(id));
    try 
    {
      return (BITable)histOrd.get(BLocalHost.INSTANCE, cx);
    }
    catch (UnresolvedException e) { return null; }
  }
// BITable  
  public TableCursor<BHistoryId> cursor()
  {
    // Only histories directly in this folder are returned, never sub-folders. The root, or a space
    // without a cache, gives an empty cursor.
    List<BIHistory> myHistories = new ArrayList<BIHistory>();
    List<String> historyNames = new ArrayList<String>();
    Map<BInterface, Map<String, BINavNode>> folderCache = (Map) space.fw(9904); 
    if (folderPath != null && folderCache != null) 
    {
      Map<String,BINavNode> childFolders = folderCache.get(this);
      boolean init = (childFolders==null);
      if(init)
      { 
        getNavChildren(); 
        childFolders = folderCache.get(this);
      } 
      if (childFolders!=null)
      {
        // Iteration holds the map's lock, because the synchronized map does not lock its views on
        // its own.
        synchronized(childFolders)
        {
          Iterator<BINavNode> iterator = childFolders.values().iterator();
          while(iterator.hasNext())
          {
            Object obj = iterator.next();
            if (obj instanceof BIHistory)
            {
              BIHistory history = (BIHistory) obj;
              myHistories.add(history);
              historyNames.add(history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
            }
          }
        }
      }
    }
    String[] hNames = historyNames.toArray(new String[historyNames.size()]);
    BIHistory[] hists = myHistories.toArray(new BIHistory[myHistories.size()]);
    // Rows come out in the same order as the histories in the nav tree.
    SortUtil.sort(hNames, hists);
    return new HistoryIdTableCursor(this, new IdCursor(hists,Context.NULL));
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // TableCursor
  /////////////////////////////////////////////////////////////////////////////
  
  public static class HistoryIdTableCursor
    extends AbstractTableCursor<BHistoryId>
  {
    public HistoryIdTableCursor(BITable<BHistoryId> table, IdCursor inner)
    {
      super(table);
      this.inner = inner;
    }

    public Context getContext() { return inner.getContext(); }

    protected boolean advanceCursor()
    {
      return inner.next();
    }

    public Row<BHistoryId> row()
    {
      // Each row wraps the current element of the inner cursor as a BValue.
      return new HistoryBqlRow<>(getTable(), (BValue)inner.get());
    }

    protected void closeCursor()
    {
      inner.close();
    }

    /** underlying inner table cursor */
    private final IdCursor inner;
  }
  
  /**
   * Get the set of columns used for tables based on this type.
   */
  public ColumnList getColumns()
  {
    // The column list is built lazily on first use and reused after that.
    if(columnList == null)
      columnList = new TypeColumnList(BHistoryId.TYPE,Context.NULL);

    return columnList;
  }

  /**
   * Get the table facets.
   */
  public BFacets getTableFacets() { return BFacets.NULL; }

  /////////////////////////////////////////////////////////////////////////////
  // AgentableAgent
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Override that adds the nav container view and removes the collection table.
   */
  public AgentList getAgents(Context cx)
  {
    // The folder is shown as a nav container instead of as a generic collection table.
    AgentList agents = super.getAgents(cx);

    agents.add("workbench:NavContainerView");
    agents.remove("workbench:CollectionTable");
    return agents;
  }

  /**
   * Return the folder's icon.
   */
  public BIcon getIcon()
  {
	// The root, which is the device list, uses the device folder icon. All other folders use the
	// plain folder icon.
	if (folderPath != null)
    {
      return icon;
    }
    else
    {
      return defaultFolderIcon;
    }
  }
  
  public boolean equals(Object obj)
  {
    BIHistoryNavSupport support = BIHistoryNavSupport.getHistoryNavSupport();   
	// While the parent of this folder is being refreshed, equality narrows to identity, so a fresh
	// folder with the same folderId is not taken as the cached one. The folder that is loading its
	// children on this thread keeps folderId equality, so its own folderCache lookups still work.
	if ( (support != null) && support.performingRefresh(navParent) && (this != retrievingNavChildren.get()))
      return (this == obj);
    if (obj instanceof BHistoryFolder)
      return (this.folderId.equals(((BHistoryFolder) obj).folderId));
    return false;
  }
  
  /**
   * Based on folderId alone, so equal ids always hash alike, including while equals() is narrowed
   * to identity during a refresh.
   */
  public int hashCode()
  {
    return folderId.hashCode();
  }
  
  @Override
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    out.startProps();
    out.trTitle("FolderCache", 1);
    Map<BInterface,Map<String,BINavNode>> folderCache = (Map) space.fw(9904);
    if (folderCache != null)
    {
      Map<String,BINavNode> map = folderCache.get(this);
      if (map != null)
      {
        synchronized(map)
        {  
          Iterator i = map.keySet().iterator();
          while(i.hasNext())
          {
            Object nKey = i.next();
            // The lock on the map is held while its entries are read for display.
            BINavNode node = map.get(nKey);
            String navName = node.getNavName();
            out.tr("<a href='" + SlotPath.escape(navName) + "'>" + navName + "</a> [" + node.getNavOrd().toString() + "]");
          }
        }
      }
      else
      {
        // The cache exists, but this folder's children have not been requested yet.
        out.prop("History nav children not lazy loaded yet.", "");
      }
    }
    else
    {
      out.prop("FolderCache is null", "");
    }
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  static final LexiconText defaultFolderTxt = LexiconText.make("history","space.history.defaultFolder");

  /**
   * Holds the folder whose getNavChildren() is running on this thread; equals() reads it. It is
   * cleared in a finally block, so an early return or an exception never leaves a stale entry.
   */
  private static ThreadLocal<BHistoryFolder> retrievingNavChildren = new ThreadLocal<BHistoryFolder>();

  BHistorySpace space;
  BOrd navOrd;
  BOrd ordInSpace;

  String[] folderPath;
	
  String folderId;

  BINavNode navParent; // The nav node of which this folder is a nav child
  
  ColumnList columnList;

  private static final BIcon icon = BIcon.std("folder.png");
  private static final BIcon defaultFolderIcon = BIcon.std("deviceFolder.png");
}
