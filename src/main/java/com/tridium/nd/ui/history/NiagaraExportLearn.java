package com.tridium.nd.ui.history;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.history.BNiagaraSystemHistoryExport;

import java.util.ArrayList;

import javax.baja.driver.history.BHistoryExport;
import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportLearn;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;

public class NiagaraExportLearn
  extends ExportLearn
{

  public NiagaraExportLearn(BHistoryExportManager man)
  {
    super(man);
  }

  /**
   * Returns the superclass discovery, minus any device or history whose device name equals the
   * target station's name. The enclosing station name is kept in parentStationName for isExisting
   * and toRow.
   */
  public Object[] getDiscovery(BComponent target)
  {
    //Call super to obtain history device names
    Object[] d = super.getDiscovery(target);

    BNiagaraStation station = NiagaraImportLearn.getStation(target);
    String targetStationName = (station != null) ? station.getName() : null;
    // Reset on each call so a name left from an earlier target is never reused.
    parentStationName = null;

    //If target is a station, find parent station name, if applicable
    if (station != null)
    {
      BComplex parent = station.getParent();
      while(parent != null)
      {
        if (parent instanceof BStation)
        {
          parentStationName = ((BStation)parent).getStationName();
          break;
        }
        parent = parent.getParent();
      }
    }

    // A first pass checks whether anything needs removing, so the array from super is returned
    // unchanged in the common case.
    boolean needFilter = false;
    for (int i = 0; i < d.length; i++)
    {
      if (d[i] instanceof BHistoryDevice)
      {
        BHistoryDevice dev = (BHistoryDevice)d[i];
        if (dev.getDeviceName().equals(targetStationName))
        {
          needFilter = true;
          break;
        }
      }
      else if (d[i] instanceof BIHistory)
      {
        BIHistory history = (BIHistory)d[i];
        if (history.getId().getDeviceName().equals(targetStationName))
        {
          needFilter = true;
          break;
        }
      }
    }

    // Entries that are neither BHistoryDevice nor BIHistory are dropped from the filtered result.
    if (!needFilter) return d;

    ArrayList<Object> result = new ArrayList<Object>(d.length);
    for (int i = 0; i < d.length; i++)
    {
      if (d[i] instanceof BHistoryDevice)
      {
        BHistoryDevice dev = (BHistoryDevice)d[i];
        if (!dev.getDeviceName().equals(targetStationName))
          result.add(dev);
      }
      else if (d[i] instanceof BIHistory)
      {
        BIHistory history = (BIHistory)d[i];
        if (!history.getId().getDeviceName().equals(targetStationName))
          result.add(history);
      }
    }

    return result.toArray();
  }

   /**
   * Learn was is existing based on the criteria as follows:
   * 1. discovery is a BIHistory and component is a BHistoryExport or its subclasses
   * 2. source(BHistoryId) is the same as discovery(BHistoryId).
   *    In addition, we have to check if source history ID is shorthand
   *    and the corresponding parent station name for discovery history ID.
   * For learn BNiagaraSystemHistoryExport check criteria:
   * 1. the discovered history has a config
   * 2. system tag patterns are not empty in the BNiagaraSystemHistoryExport
   * 3. system tags of the discovered history match those patterns
   */
  public boolean isExisting(Object discovery, BComponent component)
  {
    if (!(discovery instanceof BIHistory)) return false;
    if (!(component instanceof BHistoryExport)) return false;

    BIHistory h = (BIHistory)discovery;
    // A system export matches by tag pattern rather than by id, so one export can cover many
    // discovered histories.
    if (component instanceof com.tridium.nd.history.BNiagaraSystemHistoryExport)
    {
      BHistoryConfig config = h.getConfig();
      if (config == null) return false;
      String list = ((BNiagaraSystemHistoryExport)component).getSystemTagPatterns();
      // An empty or missing pattern list never matches, so a blank system export does not claim
      // every history.
      if ((list == null) || (list.length() < 1)) return false;

      PatternFilter[] patterns = PatternFilter.parseList(list);
      return ( (patterns.length > 0) && (BLocalHistoryDatabase.acceptSystemTags(config, patterns)) );
    }
    else
    {
      BHistoryExport exp = (BHistoryExport)component;
      BHistoryId id = h.getId();
      BHistoryId expId = exp.getHistoryId();

      // Export ids may be stored in shorthand form relative to the enclosing station, so both the
      // full and shorthand forms are compared.
      return ( id.equals(expId) || expId.equals(id.toShorthand(this.parentStationName)) );
    }
  }

  /**
   * Make a custom set of table colums.
   */
  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] cols = super.makeColumns();
    int size = (cols != null)?cols.length:0;
    // Room for one extra column: the system tags, appended after the inherited columns.
    MgrColumn[] newCols = new MgrColumn[size + 1];
    for (int i = 0; i < size; i++)
      newCols[i] = cols[i];
    newCols[size] = new com.tridium.nd.ui.history.NiagaraImportLearn.SystemTagColumn();
    return newCols;
  }

  public void toRow(Object discovery, MgrEditRow row) throws Exception
  {
    BIHistory history = (BIHistory)discovery;
    BHistoryId id = history.getId();

    // The shorthand id is both the default name source and the value put in the id column.
    BHistoryId shorthandId = id.toShorthand(this.parentStationName);

    String name = shorthandId.toString();
    // A leading "^" gets the localized "local" word, e.g. "^a/b" becomes "<local>_a_b". Otherwise
    // the first character, the leading slash, is removed, e.g. "/st/h" becomes "st_h".
    if (name.startsWith("^", 0))
      name = lexLocal + '_' + name.substring(1);
    else
      name = name.substring(1);

    // Slashes are replaced so the result can be used as a component name.
    name = name.replace('/', '_');

    row.setDefaultName(name);
    row.setCell(((ArchiveModel)getManager().getModel()).idCol, shorthandId);
  }

  static Lexicon lex = Lexicon.make(BNiagaraHistoryExportManager.class);
  static String lexLocal = lex.getText("historyExportManager.local");

  String parentStationName;
} // NiagaraExportLearn
