/*
 * Provides a Workbench view that tracks a list of remote alarm console connections in a table
 * above an alarm console pane, and lets the user add, connect, disconnect and remove them.
 * doLoadValue takes the tool, builds toggle commands backed by the tool's options, fills the
 * monitor table from the saved console list, and starts a LoadThread that loads the console,
 * connects and shows the alarm dialog. A ConnectThread connects one row, queries alarms since that
 * row's last connect time and feeds them into the console. The model, controller and renderer all
 * look up a row's recipient in tool.recipients by the same key: host ord, "|fox:" or "|foxs:",
 * port, "|station:|", console ord. Reading the status column notices connect and disconnect
 * changes and starts reconnects.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BITable;
import javax.baja.fox.BFoxProxySession;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.CancelledAuthenticationException;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.menu.BIMenu;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizard;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * Registered as a notify listener on each console's fox proxy session and as a shell activity
 * listener while active, so timeout notices and user activity pass between the shell and the
 * console sessions.
 */
public class BAlarmPortal
  extends BWbView
  implements BFoxProxySession.NotifyListener, BWbShell.ActivityListener
{
  //region 1 Class
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmPortal.class);
  //endregion

  //region 2 Construction/Initialization
  public BAlarmPortal()
    throws Exception
  {
    // The controller supplies the row and background popup menus, the model holds one row per
    // console record, and the renderer shades disconnected rows.
    this.acMonitor.setController(new MonitorController());
    this.acMonitor.setModel(new MonitorModel());
    this.acMonitor.setCellRenderer(new MonitorCellRenderer());
    // Each select variant collapses to one row that replaces the selection: a range keeps its end
    // row and an array keeps its first entry, so a shift-click over rows 2 to 5 selects only row
    // 5.
    this.acMonitor.setSelection(new TableSelection()
    {
      @Override
      public void select(int row, boolean replaceExisting)
      {
        super.select(row, true);
      }

      @Override
      public void select(int from, int to, boolean replaceExisting)
      {
        super.select(to, true);
      }

      @Override
      public void select(int[] rows)
      {
        super.select(rows[0], true);
      }
    });

    // The monitor table goes in the first widget and the alarm console in the second.
    BSplitPane splitPane = new BSplitPane(BOrientation.vertical, 20);
    splitPane.setWidget1(BTitlePane.makePane(lexicon.getText("portal.alarmConsoleMonitor"), acMonitor, "Consoles"));
    // console is assigned here in the constructor, before any load thread or renderer call uses
    // it.
    splitPane.setWidget2(console = new BPortalAlarmConsole());

    BEdgePane contentPane = new BEdgePane();
    contentPane.setCenter(splitPane);
    this.setContent(contentPane);
  }

  @Override
  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // The loaded value must be a BAlarmPortalTool, or the cast throws; every later method reads
    // tool and its options.
    this.tool = (BAlarmPortalTool) value;

    // Each toggle writes its new state into tool.options and then applies it at once, here by
    // redrawing the tray icon with the console's current counts.
    trayIconEnabled = new ToggleCommand(getWbShell(), lexicon.module, "commands.trayIconEnabled")
    {
      @Override public CommandArtifact doInvoke()
      {
        tool.options.setTrayIconEnabled(isSelected());
        tool.updateTrayIcon(console.getAckedAlarmCount(),
                            console.getUnackedAlarmCount(),
                            console.sourcesInAlarm());
        return null;
      }
    };
    trayIconEnabled.setSelected(tool.options.getTrayIconEnabled());

    // The popup toggle also enables or disables the two popup-style toggles; those fields are
    // assigned further down, but doInvoke runs only when the user picks the command, after
    // doLoadValue has finished.
    alarmPopupEnabled = new ToggleCommand(getWbShell(), lexicon.module, "commands.alarmPopupEnabled")
    {
      @Override public CommandArtifact doInvoke()
      {
        tool.options.setAlarmPopupEnabled(isSelected());
        alarmPopupAlwaysOnTop.setEnabled(isSelected());
        alarmPopupUncloseable.setEnabled(isSelected());
        // Turning the popup on shows the dialog with the most recent record, while turning it off
        // closes it.
        if (isSelected())
          tool.showAlarmDialog(console.getAckedAlarmCount(),
                               console.getUnackedAlarmCount(),
                               console.sourcesInAlarm(),
                               console.getMostRecentRecord());
        else
          tool.closeAlarmDialog();
        return null;
      }
    };
    alarmPopupEnabled.setSelected(tool.options.getAlarmPopupEnabled());

    alarmPopupAlwaysOnTop = new ToggleCommand(getWbShell(), lexicon.module, "commands.alarmPopupAlwaysOnTop")
    {
      @Override public CommandArtifact doInvoke()
      {
        tool.options.setAlarmPopupAlwaysOnTop(isSelected());
        // The style is applied to a dialog only if one exists, and then the dialog is shown again
        // with the current counts and no record.
        if (tool.alarmDialog != null)
          tool.alarmDialog.setAlwaysOnTop(isSelected());
        tool.showAlarmDialog(console.getAckedAlarmCount(),
                             console.getUnackedAlarmCount(),
                             console.sourcesInAlarm(), null);
        return null;
      }
    };
    // Both popup-style toggles start enabled only if the popup itself is enabled.
    alarmPopupAlwaysOnTop.setEnabled(alarmPopupEnabled.isSelected());
    alarmPopupAlwaysOnTop.setSelected(tool.options.getAlarmPopupAlwaysOnTop());

    alarmPopupUncloseable = new ToggleCommand(getWbShell(), lexicon.module, "commands.alarmPopupUncloseable")
    {
      @Override public CommandArtifact doInvoke()
      {
        tool.options.setAlarmPopupUncloseable(isSelected());
        if (tool.alarmDialog != null)
          tool.alarmDialog.setUncloseable(isSelected());
        tool.showAlarmDialog(console.getAckedAlarmCount(),
                             console.getUnackedAlarmCount(),
                             console.sourcesInAlarm(), null);
        return null;
      }
    };
    alarmPopupUncloseable.setEnabled(alarmPopupEnabled.isSelected());
    alarmPopupUncloseable.setSelected(tool.options.getAlarmPopupUncloseable());

    addCommand = new Command(getWbShell(), lexicon.module, "commands.add")
    {
      @Override
      public CommandArtifact doInvoke()
      {
        addConsoleRecipient();
        return null;
      }
    };

    // Rows are added in list order, so row index equals the index in the saved console list;
    // addConsoleRecipient and deleteConsoleRecipient rely on this.
    BConsoleRecordList list = tool.options.getConsoleList();
    for (int i = 0; i < list.size(); ++i)
    {
      BConsoleRecord rec = list.get(i);
      ((MonitorModel) this.acMonitor.getModel()).addConsoleRecord(rec);
    }
    this.tool.viewActivated();

    // Loading and connecting run on a separate thread, not the one calling doLoadValue.
    new LoadThread().start();
  }
  //endregion

  //region FoxProxySession.NotifyListener
  /**
   * Hands the session timeout notification to the shell.
   */
  public boolean onNotify(BFoxProxySession session)
  {
    // The shell decides how to handle the session timeout, and its answer is returned unchanged.
    return getWbShell().notifyTimeout(this, session);
  }
  //endregion

  //region ActivityListener
  public void activity()
  {
    // Activity is ignored while the view is hidden; otherwise it is reported to the fox proxy
    // session of every saved console that has a recipient.
    if (!isVisible()) return;
    BConsoleRecordList list = tool.options.getConsoleList();
    for (int i = 0; i < list.size(); ++i)
    {
      BConsoleRecord rec = list.get(i);
      BConsoleRecipient recip = tool.getRecipientForRecord(rec);
      if (recip != null &&
          recip.getSession() instanceof BFoxProxySession)
      {
        ((BFoxProxySession) recip.getSession()).userActivity();
      }
    }
  }
  //endregion

  // Loads the console records on a background thread, then connects and shows the alarm dialog.
  class LoadThread extends Thread
  {
    public void run()
    {
      // Load console records and timestamps
      BAlarmPortal.this.console.loadValue(BAlarmPortal.this.tool);

      // Connect the portal to the stations
      BAlarmPortal.this.tool.connect(BAlarmPortal.this);

      // Refresh the shell's tab
      try
      {
        // Any exception here, including a failed cast of the shell, is swallowed, so the tab
        // refresh is best effort and the dialog below is still shown.
        BNiagaraWbShell shell = (BNiagaraWbShell) BAlarmPortal.this.getWbShell();
        shell.pane.update(shell.tab());
      }
      catch(Exception e)
      {
      }

      // Show the alarm dialog with the current counts
      int acked = BAlarmPortal.this.console.getAckedAlarmCount();
      int unacked = BAlarmPortal.this.console.getUnackedAlarmCount();
      // The dialog is shown with no specific record, only the counts and sources in alarm.
      BAlarmPortal.this.tool.showAlarmDialog(acked, unacked, BAlarmPortal.this.console.sourcesInAlarm(),null);
    }
  }

  //region ViewState
  @Override
  public void activated()
  {
    // Pairs with deactivated, which removes this listener again.
    this.getWbShell().addActivityListener(this);
  }

  public void deactivated()
  {
    this.getWbShell().removeActivityListener(this);
    // Removes the notify listeners that ConnectThread adds after a successful load.
    BConsoleRecordList list = tool.options.getConsoleList();
    for (int i = 0; i < list.size(); ++i)
    {
      BConsoleRecord rec = list.get(i);
      BConsoleRecipient recip = tool.getRecipientForRecord(rec);
      if (recip != null && recip.getSession() instanceof BFoxProxySession)
        ((BFoxProxySession) recip.getSession()).removeNotifyListener(this);
    }

    this.tool.viewDeactivated();
    super.deactivated();
    // subscriber exists only after a ConnectThread has run, hence the null check.
    if (subscriber != null)
      subscriber.unsubscribeAll();
  }
  //endregion

  //region Menus/ToolBar
  @Override
  public BIMenu[] getViewMenus()
  {
    // The console's own menus are extended: the first menu gains the add command and the four
    // toggles, between separators.
    BMenu[] menus = this.console.getViewMenus();
    menus[0].add("portalSep", new BSeparator());
    menus[0].add("addConsole", addCommand);
    menus[0].add("portalSep2", new BSeparator());
    menus[0].add("trayIconEnabled", trayIconEnabled);
    menus[0].add("alarmPopupEnabled", alarmPopupEnabled);
    menus[0].add("alarmPopupAlwaysOnTop", alarmPopupAlwaysOnTop);
    menus[0].add("alarmPopupUncloseable", alarmPopupUncloseable);

    return menus;
  }

  @Override
  public BToolBar getViewToolBar()
  {
    BToolBar toolBar = new BToolBar();
    toolBar.addButton("addConsole", addCommand);
    return toolBar;
  }
  //endregion

  private class ConsoleRecipientSubscriber extends Subscriber
  {
    public void event(BComponentEvent event)
    {
    }
  }

  /**
   * Opens the add wizard on the current list, and treats any growth of the returned list as new
   * entries appended at its end.
   */
  private void addConsoleRecipient()
  {
    BConsoleRecordList list = tool.options.getConsoleList();
    final int sizeBefore = list.size();
    AddConsoleWizard wizard = new AddConsoleWizard(list);
    BWizard.open(this.getWbShell(), wizard);
    list = wizard.getConsoleRecordList();
    // If the wizard adds nothing or the list shrinks, addedRows is zero or less and nothing is
    // saved.
    int addedRows = list.size() - sizeBefore;
    if (addedRows > 0)
    {
      tool.options.setConsoleList(list);
      tool.options.save();

      // Walks the new tail in order: with 3 entries before and 5 after, addedRows is 2, so i=2
      // gives index 3 and i=1 gives index 4, which are also the new row indexes.
      for (int i = addedRows; i > 0; --i)
      {
        BConsoleRecord rec = list.get(list.size() - i);
        ((MonitorModel) this.acMonitor.getModel()).addConsoleRecord(rec);
        // The row was just added with BAbsTime.NULL in column 5, so ConnectThread treats it as a
        // first connect.
        connect(rec, list.size()-i);
      }
      this.acMonitor.sizeColumnsToFit();
      this.acMonitor.getModel().updateTable();
    }
  }

  void connect(BConsoleRecord rec, int currentRow)
  {
    // Column 5 holds the row's last connect time; it is read now, before any later update
    // overwrites it.
    BAbsTime sinceTime = (BAbsTime) acMonitor.getModel().getValueAt(currentRow, 5);

    ConnectThread th = new ConnectThread(rec, currentRow, sinceTime);
    th.start();
  }

  /**
   * Connects one console record, loads its alarms into the console and registers for session
   * notifications.
   */
  class ConnectThread extends Thread
  {
    BConsoleRecord rec;
    int currentRow;
    BAbsTime sinceTime;

    ConnectThread(BConsoleRecord rec, int currentRow, BAbsTime sinceTime)
    {
      super("alarm: Portal Reconnect");
      this.rec = rec;
      this.currentRow = currentRow;
      this.sinceTime = sinceTime;
    }

    public void run()
    {
      try
      {
        BAlarmPortal.this.tool.connectToServer(BAlarmPortal.this, rec);

        BConsoleRecipient recip = BAlarmPortal.this.tool.getRecipientForRecord(rec);
        // Locking the portal means that concurrent ConnectThreads create only one shared
        // subscriber.
        synchronized (BAlarmPortal.this)
        {
          if (subscriber == null)
            subscriber = new ConsoleRecipientSubscriber();
        }
        subscriber.subscribe(recip);

        String foxScheme = (rec.getUseFoxs() ? "|foxs:" : "|fox:");
        // For example, host ord H, port P and console ord C with foxs give "H|foxs:P|station:|C".
        BOrd newOrd = BOrd.make(rec.getHostOrd() + foxScheme + rec.getPort() + "|station:|" + rec.getConsoleOrd());
        String queryOrdStr = BAlarmPortal.this.console.channel(recip).getInitialAlarmQuery(BAlarmPortal.this.console,recip,newOrd).toString();

        BOrd queryOrd;
        // A null since-time means this row has never connected, so the full initial query is used;
        // otherwise only alarms with timestamps at or after the last connect are fetched.
        boolean firstConnect = sinceTime.isNull();
        if (firstConnect)
        {
          queryOrd = BOrd.make(queryOrdStr);
        }
        else
        {
          queryOrd = BOrd.make(queryOrdStr + " and timestamp >= AbsTime '" + sinceTime.encodeToString() + "'");
        }

        // The last connect time is set to now right after the query resolves and before the
        // records are read, so the next reconnect starts from this moment.
        BITable<BAlarmRecord> collection = (BITable<BAlarmRecord>) queryOrd.get(recip);
        ((MonitorModel) BAlarmPortal.this.acMonitor.getModel()).set(currentRow, 5, BAbsTime.now());

        // The cursor is closed by try-with-resources even if processing an alarm throws; records
        // are read through a SourceModCursor built with the station ord.
        try (Cursor<BAlarmRecord> cur = collection.cursor())
        {
          BPortalAlarmConsole.SourceModCursor recs = new BPortalAlarmConsole.SourceModCursor(newOrd, cur);
          int i = 0;
          while (recs.next())
          {
            BAlarmRecord alarm = recs.get();
            BAlarmPortal.this.console.doProcessAlarm(alarm);
            i++;
          }
        }
        // The initial load is marked complete and the console initialised only after every record
        // has been processed.
        rec.setInitialLoadComplete(true);

        BAlarmPortal.this.console.init();

        // The notify listener is added only after a successful load; deactivated and
        // deleteConsoleRecipient remove it.
        if (recip != null && recip.getSession() instanceof BFoxProxySession)
        {
          ((BFoxProxySession) recip.getSession()).addNotifyListener(BAlarmPortal.this);
        }
      }
      catch (Exception e)
      {
        // Any failure is logged at SEVERE with the same station ord text, and the row is left as
        // it was.
        String foxScheme = (rec.getUseFoxs() ? "|foxs:" : "|fox:");

        log.log(Level.SEVERE,
                  "Cannot connect to: " +
                  rec.getHostOrd() + foxScheme + rec.getPort() +
                  "|station:|" + rec.getConsoleOrd() + " : ", e);
      }
    }
  }

  public final static UiLexicon lexicon = UiLexicon.makeUiLexicon(BAlarmPortal.class);
  public final static Logger log = Logger.getLogger("alarm");
  BAlarmPortalTool tool;
  BPortalAlarmConsole console;

  /**
   * Monitor table with one row per console record.
   */
  BTable acMonitor = new BTable();

  BGridPane controlPane;
  ToggleCommand trayIconEnabled;
  ToggleCommand alarmPopupEnabled;
  ToggleCommand alarmPopupAlwaysOnTop;
  ToggleCommand alarmPopupUncloseable;
  Command addCommand;
  BButton startButton;
  BButton stopButton;
  BCheckBox autoStart;
  /**
   * Created lazily by the first ConnectThread and shared by all of them.
   */
  private ConsoleRecipientSubscriber subscriber;

  /**
   * Seven columns: 0 station host ord, 1 port, 2 foxs flag, 3 console ord, 4 status, 5 last
   * connect time, 6 last disconnect time; entries runs in parallel with the rows.
   */
  class MonitorModel extends DefaultTableModel
  {
    public MonitorModel()
    {
      super(
              new String[] { lexicon.getText("portal.station"), lexicon.getText("portal.port"), lexicon.getText("auth.foxs"), lexicon.getText("portal.consoleOrd"), lexicon.getText("portal.status"), lexicon.getText("portal.lastConnectTime"), lexicon.getText("portal.lastDisconnectTime") }
      );
      this.entries = new ArrayList<>();
    }

    public void addConsoleRecord(BConsoleRecord cr)
    {
      this.entries.add(cr);
      // A new row starts as not connected, with null connect and disconnect times.
      Object[] args = {cr.getHostOrd(), cr.getPort(), BBoolean.make(cr.getUseFoxs()), cr.getConsoleOrd(), lexicon.getText("portal.notConnected"), BAbsTime.NULL, BAbsTime.NULL};
      this.addRow(null, args);
    }

    /**
     * Removes the row and its entry at the same index so the two stay aligned, and unsubscribes
     * that console's recipient if there is one.
     */
    public void removeConsoleRecordAt(int row)
    {
      this.removeRow(row);
      BConsoleRecord rec = this.entries.remove(row);
      if (rec != null)
      {
        String foxScheme = (rec.getUseFoxs() ? "|foxs:" : "|fox:");
        BConsoleRecipient recip = BAlarmPortal.this.tool.recipients.get(rec.getHostOrd() + foxScheme + rec.getPort() + "|station:|" + rec.getConsoleOrd());
        if (recip != null && subscriber != null)
          subscriber.unsubscribe(recip);
      }
    }

    public BConsoleRecord getConsoleEntry(int row)
    {
      return entries.get(row);
    }

    public Object getValueAt(int row, int col)
    {
      // Status is worked out each time it is read, from whether the recipient is mounted, rather
      // than stored in the row.
      if (col == 4)
      {
        BOrd hostOrd = (BOrd) getTable().getModel().getValueAt(row, 0);
        Integer port = (Integer) getTable().getModel().getValueAt(row, 1);
        BBoolean useFoxs = (BBoolean) getTable().getModel().getValueAt(row, 2);
        BOrd consoleOrd = (BOrd) getTable().getModel().getValueAt(row, 3);
        String foxScheme = (useFoxs.getBoolean() ? "|foxs:" : "|fox:");

        BConsoleRecipient recip = BAlarmPortal.this.tool.recipients.get(hostOrd + foxScheme + port + "|station:|" + consoleOrd);
        if (recip == null)
          return lexicon.getText("portal.notConnected");

        // wasConnectedList keeps the last state seen per recipient; a change from connected to not
        // connected stamps column 6, and the reverse change starts a reconnect.
        Boolean wc = wasConnectedList.get(recip);
        boolean wasConnected = (wc != null) ? wc.booleanValue() : false;
        boolean connected = recip != null && recip.isMounted();
        if (wasConnected && !connected)
        {
          set(row, 6, BAbsTime.now());
        }
        else if (!wasConnected && connected)
        {
          BConsoleRecord rec = ((MonitorModel) getTable().getModel()).getConsoleEntry(row);
          // connect reads column 5 before the next line overwrites it, so the reconnect query uses
          // the previous connect time as its lower bound.
          BAlarmPortal.this.connect(rec, row);
          set(row, 5, BAbsTime.now());
        }
        this.wasConnectedList.put(recip, connected);
        return connected ? lexicon.getText("portal.connected") : lexicon.getText("portal.notConnected");
      }

      return super.getValueAt(row, col);
    }

    ArrayList<BConsoleRecord> entries;
    Hashtable<BConsoleRecipient, Boolean> wasConnectedList = new Hashtable<BConsoleRecipient, Boolean>();
  }

  /**
   * Builds the right-click menus for the monitor table and carries out connect, reconnect with a
   * new user, disconnect and remove on the selected row.
   */
  class MonitorController extends TableController
  {
    @Override
    public void cellPopup(BMouseEvent event, int row, int col)
    {
      Command connectCommand = new Command(BAlarmPortal.this.getWbShell(), lexicon.module, "commands.connect")
      {
        public CommandArtifact doInvoke()
        {
          connectConsole();
          return null;
        }
      };

      // Clears the saved user and credentials for the station's realm, under REALM_PREFIX, and
      // drops any live session before connecting again.
      Command connectNewCommand = new Command(BAlarmPortal.this.getWbShell(), lexicon.module, "commands.connectNewUser")
      {
        public CommandArtifact doInvoke()
        {
          int currentRow = getTable().getSelection().getRow();
          BConsoleRecord rec = ((MonitorModel) getTable().getModel()).getConsoleEntry(currentRow);

          BOrd hostOrd = rec.getHostOrd();
          BFoxSession foxSession = BFoxSession.make((BHost) hostOrd.get(), rec.getPort(), rec.getUseFoxs());

          AuthUtil.removeSavedUser(REALM_PREFIX + foxSession.getAuthenticationRealmName());
          AuthUtil.removeCredentials(REALM_PREFIX + foxSession.getAuthenticationRealmName());

          if (foxSession.isConnected())
          {
            foxSession.disconnect();
          }

          connectConsole();
          return null;
        }
      };

      Command disconnectCommand = new Command(BAlarmPortal.this.getWbShell(), lexicon.module, "commands.disconnect")
      {
        @Override
        public CommandArtifact doInvoke()
        {
          try
          {
            // Disconnects the selected row's session and stamps its last connect time, so a later
            // connect queries from this point.
            int currentRow = getTable().getSelection().getRow();
            BConsoleRecord entry = ((MonitorModel) getTable().getModel()).getConsoleEntry(currentRow);

            BConsoleRecipient recip;
            if (entry.getUseFoxs())
              recip = BAlarmPortal.this.tool.recipients.get(entry.getHostOrd() + "|foxs:" + entry.getPort() + "|station:|" + entry.getConsoleOrd());
            else
              recip = BAlarmPortal.this.tool.recipients.get(entry.getHostOrd() + "|fox:" + entry.getPort() + "|station:|" + entry.getConsoleOrd());

            if (recip != null && recip.getSession() != null)
            {
              recip.getSession().disconnect();
            }
            ((MonitorModel) getTable().getModel()).set(currentRow, 5, BAbsTime.now());
          }
          catch (Exception e)
          {
            BAlarmPortal.log.severe("Cannot disconnect: " + e);
          }
          return null;
        }
      };

      Command removeCommand = new Command(BAlarmPortal.this.getWbShell(), lexicon.module, "commands.remove")
      {
        @Override
        public CommandArtifact doInvoke()
        {
          deleteConsoleRecipient();
          return null;
        }
      };

      Command conCmd = null;
      // Reading column 4 runs the status check, and its text decides whether the menu offers
      // connect or disconnect.
      String connected = getTable().getModel().getValueAt(row, 4).toString();
      if (connected.equals(lexicon.getText("portal.connected")))
        conCmd = disconnectCommand;
      else conCmd = connectCommand;

      BMenu menu = new BMenu();
      menu.add("connect",  conCmd);
      menu.add("connectNew",  connectNewCommand);
      menu.add("sep",  new BSeparator());
      menu.add("remove", removeCommand);
      menu.open(this.getTable(), event.getX(), event.getY());
    }

    @Override
    protected void backgroundPopup(BMouseEvent event)
    {
      BMenu menu = new BMenu();
      menu.add("add", addCommand);
      menu.open(this.getTable(), event.getX(), event.getY());
    }

    /**
     * Sorts the selected rows ascending, then disconnects each one and removes its alarms before
     * removing it from the saved list and the model.
     */
    private void deleteConsoleRecipient()
    {
      int[] rows = getTable().getSelection().getRows();
      rows = sort(rows);

      BConsoleRecord[] recs = new BConsoleRecord[rows.length];
      for (int i = rows.length-1; i >= 0; --i)
      {
        recs[i] = ((MonitorModel) getTable().getModel()).getConsoleEntry(rows[i]);
        BConsoleRecipient recip;
        if (recs[i].getUseFoxs())
          recip = BAlarmPortal.this.tool.recipients.get(recs[i].getHostOrd() + "|foxs:" + recs[i].getPort() + "|station:|" + recs[i].getConsoleOrd());
        else
          recip = BAlarmPortal.this.tool.recipients.get(recs[i].getHostOrd() + "|fox:" + recs[i].getPort() + "|station:|" + recs[i].getConsoleOrd());

        if (recip != null && recip.getSession() != null)
        {
          if (recip.getSession() instanceof BFoxProxySession)
            ((BFoxProxySession) recip.getSession()).removeNotifyListener(BAlarmPortal.this);
          recip.getSession().disconnect();
        }

        BAlarmPortal.this.console.removeAlarmsFrom(recs[i]);
      }

      BConsoleRecordList list = tool.options.getConsoleList();
      // Removal runs from the highest index down so lower indexes stay valid: rows {4,1} sort to
      // {1,4}, then row 4 is removed before row 1.
      for (int i = rows.length - 1; i >= 0; --i)
      {
        list = BConsoleRecordList.remove(list, rows[i]);
        ((MonitorModel) getTable().getModel()).removeConsoleRecordAt(rows[i]);
      }
      tool.options.setConsoleList(list);
      tool.options.save();
      getTable().getModel().updateTable();
      getTable().sizeColumnsToFit();

      // The dialog is refreshed because removing consoles changes the alarm counts.
      tool.showAlarmDialog(BAlarmPortal.this.console.getAckedAlarmCount(),
                           BAlarmPortal.this.console.getUnackedAlarmCount(),
                           BAlarmPortal.this.console.sourcesInAlarm(), null);
    }

    /**
     * Connects the selected row on the calling thread, unlike ConnectThread; a cancelled login is
     * dropped silently and any other failure shows an error dialog.
     */
    private void connectConsole()
    {
      int currentRow = getTable().getSelection().getRow();
      BAbsTime sinceTime = (BAbsTime) getTable().getModel().getValueAt(currentRow, 5);
      BConsoleRecord rec = ((MonitorModel) getTable().getModel()).getConsoleEntry(currentRow);
      try
      {
        BAlarmPortal.this.tool.connectToServer(BAlarmPortal.this, rec);

        BConsoleRecipient recip = BAlarmPortal.this.tool.getRecipientForRecord(rec);

        BOrd newOrd;
        if (rec.getUseFoxs())
          newOrd = BOrd.make(rec.getHostOrd(), "foxs:" + rec.getPort() + "|station:|" + rec.getConsoleOrd().toString());
        else
          newOrd = BOrd.make(rec.getHostOrd(), "fox:" + rec.getPort() + "|station:|" + rec.getConsoleOrd().toString());
        String queryOrdStr = BAlarmPortal.this.console.channel(recip).getInitialAlarmQuery(BAlarmPortal.this.console,recip,newOrd).toString();

        // Always appends the timestamp filter using the row's last connect time.
        BOrd queryOrd = BOrd.make(queryOrdStr + " and timestamp >= AbsTime '" + sinceTime.encodeToString() + "'");

        BITable<BAlarmRecord> collection = (BITable<BAlarmRecord>) queryOrd.get(recip);
        ((MonitorModel) getTable().getModel()).set(currentRow, 5, BAbsTime.now());

        try (Cursor<BAlarmRecord> cur = collection.cursor())
        {
          BPortalAlarmConsole.SourceModCursor recs = new BPortalAlarmConsole.SourceModCursor(newOrd, cur);
          while (recs.next())
          {
            BAlarmRecord alarm = (BAlarmRecord) recs.get();
            BAlarmPortal.this.console.processAlarm(alarm);
          }
        }
      }
      catch (CancelledAuthenticationException e)
      {
// ignore
      }
      catch (Exception e)
      {
        BDialog.error(
                BAlarmPortal.this,
                lexicon.getText("portal.connectFailed"),
                lexicon.getText("messages.connectionError", new Object[] {rec.getHostOrd()}),
                e);
      }
    }

    /**
     * Bubble-sorts the array in place, ascending, and returns the same array: {5,2,3} becomes
     * {2,3,5}.
     */
    private int[] sort(int[] rows)
    {
      for (int i = rows.length-1; i >= 0; --i)
      {
        for (int j=1; j<=i; ++j)
        {
          if (rows[j-1] > rows[j])
          {
            int temp = rows[j-1];
            rows[j-1] = rows[j];
            rows[j] = temp;
          }
        }
      }
      return rows;
    }
  }

  /**
   * Shades rows whose recipient is missing or not mounted with the status down background;
   * connected rows get null and keep the default.
   */
  class MonitorCellRenderer
    extends TableCellRenderer
  {
    int i = -1;
    @Override
    public BBrush getBackground(Cell cell)
    {
      BOrd hostOrd = (BOrd) getTable().getModel().getValueAt(cell.row, 0);
      Integer port = (Integer) getTable().getModel().getValueAt(cell.row, 1);
      BBoolean useFoxs = (BBoolean) getTable().getModel().getValueAt(cell.row, 2);
      BOrd consoleOrd = (BOrd) getTable().getModel().getValueAt(cell.row, 3);
      BConsoleRecipient recip;
      if (useFoxs.getBoolean())
      {
        recip = BAlarmPortal.this.tool.recipients.get(hostOrd + "|foxs:" + port + "|station:|" + consoleOrd);
      }
      else
      {
        recip = BAlarmPortal.this.tool.recipients.get(hostOrd + "|fox:" + port + "|station:|" + consoleOrd);
      }

      boolean connected = (recip != null && recip.isMounted());
      
      if (!connected)
      {
        // tool is set only by doLoadValue, so painting before then skips the refresh; while a row
        // is disconnected, the tray icon and dialog are refreshed each time its background is
        // computed.
        if (console != null && tool != null)
        {
          tool.updateTrayIcon(console.getAckedAlarmCount(),
                              console.getUnackedAlarmCount(),
                              console.sourcesInAlarm());

          tool.showAlarmDialog(console.getAckedAlarmCount(),
                               console.getUnackedAlarmCount(),
                               console.sourcesInAlarm(),null);
        }
 
        return BBrush.makeSolid(BStatus.downBg);
      }
      else
      {
        return null;
      }
    }
  }

  /**
   * Prefixed to the fox session's realm name when saved users and credentials are removed.
   */
  public static final String REALM_PREFIX = "[alarmPortal]";
}
