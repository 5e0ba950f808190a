/*
 * Discovers histories held by a remote Niagara station and lists them, grouped by device, for
 * import. load records the nearest enclosing BNiagaraStation in station, which getDiscovery,
 * isExisting and toRow all read, so load must run first. getDiscovery runs a BQL query over the
 * station's point channel, turns each row into a DiscoveredHistory and buckets these in
 * DiscoveredHistoryDevice entries. It returns the devices sorted by name, and isGroup and
 * getChildren then expose the histories under each device. toTypes, toRow and isExisting map a
 * discovered history onto a BNiagaraHistoryImport and test existing imports for a match.
 */
package com.tridium.nd.ui.history;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nd.history.BNiagaraSystemHistoryImport;
import com.tridium.nd.point.BPointChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.HistoryLearn;
import javax.baja.gx.BImage;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.util.BNameList;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * NiagaraImportLearn is the learn for importing histories
 * from a remote Niagara station.
 *
 */
public class NiagaraImportLearn
  extends HistoryLearn
{
  public NiagaraImportLearn(BHistoryImportManager manager)
  {
    super(manager);
  }


  /**
   * Walks up the parent chain starting with base itself and returns the nearest BNiagaraStation,
   * or null if none encloses it. NiagaraExportLearn calls it as well.
   */
  static BNiagaraStation getStation(BComponent base)
  {
    BComplex parent = base;
    while (parent != null)
    {
      if (parent instanceof BNiagaraStation)
        return (BNiagaraStation)parent;
      parent = parent.getParent();
    }
    return null;
  }

  public void load(BComponent c)
  {
    super.load(c);
    // Every later dereference of station assumes this found one; if c is not inside a
    // BNiagaraStation, station stays null.
    station  = getStation(c);
  }

  /**
   * Discover the remote station's histories, grouped by device.
   */
  public Object[] getDiscovery(BComponent target)
  {
    //get name of the target station
    String targetStationName =
      ((BFoxSession)target.getSession()).getStationName();

    // Discovery goes through the remote station's own session, while the target's session only
    // supplies the name used for filtering below.
    BFoxSession session = (BFoxSession)station.getSession();

    BITable<?> remoteHistories = null;
    //we need system tags of discovered histories
    BOrd ord = BOrd.make("history:|bql:select id.encodeToString, systemTags.encodeToString from sys.histories order by id.encodeToString asc");

    // Looks up the channel registered under the name "point" with the point channel type;
    // discovery is sent through it.
    BPointChannel channel =
      (BPointChannel)session.getConnection().getChannels().
                               get("point", BPointChannel.TYPE);
    try
    {
      // Any failure here is logged, and remoteHistories stays null.
      remoteHistories = (BITable<?>)channel.discover(station.getHistories(),
                                                                ord);
    }
    catch(Exception e)
    {
      LOG.log(Level.SEVERE, "Could not discover remote histories", e);
    }

    // Failed or empty discovery yields an empty array rather than null, so callers can always
    // iterate the result.
    if (remoteHistories == null) return new Object[0];

    HashMap<String, DiscoveredHistoryDevice> deviceMap =
      new HashMap<String, DiscoveredHistoryDevice>();

    // try-with-resources closes the cursor even when a row throws or the loop ends early.
    try(TableCursor<?> c = remoteHistories.cursor())
    {
      ColumnList cols = remoteHistories.getColumns();
      while (c.next())
      {
        try
        {
          // Column 0 holds the encoded id and column 1 the encoded system tags, in the order set
          // by the select clause.
          BHistoryId id = (BHistoryId)BHistoryId.DEFAULT.decodeFromString(
            c.cell(cols.get(0)).toString());
          BNameList systemTags = (BNameList)BNameList.DEFAULT.
            decodeFromString(c.cell(cols.get(1)).toString());

          String deviceName = id.getDeviceName();
          // Histories whose device name equals the target's station name are left out, so a
          // station's own histories are not offered for import back into it.
          if (deviceName.equals(targetStationName))
            continue;
          // Groups by device name: the first history seen for a device creates and stores its
          // entry, and later ones reuse it.
          DiscoveredHistoryDevice dev = deviceMap.get(deviceName);
          if (dev == null)
          {
            dev = new DiscoveredHistoryDevice(deviceName);
            deviceMap.put(deviceName, dev);
          }
          dev.addDiscoveredHistory(new DiscoveredHistory(dev, id, systemTags));
        }
        catch(Exception e)
        {
          // A row that fails to decode is logged with its contents and skipped, and the remaining
          // rows are still processed.
          LOG.log(Level.WARNING, "Encountered error while processing discovered history " + c.get(), e);
        }
      }
    }

    int size = deviceMap.size();
    if (size < 1) return new Object[0];
    // The map's values come out in no fixed order; sorting by deviceName through compareTo gives
    // an alphabetical list, for example devices B then A come back as A then B.
    DiscoveredHistoryDevice[] devs =
      deviceMap.values().toArray(new DiscoveredHistoryDevice[size]);
    if (devs != null) SortUtil.sort(devs);
    return devs;
  }

  /**
   * Make the Niagara specific type for importing a Niagara history
   */
  public MgrTypeInfo[] toTypes(Object discovery)
  {
    // Only a history leaf maps to BNiagaraHistoryImport; devices and other objects fall back to
    // the base class.
    if (discovery instanceof DiscoveredHistory)
    {
      return new MgrTypeInfo[] {MgrTypeInfo.make(BNiagaraHistoryImport.TYPE)};
    }

    return super.toTypes(discovery);
  }

  /**
   * Learn was is existing based on the criteria as follows:
   * 1. discovery is a DiscoveredHistory and component is a BHistoryImport or its subclasses
   * 2. source(BHistoryId) is the same as discovery(BHistoryId), or its
   *    shorthand form relative to the remote station name.
   * For learn BNiagaraSystemHistoryImport check criteria:
   * 1. system tag patterns are not empty in the BNiagaraSystemHistoryImport
   * 2. system tags of the discovered history match those patterns
   */
  public boolean isExisting(Object discovery, BComponent component)
  {
    if (!(discovery instanceof DiscoveredHistory)) return false;
    if (!(component instanceof BHistoryImport)) return false;
    DiscoveredHistory h = (DiscoveredHistory)discovery;
    // A system import matches by tags, not by id. acceptSystemTags takes a config, so a throwaway
    // BHistoryConfig is filled with the discovered id and tags. A null or empty pattern string
    // never matches.
    if (component instanceof com.tridium.nd.history.BNiagaraSystemHistoryImport)
    {
      BHistoryConfig config = new BHistoryConfig();
      config.setId(h.id);
      config.setSystemTags(h.systemTags);
      String list = ((BNiagaraSystemHistoryImport)component).getSystemTagPatterns();
      if ((list == null) || (list.length() < 1)) return false;

      PatternFilter[] patterns = PatternFilter.parseList(list);
      return ( (patterns.length > 0) && (BLocalHistoryDatabase.acceptSystemTags(config, patterns)) );
    }
    else
    {
      BHistoryImport imp = (BHistoryImport)component;
      BHistoryId id = h.id;
      BHistoryId impId = imp.getHistoryId();

      // A plain import matches when its id equals the full discovered id or the shorthand form
      // relative to the remote station's name.
      return ( id.equals(impId) || impId.equals(id.toShorthand(this.station.getStationName())) );
    }
  }

  /**
   * Make a custom set of table colums.
   */
  protected MgrColumn[] makeColumns()
  {
    // Keeps the base columns and appends the system tag column last; a null base array is treated
    // as zero columns.
    MgrColumn[] cols = super.makeColumns();
    int size = (cols != null)?cols.length:0;
    MgrColumn[] newCols = new MgrColumn[size + 1];
    for (int i = 0; i < size; i++)
      newCols[i] = cols[i];
    newCols[size] = new SystemTagColumn();
    return newCols;
  }

  public void toRow(Object discovery, MgrEditRow row) throws Exception
  {
    DiscoveredHistory history = (DiscoveredHistory)discovery;
    BHistoryId id = history.id;
    // The shorthand id is what ends up stored, so it is the same form that isExisting compares
    // against.
    BHistoryId shorthandId = id.toShorthand(this.station.getStationName());

    String name = shorthandId.toString();
    // Builds the default component name. A leading "^" is replaced by the lexRemote text plus an
    // underscore, and any other first character is dropped. Slashes then become underscores, for
    // example "/dev/hist" becomes "dev_hist".
    if (name.startsWith("^", 0))
      name = lexRemote + '_' + name.substring(1);
    else
      name = name.substring(1);

    name = name.replace('/', '_');

    row.setDefaultName(name);
    // Fills the manager model's id column with the shorthand id, not the full id.
    row.setCell(((ArchiveModel)getManager().getModel()).idCol, shorthandId);
  }

  public BImage getIcon(Object discovery)
  {
    if (discovery instanceof DiscoveredHistory)
      return historyIcon;
    if (discovery instanceof DiscoveredHistoryDevice)
      return deviceIcon;
    return null;
  }

  public boolean isGroup(Object discovery)
  {
    // Devices are tree groups and histories are their leaves, matching what getDiscovery returns
    // and getChildren expands.
    return discovery instanceof DiscoveredHistoryDevice;
  }

  public Object[] getChildren(Object discovery)
  {
    if (discovery instanceof DiscoveredHistoryDevice)
    {
      DiscoveredHistoryDevice d = (DiscoveredHistoryDevice)discovery;
      // Children come back in insertion order, which follows the query's ascending sort by id.
      return d.histories.toArray();
    }
    return super.getChildren(discovery);
  }

  /**
   * Only a discovered history can be matched, and only to an
   * archive descriptor.
   */
  public boolean isMatchable(Object discovery, BComponent database)
  {
    // Devices are never matchable, and a history can be matched only to an archive descriptor.
    if (discovery instanceof DiscoveredHistoryDevice) return false;
    if (discovery instanceof DiscoveredHistory)
      return (database instanceof BArchiveDescriptor);
    else
      return false;
  }

////////////////////////////////////////////////////////////////
// SystemTagColumn
////////////////////////////////////////////////////////////////
static class SystemTagColumn extends MgrColumn
{
  SystemTagColumn(String name)
  {
    super(name, 1);
  }
  SystemTagColumn()
  {
    this(HistoryLearn.histLex.getText("historyExtManager.systemTags"));
  }

  public Object get(Object row)
  {
    // An empty string is shown for rows of any other kind. BIHistory rows, such as those from the
    // export learn, read their tags from the history's config.
    Object result = "";
    if (row instanceof DiscoveredHistory)
      result = ((DiscoveredHistory)row).systemTags;
    else if (row instanceof BIHistory)
      result = ((BIHistory)row).getConfig().getSystemTags();
    return result;
  }
} // SystemTagColumn

////////////////////////////////////////////////////////////////
// DiscoveredHistoryDevice  (info about device)
////////////////////////////////////////////////////////////////
static class DiscoveredHistoryDevice
  extends Object
  implements Comparable<DiscoveredHistoryDevice>
{
  DiscoveredHistoryDevice(String name)
  {
    deviceName = name;
  }

  public void addDiscoveredHistory(DiscoveredHistory history)
  {
    histories.add(history);
  }

  /**
   * Orders devices by name alone, which is what the sort in getDiscovery relies on.
   */
  public int compareTo(DiscoveredHistoryDevice o)
  {
    return deviceName.compareTo(o.deviceName);
  }

  public String toString()
  {
    return deviceName;
  }

  String deviceName;
  ArrayList<DiscoveredHistory> histories = new ArrayList<DiscoveredHistory>();
} // DiscoveredHistoryDevice

////////////////////////////////////////////////////////////////
// DiscoveredHistory
////////////////////////////////////////////////////////////////
static class DiscoveredHistory
  extends Object
{
  DiscoveredHistory(DiscoveredHistoryDevice parentDevice,
                    BHistoryId id, BNameList systemTags)
  {
    this.parentDevice = parentDevice;
    this.id = id;
    this.systemTags = systemTags;
  }

  public String toString()
  {
    // Shows the history's display name in the discovery tree.
    return id.getHistoryDisplayName();
  }

  DiscoveredHistoryDevice parentDevice;
  BHistoryId id;
  BNameList systemTags;
} // DiscoveredHistory

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
static final Logger LOG = Logger.getLogger("niagaraDriver");

  static Lexicon lex = Lexicon.make(BNiagaraHistoryImportManager.class);
  /**
   * Localized prefix that toRow puts in front of names whose shorthand id starts with "^".
   */
  static String lexRemote = lex.getText("historyImportManager.remote");
  static final BImage historyIcon =
    BImage.make(BIcon.std("history.png"));
  static final BImage deviceIcon =
    BImage.make(BIcon.std("device.png"));

  /**
   * Set by load and read by getDiscovery, isExisting and toRow.
   */
  BNiagaraStation station;
}
