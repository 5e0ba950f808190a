/*
 * Shows an alarm table handed over by the alarm console inside a dialog, with a toolbar of
 * acknowledge, hyperlink, notes, optional video and close buttons. The constructor creates one
 * command object per action, lays out the toolbar, installs a Controller on the table, selects row
 * 0 and sets the initial enabled state. After that the Controller sets the enabled state again
 * after every key or mouse release. Each command reads the table's current selection through the
 * console and hands the work back to the console. Video display is reached by reflection into a
 * separately loaded driver module, and closing removes the table pane from the content before the
 * dialog closes.
 */
package com.tridium.alarm.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BString;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;

/**
 * BAlarmReportDialog is used to display a copy of the table.
 *
 */
public class BAlarmReportDialog
  extends BDialog
{

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAlarmReportDialog.class);

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  public BAlarmReportDialog()
  {
    // Rejects construction without a console, title source and table; only the three-argument
    // constructor yields a usable dialog.
    throw new IllegalStateException();
  }
  
  public BAlarmReportDialog(final BAlarmConsole console, final String source, final BTable table)
  {
    super(console, source, true);
    
    this.console = console;
    this.table = table;
    // Each button wraps a command kept in a field, so the buttons, the Controller and the popup
    // menu all share and enable the same command objects.
    BButton urlBtn = new BButton(hyperlinkCmd = new HyperlinkCommand(this), true, true);
    BButton ackBtn = new BButton(ackCmd = new AckCommand(this), true, true);
    BButton notesBtn =  new BButton(notesCmd = new NotesCommand(this), true, true);
    BButton showVideoBtn = new BButton(showVideoCmd = new ShowVideoCommand(this), true, true);
    BButton closeBtn = new BButton(closeCmd = new CloseCommand(this), true, true);
    // Details gets no toolbar button; it is reached through the popup menu, while a double-click
    // opens details directly.
    detailsCmd = new DetailsCommand(this); 
      
    // Four columns hold ack, url, notes and close, with a fifth for showVideo only when the video
    // driver is available.
    BGridPane toolBar = new BGridPane(BAlarmConsole.isVideoDriverAvailable() ? 5 : 4);
    toolBar.setColumnAlign(BHalign.fill);
    toolBar.setUniformColumnWidth(true);

    // The ack button is only shown if the first row's alarm class grants operator write.
    ConsoleTableModel model = (ConsoleTableModel)((DynamicTableModel)table.getModel()).getRootModel();
    // With an empty table there is no record whose alarm class could be checked, so the ack button
    // is added without a permission check.
    if (model.getRowCount() > 0)
    {
      BAlarmRecord record = model.getRecord(0);
      BAlarmService service = console.getAlarmService();
      BAlarmClass alarmClass = service.lookupAlarmClass(record.getAlarmClass());
      // Permissions are evaluated against the console's context, so the result depends on the user
      // the console runs as.
      BPermissions permissions = alarmClass.getPermissions(console.ctx);
      if (permissions.hasOperatorWrite())
      {
        toolBar.add("ack",  ackBtn);
      }
    }
    else
    { 
      toolBar.add("ack",  ackBtn);
    }
    
    toolBar.add("url", urlBtn);
    toolBar.add("notes",  notesBtn);
   
    if (BAlarmConsole.isVideoDriverAvailable())
    {
      toolBar.add("showVideo", showVideoBtn);
    }
   
    toolBar.add("close", closeBtn);
     
    BEdgePane pane = new BEdgePane();
    pane.setBottom(new BBorderPane(toolBar));

    // The controller must be installed before the selection and enableCommands calls, because
    // those calls go through it.
    Controller crtl = new Controller();
    table.setController(crtl);
    pane.setCenter(BAlarmTitlePane.makePane(console.getTitle(), table));
    // Selecting in code fires no key or mouse release, so enableCommands is called right after to
    // set the buttons for row 0.
    table.getSelection().select(0);
    crtl.enableCommands();

    setContent(pane);
  }
  
  /**
   * Replaces the center pane with an empty widget, which takes the passed-in table out of this
   * dialog's content before the normal close runs.
   */
  public void close()
  {
    ((BEdgePane)getContent()).setCenter(new BNullWidget());
    super.close();
  }
  
  /**
   * The window close box goes through close() so the table pane is removed just as with the Close
   * button.
   */
  public void windowClosing(BWindowEvent event)
  {
    close();
  }
  
  /**
   * Controller that recomputes command state after each key or mouse release, opens details on
   * double-click and builds the popup and options menus.
   */
  class Controller extends TableController
  {
    public void keyReleased(BKeyEvent event)
    {
      super.keyReleased(event);
      enableCommands();
    }
    
    public void mouseReleased(BMouseEvent event)
    {
      super.mouseReleased(event);
      enableCommands();
    }
    
    void enableCommands()
    {
      //Enable hyperlink if there is one in either the alarm db or
      // the table row's alarm class.
      final TableSelection sel = getTable().getSelection();
      // Hyperlink, notes, details and video need exactly one selected row; with none or several,
      // all four are disabled, and ack is never changed here.
      if (sel.getRows().length == 1)
      {
        final ConsoleTableModel tm = (ConsoleTableModel)((DynamicTableModel)getTable().getModel()).getRootModel();
        final BAlarmRecord alarm = tm.getRecord(sel.getRow());
        // A hyperlinkOrd in the alarm's own data wins; only if it is absent or null is the URL of
        // the alarm class definition in the console's mapping used, e.g. no hyperlinkOrd and a
        // mapped class with a URL still enables the command.
        final BString str = (BString)alarm.getAlarmData().get("hyperlinkOrd");
        BOrd hyperlink = BOrd.NULL;
        if (str != null) hyperlink = BOrd.make(str.toString());
        if (hyperlink == null || hyperlink.isNull())
        {
          final BAlarmClassMapping mapping = console.options.getAlarmClassMapping();
          final BAlarmClassDef acDef = mapping.getAlarmClassDefFor(alarm.getAlarmClass());
          if (acDef != null)
            hyperlink = acDef.getAlarmUrl();
        }
        if (hyperlink != null && !hyperlink.isNull())
          hyperlinkCmd.setEnabled(true);
        else
          hyperlinkCmd.setEnabled(false);
        
        // The camera ord is read as a string with a null default; video is enabled only when it is
        // present and parses to an ord other than BOrd.NULL.
        String alarmSourceExtCamera = alarm.getAlarmData().gets("cameraOrd", null);
  
        if (alarmSourceExtCamera != null) 
        {
          BOrd videoCameraOrd = BOrd.make(alarmSourceExtCamera);
          if (!videoCameraOrd.equals(BOrd.NULL))
            showVideoCmd.setEnabled(true);
          else 
            showVideoCmd.setEnabled(false);  
        }
        else
          showVideoCmd.setEnabled(false);
  
        // Notes and details need nothing from the record beyond a single selected row.
        notesCmd.setEnabled(true);
        detailsCmd.setEnabled(true);
      }
      else
      {
        hyperlinkCmd.setEnabled(false);
        notesCmd.setEnabled(false);
        detailsCmd.setEnabled(false);
        showVideoCmd.setEnabled(false);  
      }
    }
    
    protected void cellReleased(BMouseEvent event, int row, int column)
    {
      super.cellReleased(event, row, column);
      // A double-click opens details for the clicked row directly, without going through
      // detailsCmd or its enabled state.
      if (event.getClickCount() == 2)
      {
        console.showDetailsDialog(table, row);
      }
    }
  
    protected void cellPopup(BMouseEvent event, int x, int y)
    {
      // The menu is built fresh on each popup but reuses the shared commands, so it shows the
      // enabled state last set by enableCommands.
      BMenu menu = new BMenu();
      menu.add("ack", ackCmd);
      menu.add("url", hyperlinkCmd);
      menu.add("notes", notesCmd);
      menu.add("details", detailsCmd);
      if (BAlarmConsole.isVideoDriverAvailable()) 
      {
        menu.add("showVideo", showVideoCmd);  
      }
      menu.open(table, event.getX(), event.getY());
    }
    
    public BMenu makeOptionsMenu()
    {
      // Adds the console's own add/remove column commands after a separator to the default options
      // menu.
      BMenu menu = super.makeOptionsMenu();
      menu.add("acSep", new BSeparator());
      menu.add("addColumn", console.addColumnCommand);
      menu.add("removeColumn", console.removeColumnCommand);
      return menu;
    }
  }

/////////////////////////////////////////////////////////////////
// Command
/////////////////////////////////////////////////////////////////
  private class HyperlinkCommand
    extends Command
  {
    public HyperlinkCommand(BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.hyperlink");
    }
    
    public CommandArtifact doInvoke()
    {
      // Only the first selected alarm is followed; an empty selection does nothing.
      BAlarmRecord[] alarms = console.getSelectedAlarms(table);
      if (alarms.length == 0) return null;
      console.hyperlink(alarms[0]);
      return null;
    }
  }
  
  private class AckCommand
    extends Command
  {
    public AckCommand(BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.acknowledge");
    }
    
    public CommandArtifact doInvoke()
    {
      // Acknowledges every selected alarm in a single call to the console.
      BAlarmRecord[] alarms = console.getSelectedAlarms(table);
      if (alarms.length == 0) return null;
      console.acknowledgeAlarms(alarms);
      return null;
    }
  }
  
  private class NotesCommand
    extends Command
  {
    public NotesCommand(BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.notes");
    }
    
    public CommandArtifact doInvoke()
    {
      BAlarmRecord[] alarms = console.getSelectedAlarms(table);
      if (alarms.length == 0) return null;
      // Notes are opened for all selected alarms together, with the table passed along.
      console.showNotes(table, alarms);
      return null;
    }
  }
  
  private class DetailsCommand
    extends Command
  {
    public DetailsCommand(BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.details");
    }
    
    public CommandArtifact doInvoke()
    {
      int[] rows = table.getSelection().getRows();
      // Details works only on a single selected row, matching the rule in enableCommands.
      if (rows.length != 1) return null;
      console.showDetailsDialog(table, rows[0]);
      return null;
    }
  }

  private class CloseCommand
    extends Command
  {
    public CloseCommand(BWidget owner)
    {
      super(owner, UiLexicon.bajaui(), "commands.close");
    }
    
    public CommandArtifact doInvoke()
    {
      close();
      return null;
    }
  }
  
  private class ShowVideoCommand extends Command
  {

    public ShowVideoCommand(BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.showVideo");
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The driver class is looked up by module and class name when the command runs, so this
        // dialog needs no compile-time link to the video module; a null result is reported as a
        // missing module.
        Class<?> videoAlmConsoleExt = Sys.loadClass("videoDriver", "com.tridium.videoDriver.ui.alarm.AlarmConsoleExt");
        if ( videoAlmConsoleExt == null )
        {
          throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound");
        }
        Method doShowVideoMethod = videoAlmConsoleExt.getMethod("doShowVideo",
          BAlarmConsole.class,
          BAlarmRecord.class);
        if ( doShowVideoMethod != null )
        {
          BAlarmRecord[] selectedRecords = console.getSelectedAlarms(table);
  
          // Video is shown for the first selected record only; with no selection nothing is
          // invoked.
          if ((selectedRecords != null) && (selectedRecords.length > 0))
            doShowVideoMethod.invoke(videoAlmConsoleExt, console, selectedRecords[0]);
        } 
        else
        {
          System.out.println("The 'doShowVideo' method was not found on class AlarmConsoleExt in videoDriver.jar. Please have my program fixed");
        }
      }
      catch (ClassNotFoundException cnfe)
      {
        // Every reflection failure, including an exception thrown inside doShowVideo itself, is
        // reported as the same localized missing-module error with the original cause attached.
        throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound", cnfe);
      }
      catch (NoSuchMethodException nsme)
      {
        throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound", nsme);
      }
      catch (InvocationTargetException ite)
      {
        throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound", ite);
      }
      catch (IllegalAccessException iae)
      {
        throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound", iae);
      }
      return null;
    }
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  BAlarmConsole console;
  BTable table;
  String title;
  
  // Commands
  private Command ackCmd;
  private Command closeCmd;
  /**
   * All command fields are set in the constructor before the Controller first reads them in
   * enableCommands.
   */
  private Command hyperlinkCmd;
  private Command notesCmd;
  private Command detailsCmd;
  private Command showVideoCmd;
}
