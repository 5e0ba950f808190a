/*
 * An alarm console that gathers alarms from several stations, each reached through a console
 * recipient held by the portal tool, into one source table. doLoadValue keeps the tool and loads
 * the base console with the tool's own recipient. reload queries each recipient and appends a
 * station ord to the end of every record's source list. Acking, updating, hyperlinking, sound,
 * username and permission lookups all read that last source entry to map a record back to its
 * console record and recipient through the tool. Counts and alarm state are pushed to the tool on
 * each accepted alarm, and stopped saves table options and, if the tool's service is not running,
 * detaches from every channel.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.ui.BAlarmClassDef;
import com.tridium.alarm.ui.BAlarmClassMapping;
import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.alarm.ui.ConsoleTableModel;
import com.tridium.alarm.ui.SourceTableModel;
import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.fox.sys.BFoxSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.collection.AbstractCursor;
import javax.baja.collection.BITable;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.Command;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableSelection;
import javax.baja.util.BUuid;
import javax.baja.workbench.BWbShell;

public class BPortalAlarmConsole
        extends BAlarmConsole
{
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPortalAlarmConsole.class);

  /**
   * Set only by doLoadValue; most methods dereference it without a check, so doLoadValue must run
   * first (the count methods return zero or false while it is null).
   */
  BAlarmPortalTool tool;
  BButton serviceToggle;
  public Command startCommand;
  public Command stopCommand;
  public ToggleCommand autoStartCommand;

  public BPortalAlarmConsole()
    throws Exception
  {
      super();
  }

  public void stopped()
    throws Exception
  {
    // Visible root column indexes are saved comma-separated with a trailing comma, e.g. columns 0
    // and 2 of 3 shown gives "0,2,"; nothing is written when the model has no root columns.
    if (sourceTable.getModel() instanceof DynamicTableModel) {
      // store current columns
      DynamicTableModel dtm = (DynamicTableModel)sourceTable.getModel();
      StringBuffer colStr = new StringBuffer();
      for (int i = 0; i < dtm.getRootColumnCount(); i++)
        if (dtm.showColumn(i))
          colStr.append(i+",");
      if (dtm.getRootColumnCount() > 0)
        options.setDisplayColumns(colStr.toString());
    }
    options.setSortColumn(sourceModel.getLastSortColumn());
    options.setSortAscending(sourceModel.getLastSortAscending());
    options.save();
    
    // Registrations are dropped only when the tool's service is not running, so a running service
    // keeps receiving alarms after the view closes.
    if (!tool.serviceRunning())
    {
    Enumeration<String> keys = tool.recipients.keys();
    while (keys.hasMoreElements())
    {
    final BConsoleRecipient recipient = tool.recipients.get(keys.nextElement());

    // Recipients without a channel are skipped; both the recipient and this console are
    // unregistered from the same channel.
    if (channel(recipient) != null) 
    {
    channel(recipient).unregister(recipient);
    channel(recipient).unregister(this);
    }
    }
    
    if ( (tool.trayIcon != null) && (tool.trayIcon.isShowing()) )
    tool.trayIcon.hide();
    }
  }

  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // The value must be a BAlarmPortalTool, and the base console is loaded with the tool's
    // recipient rather than the tool; the renderer is set afterwards so it replaces the one set
    // during the base load.
    tool = (BAlarmPortalTool)value;
    super.doLoadValue(tool.getAlarmPortalConsoleRecipient(), cx);
    sourceTable.setCellRenderer(new AlarmPortalTableCellRenderer());
  }

  public BGridPane makeToolBar()
  {
  return super.makeToolBar();
  }
  
  public void doTimeRangeModified()
    throws Exception
  {
    // The edited range is read back from the editor and applied by a full reload of every
    // recipient.
    timeRange = (BDynamicTimeRange)timeRangeEd.saveValue();
    reload();
  }
  
  public void doProcessAlarm(BAlarmRecord alarm)
  {
    super.doProcessAlarm(alarm);
    // Only alarms passing the current filters update the tray icon and dialog; each count rescans
    // the whole source table.
    if (options.getAlarmFilters().accept(alarm))
      {
      int acked = getAckedAlarmCount();
      int unacked = getUnackedAlarmCount();
      tool.updateTrayIcon(acked, unacked, sourcesInAlarm());
      tool.showAlarmDialog(acked, unacked, sourcesInAlarm(), alarm);
    }
  }

  /**
   * Sums getAckedCountForSource over the source of every row and caches the total on the tool;
   * with no model or tool it returns 0 and leaves the tool untouched.
   */
  public int getAckedAlarmCount()
  {
  if ( (sourceModel != null) && (tool != null) )
  {
  int acked = 0;
  int rows = sourceModel.getRowCount();
  for (int i = 0; i < rows; i++)
  {
  acked += sourceModel.getAckedCountForSource(sourceModel.getRecord(i).getSource());
  }
  tool.acked = acked;
  return acked;
  }
  return 0;
  }
    
  /**
   * Same scan as getAckedAlarmCount but with unacked counts, also cached on the tool.
   */
  public int getUnackedAlarmCount()
  {
  if ( (sourceModel != null) && (tool != null) )
  {
  int unacked = 0;
  int rows = sourceModel.getRowCount();
  for (int i = 0; i < rows; i++)
  {
  unacked += sourceModel.getUnackedCountForSource(sourceModel.getRecord(i).getSource());
  }
  tool.unacked = unacked;
  return unacked;
  }
  return 0;
  }
  
  /**
   * True when any row's record is not normal; the |= keeps scanning every row, and the result is
   * cached on the tool.
   */
  public boolean sourcesInAlarm()
  {
  if ( (sourceModel != null) && (tool != null) )
  {
  boolean sourcesInAlarm = false;
  int rows = sourceModel.getRowCount();
  for (int i = 0; i < rows; i++)
  {
  sourcesInAlarm |= !sourceModel.getRecord(i).isNormal();
  }
  tool.sourcesInAlarm = sourcesInAlarm;
  return sourcesInAlarm;
  }
  return false;
  }
  
  public BAlarmRecord getMostRecentRecord()
  {
  if ( (sourceModel != null) && (tool != null) )
  {
  // Starts from a placeholder record with a fresh UUID and a NULL timestamp, so an empty table
  // returns the placeholder rather than null.
  BAlarmRecord lastAlarm = new BAlarmRecord(BUuid.make());
  lastAlarm.setTimestamp(BAbsTime.NULL);
  int rows = sourceModel.getRowCount();
  for (int i = 0; i < rows; i++)
  {
  BAlarmRecord test = sourceModel.getRecord(i);
  // Strict isAfter means the first of several rows with equal timestamps is kept.
  if (test.getTimestamp().isAfter(lastAlarm.getTimestamp()))
  lastAlarm = test;
  }
  return lastAlarm;
  }  
  return null;
  }

  public void removeAlarmsFrom(BConsoleRecord rec)
  {
    String foxScheme = rec.getUseFoxs() ? "|foxs:" : "|fox:";
    // Builds host|fox:port|station:|consoleOrd (foxs when the record asks for it) and removes rows
    // whose source list contains exactly that ord.
    BOrd consoleSrc = BOrd.make(rec.getHostOrd() + foxScheme + rec.getPort() + "|station:|" + rec.getConsoleOrd());
    // get alarms from the console
    if (sourceModel == null)
      return;
    int sourceCount = sourceModel.getRowCount();
    // Sources are gathered first and removed afterwards so removal does not shift row indexes
    // while they are still being read.
    ArrayList<BOrdList> toRemove = new ArrayList<BOrdList>();
    for (int i = 0; i < sourceCount; i++)
    {
      BOrdList src = sourceModel.getRecord(i).getSource();
      if (ordListContains(src, consoleSrc))
      {
        toRemove.add(src);
      }
    }

    for (BOrdList srcToRemove : toRemove)
    {
      try
      {
        // A failure on one source is swallowed so the remaining sources are still removed.
        sourceModel.removeSource(srcToRemove);
      } catch (Exception e)
      {
      }
    }
  }

  private boolean ordListContains(BOrdList list, BOrd src)
  {
    for (int i = 0; i < list.size(); i++)
    {
      BOrd ord = list.get(i);
      if (ord.equals(src))
        return true;
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////
  // data accessors
  //////////////////////////////////////////////////////////////////////////

  public void load()
  {
  }
  
  /**
   * Clears the table, then for each recipient runs its initial alarm query extended with filter,
   * time range and sort clauses, tagging each result with that recipient's station ord.
   */
  public void reload()
  {
    Enumeration<String> keys = tool.recipients.keys();
    sourceModel.clear();
    while (keys.hasMoreElements())
    {
    final BConsoleRecipient recipient = tool.recipients.get(keys.nextElement());
    final BConsoleRecord record = tool.getRecordForRecipient(recipient);
    final String foxScheme = record.getUseFoxs() ? "foxs:" : "fox:";
    final BOrd newOrd = 
    BOrd.make(record.getHostOrd(), foxScheme + record.getPort() + "|station:|" + record.getConsoleOrd().toString());
    enterBusy();
    try
    { 
    StringBuffer ordText = new StringBuffer(channel(recipient).getInitialAlarmQuery(this, recipient, newOrd).toString());
    StringBuffer predicate = new StringBuffer(64);
    String filterQual = options.getAlarmFilters().getPredicate();
    // also match source filters against alarmData.sourceName
    Pattern pattern = Pattern.compile("\\(source\\s" + "|" + "\\(source\\." );
    Matcher matcher = pattern.matcher(filterQual);
    if (matcher.find())
    {
    int startIndex = matcher.start();
    int endIndex = filterQual.indexOf(")" ,startIndex);
    filterQual = filterQual.replace(
    filterQual.substring(startIndex, endIndex + 1),
    "(".concat(filterQual.substring(startIndex, endIndex + 1))
       .concat(" OR ")
       .concat(filterQual.substring(startIndex, endIndex + 1).replace("source" , "alarmData.sourceName"))
       .concat(")"));
    }
    if (filterQual != null && filterQual.length() > 0)
    {
      if (predicate.length() != 0)
        predicate.append(" and ");
      predicate.append(filterQual);
    }

    if (predicate.length() != 0)
      ordText.append(" and ").append(predicate.toString());
    
    // The default range adds no clause; any other range adds a timestamp predicate built by
    // BAbsTimeFilter.
    if ( !timeRange.equals(BDynamicTimeRange.DEFAULT) )
    {
    BAbsTimeFilter timeFilter = new BAbsTimeFilter();
    timeFilter.initFromDynamicTimeRange(timeRange);
    String timeRangePredicate = timeFilter.getPredicate( BAlarmRecord.timestamp.getName());
    ordText.append(" and ").append(timeRangePredicate.toString());
    }
    // Timestamp descending is always the primary order; the saved sort column's query name is only
    // the secondary key.
    ordText.append(" order by timestamp desc, ");
    ordText.append(sourceModel.getColumns().getColumn( options.getSortColumn() ).getQueryName() );

    if (options.getSortAscending() )
      ordText.append(" asc");
    else
      ordText.append(" desc");
    
    // The query is appended to the shell's active ord and resolved against this recipient.
    BOrd ord = BOrd.make(((BWbShell)getShell()).getActiveOrd(), BOrd.make(ordText.toString()));
    BITable<BAlarmRecord> result = (BITable<BAlarmRecord>)ord.resolve(recipient).get();
    BAlarmRecord add = null;
    try (Cursor<BAlarmRecord> recs = result.cursor()) 
    {
    // The first record goes through update(add) and a column fit; the rest use update(add,false),
    // then the table is sorted and updated once.
    if (recs.next())
    {
    add = recs.get();
    BOrdList src = add.getSource();
    // The appended station ord becomes the last source entry, which ackAlarms, getUsername and the
    // renderer read to find the station.
    src = BOrdList.add(src, newOrd);
    add.setSource(src);
    sourceModel.update(add);
    sourceTable.sizeColumnsToFit();
    while (recs.next())
    {
    add = recs.get();
    src = add.getSource();
    src = BOrdList.add(src, newOrd);
    add.setSource(src);
    sourceModel.update(add,false);
    }
    sourceModel.sortByColumn(sourceModel.getLastSortColumn(),sourceModel.getLastSortAscending());
    sourceModel.updateTable();
    sourceTable.sizeColumnsToFit();
    }
    }
    }
    catch (Exception e) {e.printStackTrace();}
    finally
    {
      exitBusy();
      loadComplete();
    // Runs in the finally for every recipient, after that recipient's busy state is released.
    sourceModel.init(this, ctx);
    sourceTable.sizeColumnsToFit();
    }
    } 
    // exitBusy runs once more here in addition to the call in each finally block.
    exitBusy();
    BAlarmRecord mostRecent = null;
    for (int i = 0; i < sourceModel.getRowCount(); i++)
    {
    BAlarmRecord record = sourceModel.getRecord(i);
    // Each row that is in alarm is sounded after all recipients are loaded.
    if (record.isAlarm())
    soundAlarmFor(record);
    if (mostRecent == null)
    mostRecent = record;
    else if (mostRecent.getTimestamp().isBefore(record.getTimestamp()) )
    mostRecent = record;
    }
  }
  
  protected void init() 
  { 
    sourceModel.init(this, ctx); 
  }
  
  protected void ackAlarms(BAlarmRecord[] recs)
  {
    try
    {
      // Records are grouped by recipient so each station gets one ack call with its whole batch.
      Hashtable<BConsoleRecipient, Array<BAlarmRecord>>  acks = new Hashtable<BConsoleRecipient, Array<BAlarmRecord>> ();
      for(BAlarmRecord rec : recs)
      {
      // The record is copied before changes, so the array passed in is not modified.
      BAlarmRecord alarm = (BAlarmRecord)rec.newCopy();
      // Already-acknowledged records are skipped, so later records in the array are still
      // acknowledged.
      if (alarm.isAcknowledged())
        continue;
      BOrdList almSrc = alarm.getSource();
      // The last source entry is the station ord added by reload; it selects the console record
      // and recipient.
      BOrd almOrd = almSrc.get(almSrc.size()-1);
      BConsoleRecord entry = tool.getConsoleRecordFor(almOrd);
      BConsoleRecipient recipient = tool.getRecipientForRecord(entry);
      
      // The local copy is marked ackPending with user and time and shown in the table before the
      // ack is sent.
      alarm.setUser(getUsername(alarm));
      alarm.setAckTime(BAbsTime.now());
      alarm.setAckState(BAckState.ackPending);
      sourceModel.update(alarm);
      
      Array<BAlarmRecord> recArray = acks.get(recipient); //Collect alarm records by associated station's Recipient
      if (recArray == null)    
      recArray = new Array<BAlarmRecord>(BAlarmRecord.class);
      BAlarmRecord alarmRec = (BAlarmRecord)alarm.newCopy(); //Modify the Source list for cloned alarm record
      // The station ord is stripped from the copy sent, since reload added it locally and the
      // station's record does not carry it.
      alarmRec.setSource(BOrdList.remove(alarm.getSource(), alarm.getSource().size()-1));
      recArray.add(alarmRec);
      acks.put(recipient, recArray);
      }

      Enumeration<BConsoleRecipient> recips = acks.keys();
        while (recips.hasMoreElements())
        {
        BConsoleRecipient recip= recips.nextElement();
        Array<BAlarmRecord> recArray = acks.get(recip);
        // Any exception stops the remaining calls and is only printed.
        channel(recip).ackAlarms(tool.getAlarmPortalConsoleRecipient(), recArray.trim());
        }
      sourceTable.sizeColumnsToFit();
      sourceTable.fireTableModified(null);
      if (alarmTable != null)
        alarmTable.fireTableModified(null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns null when no console record matches the station ord or its recipient is not mounted;
   * otherwise the fox session's user name.
   */
  protected String getUsername(BAlarmRecord alarm)
  {
    BOrdList almSrc = alarm.getSource();
    BOrd almOrd = almSrc.get(almSrc.size()-1);
    BConsoleRecord entry = tool.getConsoleRecordFor(almOrd);
    if (entry == null)
      return null;
    BConsoleRecipient recipient = tool.getRecipientForRecord(entry);
    if (!recipient.isMounted())
      return null;
    return ((BFoxSession)recipient.getSession()).getUsername();
  }
  
  public BAlarmService getAlarmService()
  {
    // The station is the text before "|station:|" in the last source entry, e.g.
    // "a|fox:1|station:|b" gives "a|fox:1"; the selected row's station service is leased before
    // return.
    SourceTableModel model = (SourceTableModel)(((DynamicTableModel)sourceModel.getModel()).getRootModel());
    BAlarmRecord alarm = model.getRecord(sourceModel.getSelection().getSelection().getRow());
    BOrdList almSrc = alarm.getSource();
    BOrd almOrd = almSrc.get(almSrc.size()-1);
    String station = almOrd.toString();
    station = station.substring(0, station.indexOf("|station:|"));
    BConsoleRecord entry = tool.getConsoleRecordForStation(BOrd.make(station));
    BConsoleRecipient recipient = tool.getRecipientForRecord(entry);
    BOrd serviceOrd = BOrd.make("service:alarm:AlarmService");
    BAlarmService alarmService = (BAlarmService)serviceOrd.resolve(recipient).get();
    alarmService.lease();
    return alarmService;
  }
  
  /**
   * Every selected row needs operator write on its alarm class, or on the default class when the
   * lookup returns null; the first failing row returns false.
   */
  protected boolean canModifySelectedAlarms(TableSelection sel)
  {
    if(sel == null || sel.isEmpty())
      return false;
    int[] selIndex = sel.getRows();
    ConsoleTableModel model = (ConsoleTableModel)(((DynamicTableModel)sel.getTable().getModel()).getRootModel());

    for (int i = 0; i < selIndex.length; i++)
    {
      BAlarmRecord alarm = model.getRecord(selIndex[i]);
      BOrdList almSrc = alarm.getSource();
      BOrd almOrd = almSrc.get(almSrc.size()-1);
      String station = almOrd.toString();
      station = station.substring(0, station.indexOf("|station:|"));
      BConsoleRecord entry = tool.getConsoleRecordForStation(BOrd.make(station));
      BConsoleRecipient recipient = tool.getRecipientForRecord(entry);
      BOrd serviceOrd = BOrd.make("service:alarm:AlarmService");
      // The alarm service is resolved and leased once per selected row through that row's
      // recipient.
      BAlarmService alarmService = (BAlarmService)serviceOrd.resolve(recipient).get();
      alarmService.lease();
      BAlarmClass alarmClass = alarmService.lookupAlarmClass(alarm.getAlarmClass());
      if( alarmClass == null)
      {
        if( !alarmService.getDefaultAlarmClass().getPermissions(ctx).hasOperatorWrite())
          return false;
      }
      else
      {
        if( !alarmClass.getPermissions(ctx).hasOperatorWrite())
          return false;
      }
    }
    return true;
  }
  
  protected void hyperlink(BAlarmRecord alarm)
  {
    BWbShell shell = getWbShell();
    if (shell != null)
    {
      // A hyperlinkOrd in the alarm data wins; otherwise the class definition's alarm URL is used.
      BObject hyperlinkData = alarm.getAlarmData().get("hyperlinkOrd");
      BOrd hyperlink = hyperlinkData == null ? BOrd.NULL : BOrd.make(
        hyperlinkData.toString());
      if(hyperlink == null || hyperlink.isNull()) //Get hyperlink from alarm class definition
      {
        BAlarmClassMapping mapping = options.getAlarmClassMapping();
        BAlarmClassDef acDef = mapping.getAlarmClassDefFor(alarm.getAlarmClass());
        if (acDef != null)
          hyperlink = acDef.getAlarmUrl();
      }
      if( !hyperlink.isNull()) //Hyperlink if still not null
      {
        BOrdList almSrc = alarm.getSource();
        BOrd almOrd = almSrc.get(almSrc.size()-1);
        String station = almOrd.toString();
        station = station.substring(0, station.indexOf("|station:|"));
        BConsoleRecord entry = tool.getConsoleRecordForStation(BOrd.make(station));
        BConsoleRecipient recip = tool.getRecipientForRecord(entry);
        // The link is resolved relative to the owning recipient's nav ord, and open detail and
        // report dialogs are closed after navigating.
        BOrd ord = BOrd.make(recip.getNavOrd(),hyperlink);
        shell.hyperlink(ord);
        if (detailsDlg != null)
          detailsDlg.close();
        if (alarmReport !=null)
          alarmReport.close();
      }
    }
  }
  
  public void soundAlarmFor(BAlarmRecord alarm)
  {
    BOrd sfOrd = BOrd.NULL;
    // A soundFile in the alarm data is resolved relative to the nav ord of the alarm's recipient
    // space.
    if (alarm.getAlarmData().get("soundFile") != null)
      sfOrd = BOrd.make(BOrd.toSpace(getRecipientForAlarm(alarm)).getNavOrd(),
      alarm.getAlarmData().get("soundFile").toString());
    // Falls back to the class definition's sound, then to the default sound; any exception while
    // sounding is ignored.
    if (sfOrd == null || sfOrd.isNull())
    {
      BAlarmClassDef acDef = null;
      if (options != null)
      {
        BAlarmClassMapping mapping = options.getAlarmClassMapping();
        if (mapping != null)
        {
          acDef = mapping.getAlarmClassDefFor(alarm.getAlarmClass());
          if (acDef != null)
            sfOrd = acDef.getAlarmSound();
        }
      }
    }

    try
    {
      if (sfOrd != null && !sfOrd.isNull())
      soundAlarm(alarm.getSource(), sfOrd);
    else
      soundAlarm(alarm);
    }
    catch (Exception e)
    {
    }
  }
  
  protected BConsoleRecipient getRecipientForAlarm(BAlarmRecord alarm)
  {
    // A null alarm gives null; otherwise the station prefix of the last source entry selects the
    // console record.
    if (alarm == null)
      return null;
    BOrdList almSrc = alarm.getSource();
    BOrd almOrd = almSrc.get(almSrc.size()-1);

    String station = almOrd.toString();
    station = station.substring(0, station.indexOf("|station:|"));

    BConsoleRecord entry = tool.getConsoleRecordForStation(BOrd.make(station));
    return tool.getRecipientForRecord(entry);
  }
  
  public BAlarmService getAlarmService(BAlarmRecord rec)
  {
    BConsoleRecipient recip = getRecipientForAlarm(rec);
    BConsoleRecord consoleRec = tool.getRecordForRecipient(recip);
    // Returns a service only when the recipient and its console record exist and the initial load
    // is complete; unlike getAlarmService(), it is not leased here.
    if (recip == null)
      return null;
    // only return the mounted value if the initial load is complete.  
    if (consoleRec != null)
      if (consoleRec.isInitialLoadComplete())
        try
      {
          return (BAlarmService) BOrd.make("service:alarm:AlarmService").resolve(recip).get();
    }
        catch (Exception e)
        {
        e.printStackTrace();    
        return null;
      }
    else
          return null;
      else
        return null;
  }
  
  protected void sendUpdatedAlarm(BAlarmRecord alarm)
  throws Exception
  {
  // Like ackAlarms, drops the locally added station ord before sending the copy to the owning
  // station's channel.
  BOrdList almSrc = alarm.getSource();
  BOrd almOrd = almSrc.get(almSrc.size()-1);
  BConsoleRecord entry = tool.getConsoleRecordFor(almOrd);
  BConsoleRecipient recipient = tool.getRecipientForRecord(entry);
  BAlarmRecord rec = (BAlarmRecord)alarm.newCopy();
  rec.setSource(BOrdList.remove(almSrc, almSrc.size()-1));
  channel(recipient).updateAlarm(rec);
  }
 
  ////////////////////////////////////////////////////////////////////////
  // cursor implementation
  ////////////////////////////////////////////////////////////////////////
  
  public static class SourceModCursor
  extends AbstractCursor<BAlarmRecord>
  {
  /**
   * Wraps a cursor and appends srcAdd to the source list of each record it returns.
   */
  Cursor<BAlarmRecord> inner;
  BOrd srcAdd;
  BAlarmRecord rec;
  
  public SourceModCursor(BOrd srcAdd, Cursor<BAlarmRecord> inner) { this.srcAdd = srcAdd; this.inner = inner; }
  
  public Context getContext() { return inner.getContext(); }
  
  protected BAlarmRecord doGet()
  {
  // The tagged record is cached so repeated gets on one row append srcAdd only once.
  if (rec == null)
  {
  rec = inner.get();
  BOrdList src = rec.getSource();
  src = BOrdList.add(src, srcAdd);
  rec.setSource(src);
  }
  return rec;
  }
  
  protected boolean advanceCursor()
  {
  // Clearing the cache makes the next get read and tag the new inner record.
  rec = null;
  return inner.next();
  }
  
  protected void closeCursor() { inner.close(); }
  }
  
  public class AlarmPortalTableCellRenderer
          extends AlarmTableCellRenderer
  {
    public BBrush getForeground(TableCellRenderer.Cell cell) 
    {
      int row = cell.row;
      BAlarmRecord rec = sourceModel.getRecord(row);
      // Rows whose recipient, looked up by the last source ord's text, is missing or unmounted are
      // drawn gray.
      BOrd consoleOrd = rec.getSource().get(rec.getSource().size() - 1);
      BConsoleRecipient recip = tool.recipients.get(consoleOrd.toString());
      return recip != null && recip.isMounted() ? super. getForeground(cell) : BBrush.makeSolid(BColor.gray);
    }
  }
}
