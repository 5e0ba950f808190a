package com.tridium.alarm.hx;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.smartTableHx.BCommandEnablePolicy;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.ToggleCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BITable;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BUuid;
import javax.baja.util.LexiconModule;
import javax.baja.xml.XWriter;

/**
 * HxAlarmConsole constitutes the main display of Hx Alarm Console. It uses HxOps to create the basis
 * of the html/javascript display.
 * A series of commands provide the additional functionality of the view: acknowledging alarms, force-clearing alarms,
 * adding notes and recurred alarms.
 */
@Deprecated
public class BHxAlarmConsole
        extends BHxView
{
  public static final BHxAlarmConsole INSTANCE = new BHxAlarmConsole();

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHxAlarmConsole.class);

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  protected BHxAlarmConsole()
  {
    registerEvent(acknowledge = new Acknowledge(this));
    registerEvent(showRecurring = new ShowRecurring(this));
    registerEvent(showAll = new ShowAll(this));
    registerEvent(showDetails = new ShowDetails(this));
    registerEvent(forceClear = new ForceClear(this));
    registerEvent(sort = new SortCommand(this));
    registerEvent(addNotes = new AddNotes(this));
    registerEvent(autoRefreshToggle = new AutoRefreshToggle(this));
  }

  ////////////////////////////////////////////////////////////////
  // View
  ////////////////////////////////////////////////////////////////

  /**
   * Write out an HTML page to display the AlarmConsole
   */
  @Override
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    op.setDynamic();
    op.addJavaScript("module://alarm/com/tridium/alarm/hx/alarm.js");
    op.addStyleSheet("module://alarm/com/tridium/alarm/hx/alarm.css");

    // The theme stylesheet is added only when the profile names a non-empty theme.
    BDynamicEnum theme = (BDynamicEnum)op.getProfileConfig().get("selectedHxTheme");
    String themeName = theme == null ? null : theme.getTag();
    if ((themeName != null) && (!themeName.isEmpty()))
    {
      op.addStyleSheet("module://theme" + themeName + "/ux/theme.css");
    }

    // the top part html writes the html mark up for the general layout of the whole table,
    // which includes the title, the records (not written yet), and the command buttons
    out.w("<div class=\"alarmconsole-background\">");

    out.w("<table height='100%' width='100%' cellspacing='0' cellpadding='0' >");

    out.w("<tr><td>");
    out.w("<div id=\"" + op.scope("tableTitle") + "\"class=\"ux-table ux-table-head\">");

    writeTableTitle(false, op);

    out.w("</div>");
    out.w("</td></tr>");

    out.w("<tr><td valign='top' height='100%' >");
    out.w("<div id=\"" + op.scope("tableRecords") + "\"");
    out.w(" style=\"overflow:auto; width:100%;\"");

    out.w(">");

    out.w("<table width=\"100%\" cellspacing=\"0\" class=\"ux-table\" id=\"" + op.scope("records") + "\">");
    writeTableHeader(op, false);

    // The colspan of 9 matches the header: the checkbox, the icon column, six property columns and
    // the message column.
    out.w("<tr><td colspan=\"9\">Loading...</td></tr>");
    out.w("</table>");
    out.w("</div>");

    out.w("</td></tr>");

    // table commands
    out.w("<tr class=\"ux-table-row\"><td>");
    out.w("<div style=\"padding:10px; align:center; text-align:center;\" id=\"" + op.scope("commands") + "\">");
    out.w("</div>");

    out.w("</td></tr>");

    out.w("</table>");

    // finish AlarmConsole body
    out.w("</div>");

    // the sort command populates the records table and the commands once the page is loaded
    op.addOnload(sort.getInvokeCode(op));
  }

  public void update(HxOp op)
    throws Exception
  {
    super.update(op);
  }

  /**
   * If the recipient's default time range is not the default one, extend
   * the given query with the matching time range predicate.
   */
  private String addTimeRangeFilter(BConsoleRecipient recip, String query)
  {
    // The recipient's default range is compared with BDynamicTimeRange.DEFAULT. The query is
    // extended only when the range differs and the filter produces a non-empty predicate.
    BDynamicTimeRange timeRange = recip.getDefaultTimeRange();

    if (!timeRange.equals(BDynamicTimeRange.DEFAULT))
    {
      BAbsTimeFilter timeFilter = new BAbsTimeFilter();
      timeFilter.initFromDynamicTimeRange(timeRange);
      String predicate = timeFilter.getPredicate(BAlarmRecord.timestamp.getName());
      if ((predicate != null) && (!predicate.isEmpty()))
      {
        // The predicate is joined with "and", so the recipient's base query must already end in a
        // where clause that can take one more condition.
        return query + " and " + predicate;
      }
    }
    return query;
  }

  /**
   * Writes out all alarm records using the specified query.
   */
  public void showAll(HxOp op)
    throws Exception
  {
    BConsoleRecipient recip = (BConsoleRecipient) op.get();
    String query = recip.getInitialAlarmQuery(op.getUser());

    query = addTimeRangeFilter(recip, query);

    BOrd ord = BOrd.make(query);

    BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(recip).get();

    // Rows are grouped by source. Each source gives one row, which shows its newest alarm together
    // with counts over all of that source's alarms.
    HashMap<BOrdList, SourceAlarm> sources = new HashMap<>();
    try (Cursor<BAlarmRecord> cur = result.cursor())
    {
      while (cur.next())
      {
        BAlarmRecord alarm = cur.get();

        BOrdList alarmSource = alarm.getSource();
        SourceAlarm rec = null;

        // If we have seen this source before in the query results, then update that
        // specific SourceAlarm rec, otherwise create a new one.
        if (sources.containsKey(alarmSource))
        {
          rec = sources.get(alarmSource);
        }

        else
        {
          rec = new SourceAlarm();
        }

        // The "update" call will update the acked/unacked count, and replace the
        // internal BAlarmRecord copy with this one if it is newer.
        rec.update((BAlarmRecord) (alarm.newCopy()));

        // update the map
        sources.put(alarm.getSource(), rec);
      }
    }

    // create the sorted list
    List<SourceAlarm> alarms = new ArrayList<>(sources.values());

    // Setup default sort column and sortAsending
    String sortCol = "timestamp";
    boolean sortAscending = false;

    // If this function is being called by the selection of a recurring alarm, there is no formBody set.
    // It is just ignored and default sort column and ascending state is used.
    // Else it is called by a refresh (sort) event and we use the sort state
    if (op.getUnsafePostBody() != null)
    {
      if (op.getFormValue("sortBy") != null)
      {
        sortCol = op.getFormValue("sortBy");
      }
      try
      {
        // parseBoolean treats a missing or unrecognised value as false, so the sort falls back to
        // descending.
        sortAscending = Boolean.parseBoolean(op.getFormValue("sortAscending"));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    if (sortAscending)
    {
      sortSourceAlarms(alarms, sortCol, SortUtil.ASCENDING);
    }
    else
    {
      sortSourceAlarms(alarms, sortCol, SortUtil.DESCENDING);
    }

    writeTableHeader(op, true);

    for (int i = 0; i < alarms.size(); i++)
    {
      SourceAlarm rec = alarms.get(i);
      BAlarmRecord alarm = rec.alarm;
      writeAlarmRow(op, alarm, rec);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Helpers
  ////////////////////////////////////////////////////////////////

  /**
   * Loops through array of commands that gets passed in and writes out the html mark up
   * for each command item<br>
   * <li>if image is specified, write out the image mark up
   * <li>write the span display name (i.e. Acknowledge, ShowAll, ...etc)<br>
   *
   */
  public void writeCommands(AlarmCommand[] cmds, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    for (int i = 0; i < cmds.length; i++)
    {
      out.w("<span class=\"ux-btn\"").w(" onclick=\"").w(cmds[i].getInvokeCode(op)).w("\">");

      if (cmds[i].getIcon(op) != null)
      {
        HxUtil.makeImageJS(cmds[i].getIcon(op), null, null, "\"", op);
        out.w("&nbsp;");
      }

      out.safe(cmds[i].getDisplayName(op));

      out.w("</span>&nbsp;");
    }

    writeAutoRefreshToggle(op);
  }

  private void writeAutoRefreshToggle(HxOp op)
    throws Exception
  {
    if (hasAutoRefresh())
    {
      ToggleCommand cmd = autoRefreshToggle;
      HtmlWriter out = op.getHtmlWriter();

      out.w("<span class=\"ux-btn\"").w(" onclick=\"").w(cmd.getInvokeCode(op)).w("\">");

      if (cmd.getIcon(op) != null)
      {
        HxUtil.makeImageJS(cmd.getIcon(op), null, null, "\"", op);
        out.w("&nbsp;");
      }

      out.safe(cmd.getDisplayName(op));

      out.w("</span>&nbsp;");
    }
  }

  public void ackAlarmByUuid(String uuid, String notes, HxOp op)
    throws Exception
  {
    if (uuid == null)
    {
      // ignore
      return;
    }

    // find the open alarms with this uuid
    BOrd ord = BOrd.make("alarm:|bql:select * from openAlarms where uuid = Uuid '" + uuidLiteral(uuid) + "'");

    BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(op.get()).get();

    List<BAlarmRecord> arr = new ArrayList<>();
    try (Cursor<BAlarmRecord> cur = result.cursor())
    {
      while (cur.next())
      {
        arr.add((BAlarmRecord) (cur.get().newCopy()));
      }
    }

    // loop through the list of open alarms and acknowledge them
    for (int j = 0; j < arr.size(); j++)
    {
      ackAlarm(arr.get(j), notes, op);
    }
  }

  public void addAlarmNoteByUuid(String uuid, String notes, HxOp op)
    throws AlarmException, IOException
  {
    if (uuid == null)
    {
      // ignore
      return;
    }

    // find the open alarms with this uuid
    BOrd ord = BOrd.make("alarm:|bql:select * from openAlarms where uuid = Uuid '" + uuidLiteral(uuid) + "'");

    BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(op.get()).get();

    List<BAlarmRecord> arr = new ArrayList<>();
    try (Cursor<BAlarmRecord> cur = result.cursor())
    {
      while (cur.next())
      {
        arr.add((BAlarmRecord) (cur.get().newCopy()));
      }
    }

    // add the notes to each alarm and write it back to the db
    try (AlarmDbConnection conn = getAlarmService().getAlarmDb().getDbConnection(null))
    {
      for (int j = 0; j < arr.size(); j++)
      {
        BAlarmRecord alarm = arr.get(j);
        addNotes(alarm, notes, op);
        conn.update(alarm);
      }
    }

  }

  public void ackAlarmBySource(String src, String notes, HxOp op)
    throws Exception
  {
    if (src == null)
    {
      // ignore
      return;
    }

    // find the alarms that have this source, by finding all open alarms with this source
    BOrd ord = BOrd.make("alarm:|bql:select * from openAlarms where source = OrdList '" + sourceLiteral(src) + "'");

    BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(op.get()).get();

    List<BAlarmRecord> arr = new ArrayList<>();
    try (Cursor<BAlarmRecord> cur = result.cursor())
    {
      while (cur.next())
      {
        arr.add((BAlarmRecord) (cur.get().newCopy()));
      }
    }

    // loop through the list of open alarms and acknowledge them
    for (int j = 0; j < arr.size(); j++)
    {
      ackAlarm(arr.get(j), notes, op);
    }
  }

  public void addAlarmNoteBySource(String src, String notes, HxOp op)
    throws AlarmException, IOException
  {
    if (src == null)
    {
      // ignore
      return;
    }

    // find the alarms that have this source, by finding all open alarms with this source
    BOrd ord = BOrd.make("alarm:|bql:select * from openAlarms where source = OrdList '" + sourceLiteral(src) + "'");

    BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(op.get()).get();

    List<BAlarmRecord> arr = new ArrayList<>();
    try (Cursor<BAlarmRecord> cur = result.cursor())
    {
      while (cur.next())
      {
        arr.add((BAlarmRecord) (cur.get().newCopy()));
      }
    }

    // add the notes to each alarm and write it back to the db
    try (AlarmDbConnection conn = getAlarmService().getAlarmDb().getDbConnection(null))
    {
      for (int j = 0; j < arr.size(); j++)
      {
        BAlarmRecord alarm = arr.get(j);
        addNotes(alarm, notes, op);
        conn.update(alarm);
      }
    }

  }

  /**
   * Set appropriate properties in alarm record and call the alarm service's Ack Alarm.
   */
  public void ackAlarm(BAlarmRecord alarm, String notes, HxOp op)
    throws Exception
  {
    // get the alarm class and check that the user has operator write privileges before acknowledging
    BAlarmClass alarmClass = getAlarmService().lookupAlarmClass(alarm.getAlarmClass());

    if (alarmClass == null)
    {
      alarmClass = getAlarmService().getDefaultAlarmClass();
    }

    // The permission is checked before the record is changed, so a PermissionException leaves the
    // record and the database untouched.
    op.getUser().check(alarmClass, BPermissions.operatorWrite);

    alarm.setUser(op.getUser().getUsername());
    alarm.setAckTime(BAbsTime.now());
    alarm.setAckState(BAckState.ackPending);

    // add notes to the notes facet
    addNotes(alarm, notes, op);

    // optimize to prevent double write of alarm
    try (AlarmDbConnection conn = getAlarmService().getAlarmDb().getDbConnection(null))
    {
      BAlarmRecord rec = conn.getRecord(alarm.getUuid());
      // if the record is already in 'ackPending', service will update the db
      if (rec == null || rec.getAckState() != BAckState.ackPending)
      {
        conn.update(alarm);
      }
    }

    // call alarm to ack alarm
    getAlarmService().ackAlarm(alarm);
  }

  /**
   * Helper function to add notes to alarm record
   */
  protected void addNotes(BAlarmRecord rec, String newNotes, HxOp op)
  {
    // A null note leaves the alarm data unchanged. An empty string still adds a header block.
    if (newNotes == null)
    {
      return;
    }

    // get old notes
    BFacets alarmData = rec.getAlarmData();
    String oldNotes = "";

    if (alarmData.get(NOTES) != null)
    {
      oldNotes = alarmData.get(NOTES).toString();
    }

    // write notes
    StringBuffer notes = new StringBuffer();
    // New notes go in front of older ones, so the newest entry comes first. Each entry has a "##
    // time - user ##" header line and ends with a blank line.
    notes.append("## " + BAbsTime.now() + " - " + op.getUser().getUsername() + " ##\n");
    notes.append(newNotes);
    notes.append("\n\n");
    notes.append(oldNotes);

    // create new facet, wipe out old one and replace with new one
    BFacets f = BFacets.make(alarmData, BFacets.make(NOTES, BString.make(notes.toString())));
    rec.setAlarmData(f);
  }

  /**
   * Force clear the open alarms of a source.  Only users with Admin_Write permissions can force clear an
   * alarm.
   */
  public void forceClearBySource(String src, HxOp op)
    throws Exception
  {
    // find the alarms that have this source, by finding all open alarms with this source
    BOrd ord = BOrd.make("alarm:|bql:select * from openAlarms where source = OrdList '" + sourceLiteral(src) + "'");

    BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(op.get()).get();

    List<BAlarmRecord> arr = new ArrayList<>();
    try (Cursor<BAlarmRecord> cur = result.cursor())
    {
      while (cur.next())
      {
        arr.add((BAlarmRecord) (cur.get().newCopy()));
      }
    }

    // loop through the list and forceClear the alarm
    try
    {
      for (int j = 0; j < arr.size(); j++)
      {
        BAlarmRecord alarm = arr.get(j);

        // get the alarm class and check if the user has the right permissions to forceClear
        BAlarmClass alarmClass = getAlarmService().lookupAlarmClass(alarm.getAlarmClass());

        if (alarmClass == null)
        {
          alarmClass = getAlarmService().getDefaultAlarmClass();
        }

        // if user does not have admin write privilege, throw PermissionException
        op.getUser().check(alarmClass, BPermissions.adminWrite);

        alarm.setUser(op.getUser().getUsername());
        alarm.setAckTime(BAbsTime.now());
        alarm.setAckState(BAckState.acked);
        // The alarm is marked acked and normal, and the forcing user is recorded, before it is
        // written and handed to auditForceClear.
        alarm.setSourceState(BSourceState.normal);

        // adds this to alarmData facet to prepare for audit
        alarm.addAlarmFacet("forceCleared", BString.make(op.getUser().getUsername()));

        // write once to the db directly.
        try (AlarmDbConnection conn = getAlarmService().getAlarmDb().getDbConnection(null))
        {
          conn.update(alarm);
        }

        // the alarm service's auditForceClear functions handles moving the alarm to history
        getAlarmService().auditForceClear(alarm);
      }
    }
    catch (PermissionException pe)
    {
      System.out.println("Invalid Permissions");
      throw pe;
    }
    catch (Exception e)
    {
      System.out.println("Cannot find: " + src);
      throw e;
    }
  }

  /**
   * Force clear a alarm based on UUID.  Only users with Admin_Write permissions can force clear an
   * alarm.
   */
  public void forceClearByUuid(String uuid, HxOp op)
    throws Exception
  {
    // find the open alarms with this uuid
    BOrd ord = BOrd.make("alarm:|bql:select * from openAlarms where uuid = Uuid '" + uuidLiteral(uuid) + "'");

    BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(op.get()).get();

    List<BAlarmRecord> arr = new ArrayList<>();
    try (Cursor<BAlarmRecord> cur = result.cursor())
    {
      while (cur.next())
      {
        arr.add((BAlarmRecord) (cur.get().newCopy()));
      }
    }

    // loop through the list and forceClear the alarm
    try
    {
      for (int j = 0; j < arr.size(); j++)
      {
        BAlarmRecord alarm = arr.get(j);

        // get the alarm class and check if the user has the right permissions to forceClear
        BAlarmClass alarmClass = getAlarmService().lookupAlarmClass(alarm.getAlarmClass());

        if (alarmClass == null)
        {
          alarmClass = getAlarmService().getDefaultAlarmClass();
        }

        // if user does not have admin write privilege, throw PermissionException
        op.getUser().check(alarmClass, BPermissions.adminWrite);

        alarm.setUser(op.getUser().getUsername());
        alarm.setAckTime(BAbsTime.now());
        alarm.setAckState(BAckState.acked);
        alarm.setSourceState(BSourceState.normal);

        // adds this to alarmData facet to prepare for audit
        alarm.addAlarmFacet("forceCleared", BString.make(op.getUser().getUsername()));

        // write once to the db directly.
        try (AlarmDbConnection conn = getAlarmService().getAlarmDb().getDbConnection(null))
        {
          conn.update(alarm);
        }
        // the alarm service's auditForceClear functions handles moving the alarm to history
        getAlarmService().auditForceClear(alarm);
      }
    }
    catch (PermissionException pe)
    {
      System.out.println("Invalid Permissions");
      throw pe;
    }
    catch (Exception e)
    {
      System.out.println("Cannot find: " + uuid);
      throw e;
    }

  }

  /**
   * Writes out the Title area of the HxAlarmConsole Html.<br>
   */
  protected void writeTableTitle(boolean recurring, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<span class=\"alarmConsole-title\">").safe(lexicon.getText("HxAlarmConsole.displayName", op)).w(
      "</span>");

    if (recurring)
    {
      out.w("<span class=\"alarmConsole-title\">&nbsp;");
      HxUtil.makeImageJS(arrow, null, null, "\"", op);
      out.w("&nbsp;").safe(lexicon.getText("hx.recurringAlarms", op)).w("</span>");
    }
  }

  /**
   * Get the recurring alarms and write them out.
   * The same method is used as ShowAll, but only alarms with the same source are filtered.
   */
  public void showRecurringAlarms(String src, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // query uses the recipient's default time range.
    // If this range is not valid, then we cannot see this recurred Alarm.
    BConsoleRecipient recip = (BConsoleRecipient) op.get();
    String query = recip.getInitialAlarmQuery(op.getUser());
    // The source is matched against the slot-escaped form accepted by sourceLiteral.
    query = query + " and source='" + sourceLiteral(src) + "'";

    query = addTimeRangeFilter(recip, query);

    BOrd ord = BOrd.make(query);

    BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(recip).get();

    List<BAlarmRecord> alarmArray = new ArrayList<BAlarmRecord>();
    try (Cursor<BAlarmRecord> cur = result.cursor())
    {
      while (cur.next())
      {
        alarmArray.add((BAlarmRecord) (cur.get().newCopy()));
      }
    }

    // Set up Default Sort column and sortAscending
    String sortCol = "timestamp";
    boolean sortAscending = false;

    // The sort state is read from the posted form, as in showAll. Without a posted body, the list
    // is sorted by timestamp, descending.
    if (op.getUnsafePostBody() != null)
    {
      if (op.getFormValue("sortBy") != null)
      {
        sortCol = op.getFormValue("sortBy");
      }
      try
      {
        sortAscending = Boolean.parseBoolean(op.getFormValue("sortAscending"));
      }
      catch (Exception e)
      {
      }
    }

    // sort on the requested column in the requested direction
    if (sortAscending)
    {
      sortAlarms(alarmArray, sortCol, SortUtil.ASCENDING);
    }
    else
    {
      sortAlarms(alarmArray, sortCol, SortUtil.DESCENDING);
    }

    // we need pass this value to the javascript to know if the showAll or onClick function is invoked
    out.w("<input type=\"hidden\" name=\"" + op.scope("recurringAlarms") + "\" value=\"true\" />");
    out.w("<input type=\"hidden\" name=\"" + op.scope("source") + "\" value=\"").safe(src).w("\" />");

    writeTableHeader(op, true);

    for (int i = 0; i < alarmArray.size(); i++)
    {
      BAlarmRecord alarm = alarmArray.get(i);

      BString source = (BString) (alarm.getAlarmData().get("sourceName"));
      if (source == null)
      {
        source = BString.make(alarm.getSource().toString());
      }

      BString msg = (BString) (alarm.getAlarmData().get("msgText"));
      if (msg == null)
      {
        msg = BString.make("");
      }

      writeAlarmRow(op, alarm, null);
    }
  }

  /**
   * Writes the html header row of the alarm table. When showJs is set, clicking
   * a column header sorts the records on that column.
   */
  protected void writeTableHeader(HxOp op, boolean showJs)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<thead class=\"ux-table-head\">");
    out.w("<tr>");
    out.w("<th>");
    out.w("<input type=\"checkbox\" onclick=\"ac.selectAll(event);\"/>");
    out.w("</th>");
    out.w("<th>&nbsp;</th>");
    writeColumnHeader(op, BAlarmRecord.timestamp, showJs);
    writeColumnHeader(op, BAlarmRecord.source, showJs);
    writeColumnHeader(op, BAlarmRecord.sourceState, showJs);
    writeColumnHeader(op, BAlarmRecord.ackState, showJs);
    writeColumnHeader(op, BAlarmRecord.priority, showJs);
    writeColumnHeader(op, BAlarmRecord.alarmClass, showJs);
    out.w("<th>").safe(lexicon.getText("alarmData.msgText", op)).w("</th>");
    out.w("</tr>");
    out.w("</thead>");
  }

  protected void writeColumnHeader(HxOp op, Property p, boolean showJs)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    String sortCol = "timestamp";
    boolean sortAscending = false;

    // If this function is being called by the selection of a recurring alarm, there is no formBody set.
    // It uses the default sort column and ascending state.
    // Otherwise it is called by a refresh (i.e. sort) event and the sort state is used.
    if (op.getUnsafePostBody() != null)
    {
      if (op.getFormValue("sortBy") != null)
      {
        sortCol = op.getFormValue("sortBy");
      }
      try
      {
        sortAscending = Boolean.parseBoolean(op.getFormValue("sortAscending"));
      }
      catch (Exception e)
      {
      }
    }

    // Determine the sort direction the next click on this header requests
    out.w("<th>");
    // Clicking the column that is currently sorted asks for the opposite direction. Clicking any
    // other column asks for descending first.
    boolean writeSort = false;
    if (p.getName().equals(sortCol))
    {
      writeSort = !sortAscending;
    }

    // Setup the javascript function that must be called when clicking the header cells of the table
    out.w("<span style=\"cursor: pointer; cursor: hand;\" ");
    if (showJs)
    {

      // The onclick stores the sort column and direction in the form and then fires the sort
      // command. The values are wrapped in &quot; because the handler sits inside a double-quoted
      // attribute.
      out.w("onclick=\"hx.setFormValue(&quot;"
            + op.scope("sortBy")
            + "&quot;,&quot;"
            + p.getName()
            + "&quot;);hx.setFormValue(&quot;"
            + op.scope("sortAscending")
            + "&quot;,&quot;"
            + writeSort
            + "&quot;);hx.fireEvent(&quot;"
            + op.getPath()
            + "&quot;,&quot;"
            + sort.getId()
            + "&quot;);\"");
    }
    out.w(">");

    // If sorted column, display an up or down icon based on the ascending state
    out.safe(p.getDefaultDisplayName(op));

    // Only the column currently sorted on shows an arrow, and the arrow follows the current
    // direction.
    if (p.getName().equals(sortCol))
    {
      if (sortAscending)
      {
        HxUtil.makeImageJS(sortAsc, null, null, "\"", op);
      }
      else
      {
        HxUtil.makeImageJS(sortDesc, null, null, "\"", op);
      }
    }

    out.w("</span>");
    out.w("</th>");
  }

  /**
   * Generic fuction to write out an Alarm Record Row with its column values.
   */
  protected void writeAlarmRow(HxOp op, BAlarmRecord alarm, SourceAlarm rec)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    BString source = (BString) (alarm.getAlarmData().get("sourceName"));
    if (source == null)
    {
      source = BString.make(alarm.getSource().toString());
    }

    BString msg = (BString) (alarm.getAlarmData().get("msgText"));
    if (msg == null)
    {
      msg = BString.make("");
    }

    BFormat msgFormat = BFormat.make(msg.toString());
    String msgText = msgFormat.format(alarm);

    // Choose the alarm icon from the source state and the ack state
    BImage img = greenAlarmImg;

    // The icon is chosen in a fixed order. Alert wins first, then acked-but-not-normal shows
    // yellow, then unacked-but-not-normal shows red. Everything else stays green.
    if (alarm.getSourceState() == BSourceState.alert)
    {
      img = orangeAlarmImg;
    }

    else if (alarm.isAcknowledged() && !alarm.isNormal())
    {
      img = yellowAlarmImg;
    }

    else if (!alarm.isAcknowledged() && !alarm.isNormal())
    {
      img = redAlarmImg;
    }

    String rowClass = "ux-table-row";

    out.w("<tr class=\"" + rowClass + "\">");

    out.w("<td align=\"center\" valign=\"middle\" style=\"padding:0;\">");
    out.w("<input type=checkbox ");
    // The checkbox id carries the alarm uuid and its value carries the escaped source.
    // getSelection and the command handlers read these back, choosing by uuid or by source.
    out.w("id=\"" + op.scope(alarm.getUuid().toString()) + "\" ");
    out.w("name=\"" + op.scope("_" + alarm.getUuid().toString()) + "\" ");
    out.w("value=\"" + SlotPath.escape(alarm.getSource().encodeToString()) + "\">");
    out.w("</td>");

    out.w("<td align=\"right\">");

    // writes out the icons here

    if (alarm.getAlarmData().get("icon") != null)
    {
      BImage iconImg = BImage.make(BOrd.make(((BComponent) op.get()).getNavOrd(),
                                             alarm.getAlarmData().get("icon").toString()));
      HxUtil.makeImageJS(iconImg, null, null, "\"", op);
    }

    if (alarm.getAlarmData().get("hyperlinkOrd") != null)
    {
      makeAlarmHyperlink(alarm.getAlarmData().get("hyperlinkOrd").toString(), op);
    }
    else
    {
      HxUtil.makeImageJS(blankImg, null, null, "\"", op);
    }

    BImage cameraIcon = getVideoImage(alarm);
    if (cameraIcon != null)
    {
      HxUtil.makeImageJS(cameraIcon, null, null, "\"", op);
    }

    HxUtil.makeImageJS(img, null, null, "\"", op);

    out.w("</td>");

    out.w("<td>");
    // Timestamps are shown with seconds and without milliseconds.
    BasicContext timestampContext = new BasicContext(op, HX_TIMESTAMP_FACETS);
    safe(out, alarm.getTimestamp().toString(timestampContext));
    out.w("</td>");

    out.w("<td>");
    safe(out, source.toString());
    out.w("</td>");

    out.w("<td >");
    safe(out, alarm.getSourceState().toString(op));
    out.w("</td>");

    // A grouped row shows counts for its source. The ack pending count appears only when it is
    // non-zero. An ungrouped row, from the recurring view, shows the record's own ack state.
    if (rec != null)
    {
      if (rec.pendingCount == 0)
      {
        out.w("<td >");
        safe(out, rec.ackedCount + " Acked / " + rec.unackedCount + " Unacked");
        out.w("</td>");
      }
      else
      {
        out.w("<td >");
        safe(out, rec.ackedCount + " Acked / " + rec.unackedCount
                  + " Unacked / " + rec.pendingCount + " Ack Pending");
        out.w("</td>");
      }
    }
    else
    {
      out.w("<td >");
      safe(out, alarm.getAckState().toString(op));
      out.w("</td>");
    }

    out.w("<td >");
    safe(out, "" + alarm.getPriority());
    out.w("</td>");

    out.w("<td >");
    safe(out, SlotPath.unescape(getAlarmService().getAlarmClassDisplayName(BString.make(alarm.getAlarmClass()), op).toString()));
    out.w("</td>");

    out.w("<td >");
    safe(out, msgText);
    out.w("</td>");

    out.w("</tr>");
  }

  /**
   * Simple helper function <br>
   * Puts the object's string value in an HtmlWriter (out) <br>
   * If the string value of the object (s) is empty or null, then write out <b>&nbsp;</b> <br>
   *
   */
  public static void safe(HtmlWriter out, Object object)
  {
    if (object == null)
    {
      out.w("&nbsp;");
    }
    else
    {
      String s = object.toString();

      if (s == null)
      {
        out.w("&nbsp;");
      }

      // Empty text, a single space and a literal "&nbsp;" all render as one non-breaking space, so
      // the cell is not left empty.
      if (s.equals("") || s.equals(" ") || s.equals("&nbsp;"))
      {
        out.w("&nbsp;");
        return;
      }

      out.safe(s);
    }
  }

  public BImage getVideoImage(BAlarmRecord alarm)
  {
    return null; // hook for subclasses
  }

  /**
   * helper to makeAlarmHyperlink, which writes out the html mark up for the click-able hyperlink
   */
  protected void makeAlarmHyperlink(String ord, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<a href=\"" + HxUtil.encodeURLForHref(ord) + "\">");
    HxUtil.makeImageJS(linkImg, "class=\"hx-AlarmConsole-sortImg\"", null, "\"", op);
    out.w("</a>");
  }

  ////////////////////////////////////////////////////////////////
  // BAlarmServices
  ////////////////////////////////////////////////////////////////

  /**
   * Returns the the alarm service thats installed.
   */
  public BAlarmService getAlarmService()
  {
    // The alarm service is looked up once and cached on this view.
    if (alarmService == null)
    {
      alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    }
    return alarmService;
  }

  ////////////////////////////////////////////////////////////////
  // Command Array
  ////////////////////////////////////////////////////////////////

  /**
   * Returns an array of commands based on
   * <li>whether the command refers to showing the recurring alarms or all alarms
   * <li>whether the operator has operator write access, which is needed for the notes command
   * <p>
   * Admin Write or Admin Invoke access indicates whether the operator can forceclear alarms.
   *
   */
  public AlarmCommand[] getCommands(boolean recurring, HxOp op)
  {
    List<AlarmCommand> arr = new ArrayList<AlarmCommand>();

    arr.add(acknowledge);

    if (!recurring)
    {
      arr.add(showRecurring);
    }
    else
    {
      arr.add(showAll);
    }

    BPermissions permissions = op.getPermissionsForTarget();

    // Add notes is offered only with operator write on the target. Force clear is offered with
    // admin write or admin invoke.
    if (permissions.hasOperatorWrite())
    {
      arr.add(addNotes);
    }

    arr.add(showDetails);

    // if the operator has adminWrite/Invoke privileges, show the forceClear command
    if (permissions.hasAdminWrite() || permissions.hasAdminInvoke())
    {
      arr.add(forceClear);
    }

    return arr.toArray(new AlarmCommand[arr.size()]);
  }

  /**
   * Shell sort for the SourceAlarm class that takes the place of the BAlarmRecord.
   */
  private void sortSourceAlarms(List<SourceAlarm> entries, String p, Comparator<? super Object> comparator)
  {
    // This is a shell sort with the gap halving each pass. For example, n = 10 gives gaps 5, 2 and
    // 1. The final gap of 1 is a plain insertion sort, so the list always ends fully ordered.
    int n = entries.size();

    // incr/2 size of sublists, which shrink to 1 at the end
    for (int incr = n / 2; incr >= 1; incr /= 2)
    {
      for (int i = incr; i < n; i++)
      {
        SourceAlarm tempValue = entries.get(i);
        Object tempKey = tempValue.get(p);

        int j;
        int j2;

        for (j = i; (j2 = j - incr) >= 0; j -= incr)
        {

          if (comparator.compare(tempKey, entries.get(j2).get(p)) <= 0)
          {

            // On equal keys, an entry is moved back only while the earlier entry is older. Ties
            // therefore end up newest first, whichever sort direction is requested.
            if (comparator.compare(tempKey, entries.get(j2).get(p)) == 0)
            {

              // These casts assume every SourceAlarm returns a BAbsTime for the timestamp slot. A
              // fresh SourceAlarm holds BAbsTime.NULL until it is updated.
              BAbsTime ts1 = (BAbsTime) tempValue.get(BAlarmRecord.timestamp.getName());
              BAbsTime ts2 = (BAbsTime) entries.get(j2).get(BAlarmRecord.timestamp.getName());

              if (ts2.isBefore(ts1))
              {
                entries.set(j, entries.get(j2));
              }

              else
              {
                break;
              }
            }
            else
            {
              entries.set(j, entries.get(j2));
            }

          }
          else
          {
            break;
          }
        }
        entries.set(j, tempValue);
      }
    }
  }

  /**
   * Shell sort.
   */
  private void sortAlarms(List<BAlarmRecord> entries, String p, Comparator<? super Object> comparator)
  {
    // This is the same gap sequence as sortSourceAlarms, but it works on plain alarm records and
    // takes the tie-break timestamp straight from each record.
    int n = entries.size();

    // incr/2 size of sublists, which shrink to 1 at the end
    for (int incr = n / 2; incr >= 1; incr /= 2)
    {
      for (int i = incr; i < n; i++)
      {
        BAlarmRecord tempValue = entries.get(i);
        Object tempKey = tempValue.get(p);

        int j;
        int j2;

        for (j = i; (j2 = j - incr) >= 0; j -= incr)
        {

          if (comparator.compare(tempKey, entries.get(j2).get(p)) <= 0)
          {

            // Equal keys are ordered newest first, so alarms in one column group stay in reverse
            // time order.
            if (comparator.compare(tempKey, entries.get(j2).get(p)) == 0)
            {

              BAbsTime ts1 = tempValue.getTimestamp();
              BAbsTime ts2 = entries.get(j2).getTimestamp();

              if (ts2.isBefore(ts1))
              {
                entries.set(j, entries.get(j2));
              }

              else
              {
                break;
              }
            }
            else
            {
              entries.set(j, entries.get(j2));
            }

          }
          else
          {
            break;
          }
        }
        entries.set(j, tempValue);
      }
    }
  }

  /**
   * Returns an array of IDS - most likely to be sources - that are selected
   * in the current HxGrid.
   */
  public String[] getSelection(HxOp op)
  {
    List<String> list = new ArrayList<>();

    String[] keys = op.getFormKeys();

    for (int i = 0; i < keys.length; i++)
    {
      // Only form keys starting with "_" come from row checkboxes. The underscore is removed, so
      // each id is the alarm uuid, and the form value under "_" plus the id holds the row's
      // source.
      if (keys[i].startsWith("_"))
      {
        list.add(keys[i]);
      }
    }

    String[] ids = new String[list.size()];
    for (int i = 0; i < ids.length; i++)
    {
      String temp = list.get(i).substring(1);
      ids[i] = temp;
    }
    return ids;
  }

  /**
   * Returns the canonical string form of an alarm uuid for use in a BQL query.
   */
  private static String uuidLiteral(String uuid)
  {
    // The uuid is parsed and rendered again, so only the canonical uuid form is placed between the
    // quotes of the BQL literal.
    return BUuid.make(uuid).toString();
  }

  /**
   * Returns the slot-escaped source string for use in a BQL query; only
   * strings in the form written by writeAlarmRow are accepted.
   */
  private static String sourceLiteral(String src)
  {
    // Only a string that is already in slot-escaped form passes, because escaping its unescaped
    // form must give back the same text. This matches the escaped source that writeAlarmRow puts
    // in each checkbox value. A null source passes through unchanged.
    if (src != null && !SlotPath.escape(SlotPath.unescape(src)).equals(src))
    {
      throw new IllegalArgumentException("Invalid source: " + src);
    }
    return src;
  }

  /**
   * Builds a session attribute key of the form "{sessionOrd}|{path}|{name}",
   * where the view part of the ord is dropped.
   */
  private String sessionScope(String name, HxOp op)
  {
    // The view part of the ord is removed, so the same key is found whichever view of the
    // component is used.
    String ord = op.getOrd().relativizeToSession().toString();
    int index = ord.indexOf("|view:");
    if (index > -1)
    {
      ord = ord.substring(0, index);
    }
    return ord + "|" + op.getPath() + "|" + name;
  }

  /**
   * insert javascript for auto refresh
   */
  private void insertAutoRefreshJavaScript(HxOp op)
  {
    if (hasAutoRefresh() && !autoRefreshToggle.isDisabled(op))
    {
      // The invoke code is embedded inside a double-quoted JavaScript string, so &quot; is changed
      // to single quotes.
      String invokeCode = sort.getInvokeCode(op).replaceAll("&quot;", "'");
      String scope = SmartCommand.scopeWithOrd("", op);

      String refreshCode = "ac.startAutoRefresh(\"" + scope + "\"," + minToRefresh + ",\"" + invokeCode + "\");";

      op.addOnload(refreshCode);
    }
  }

  private boolean hasAutoRefresh()
  {
    // Auto refresh is on only for intervals from 1 to 9999 minutes. The default of -1 turns it
    // off.
    return minToRefresh > 0 && minToRefresh < 10000;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  BAlarmService alarmService;

  // the refresh rate comes from a system property and defaults to -1, which means autorefresh is disabled
  private int minToRefresh = Integer.getInteger("hx.alarmConsole.autoRefresh.interval", -1);

  public static final LexiconModule lexicon = LexiconModule.make(BHxAlarmConsole.class);

  /**
   * Ensure consistent (seconds, no milliseconds) display of timestamps.
   */
  public static final BFacets HX_TIMESTAMP_FACETS = BFacets.make("showSeconds", BBoolean.TRUE, "showMilliseconds", BBoolean.FALSE);

  ////////////////////////////////////////////////////////////////
  // Styles
  ////////////////////////////////////////////////////////////////

  private static BImage yellowAlarmImg = BImage.make("module://icons/x16/alarm.png");
  private static BImage redAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmRed.png");
  private static BImage greenAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmGreen.png");
  private static BImage orangeAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmOrange.png");
  private static BImage sortAsc = BImage.make(BIcon.std("moveUp.png"));
  private static BImage sortDesc = BImage.make(BIcon.std("moveDown.png"));
  private static BImage arrow = BImage.make("module://icons/x16/doubleArrowRight.png");

  private static BImage linkImg = BImage.make(BIcon.std("link.png"));
  private static BImage blankImg = BImage.make(BIcon.std("blank.png"));

  public String sheetClass = "window-bg hx-AlarmConsole";
  public String headClass = "window-bg control-border font hx-AlarmConsole-header";
  public String rowClass = "window-bg control-border hx-AlarmConsole-row";

  ////////////////////////////////////////////////////////////////
  // Commands
  ////////////////////////////////////////////////////////////////

  protected class SourceAlarm
  {
    public SourceAlarm()
    {
      // The timestamp starts at NULL so that the first record passed to update is always newer and
      // replaces this placeholder record.
      alarm.setTimestamp(BAbsTime.NULL);
    }

    public Object get(String s)
    {

      // Sorting on the ack state column compares the "acked/unacked/pending" count string instead
      // of a single ack state. For example, 2 acked, 1 unacked and 0 pending gives "2/1/0".
      if (s.equals(BAlarmRecord.ackState.getName()))
      {
        return "" + ackedCount + "/" + unackedCount + "/" + pendingCount;
      }

      return alarm.get(s);
    }

    // takes a new alarm copy of a new source and update the acked/unacked count and alarm being displayed.
    public void update(BAlarmRecord rec)
    {
      // get latest timestamp
      if (alarm.getTimestamp().isBefore(rec.getTimestamp()))
      {
        // Only a strictly newer record replaces the displayed one. With equal timestamps, the
        // record seen first is kept.
        this.alarm = rec;
      }

      // Now update these counts
      if (rec.isAcknowledged())
      {
        ackedCount++;
      }
      else if (rec.isAckPending())
      {
        pendingCount++;
      }
      else
      {
        unackedCount++;
      }

    }

    public BAlarmRecord alarm = new BAlarmRecord(BUuid.DEFAULT);
    public int ackedCount = 0;
    public int unackedCount = 0;
    public int pendingCount = 0;
  }

  public class AlarmCommand
    extends Command
  {
    public AlarmCommand(BHxView view)
    {
      super(view);
    }

    public BImage getIcon(HxOp op)
    {
      return null;
    }
  }

  public AlarmCommand acknowledge;
  /**
   * Acknowledges all alarms that are unacknowledged given the selected source(s)
   */
  public class Acknowledge
    extends AlarmCommand
  {
    public Acknowledge(BHxView view)
    {
      super(view);
    }

    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.acknowledge.label", op);
    }

    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.acknowledge.icon", op)));
    }

    public void handle(HxOp op)
      throws Exception
    {
      String[] uuids;

      // In the recurring view the selection ids are treated as uuids. Otherwise each selected
      // row's source is used, so every open alarm from that source is acknowledged.
      if ((op.getUnsafePostBody() != null) && (op.getFormValue("recurringAlarms") != null))
      {
        uuids = getSelection(op);

        for (String uuid : uuids)
        {
          ackAlarmByUuid(uuid, null, op);
        }
      }
      else
      {
        uuids = getSelection(op);

        for (String uuid : uuids)
        {
          ackAlarmBySource(op.getFormValue("_" + uuid), null, op);
        }
      }

      updateTable(op);
    }
  }

  private void updateTable(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("document.getElementById('" + op.scope("tableRecords") + "').innerHTML='");
    String content = HxUtil.marshal((object) ->
                                    {
                                      HxOp sOp = (HxOp) object;
                                      HtmlWriter out2 = sOp.getHtmlWriter();
                                      out2.w("<table width=\"100%\" cellspacing=\"0\" class=\"ux-table\" id=\"" + sOp.scope("records") + "\">");

                                      // The updated table follows the posted recurringAlarms field
                                      // rather than the session state that the sort command uses.
                                      if (sOp.getFormValue("recurringAlarms") == null)
                                      {
                                        showAll(sOp);
                                      }
                                      else
                                      {
                                        showRecurringAlarms(sOp.getUnsafeFormValue("source"), sOp);
                                      }
                                    }, op);
    out.w(HxUtil.escapeJsStringLiteral(content)).w("';");
    HxUtil.addJavascriptOnload(op);
  }

  public AlarmCommand forceClear;
  /**
   * The ForceClear Command is available to Admin Write / Invoke privileged Operators.
   *
   * In the recurring alarms view the selection holds alarm uuids, which are processed
   * by forceClearByUuid(); otherwise the selected rows carry sources, which are
   * processed by forceClearBySource().
   */
  public class ForceClear
    extends AlarmCommand
  {
    public ForceClear(BHxView view)
    {
      super(view);
    }

    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.forceClear.label", op);
    }

    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.forceClear.icon", op)));
    }

    /**
     * Force clears the selected alarms, either by uuid or by the source of the selected rows.
     */
    public void handle(HxOp op)
      throws Exception
    {
      String[] uuids;

      // The handler checks the target permissions again, independently of whether the button was
      // shown.
      if (op.getPermissionsForTarget().hasAdminInvoke() || op.getPermissionsForTarget().hasAdminWrite())
      {
        if ((op.getUnsafePostBody() != null) && (op.getFormValue("recurringAlarms") != null))
        {
          uuids = getSelection(op);
          for (int i = 0; i < uuids.length; i++)
          {
            forceClearByUuid(uuids[i], op);
          }
        }
        else
        {
          uuids = getSelection(op);
          for (int i = 0; i < uuids.length; i++)
          {
            forceClearBySource(op.getFormValue("_" + uuids[i]), op);
          }
        }
        updateTable(op);
      }
    }
  }

  private AutoRefreshToggle autoRefreshToggle;

  private class AutoRefreshToggle
    extends ToggleCommand
  {
    AutoRefreshToggle(BHxView view)
    {
      super(view);
    }

    public String getName(HxOp op)
    {
      return "autoRefreshToggle";
    }

    public String getDisplayName(HxOp op)
    {
      if (isDisabled(op))
      {
        return lexicon.getText("hx.enableAutoRefreshToggle.label", op);
      }
      else
      {
        return lexicon.getText("hx.disableAutoRefreshToggle.label", op);
      }
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    public boolean isSelected(HxOp op)
    {
      return isDisabled(op);
    }

    public boolean handle(boolean selected, HxOp op)
      throws Exception
    {
      // A disabled state is stored as the presence of a session attribute. After the flip, a
      // disable stops the client timer, and the sort below sets up the refresh again only when it
      // is enabled.
      flipIsDisabled(op);
      if (isDisabled(op))
      {
        String scope = SmartCommand.scopeWithOrd("", op);
        String refreshCode = "ac.stopAutoRefresh(\"" + scope + "\");";
        op.addOnload(refreshCode);
      }

      sort.handle(op);

      // The returned value is the inverse of the selection passed in, matching the flipped state.
      return !selected;
    }

    public void update(boolean selected, HxOp op)
      throws Exception
    {
      updateText(op);
    }

    private boolean isDisabled(HxOp op)
    {
      Object attribute = op.getRequest().getSession().getAttribute(getIsDisabledAttributeName(op));
      return (attribute != null);
    }

    private void flipIsDisabled(HxOp op)
    {
      if (isDisabled(op))
      {
        op.getRequest().getSession().removeAttribute(getIsDisabledAttributeName(op));
      }
      else
      {
        op.getRequest().getSession().setAttribute(getIsDisabledAttributeName(op), true);
      }
    }

    private String getIsDisabledAttributeName(HxOp op)
    {
      return SmartCommand.scopeWithOrd("autoRefreshDisabled", op);
    }
  }

  public AlarmCommand showRecurring;

  public class ShowRecurring
    extends AlarmCommand
  {
    public ShowRecurring(BHxView view)
    {
      super(view);
    }

    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.showRecurring.label", op);
    }

    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.showRecurring.icon", op)));
    }

    public void handle(HxOp op)
      throws Exception
    {
      /*
      Add session attributes for the source and show recurring indicator.
      This will keep these state variables when the sort action is invoked to sort the
      table.  The session attributes will be cleared when the showAll command is executed
      */

      if (getSelection(op).length == 0)
      {
        return;
      }

      // set recurring ord
      op.getRequest().getSession()
        .setAttribute(sessionScope("recurring", op), "true");
      // Only the source of the first selected row is kept. The session entries let a later sort
      // stay in the recurring view.
      op.getRequest().getSession()
        .setAttribute(sessionScope("source", op), op.getFormValue("_" + getSelection(op)[0]));

      /*
        This should act as a clear all as well as populating the records table with recurring alarms
        write out a html block for the AlarmConsole View title field
        write out the table records for the related source
        write out the command section for the alarm console view
      */
      HtmlWriter out = op.getHtmlWriter();

      out.w("document.getElementById('" + op.scope("tableTitle") + "').innerHTML='");
      out.w(HxUtil.escapeJsStringLiteral(HxUtil.marshal((object) ->
                                                        {
                                                          HxOp sOp = (HxOp) object;
                                                          writeTableTitle(true, sOp);
                                                        }, op)));
      out.w("';");

      out.w("document.getElementById('" + op.scope("tableRecords") + "').innerHTML='");
      out.w(HxUtil.escapeJsStringLiteral(HxUtil.marshal((object) ->
                                                        {
                                                          HxOp sOp = (HxOp) object;
                                                          HtmlWriter out2 = sOp.getHtmlWriter();
                                                          out2.w("<table width=\"100%\" cellspacing=\"0\" class=\"ux-table\" id=\""
                                                            + sOp.scope("records") + "\">");
                                                          showRecurringAlarms(sOp.getFormValue("_" + getSelection(op)[0]), sOp);
                                                        }, op)));
      out.w("';");

      out.w("document.getElementById('" + op.scope("commands") + "').innerHTML='");
      out.w(HxUtil.escapeJsStringLiteral(HxUtil.marshal((object) ->
                                                        {
                                                          HxOp sOp = (HxOp) object;
                                                          writeCommands(getCommands(true, sOp), sOp);
                                                        }, op)));
      out.w("';");

      HxUtil.addJavascriptOnload(op);
    }
  }

  public AlarmCommand showAll;

  public class ShowAll
    extends AlarmCommand
  {
    public ShowAll(BHxView view)
    {
      super(view);
    }

    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.showAll.label", op);
    }

    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.showAll.icon", op)));
    }

    public void handle(HxOp op)
      throws Exception
    {
      /*
        Clear the session attributes for source and recurring alarms.
        This indicates to the sort command that all records should be shown.
      */
      op.getRequest().getSession().setAttribute(sessionScope("recurring", op), null);
      op.getRequest().getSession().setAttribute(sessionScope("source", op), null);

      /*
        write out the title
        write out the records
        write out the command section for alarm console
      */
      HtmlWriter out = op.getHtmlWriter();

      out.w("document.getElementById('" + op.scope("tableTitle") + "').innerHTML='");
      out.w(HxUtil.escapeJsStringLiteral(HxUtil.marshal((object) ->
                                                        {
                                                          HxOp sOp = (HxOp) object;
                                                          writeTableTitle(false, sOp);
                                                        }, op)));
      out.w("';");

      out.w("document.getElementById('" + op.scope("tableRecords") + "').innerHTML='");
      out.w(HxUtil.escapeJsStringLiteral(HxUtil.marshal((object) ->
                                                        {
                                                          HxOp sOp = (HxOp) object;
                                                          HtmlWriter out2 = sOp.getHtmlWriter();
                                                          out2.w("<table width=\"100%\" cellspacing=\"0\" class=\"ux-table\" id=\""
                                                                 + sOp.scope("records") + "\">");

                                                          showAll(sOp);
                                                        }, op)));
      out.w("';");

      out.w("document.getElementById('" + op.scope("commands") + "').innerHTML='");
      out.w(HxUtil.escapeJsStringLiteral(HxUtil.marshal((object) ->
                                                        {
                                                          HxOp sOp = (HxOp) object;
                                                          writeCommands(getCommands(false, sOp), sOp);
                                                        }, op)));
      out.w("';");

      HxUtil.addJavascriptOnload(op);

    }
  }

  public AlarmCommand showDetails;

  /**
   * This command opens a dialog with the details of the first selected alarm record
   */
  public class ShowDetails
    extends AlarmCommand
  {
    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.showDetails.label", op);
    }

    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.showDetails.icon", op)));
    }

    public void handle(HxOp op)
      throws Exception
    {
      String[] selection = getSelection(op);

      // Without a selection no dialog is opened.
      if (selection.length < 1)
      {
        return;
      }

      if (!dlg.isSubmit(op))
      {
        dlg.open(op);
        return;
      }
    }

    DetailsDialog dlg;

    public ShowDetails(BHxView view)
    {
      super(view);
      dlg = new DetailsDialog(this);
    }

  }

  public class DetailsDialog
    extends Dialog
  {
    public DetailsDialog(Command handler)
    {
      super("Alarm Details", handler);
    }

    public Command[] getCommands()
    {
      return new Command[] { new Submit(this) };
    }

    public void writeContent(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      String[] selection = getSelection(op);

      // Only the first selected id is used, and it is looked up as an alarm uuid among open
      // alarms. When nothing matches, the dialog body is left empty.
      String uuidStr = selection[0];
      String bqlQuery = "alarm:|bql:SELECT * FROM openAlarms WHERE uuid='" + uuidLiteral(uuidStr) + "'";

      BOrd ord = BOrd.make(bqlQuery);
      BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(op.get()).get();

      try (Cursor<BAlarmRecord> cur = result.cursor())
      {
        if (cur.next())
        {
          BAlarmRecord alarm = (BAlarmRecord) cur.get();
          Property[] props = alarm.loadSlots().getPropertiesArray();

          // Create the div container for the details row
          out.w("<div ");
          out.w(" class='hx-AlarmConsole-detailsRow' style='overflow:auto; width:100%;'");
          out.w(">");

          // Create the class string for rows in detail table
          String detailsRowClass = "hx-AlarmConsole-detailsRow window-bg control-border hx-PropertySheet-row";

          out.w("<table width='100%' cellpadding='3' cellspacing='0' style='padding:5px'>");

          for (int i = 0; i < props.length; i++)
          {
            // Hidden slots of the record are left out of the details.
            if (!Flags.isHidden(alarm, props[i]))
            {
              out.w("<tr>");
              out.w("<td nowrap width='1%' class='" + detailsRowClass + "'><b>");
              safe(out, props[i].getDefaultDisplayName(op));
              out.w("</b></td>");

              if (props[i].equals(BAlarmRecord.alarmData))
              {
                BFacets facets = alarm.getAlarmData();
                String[] keys = facets.list();

                // The alarm data keys are shown sorted without regard to case.
                SortUtil.sort(keys, keys, (Comparator<String>) (s1, s2) ->
                {
                  return s1.compareToIgnoreCase(s2);
                });

                out.w("<td class='" + detailsRowClass + "'>");

                out.w("<table cellpadding='3' cellspacing='0'>");
                for (int k = 0; k < keys.length; k++)
                {
                  if (!keys[k].equals("notes") && !keys[k].equals("instructions"))
                  {
                    if (props[i].getName().equals("alarmClass"))
                    {
                      String value = alarm.get(props[i]).toString(op);
                      value = getAlarmService().getAlarmClassDisplayName(BString.make(value), op).toString();

                      out.w("<td class='" + detailsRowClass + "'>");
                      safe(out, value);
                      out.w("</td>");
                    }
                    else
                    {
                      out.w("<tr>");
                      out.w("<td nowrap><b>" + keys[k] + "</b></td>");
                      out.w("<td>");
                      safe(out, BFormat.format(SlotPath.unescape(facets.get(keys[k]).toString(op)), alarm));
                      out.w("</td>");
                      out.w("</tr>");
                    }
                  }
                  else
                  {
                    // escape each line of the notes, then keep the line breaks as html breaks
                    String notes = SlotPath.unescape(facets.get(keys[k]).toString(op));

                    String[] split = TextUtil.split(notes, '\n');

                    for (int j = 0; j < split.length; j++)
                    {
                      split[j] = XWriter.safeToString(split[j], true);
                    }

                    notes = TextUtil.join(split, '\n');

                    notes = TextUtil.replace(notes, "\n", "<br/>");

                    out.w("<tr>");
                    out.w("<td nowrap><b>");
                    safe(out, keys[k]);
                    out.w("</b></td>");
                    out.w("<td>");
                    out.w(notes);
                    out.w("</td>");
                    out.w("</tr>");
                  }
                }
                out.w("</table></div>");
                out.w("</td>");

              }
              else if (props[i].getType().equals(BAbsTime.TYPE))
              {
                out.w("<td class='" + detailsRowClass + "'>");
                safe(out, SlotPath.unescape(alarm.get(props[i]).toString(BFacets.make(op.getFacets(), HX_TIMESTAMP_FACETS))));
                out.w("</td>");
              }
              else
              {
                out.w("<td class='" + detailsRowClass + "'>");
                safe(out, SlotPath.unescape(alarm.get(props[i]).toString(op)));
                out.w("</td>");
              }
              out.w("</tr>");
            }
          }
          out.w("</table>");

          out.w("</div>");
        }
      }
    }
  }

  /**
   * Used to implement sorting on columns.
   */
  public Command sort;

  public class SortCommand
    extends Command
  {
    public SortCommand(BHxView view)
    {
      super(view);
    }

    public String getDisplayName(HxOp op)
    {
      return "sortCommand";
    }

    public void handle(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      boolean showAll = true;

      // Get the session and form attributes that indicate if we are rendering all records or just those
      // related to a specific source that are recurring
      Object sessionRecurring = op.getRequest().getSession().getAttribute(sessionScope("recurring", op));
      Object sessionSource = op.getRequest().getSession().getAttribute(sessionScope("source", op));

      // The recurring view is chosen when either the session or the posted form says so. The
      // session source takes precedence over the form's source.
      if (sessionRecurring != null)
      {
        showAll = false;
      }

      Object formRecurring = op.getFormValue("recurringAlarms");
      if (formRecurring != null)
      {
        showAll = false;
      }

      out.w("document.getElementById('" + op.scope("tableRecords") + "').innerHTML='");

      String content = "";

      if (showAll)
      {
        content = HxUtil.marshal((object) ->
                                 {
                                   HxOp sOp = (HxOp) object;
                                   HtmlWriter out2 = sOp.getHtmlWriter();
                                   out2.w("<table width=\"100%\" cellspacing=\"0\" class=\"ux-table\" id=\"" + sOp.scope("records") + "\">");
                                   showAll(sOp);
                                 }, op);
      }
      else
      {
        content = HxUtil.marshal((object) ->
                                 {
                                   HxOp sOp = (HxOp) object;
                                   HtmlWriter out2 = sOp.getHtmlWriter();
                                   out2.w("<table width=\"100%\" cellspacing=\"0\" class=\"ux-table\" id=\"" + sOp.scope("records") + "\">");
                                   String source = "";
                                   if (sessionSource != null)
                                   {
                                     source = sessionSource.toString();
                                   }
                                   else
                                   {
                                     source = sOp.getUnsafeFormValue("source");
                                   }
                                   showRecurringAlarms(source, sOp);
                                 }, op);
      }

      out.w(HxUtil.escapeJsStringLiteral(content)).w("';");

      final boolean recurring = !showAll;
      out.w("document.getElementById('" + op.scope("commands") + "').innerHTML='");
      out.w(HxUtil.escapeJsStringLiteral(HxUtil.marshal((object) ->
                                                        {
                                                          HxOp sOp = (HxOp) object;
                                                          writeCommands(getCommands(recurring, sOp), sOp);
                                                        }, op)));
      out.w("';");

      // The auto refresh script is set up again on every sort, so it keeps pointing at the current
      // invoke code.
      insertAutoRefreshJavaScript(op);

      HxUtil.addJavascriptOnload(op);
    }
  }

  /**
   * This command adds notes to the selected alarms.
   */
  public AlarmCommand addNotes;

  public class AddNotes
    extends AlarmCommand
  {
    Dialog dlg;

    public AddNotes(BHxView view)
    {
      super(view);
      dlg = new AlarmNotesDialog(this);
    }

    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.addNotes.label", op);
    }

    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.notes.icon", op)));

    }

    public void handle(HxOp op)
      throws Exception
    {
      if (!op.getPermissionsForTarget().hasOperatorWrite())
      {
        return;
      }

      // The first invocation only opens the dialog. The notes are applied when the dialog is
      // submitted.
      if (!dlg.isSubmit(op))
      {
        dlg.open(op);
        return;
      }
      String notes = op.getFormValue("notes");

      String[] uuids = getSelection(op);

      // The selection is applied by uuid in the recurring view and by row source otherwise, the
      // same way as acknowledge.
      if ((op.getUnsafePostBody() != null) && (op.getFormValue("recurringAlarms") != null))
      {
        for (int i = 0; i < uuids.length; i++)
        {
          addAlarmNoteByUuid(uuids[i], notes, op);
        }
      }
      else
      {
        for (int i = 0; i < uuids.length; i++)
        {
          String source = op.getFormValue("_" + uuids[i]);
          addAlarmNoteBySource(source, notes, op);
        }
      }

      updateTable(op);
    }
  }

  public class AlarmNotesDialog
    extends Dialog
  {
    public AlarmNotesDialog(Command handler)
    {
      super("Alarm Notes", handler);
    }

    public Command[] getCommands()
    {
      return new Command[] { new Submit(this), new Cancel(this) };
    }

    public void writeContent(HxOp op)
      throws Exception
    {
      String alarmNotes = getAlarmNotes(op);
      HtmlWriter out = op.getHtmlWriter();

      out.w("<div style='display:block;' >");

      // The existing notes are shown read-only. Only the second textarea, "notes", is posted back.
      out.w("<textarea rows='4' cols='40' readonly='yes' wrap='hard'>");
      out.safe(alarmNotes);
      out.w("</textarea><br />");

      out.w("</div>");

      out.w("<textarea rows='4' cols='40' name='" + op.scope("notes") + "' >");
      out.w("</textarea>");
    }

    private String getAlarmNotes(HxOp op)
    {
      String[] uuids = getSelection(op);

      String notes = "";
      // The notes of all selected alarms are joined one after another, without separators.
      if ((op.getUnsafePostBody() != null) && (op.getFormValue("recurringAlarms") != null))
      {
        for (int i = 0; i < uuids.length; i++)
        {
          notes += getAlarmNotesByUUID(op, uuids[i]);
        }
      }
      else
      {
        for (int i = 0; i < uuids.length; i++)
        {
          String source = op.getFormValue("_" + uuids[i]);
          notes += getAlarmNotesBySource(op, source);
        }
      }

      return notes;
    }

    private String getAlarmNotesBySource(HxOp op, String src)
    {
      if (src == null)
      {
        return "";
      }

      // find the alarms that have this source, by finding all open alarms with this source
      BOrd ord = BOrd.make("alarm:|bql:select * from openAlarms where source = OrdList '" + sourceLiteral(src) + "'");

      BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(op.get()).get();

      List<BAlarmRecord> arr = new ArrayList<>();

      try (Cursor<BAlarmRecord> cur = result.cursor())
      {
        while (cur.next())
        {
          arr.add((BAlarmRecord) (cur.get().newCopy()));
        }
      }

      StringBuffer buffer = new StringBuffer();
      // When a source or uuid matches more than one open alarm, a lexicon line is added first to
      // say that several alarms' notes follow.
      if (arr.size() > 1)
      {
        buffer.append(lexicon.getText("hx.notes.multiple", op) + "\n");
      }

      // collect the notes of each alarm
      for (int j = 0; j < arr.size(); j++)
      {
        BAlarmRecord alarm = arr.get(j);
        BObject value = alarm.getAlarmData().get(NOTES);
        if (null != value)
        {
          buffer.append(value.toString());
        }
      }

      return buffer.toString();
    }

    private String getAlarmNotesByUUID(HxOp op, String uuid)
    {
      if (uuid == null)
      {
        // ignore
        return "";
      }

      StringBuffer buffer = new StringBuffer();

      // find the open alarms with this uuid
      BOrd ord = BOrd.make("alarm:|bql:select * from openAlarms where uuid = Uuid '" + uuidLiteral(uuid) + "'");

      BITable<BAlarmRecord> result = (BITable<BAlarmRecord>) ord.resolve(op.get()).get();

      List<BAlarmRecord> arr = new ArrayList<>();

      try (Cursor<BAlarmRecord> cur = result.cursor())
      {
        while (cur.next())
        {
          arr.add((BAlarmRecord) (cur.get().newCopy()));
        }
      }

      if (arr.size() > 1)
      {
        buffer.append(lexicon.getText("hx.notes.multiple", op) + "\n");
      }

      // collect the notes of each alarm
      for (int j = 0; j < arr.size(); j++)
      {
        BAlarmRecord alarm = arr.get(j);
        BObject value = alarm.getAlarmData().get(NOTES);
        if (null != value)
        {
          buffer.append(value.toString());
        }
      }

      return buffer.toString();
    }

  }

  private static final String NOTES = "notes";
}
