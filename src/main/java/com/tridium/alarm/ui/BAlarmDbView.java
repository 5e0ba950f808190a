/*
 * Shows alarm records from an alarm database in a sortable table, with a time range editor and a
 * filter set that narrow a BQL query. doLoadValue must run first, because it sets the filter set,
 * database, service, model, table, commands and time range editor that everything else uses.
 * doQuery joins the filter predicate and the time range predicate into a where clause and runs it
 * on a database connection, or resolves it as an ord if that throws. It then copies each record,
 * filters it again locally and sorts the table. Column layout, sort and time zone choices persist
 * through model.options, which the commands and stopped() save.
 */
package com.tridium.alarm.ui;

import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.workbench.bql.filter.BFilterSetEditor;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.bql.BIBqlFilter;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.BITable;
import javax.baja.data.BIDataValue;
import javax.baja.file.types.text.BPxFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BUuid;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * The Alarm View is used to display alarms in a table.  Rows can be selected
 * for details.  The simple form of a filter is available for basic queries.
 *
 */
public class BAlarmDbView
   extends BWbComponentView
   implements BIAlarmServiceView
{

  ////////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>defaultTimeRange</code> property.
   */
  public static final Property defaultTimeRange
    = newProperty(0, BDynamicTimeRange.DEFAULT, null);

  public BDynamicTimeRange getDefaultTimeRange() { return (BDynamicTimeRange)get(defaultTimeRange); }

  public void setDefaultTimeRange(BDynamicTimeRange v) { set(defaultTimeRange, v, null); }

  /** Slot for the <code>timeZoneDisplay</code> property. */
  public static final Property timeZoneDisplay = newProperty(0, BTimeZoneDisplay.console, null);

  /** Getter for the <code>timeZoneDisplay</code> property. */
  public BTimeZoneDisplay getTimeZoneDisplay() { return (BTimeZoneDisplay)get(timeZoneDisplay); }

  /** Setter for the <code>timeZoneDisplay</code> property. */
  public void setTimeZoneDisplay(BTimeZoneDisplay v) { set(timeZoneDisplay, v, null); }



  /**
   * Slot for the query action.  Will call query() and make a new query.
   */
  public static final Action query
    = newAction(16, null);

  public void query() { invoke(query, null, null); }


///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDbView.class);


///////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////

  public ConsoleColumns getConsoleColumns()
  {
    // Once doLoadValue has built the model, its live column set is returned, so added or removed
    // data columns show up here; before that a fresh set is built with one data column per alarm
    // data column name in the default console options.
    if (model!=null) return model.getColumns();
    else
    {
      ConsoleColumns columns = new ConsoleColumns();
      BString[] dataCols =
        (BString[])BAlarmConsoleOptions.getDefault().getAlarmDataCols().getChildren(BString.class);
      for (BString dataCol : dataCols)
        columns.addDataColumn(null, dataCol.toString());
      return columns;
    }
  }

  public int[] getDefaultColumns()
  {
    // Display columns are a comma-separated list of column indexes such as "0,2,5," as written by
    // stopped(); the tokenizer skips the trailing comma, giving {0,2,5}, and a non-numeric token
    // makes new Integer throw NumberFormatException.
    String str = BAlarmConsoleOptions.getDefault().getDisplayColumns();
    StringTokenizer tok = new StringTokenizer(str, ",");
    Array<Integer> arr = new Array(Integer.class);
    while (tok.hasMoreTokens())
    {
      String st = tok.nextToken();
      arr.add(new Integer(st));
    }
    int[] cols = new int[arr.size()];
    for (int i = 0; i<arr.size(); i++)
    {
      cols[i] = (arr.get(i));
    }
    return cols;
  }

  /**
   * The initial sort comes from the default console options; doQuery applies it after each load.
   */
  public int getSortColumn()
  {
    return BAlarmConsoleOptions.getDefault().getSortColumn();
  }

  public boolean getSortDirection()
  {
    return BAlarmConsoleOptions.getDefault().getSortAscending();
  }
  
  public BTable getTable()
  {
    return table;
  }

////////////////////////////////////////////////////////////////
// AlarmServiceView
////////////////////////////////////////////////////////////////

  @Override
  public BAlarmService getAlarmService(BAlarmRecord rec)
  {
    // The record is ignored; the same service is returned for every record, and it stays null
    // until doLoadValue or getAlarmService() resolves it.
    return alarmService;
  }


////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {
    // initialize filterset
    filterSet = buildFilterSet();

    // resolve the alarm db
    if (value instanceof BAlarmService)
    {
      // For a service value, the database is reached by resolving the alarm: scheme under the
      // service's absolute ord.
      alarmService = (BAlarmService)value;
      alarmDb = (BAlarmDatabase)BOrd.make(alarmService.getAbsoluteOrd(),
                                          BOrd.make("alarm:")).get();
    }
    else if (value instanceof BAlarmDatabase)
    {
      // For a database value, the service is looked up through the shell's active ord and stays
      // null if that lookup fails.
      alarmDb = (BAlarmDatabase)value;      
      alarmService = getAlarmService();
    }

    // Kept for the details dialog, which is opened later from the table controller.
    context = cx;

    // On the first load model is still null, so the columns come from the console option defaults
    // rather than from an old model.
    model = new AlarmDbTableModel(getConsoleColumns());
    model.init(this, cx);
    // The dynamic wrapper shows only the saved default column indexes, and the Controller adds
    // double-click details and the column menu items.
    table = new BTable(new DynamicTableModel(model, getDefaultColumns()), new Controller());
    // Single selection makes the notes command's getRow refer to exactly one record.
    table.setMultipleSelection(false);

    model.options.setTimeZoneDisplay(getTimeZoneDisplay());

    // the commands
    filterCmd = new Command(this, lex.module, "commands.filter")
    {
      @Override
      public CommandArtifact doInvoke() { configFilters(); query(); return null; }
    };

    notesCmd = new Command(this, lex.module, "commands.notes")
    {
      @Override
      public CommandArtifact doInvoke()
      {
        // getRow gives -1 when nothing is selected, and then no notes dialog opens.
        int row = table.getSelection().getRow();
        if (row != -1)
        {
          BAlarmRecord rec = model.getRecord(row);
          showNotes(rec);
        }
        return null;
      }
    };

    tzCmd = new Command(this, lex.module, "commands.timeZoneDisplay")
    {
      @Override
      public CommandArtifact doInvoke()
      {
        BFrozenEnumFE tzEd = new BFrozenEnumFE();
        tzEd.loadValue(BAlarmDbView.this.getTimeZoneDisplay());
        int retVal = BDialog.open(BAlarmDbView.this, lex.getText("commands.timeZoneDisplay.label"), tzEd, 3);
        // A dialog result of 2 leaves the time zone setting untouched, which is the same check
        // configFilters uses.
        if (retVal == 2) return null;
        try
        {
          // The choice goes to both the view property and the model options, and the options are
          // saved so it persists; repaint redraws the timestamps.
          BTimeZoneDisplay tz = (BTimeZoneDisplay)tzEd.saveValue();
          BAlarmDbView.this.setTimeZoneDisplay(tz);
          BAlarmDbView.this.model.options.setTimeZoneDisplay(tz);
          BAlarmDbView.this.model.options.save();
          BAlarmDbView.this.repaint();
        } catch(Exception e) {BDialog.error(BAlarmDbView.this, "Cannot Save", e.getMessage(), e); }
        return null;
      }
    };

    addColumnCommand = new Command(this, lex.module, "commands.addColumn")
    {
      @Override
      public CommandArtifact doInvoke()
      {
        BGridPane pane = new BGridPane(2);
        pane.add("lbl", new BLabel("AlarmData."));
        BTextField tf = new BTextField("");
        pane.add("tf", tf);
        int retVal = BDialog.open(BAlarmDbView.this, lex.getText("commands.addColumn.label"), pane, 3, null);
        // Only a result of 1 adds the column.
        if (retVal == 1)
        {
          try
          {
            // The slot name is escaped because the typed text may hold characters not allowed in
            // slot names, while the stored value keeps the raw text used as the AlarmData key.
            model.options.getAlarmDataCols().add(SlotPath.escape(tf.getText()),
                      BString.make(tf.getText()));
            model.options.save();

            // Because model is set, this adds to the model's live column set rather than to a
            // temporary one.
            getConsoleColumns().addDataColumn(null, tf.getText());
            for (int i = 0; i < 2; i++)
            {
              DynamicTableModel tm = (DynamicTableModel)table.getModel();
              // The new data column is the last index, column count minus one, and is made both
              // showable and shown.
              tm.setColumnShowable(getConsoleColumns().getColumnCount() - 1, true);
              tm.setShowColumn(getConsoleColumns().getColumnCount() - 1, true);
              tm.updateTable();
            }
          }
          catch (Exception e) { BDialog.error(BAlarmDbView.this, "Cannot Save", e.getMessage(), e); }
        }
        return null;
      }
    };

    removeColumnCommand = new Command(this, lex.module, "commands.removeColumn")
    {
      @Override
      public CommandArtifact doInvoke()
      {
        BGridPane pane = new BGridPane(2);
        pane.add("lbl", new BLabel("AlarmData."));

        ArrayList<String> arr = new ArrayList<String>();
        BString[] addCols =
          (BString[])model.options.getAlarmDataCols().getChildren(BString.class);
        for (BString addCol : addCols)
          arr.add(addCol.toString());
        BTextDropDown tf = new BTextDropDown(arr, 20, false);
        pane.add("tf", tf);

        int retVal = BDialog.open(BAlarmDbView.this, lex.getText("commands.removeColumn.label"), pane, 3, null);
        if (retVal == 1)
        {
          String removeKey = tf.getText();

          // Before removing, need to find index of key
          int rootIndex = getConsoleColumns().dataColumnIndex(removeKey);
          // -1 means the text matches no data column, so nothing is changed or saved.
          if (rootIndex == -1) return null;

          DynamicTableModel tm = (DynamicTableModel)table.getModel();
          // Visibility flags are read before removal and shifted left from the removed index, so
          // each later column keeps its shown state at its new index; for example flags [T,F,T,T]
          // with index 1 removed become [T,T,T,F], and the final slot is cleared.
          boolean[] showing = new boolean[getConsoleColumns().getColumnCount()];
          for (int i = 0; i < showing.length; i++)
            showing[i] = tm.showColumn(i);
          for (int i = rootIndex; i < showing.length - 1; i++)
            showing[i] = showing[i + 1];
          showing[showing.length - 1] = false;
          for (int i = 0; i < showing.length; i++)
            tm.setShowColumn(i, showing[i]);
          // The column is removed only after the flags are rewritten, because the count used above
          // still includes it.
          getConsoleColumns().removeDataColumn(removeKey);

          // The same escaped name used when adding is removed from the persisted options.
          model.options.getAlarmDataCols().remove(SlotPath.escape(tf.getText()));
          model.options.save();
          model.updateTable();
        }


        return null;
      }
    };


    // query gen
    BGridPane pane;
    pane = new BGridPane(3);
    pane.setHalign(BHalign.left);

    // timerange
    timeRangeEd = new BDynamicTimeRangeFE();
    // The editor starts at TODAY, and the defaultTimeRange property replaces that only when it
    // differs from DEFAULT.
    timeRangeEd.loadValue(BDynamicTimeRange.TODAY);
    pane.add("timeRangeQuery", timeRangeEd);

    BDynamicTimeRange defRange = getDefaultTimeRange();
    if (!defRange.equals(BDynamicTimeRange.DEFAULT))
      timeRangeEd.loadValue(defRange, cx);

    // Any edit to the time range fires the query action through this link, so the table reloads
    // without a separate command.
    linkTo("rangeLink", timeRangeEd, BWbFieldEditor.setModified, query);


    BEdgePane pane2 = new BEdgePane();
    pane2.setTop(new BBorderPane(pane));
    pane2.setCenter(BTitlePane.makePane(
      lex.getText("alarm.alarmHistory"), table, lex.getText("alarm.alarms")));

    this.setContent(pane2);

    // query upon open?
    if (onPxPage(cx)) doQuery();
    else query();
  }
  
  
  private boolean onPxPage(Context cx)
  {
    // This is true only when the context's base is an ord target that resolves to a Px file; in
    // that case doLoadValue calls doQuery directly instead of invoking the action.
    if (cx!=null && cx.getBase()!=null)
    {
      OrdTarget target = (OrdTarget)cx.getBase().getBase();
      BObject obj = target.get();
      if (obj instanceof BPxFile) return true;
    }
    return false;
  }


  @Override
  public BToolBar getViewToolBar()
  {
    // Filter, notes and time zone commands go on the toolbar; add and remove column are offered in
    // the table's options menu instead.
    BToolBar tb = new BToolBar();
    tb.addButton("filter", filterCmd);
    tb.addButton("notes", notesCmd);
    tb.addButton("timezone", tzCmd);    
    return tb;
  }


  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();

    // Shown column indexes are saved with a trailing comma, for example columns 0 and 3 shown give
    // "0,3,", which is the form getDefaultColumns parses on the next load.
    DynamicTableModel dtm = (DynamicTableModel)table.getModel();
    StringBuffer colStr = new StringBuffer();
    for (int i = 0; i < dtm.getRootColumnCount(); i++)
    {
      if (dtm.showColumn(i)) colStr.append(i + ",");
    }
    // With no root columns the saved display list is left as it was rather than overwritten with
    // an empty string.
    if (dtm.getRootColumnCount() > 0)
      model.options.setDisplayColumns(colStr.toString());
    // The last sort column and direction are stored for getSortColumn and getSortDirection on the
    // next load.
    model.options.setSortColumn(model.getLastSortColumn());
    model.options.setSortAscending(model.getLastSortAscending());
    
    if (model != null) model.options.save();
  }


  public void doQuery()
  {
    enterBusy();
    try
    {
      // The where clause is appended only when some predicate exists, for example filter predicate
      // P and time predicate T give "select *  where P and T".
      StringBuffer ordText = new StringBuffer("select * ");

      // configure filters, build query
      if (filterSet != null)
      {
        StringBuffer predicate = new StringBuffer(64);
        String filterQual = filterSet.getPredicate();
        if (filterQual != null && filterQual.length() > 0)
        {
          // predicate is always empty here; the check matters for the time clause below, which is
          // joined with " and ".
          if (predicate.length() != 0) predicate.append(" and ");
          predicate.append(filterQual);
        }

        // date filters
        BDynamicTimeRange timeRange = (BDynamicTimeRange)timeRangeEd.saveValue();
        // A DEFAULT range adds no time constraint, so all timestamps match.
        if (!timeRange.equals(BDynamicTimeRange.DEFAULT))
        {
          BAbsTimeFilter timeFilter = new BAbsTimeFilter();
          timeFilter.initFromDynamicTimeRange(timeRange);
          // The time condition is built on the timestamp property's name, which is why
          // buildFilterSet leaves timestamp out of the filter set.
          String timeRangePredicate = timeFilter.getPredicate(BAlarmRecord.timestamp.getName());
          if (predicate.length() != 0) predicate.append(" and ");
          predicate.append(timeRangePredicate.toString());
        }

        if (predicate.length() != 0)
          ordText.append(" where ").append(predicate.toString());
      }

      // The connection is closed by try-with-resources after the cursor is read.
      try (AlarmDbConnection conn = alarmDb.getDbConnection(null))
      {
        Cursor<BAlarmRecord> recs;
        try
        {
          // The query first runs directly on the connection; if that throws, the same text is
          // resolved as an alarm:|bql: ord under the shell's active ord against the current value.
          recs = conn.doBqlQuery(
            BqlQuery.make(ordText.toString()));
        }
        catch (Exception e) // fall back to resolving the query through the active ord
        {          
          BOrd ord = BOrd.make(((BWbShell)getShell()).getActiveOrd(), 
                               BOrd.make("alarm:|bql:" + ordText.toString()));
          @SuppressWarnings("unchecked")
          BITable<BAlarmRecord> result = (BITable<BAlarmRecord>)ord.resolve(getCurrentValue()).get();
          recs = result.cursor();
        }
        
        // Old rows are cleared only after a cursor is obtained, so a failed query leaves the
        // previous rows in place.
        model.clear();
        if(recs != null) try
        {
          while(recs.next())
          {
            // Each row stores a new copy of the cursor's current record.
            BAlarmRecord record = (BAlarmRecord)recs.get().newCopy();
            // The filter set is applied again on the client to each copied record.
            if (filterSet.accept(record))
              model.add(record);
          }
        }
        finally
        {
          recs.close();
        }
      }

      // Sorting uses the console option defaults, which stopped() updated from the last sort.
      model.sortByColumn(getSortColumn(), getSortDirection());

    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Failures are printed and shown in a dialog, and the finally block still ends the busy
      // state and sizes the columns.
      BDialog.error(this, "Query Failed", e.getMessage(), e);
    }
    finally
    {
      exitBusy();
      table.sizeColumnsToFit();
    }

    // Listeners are notified even after a failed query, so the table redraws whatever rows it
    // holds.
    table.fireTableModified(null);
  }

  public BAlarmService getAlarmService()
  {
    // The service is resolved lazily and cached; a failed lookup is swallowed and leaves null, so
    // callers such as the details dialog may receive null.
    if (alarmService == null)
    {
      BOrd authority = ((BWbShell)getShell()).getActiveOrd();
      try
      {
        // The service is found by the service:alarm:AlarmService ord under the active ord's
        // authority.
        BOrd serviceOrd = BOrd.make(authority, "service:alarm:AlarmService");
        alarmService = (BAlarmService)serviceOrd.resolve().get();
      }
      catch (Exception e) { }
    }
    return alarmService;
  }


  public void configFilters()
  {
    BFilterSetEditor setEditor = new BFilterSetEditor();
    setEditor.loadValue(filterSet);
    BBorderPane borderPane = new BBorderPane(setEditor);
    // A result of 2 keeps the existing filter set.
    if (BDialog.open(this, "Filters", borderPane, 3) == 2) return;
    try
    {
      // The set is replaced only when the editor reports changes; save errors are printed and
      // leave the old set.
      if (setEditor.isModified())
      {
        filterSet = (BFilterSet)setEditor.saveValue();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();

    }
  }

  private BFilterSet buildFilterSet()
  {
    // A blank record with the default UUID supplies each property's default value, used to pick
    // and initialise a BQL filter agent.
    BAlarmRecord rec = new BAlarmRecord(BUuid.DEFAULT);
    BFilterSet set = new BFilterSet();
    Property[] props = rec.getPropertiesArray();
    for (int i = 0; i < props.length; i++)
    {
      // the timestamp is covered by the time range editor
      if (props[i].equals(BAlarmRecord.timestamp)) continue;
      

      BObject value = rec.get(props[i]);
      AgentList agents = value.getAgents().filter(AgentFilter.is(BIBqlFilter.TYPE));
      // Properties whose value type has no BIBqlFilter agent get no filter entry.
      if (agents.size() == 0) continue;

      BIBqlFilter filter = (BIBqlFilter)agents.getDefault().getInstance();

      filter.init(value);

      // Entries are keyed by property name and labelled with its display name, and the slot facets
      // go with them to the editor.
      BFilterEntry entry = new BFilterEntry(false, props[i].getDefaultDisplayName(getCurrentContext()), filter);
      set.add(props[i].getName(), entry, 0, rec.getSlotFacets(props[i]), null);
    }
    return set;
  }


  public void showDetailsDialog(BAlarmRecord alarm)
  {
    // The dialog is given the root console model behind the dynamic wrapper, the saved context,
    // the user name and a new database connection.
    BAlarmDetailsDialog detailsDlg =
      new BAlarmDetailsDialog(this, getAlarmService(), getTimeZoneDisplay(), alarm,
        (ConsoleTableModel)((DynamicTableModel)table.getModel()).getRootModel(),
        context, getUsername(alarm),
        alarmDb.getDbConnection(null));
    detailsDlg.setBoundsCenteredOnOwner();
    detailsDlg.open();
  }


  /** Will show the notes.  If the user uses the notes to edit the notes,
   * save to DB and close dialog.
   */
  public void showNotes(BAlarmRecord record)
  {
    String notes = "";
    try
    {
      // A missing or non-string notes facet throws here, and the swallowed exception leaves notes
      // empty.
      notes = ((BString)record.getAlarmData().getFacet("notes")).getString();
    }
    catch(Exception e){}

    BNotesDialog dlg = new BNotesDialog(this, notes, getUsername(record), true);
    dlg.setBoundsCenteredOnOwner();
    dlg.open();
    String newText = dlg.getNewNotes();
    if (newText != null)
    {
      // New text is placed ahead of the existing notes, so the newest entry comes first.
      notes = newText + notes;
      BFacets alarmData = record.getAlarmData();

      // The facets are rebuilt as a whole, copying every key except notes, which is replaced with
      // the combined text.
      HashMap<String, BIDataValue> map = new HashMap<String, BIDataValue>();
      String[] keys = alarmData.list();
      for (String key : keys)
      {
        if (key.equals("notes")) continue;
        BIDataValue value = (BIDataValue)alarmData.get(key);
        map.put(key, value);
      }
      map.put("notes", BString.make(notes));

      BFacets f = BFacets.make(map);
      // The new facets are set on the record in memory before the database update, so they stay
      // even if that update fails.
      record.setAlarmData(f);
      try
      {
        // The update goes through its own connection, closed right after; failures are only
        // printed.
        try (AlarmDbConnection conn = alarmDb.getDbConnection(null))
        {
          conn.update(record);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  protected String getUsername(BAlarmRecord alarm)
  {
    // The user name comes from the fox session of the current value's session, which the cast
    // requires it to be.
    BFoxSession session = (BFoxSession)getCurrentValueSession();
    BFoxClientConnection conn = session.getConnection();
      return conn.getFoxSession().getUsername();
  }


  public BDynamicTimeRange getRange()
    throws Exception
  {
    // Returns the editor's current range and throws if the editor cannot save its value.
    return (BDynamicTimeRange)timeRangeEd.saveValue();
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private static UiLexicon lex = UiLexicon.makeUiLexicon(BAlarmDbView.class);
  public static final BFacets TIME_FACETS = BFacets.make("showSeconds", true);


  /**
   * table, model, alarmDb and alarmService are set in doLoadValue and shared by the commands,
   * doQuery, stopped and the controller.
   */
  BTable table;
  AlarmDbTableModel model;
  BAlarmDatabase alarmDb;
  BAlarmService alarmService;
  Context context;
  private BFilterSet filterSet;
  private BDynamicTimeRangeFE timeRangeEd;


  private Command filterCmd;
  private Command notesCmd;
  private Command tzCmd;
  private Command addColumnCommand;
  private Command removeColumnCommand;


///////////////////////////////////////////////////////////////
// Inner Classes
///////////////////////////////////////////////////////////////

  class Controller
    extends TableController
  {
    @Override
    protected void cellReleased(BMouseEvent event, int row, int column)
    {
      super.cellReleased(event, row, column);
      // A double click on a row opens the details dialog for that row's record.
      if (event.getClickCount() == 2) showDetailsDialog(model.getRecord(row));
    }

    @Override
    public BMenu makeOptionsMenu()
    {
      // The inherited options menu gets a separator and then the add and remove column commands.
      BMenu menu = super.makeOptionsMenu();
      menu.add("acSep", new BSeparator());
      menu.add("addColumn", addColumnCommand);
      menu.add("removeColumn", removeColumnCommand);
      return menu;
    }
  }
}
