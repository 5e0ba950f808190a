/*
 * Shows a job's log as a four-column table in a Workbench view. Loading a value casts it to BJob,
 * reads its log text and decodes it into a JobLog. That log goes to the inner JobLogModel, which
 * caches each item's first line of message and details for the table to display. The table gets
 * rows, cells, icons and export values from the model. JobLogController opens the full text of a
 * row's item in a dialog on double-click, using the log the model kept. Row icons come from the
 * static id-to-icon mapping.
 */
package com.tridium.driverUpgrade.wizard;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Shows the log of a job in a table.
 */
public class BJobLogView extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobLogView.class);

  public BJobLogView()
  {
    // The model is kept in a field so doLoadValue can refill it. Its arrays stay null until load
    // runs, so rows exist only after a value is loaded.
    BTable t = new BTable(model = new JobLogModel(), new JobLogController());
    setContent(t);
  }

  public void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The value must be a BJob, or the cast throws. The whole log is read, turned into a string
    // and decoded before the model is replaced.
    model.load(JobLog.decode(((BJob)value).readLog().toString()));
  }

  ///////////////////////////////////////////////////////////////
  // JobLogModel
  ///////////////////////////////////////////////////////////////

  public class JobLogModel
    extends TableModel
  {
    /**
     * Replaces the cached log and rebuilds messages and details so that index i of each matches
     * items[i], which is the table row. updateTable then makes the table redraw. An empty log
     * gives zero rows.
     */
    public void load(JobLog log)
    {
      this.log = log;
      items = log.getItems();
      messages = new String[ items.length ];
      details  = new String[ items.length ];
      for(int i=0; i<items.length; ++i)
      {
        messages[i] = str(items[i].getMessage());
        details[i]  = str(items[i].getDetails());
      }
      updateTable();
    }

    /**
     * Cuts text at the first newline so every cell stays on one line, and turns null into an empty
     * string. For example, "Copy failed\nstep 3" becomes "Copy failed", and "done" comes back
     * unchanged.
     */
    public String str(String s)
    {
      if (s == null) return "";
      int n = s.indexOf('\n');
      if (n < 0) return s;
      return s.substring(0, n);
    }

    public int getRowCount() { return items.length; }

    public int getColumnCount() { return 4; }

    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0: return lexStatus;
        case 1: return lexTimestamp;
        case 2: return lexMessage;
        case 3: return lexDetails;
        default: return "???";
      }
    }

    public Object getValueAt(int row, int col)
    {
      switch(col)
      {
        // Column 0 shows the id as text; the matching icon for the same row comes from getRowIcon.
        case 0: return items[row].getIdString();
        case 1: return items[row].getTimestamp();
        case 2: return messages[row];
        case 3: return details[row];
        default: return "???";
      }
    }

    public Object getSubject(int row)
    {
      return items[row];
    }

    /**
     * Unlike getValueAt, the text columns here export the full message and details, not just their
     * first lines. Null text exports as BString.DEFAULT.
     */
    public BObject export(int row, int col)
    {
      switch(col)
      {
        case 0: return export(items[row].getIdString());
        case 1: return items[row].getTimestamp();
        case 2: return export(items[row].getMessage());
        case 3: return export(items[row].getDetails());
        default: return BString.DEFAULT;
      }
    }

    public BString export(String s)
    {
      if (s == null) return BString.DEFAULT;
      return BString.make(s);
    }

    public BImage getRowIcon(int row)
    {
      return itemToIcon(items[row]);
    }

    public int count;
    public JobLog log;
    public JobLogItem[] items;
    public String[] messages;
    public String[] details;
  }


  ///////////////////////////////////////////////////////////////
  // JobLogController
  ///////////////////////////////////////////////////////////////

  public class JobLogController
    extends TableController
  {
    /**
     * Uses the row index directly against the log kept by load, and shows the whole item's
     * toString in a 40 by 80 text pane. This gives all lines that the table cells cut off.
     */
    public void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      JobLogModel model = (JobLogModel)getModel();
      JobLogItem item = model.log.getItem(row);
      BTextEditor text = new BTextEditor(item.toString(), false);
      BTextEditorPane panel = new BTextEditorPane(text, 40, 80);

      BDialog.open(getTable(), lexLogDetails, panel, 1);
    }
  }

  ////////////////////////////////////////////////////////////////
  // BJobState
  ////////////////////////////////////////////////////////////////

  public static BImage stateToIcon(BJobState s)
  {
    // switch on the job state ordinal
    switch(s.getOrdinal())
    {
      // Ordinals 2 and 3 share the canceled icon, and any ordinal not listed gets unknownIcon.
      case 1:  return runningIcon;
      case 2:
      case 3:  return canceledIcon;
      case 4:  return successIcon;
      case 5:  return failedIcon;
      default: return unknownIcon;
    }
  }

  public static BImage itemToIcon(JobLogItem item)
  {
    // switch on the log item id
    switch(item.getId())
    {
      // Ids 1 to 4 get the running, canceled, success and failed icons. Any other id falls back to
      // messageIcon.
      case 1:  return runningIcon;
      case 2:  return canceledIcon;
      case 3:  return successIcon;
      case 4:  return failedIcon;
      default: return messageIcon;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private JobLogModel model;

  public static final BImage messageIcon = BImage.make("module://icons/x16/info.png");
  public static final BImage unknownIcon = BImage.make("module://icons/x16/job/unknown.png");
  public static final BImage runningIcon = BImage.make("module://icons/x16/job/running.png");
  /**
   * canceledIcon and failedIcon load the same image path, so canceled and failed rows look alike.
   */
  public static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  public static final BImage successIcon = BImage.make("module://icons/x16/job/success.png");
  public static final BImage failedIcon = BImage.make("module://icons/x16/job/failed.png");

  /**
   * Column headings and the dialog title are looked up once, when the class loads, from the bajaui
   * lexicon.
   */
  public static final String lexStatus      = UiLexicon.bajaui().getText("status");
  public static final String lexTimestamp   = UiLexicon.bajaui().getText("timestamp");
  public static final String lexMessage     = UiLexicon.bajaui().getText("message");
  public static final String lexDetails     = UiLexicon.bajaui().getText("details");
  public static final String lexCancel      = UiLexicon.bajaui().getText("cancel");
  public static final String lexDispose     = UiLexicon.bajaui().getText("dispose");
  public static final String lexLog         = UiLexicon.bajaui().getText("log");
  public static final String lexJobLog      = UiLexicon.bajaui().getText("job.log");
  public static final String lexLogDetails  = UiLexicon.bajaui().getText("log.details");
}
