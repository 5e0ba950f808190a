/*
 * Shows one alarm record in a modal dialog as a two-column grid of property names and values, with
 * toolbar commands to move between records, acknowledge, open a hyperlink, edit notes and show
 * video. Every constructor ends in init, which resolves the alarm service, builds the commands,
 * sets the navigation state from the record's position among the table model's records for the
 * same source, and then calls createAlarmPane. The navigation commands replace the shared alarm
 * field and rebuild the same alarmPane, so every command acts on whichever record is currently
 * shown. Acknowledge, hyperlink, show video and console-based notes go through the console.
 * Without a console, notes are written directly through an AlarmDbConnection.
 */
package com.tridium.alarm.ui;

import com.tridium.ui.theme.Theme;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.data.BIDataValue;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.TextRenderer;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;

/**
 * Alarm Details
 */
public class BAlarmDetailsDialog
  extends BDialog
{
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAlarmDetailsDialog.class);

  /**
   * Console that opened the dialog. It is null when the dialog is built from an owner widget or a
   * service alone, and then the ack, url, notes and show-video toolbar buttons are not added.
   */
  BAlarmConsole console;
  /**
   * Service used to look up alarm class display names. init takes the console's service first and
   * lets an explicitly passed service replace it.
   */
  BAlarmService alarmService;

////////////////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////////////////

  /**
   * Not supported; always throws IllegalStateException.
   */
  public BAlarmDetailsDialog() { throw new IllegalStateException(); }

  /**
   * Creates a Dialog to display the contents of the alarm along with
   * navigation and notes capabilities.
   *
   * @param console        the console this dialog created from
   * @param timeZoneDisplay the display format
   * @param alarm          the alarm to display
   * @param tm             table model
   */
  public BAlarmDetailsDialog(BAlarmConsole console,
                             BTimeZoneDisplay timeZoneDisplay,
                             BAlarmRecord alarm,
                             ConsoleTableModel tm)
  {
    // Delegates with a null context, which is later passed to the navigation commands and to value
    // formatting.
    this(console, timeZoneDisplay, alarm, tm, null);
  } 

  /**
   * Creates a Dialog to display the contents of the alarm along with
   * navigation and notes capabilities.
   *
   * @param alarmService   the service with which to access notes
   * @param timeZoneDisplay the display format
   * @param alarm          the alarm to display
   * @param tm             table model
   */
  public BAlarmDetailsDialog(BAlarmService alarmService,
                             BTimeZoneDisplay timeZoneDisplay,
                             BAlarmRecord alarm,
                             ConsoleTableModel tm,
                             Context cx)
  { 
    this(alarmService, null, timeZoneDisplay, alarm, tm, cx); 
  }
    
  /**
   * Creates a Dialog to display the contents of the alarm along with
   * navigation and notes capabilities.
   *
   * @param console        the console this dialog created from
   * @param timeZoneDisplay the display format
   * @param alarm          the alarm to display
   * @param tm             table model
   */  
  public BAlarmDetailsDialog(BAlarmConsole console,
                             BTimeZoneDisplay timeZoneDisplay,
                             BAlarmRecord alarm,
                             ConsoleTableModel tm,
                             Context cx)
  {
    this(null, console, timeZoneDisplay, alarm, tm, cx);      
  }                             

  /**
   * Creates a Dialog to display the contents of the alarm along with
   * navigation and notes capabilities.  If not using a console, it is 
   * necessary to specify an alarm service to enable some notes
   * capabilities.  It is also necessary to provide a host from which to draw
   * focus from and build the context view associated with the given host.
   *
   * @see com.tridium.alarm.ui.BNotesDialog
   *          
   * @param owner          widget the dialog should display relative to see superclass
   * @param alarmService   the service with which to access notess
   * @param timeZoneDisplay the display format
   * @param alarm          the alarm to display
   * @param tm             the table model
   * @param cx             context view associated with this dialog
   */                                                  
  public BAlarmDetailsDialog(BWidget owner,
                             BAlarmService alarmService,
                             BTimeZoneDisplay timeZoneDisplay,
                             BAlarmRecord alarm,
                             ConsoleTableModel tm,
                             Context cx)
  {
    // No console is passed, so the toolbar gets only navigation and close. Notes are then
    // reachable only through the button in the alarm data grid, and they need a connection to
    // save.
    super(owner, "Alarm Record", true);
    init(alarmService, null, timeZoneDisplay, alarm, tm, cx);
  }

  public BAlarmDetailsDialog(BWidget owner,
                             BAlarmService alarmService,
                             BTimeZoneDisplay timeZoneDisplay,
                             BAlarmRecord alarm,
                             ConsoleTableModel tm,
                             Context cx,
                             String username,
                             AlarmDbConnection connection)
  {
    super(owner, "Alarm Record", true);
    // The username and connection let the notes button save new notes straight to the alarm
    // database when there is no console.
    init(alarmService, null, timeZoneDisplay, alarm, tm, cx, username, connection);
  }

  protected BAlarmDetailsDialog(BAlarmService alarmService,
                                BAlarmConsole console,
                                BTimeZoneDisplay timeZoneDisplay,
                                BAlarmRecord alarm,
                                ConsoleTableModel tm,
                                Context cx)
  {
    // The console also serves as the dialog's owner widget.
    super(console, "Alarm Record", true);
    init(alarmService, console, timeZoneDisplay, alarm, tm, cx);      
  }
        
  private void init(BAlarmService alarmService,
                    BAlarmConsole console,
                    BTimeZoneDisplay timeZoneDisplay,
                    BAlarmRecord alarm,
                    ConsoleTableModel tm,
                    Context cx)
  {
    init(alarmService, console, timeZoneDisplay, alarm, tm, cx, null, null);
  }

  /**
   * The order matters: fields are set first because the commands and createAlarmPane read them,
   * the commands exist before the position scan enables them, and createAlarmPane runs before the
   * toolbar because it sets whether the hyperlink command is enabled.
   */
  private void init(BAlarmService alarmService,
                    BAlarmConsole console,
                    BTimeZoneDisplay timeZoneDisplay,
                    BAlarmRecord alarm,
                    ConsoleTableModel tm,
                    Context cx,
                    String username,
                    AlarmDbConnection connection)
  {
    this.console = console;
    this.alarm = alarm;
    this.tm = tm;
    this.timeZoneDisplay = timeZoneDisplay;
    // If both a console and a service are given, the explicit service wins because it is assigned
    // second.
    if (console != null)
      this.alarmService = console.getAlarmService();
    if (alarmService != null)
      this.alarmService = alarmService;

    this.username = username;
    this.connection = connection;

    BButton urlBtn = new BButton(hyperlinkCmd = new HyperlinkCommand(this), true, true);
    BButton ackBtn = new BButton(ackCmd = new AckCommand(this), true, true);
    BButton notesBtn = new BButton(notesCmd = new NotesCommand(this), true, true);
    BButton showVideoBtn = new BButton(showVideoCmd = new ShowVideoCommand(this), true, true);
    BButton closeBtn = new BButton(closeCmd = new CloseCommand(this), true, true);
    // nextCmd holds a PrevCommand, which is labelled Next and moves to the following record.
    // prevCmd holds a NextCommand, which is labelled Previous and moves back.
    BButton nextBtn = new BButton(nextCmd = new PrevCommand(this, cx), false, true);
    BButton prevBtn = new BButton(prevCmd = new NextCommand(this, cx), false, true);

    // Finds the record's index among the model's records with the same source by comparing UUIDs.
    // Example: with size 3 and a match at i=0, Previous is disabled and Next is enabled. With a
    // match at i=2, the reverse happens.
    BOrdList src = alarm.getSource();
    boolean found = false;
    int size = tm.getAlarmCount(src);
    for (int i = 0; i < size; i++)
    {
      if (tm.getRecord(src, i).getUuid().equals(alarm.getUuid()))
      {
        prevCmd.setEnabled(i != 0);
        nextCmd.setEnabled(i + 1 < size);
        found = true;
        break;
      }
    }
    // A record missing from the model, for example one removed after it was opened, leaves both
    // navigation commands disabled.
    if (!found)
    {
      prevCmd.setEnabled(false);
      nextCmd.setEnabled(false);
    }

    createAlarmPane(cx);

    BGridPane toolBar = new BGridPane();

    toolBar.setColumnAlign(BHalign.fill);
    toolBar.setUniformColumnWidth(true);
    toolBar.add("next", nextBtn);

    if (console != null)
    {
      // The acknowledge button appears only if the alarm's class grants operator-write permission
      // in the console's context.
      BAlarmClass alarmClass = console.getAlarmService().lookupAlarmClass(alarm.getAlarmClass());
      if (alarmClass.getPermissions(console.ctx).hasOperatorWrite())
        toolBar.add("ack", ackBtn);
      toolBar.add("url", urlBtn);
      toolBar.add("notes", notesBtn); // add show video support

      // Show video needs the video driver to be available and a cameraOrd entry in the alarm data
      // that parses to a non-null ord.
      if (BAlarmConsole.isVideoDriverAvailable())
      {
        String alarmSourceExtCamera = alarm.getAlarmData().gets("cameraOrd", null);
        if (alarmSourceExtCamera != null)
        {
          BOrd videoCameraOrd = BOrd.make(alarmSourceExtCamera);
          if (!videoCameraOrd.equals(BOrd.NULL))
            toolBar.add("showVideo", showVideoBtn);
        }
      }
    }
    toolBar.add("close", closeBtn);
    toolBar.add("prev", prevBtn);
    // One column per added button keeps the whole toolbar on a single row, whichever optional
    // buttons were added.
    toolBar.setColumnCount(toolBar.getChildWidgets().length);

    BScrollPane scroll = new BScrollPane();
    BBorderPane borderPane = new BBorderPane();
    scroll.setContent(borderPane);

    borderPane.setContent(alarmPane);
    BEdgePane pane = new BEdgePane();
    pane.setCenter(new BBorderPane(scroll));
    pane.setBottom(new BBorderPane(toolBar));
    setContent(pane);
  }

  /**
   * Closing the window behaves like the close command.
   */
  public void windowClosing(BWindowEvent event)
  {
    close();
  }

  /**
   * Rebuilds alarmPane from the current alarm's properties. It is called again each time
   * navigation changes the alarm, and it also sets whether the hyperlink command is enabled for
   * that record.
   */
  void createAlarmPane(Context cx)
  {
    Property[] props = alarm.loadSlots().getPropertiesArray();

    int rows = props.length;

    // Cleared first so that a rebuild after navigation does not append to the rows of the previous
    // record.
    alarmPane.removeAll();

    alarmPane.setColorRows(true);
    alarmPane.setRowAlign(BValign.top);
    alarmPane.setColumnGap(9);

    for (int i = 0; i < rows; i++)
    {
      // Each visible property adds two cells, a bold name label followed by a value widget, which
      // fills one row of the two-column grid.
      if (!Flags.isHidden(alarm, props[i]))
      {
        BLabel label = new BLabel(alarm.getDisplayName(props[i], console != null ? console.ctx : null), BHalign.left);
        label.setFont(Theme.label().getBoldText());

        alarmPane.add(null, label, null);
        if (props[i].getName().equals("alarmData"))
        {
          BGridPane dataPane = new BGridPane(2);
          dataPane.setHalign(BHalign.fill);
          dataPane.setColumnGap(5);
          dataPane.setRowAlign(BValign.top);
          // The alarm data facets get their own nested grid. A notes key is always added, and the
          // keys are sorted ignoring case. Example: {sourceName, ackRequired} becomes ackRequired,
          // notes, sourceName.
          String[] keys = ((BFacets)alarm.get(props[i])).list();
          keys = addNotePropertyIfNotPresent(keys);
          SortUtil.sort(keys, keys, String::compareToIgnoreCase);
          for (String key : keys)
          {
            // The label text comes from this class's lexicon under alarmData.<key>, and falls back
            // to a friendly form of the key.
            BLabel facetLabel = new BLabel(lex.get("alarmData." + key, TextUtil.toFriendly(key)), BHalign.left);
            facetLabel.setFont(Theme.label().getBoldText());
            dataPane.add(null, facetLabel, null);
            if (key.equals("notes"))
            {
              // The notes row shows a button instead of the notes text. Any exception from
              // notesCmd is logged and shown in an error dialog instead of raised out of the grid.
              Command cmd = new Command(this, "", BImage.make(BIcon.std("doubleArrowRight.png")), (BAccelerator)null, "")
              {
                public CommandArtifact doInvoke()
                {
                  try
                  {
                    notesCmd.doInvoke();
                  }
                  catch(Exception e)
                  {
                    logger.log(Level.WARNING, "Unable to open notes", e);
                    BDialog.error(BAlarmDetailsDialog.this, "Unable to open notes: " + e);
                  }
                  return null;
                }
              };
              BToolBar toolBar = new BToolBar();
              toolBar.add("eb", new BButton(cmd, false, true));
              dataPane.add(null, toolBar, null);
            }
            else
            {
              String value = alarm.getFormattedAlarmDataValue(key, cx);
              // Turns literal backslash-n sequences in the formatted value into real line breaks.
              value = TextUtil.replace(value, "\\n", "\n");

              BTextEditor editor = new BTextEditor(value, false);
              // The editor's renderer uses a NULL background brush, so it does not paint over the
              // row colouring set on the grid.
              editor.setRenderer(new TextRenderer()
                {
                  public BBrush getBackground()
                  {
                    return BBrush.NULL;
                  }
                });

              dataPane.add(null, editor);
            }
          }

          alarmPane.add(null, dataPane, null);
        }
        else if (props[i].getType().is(BOrdList.TYPE))
        {
          try
          {
            BOrdList src = (BOrdList)alarm.get(props[i]);
            StringBuffer source = new StringBuffer();
            // Walks the ords from last to first. Each entry after the first is prefixed with "-> "
            // and separated by newlines. Example: three ords a, b, c render as "c\n-> b\n-> a".
            for (int k = src.size() - 1; k >= 0; --k)
            {
              if (k < src.size() - 1)
                source.append("-> ");
              source.append(SlotPath.unescape(src.get(k).encodeToString()).toString());
              if (k - 1 >= 0)
                source.append("\n");
            }
            if (props[i].getName().equals("source"))
            {
              // For the source row only, a sourceName format in the alarm data that is not the
              // default is applied against the alarm and put as the first line.
              BString sourceName = (BString)alarm.getAlarmData().get("sourceName");
              if (sourceName != null && sourceName != BString.DEFAULT)
                source.insert(0, BFormat.make(sourceName.toString(cx)).format(alarm) + "\n");
            }
            BTextEditor textEditor = new BTextEditor(source.toString(), false);

            textEditor.setRenderer(new TextRenderer()
              {
                public BBrush getBackground()
                {
                  return BBrush.NULL;
                }
              });
            alarmPane.add(null, textEditor, null);
          }
          catch (Exception e)
          {
            // Any failure while building the ord text shows "unknown" in place of the value.
            alarmPane.add(null, new BLabel("unknown"), null);
          }
        }
        else if (props[i].getType().is(BAbsTime.TYPE))
        {
          BAbsTime ts = (BAbsTime)alarm.get(props[i]);
          String value = "";
          // In source mode the time is formatted with the alarm data facets combined with
          // showSeconds. Otherwise it uses showSeconds and the local time zone.
          if (timeZoneDisplay == BTimeZoneDisplay.source)
          {
            value = ts.toString(BFacets.make(alarm.getAlarmData(), TIME_FACETS));
          }
          else
          {
            value = ts.toString(BFacets.make(TIME_FACETS, "TimeZone", BTimeZone.getLocal()));
          }
          BTextEditor editor = new BTextEditor(value, false);
          editor.setRenderer(new TextRenderer()
            {
              public BBrush getBackground()
              {
                return BBrush.NULL;
              }
            });
          alarmPane.add(null, editor);
        }
        else
        {
          // Other properties show their unescaped string form, with literal backslash-n turned
          // into line breaks.
          String value = SlotPath.unescape(alarm.get(props[i].getName()).toString());
          value = TextUtil.replace(value, "\\n", "\n");
          if (props[i].getName().equals("alarmClass"))
          {
            // The alarm class row shows the service's display name for the class, not its raw
            // name, so this path needs alarmService to be set.
            value = alarmService.getAlarmClassDisplayName(BString.make(alarm.get(props[i].getName()).toString()), cx).toString();
          }
          BTextEditor editor = new BTextEditor(value, false);
          editor.setRenderer(new TextRenderer()
            {
              public BBrush getBackground()
              {
                return BBrush.NULL;
              }
            });
          alarmPane.add(null, editor);
        }
      }
    }

    // The hyperlink comes from the hyperlinkOrd entry in the alarm data. With a console, an empty
    // one falls back to the URL of the alarm class definition in the console options.
    BString str = (BString)alarm.getAlarmData().get("hyperlinkOrd");
    BOrd hyperlink = BOrd.NULL;
    if (str != null)
      hyperlink = BOrd.make(str.toString());
    if (hyperlink == null || hyperlink.isNull() && console != null)
    {
      BAlarmClassMapping mapping = console.options.getAlarmClassMapping();
      BAlarmClassDef acDef = mapping.getAlarmClassDefFor(alarm.getAlarmClass());
      if (acDef != null)
        hyperlink = acDef.getAlarmUrl();
    }

    // The hyperlink command stays enabled only when a non-null ord was found for the current
    // record.
    if (hyperlink != null && !hyperlink.isNull())
      hyperlinkCmd.setEnabled(true);
    else
      hyperlinkCmd.setEnabled(false);
  }

  /**
   * Turns off the commands that act on the record once its alarm is cleared. Navigation and close
   * stay as they are.
   */
  protected void alarmCleared()
  {
    notesCmd.setEnabled(false);
    ackCmd.setEnabled(false);
    hyperlinkCmd.setEnabled(false);
  }
  
  private class AckCommand
    extends Command
  {
    public AckCommand(BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.acknowledge");
    }

    /**
     * Acknowledges through the console and then disables both navigation commands. This command
     * only runs from the ack button, which is added only when a console exists.
     */
    public CommandArtifact doInvoke()
    {
      console.acknowledgeAlarms(new BAlarmRecord[] { alarm });
      prevCmd.setEnabled(false);
      nextCmd.setEnabled(false);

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

    /**
     * With a console, notes are shown through the console dialog. Without one, a database
     * connection is required: if it is missing, the failure is logged and an AlarmException is
     * thrown to the caller.
     */
    public CommandArtifact doInvoke()
    {
      if (console != null)
        console.showNotes(alarmPane, new BAlarmRecord[] { alarm });
      else
      {
        if (connection == null)
        {
          AlarmException exception = new AlarmException("Unable to find alarmConnection");
          logger.log(Level.WARNING, "Unable to find alarmDBChannel", exception);
          throw exception;
        }
        showAndAddNotes();
      }
      return null;
    }

    /**
     * Reads the current notes facet, using an empty string if the read fails. It opens a
     * BNotesDialog and, if the user entered new text, writes the combined notes back to the record
     * and the database.
     */
    private void showAndAddNotes()
    {
      String notes = "";
      try
      {
        notes = ((BString)alarm.getAlarmData().getFacet("notes")).getString();
      }
      catch(Exception e)
      {
        logger.log(Level.WARNING, "Exception occurred while fetching the notes ", e);
      }
      BNotesDialog dlg = new BNotesDialog(null, notes, username, true);
      dlg.setBoundsCenteredOnOwner();
      dlg.open();

      String newText = dlg.getNewNotes();
      if (newText != null)
      {
        // New text goes in front of the existing notes. Example: existing "B" and new "A" give "A"
        // + "B".
        notes = newText + notes;

        BFacets alarmData = alarm.getAlarmData();
        HashMap<String, BIDataValue> map = new HashMap<String, BIDataValue>();
        String[] keys = alarmData.list();

        // Copies every alarm data entry except notes, so that the single notes entry put below
        // replaces the old one.
        for (String key : keys)
        {
          if (!key.equals("notes"))
          {
            BIDataValue value = (BIDataValue)alarmData.get(key);
            map.put(key, value);
          }
        }

        map.put("notes", BString.make(notes));

        BFacets f = BFacets.make(map);
        // The record in memory is updated before the database write. If connection.update fails,
        // the previous alarm data is restored and an error is shown.
        alarm.setAlarmData(f);

        try
        {
          connection.update(alarm);
        }
        catch(Exception e)
        {
          alarm.setAlarmData(alarmData);
          logger.log(Level.WARNING, "Exception while updating the notes for an alarm", e);
          BDialog.error(BAlarmDetailsDialog.this, "Unable to save notes: " + e);
        }
      }
    }
  }

  private class HyperlinkCommand
    extends Command
  {
    public HyperlinkCommand(BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.hyperlink");
    }

    /**
     * Delegates to the console. The url button that reaches this command is added only when a
     * console exists.
     */
    public CommandArtifact doInvoke()
    {
      console.hyperlink(alarm);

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

    /**
     * Closes the dialog, as the windowClosing handler does.
     */
    public CommandArtifact doInvoke()
    {
      close();
      return null;
    }
  }
  
  private class PrevCommand
    extends Command
  {
    Context cx;
    public PrevCommand(BWidget owner, Context cx)
    {
      super(owner, UiLexicon.bajaui(), "commands.back");
      this.cx = cx;
    }
    
    public String getLabel()
    { 
      return "Next"; 
    }

    /**
     * Moves to the record one index later for the same source and rebuilds the pane. Example: with
     * size 3 and the current record at 1, the alarm becomes index 2, Previous is enabled and Next
     * is disabled. At the last index only the enable states are refreshed.
     */
    public CommandArtifact doInvoke()
    {
      BOrdList src = alarm.getSource();
      int size = tm.getAlarmCount(src);
      for (int i = 0; i < size; i++)
      {
        if (tm.getRecord(src, i).getUuid().equals(alarm.getUuid()))
        {
          if (i + 1 < size)
          {
            alarm = tm.getRecord(src, i + 1);
            createAlarmPane(cx);
            alarmPane.relayout();
            ++i;
          }
          prevCmd.setEnabled(i != 0);
          nextCmd.setEnabled(i + 1 < size);
          return null;
        }
      }
      prevCmd.setEnabled(false);
      nextCmd.setEnabled(false);

      return null;
    }
  }
  
  private class NextCommand
    extends Command
  {
    Context cx;

    public NextCommand(BWidget owner, Context cx)
    {
      super(owner, UiLexicon.bajaui(), "commands.forward");
      this.cx = cx;
    }
    
    public String getLabel()
    { 
      return "Previous"; 
    }

    /**
     * Moves to the record one index earlier and rebuilds the pane. At index 0 nothing changes
     * except the enable states. If the current record is no longer in the model, both commands are
     * disabled.
     */
    public CommandArtifact doInvoke()
    {
      BOrdList src = alarm.getSource();
      int size = tm.getAlarmCount(src);
      for (int i = 0; i < size; i++)
      {
        if (tm.getRecord(src, i).getUuid().equals(alarm.getUuid()))
        {
          if (i > 0)
          {
            alarm = tm.getRecord(src, i - 1);
            createAlarmPane(cx);
            alarmPane.relayout();
            --i;
          }
          prevCmd.setEnabled(i != 0);
          nextCmd.setEnabled(i + 1 < size);
          return null;
        }
      }
      prevCmd.setEnabled(false);
      nextCmd.setEnabled(false);

      return null;
    }
  }

  private class ShowVideoCommand extends Command
  {
    public ShowVideoCommand(BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.showVideo");
    }
    
    /**
     * Looks up AlarmConsoleExt in the videoDriver module by name and calls doShowVideo(console,
     * alarm) through reflection. Each lookup or invocation failure is rethrown as the localized
     * VideoDriverModuleNotFound error.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        Class videoAlmConsoleExt =  Sys.loadClass("videoDriver", "com.tridium.videoDriver.ui.alarm.AlarmConsoleExt");
        if (videoAlmConsoleExt == null)
        {
          throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound");
        }

        Method doShowVideoMethod = videoAlmConsoleExt.getMethod("doShowVideo", new Class[]{ BAlarmConsole.class, BAlarmRecord.class });
        if (doShowVideoMethod != null)
        {
          // ================================| object|     parameters for 'doShowVideo' method
          doShowVideoMethod.invoke(videoAlmConsoleExt, new Object[] {console,      alarm});
        }
        else
        {
          System.out.println("The 'doShowVideo' method was not found on class AlarmConsoleExt in videoDriver.jar. Please have my program fixed");
        }
      }
      catch(ClassNotFoundException cnfe)
      {
        throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound", cnfe);
      }
      catch(NoSuchMethodException nsme)
      {
        throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound", nsme);
      }
      catch(InvocationTargetException ite)
      {
        throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound", ite);
      }
      catch(IllegalAccessException iae)
      {
        throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound", iae);
      }

      return null;
    }
  }

  /**
   * Returns the keys unchanged if notes is already present. Otherwise it returns a copy one
   * element longer with notes at the end, so that the alarm data grid always has a notes row.
   * Example: [a, b] becomes [a, b, notes].
   */
  private String[] addNotePropertyIfNotPresent(String[] keys)
  {
    boolean isNotesPresent = false;
    for (int k = 0; k < keys.length; k++)
    {
      if ("notes".equals(keys[k]))
      {
        isNotesPresent = true;
        break;
      }
    }
    if (!isNotesPresent)
    {
      String temp[] = new String[keys.length + 1];
      int k = 0;
      for (k = 0; k < keys.length; k++)
      {
        temp[k] = keys[k];
      }
      temp[k] = "notes";
      keys = temp;
    }
    return keys;
  }


  /**
   * Two-column grid of property names and values. It is created once and refilled by
   * createAlarmPane.
   */
  BGridPane alarmPane = new BGridPane(2);
  /**
   * Record currently shown. The navigation commands replace it, and every other command reads it
   * when it is invoked.
   */
  protected BAlarmRecord alarm;
  BTimeZoneDisplay timeZoneDisplay;
  String username;
  AlarmDbConnection connection;
  /**
   * Source of the records grouped by source ord. It is used for the navigation position and for
   * the moves between records.
   */
  ConsoleTableModel tm;
  Logger logger = Logger.getLogger("alarm");

  // Commands
  Command ackCmd;
  Command closeCmd;
  Command hyperlinkCmd;
  Command notesCmd;
  Command showVideoCmd;
  Command nextCmd;
  Command prevCmd;

  /**
   * Formatting facets that make displayed timestamps include seconds.
   */
  public static final BFacets TIME_FACETS = BFacets.make("showSeconds", true);

  /**
   * Lexicon used to look up display labels for alarm data keys.
   */
  public static final UiLexicon lex = UiLexicon.makeUiLexicon(BAlarmDetailsDialog.class);
  
}
