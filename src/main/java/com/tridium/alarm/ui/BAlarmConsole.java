/*
 * Workbench view that lists a console recipient's open alarms in a table whose rows each group one
 * source's records. It keeps that table current and lets the operator acknowledge, annotate,
 * force-clear, filter, hyperlink to and sound alarms. doLoadValue takes the recipient and restores
 * state from the BAlarmConsoleOptions, then starts load(), which fills the SourceTableModel from a
 * BQL query built from the channel's base query, the filter set and the time range. Incoming
 * records reach doProcessAlarm through the processAlarm action and are added, refreshed or removed
 * under the same filters and range; acknowledgements and edits go back out through the alarm UI
 * channel. The Controller refreshes command states on each selection change, the cell renderer
 * draws icons and priority-graded backgrounds, and one static audio player serves every console.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BAlarmConsoleChannel;
import com.tridium.alarm.BAlarmFilterSet;
import com.tridium.alarm.BConsoleRecipient;
import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.ui.BOptionDialog;
import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.bql.filter.BFilterSetEditor;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;
import com.tridium.workbench.fieldeditors.gx.BColorFE;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.bql.BIBqlFilter;
import javax.baja.collection.BITable;
import javax.baja.data.BIDataValue;
import javax.baja.file.BAbstractFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.IRectGeom;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BUuid;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BIExportableTableView;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BAlarmConsole displays the open BAlarmRecords of its console recipient and
 * presents a filtered view of those alarms in the alarm console.
 */
public class BAlarmConsole
  extends BWbComponentView
  implements IAudioPlayer.MediaPlayerListener, BIExportableTableView, BIAlarmServiceView
{

////////////////////////////////////////////////////////////////
// Property - title
////////////////////////////////////////////////////////////////

  /**
   This property defines the console's title string.
   */
  public String getTitle() { return getString(title); }
  public void setTitle(String v) { setString(title, v, null); }
  /**
   * The default title is the lexicon's "alarm.openAlarmSources" text; a change at runtime is
   * pushed to the title pane by changed().
   */
  public static final Property title = newProperty(0, UiLexicon.makeUiLexicon(BAlarmConsole.class).getText("alarm.openAlarmSources"), null);


  ////////////////////////////////////////////////////////////////
// Property - showTitle
////////////////////////////////////////////////////////////////

  /**
   The console's title is no longer displayed if this property is false.
  */
  public boolean getShowTitle() { return getBoolean(showTitle); }
  public void setShowTitle(boolean v) { setBoolean(showTitle, v, null); }
  /**
   * Defaults to true; changed() forwards each new value to alarmTitlePane.setTitleVisible.
   */
  public static final Property showTitle = newProperty(0, BBoolean.TRUE, null);

////////////////////////////////////////////////////////////////
// Action - processAlarm
////////////////////////////////////////////////////////////////

  /**
   The alarm action handles processing of remote and local alarms.
   */
  public void processAlarm(BAlarmRecord alarm) { invoke(processAlarm, alarm, null); }
  /**
   * invoke goes through the action slot, which the framework dispatches to doProcessAlarm; the
   * empty record is only the argument's default value.
   */
  public static final Action processAlarm = newAction(0, new BAlarmRecord(), null);

////////////////////////////////////////////////////////////////
// Action - timeRangeModified
////////////////////////////////////////////////////////////////

  /**
   This action is called when the DynamicTimeRange editor has been modified
   and reloads the console with the new time range.
  */
  public void timeRangeModified() { invoke(timeRangeModified, null, null); }
  /**
   * doLoadValue links the time range editor's setModified to this action, so every range edit ends
   * in doTimeRangeModified and a reload.
   */
  public static final Action timeRangeModified = newAction(0, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmConsole.class);

  // Construction

  public BAlarmConsole()
  {
    // Construction order matters: options are read before any toggle takes its selected state from
    // them, the stored data columns are added to columns before the source model is built from
    // them, and makeToolBar assigns filterBtn before doLoadValue can restyle it.
    super();

    sourceTable = new BTable();
    // The same Controller type is given to the per-source table in viewAll, so command enabling
    // works the same way in both tables.
    sourceTable.setController(getController());
    sourceTable.setCellRenderer(new AlarmTableCellRenderer());

    options = getDefaultOptions();

    BGridPane instructionsPane = new BGridPane(1);
    instructionsPane.setStretchRow(0);
    instructionsPane.setStretchColumn(0);
    instructionsPane.setHalign(BHalign.fill);
    instructionsPane.setColumnAlign(BHalign.fill);
    instructionsPane.setValign(BValign.fill);
    instructionsPane.setRowAlign(BValign.fill);
    instructions = new BList();
    // The instructions list is filled by Controller.enableCommands when exactly one row is
    // selected, and is cleared otherwise.
    instructionsPane.add(null, new BTitlePane(lexicon.getText("alarm.instructions"), instructions));

    timeRangeEd = new BDynamicTimeRangeFE();

    // Acknowledge uses the deep selection: for each selected row, every record grouped under that
    // source is acknowledged, not only the record the row shows.
    ackCommand =
      new Command(this, lexicon.module, "commands.acknowledge")
      {
        public CommandArtifact doInvoke()
        {
          acknowledgeAlarms(getSelectedAlarmsDeep(sourceTable));
          return null;
        }
      };
    ackCommand.setEnabled(false);

    // Unlike ackCommand, this acknowledges only the one record each selected row shows, through
    // getSelectedAlarms.
    ackRecentCommand = new Command(this, lexicon.module, "commands.acknowledgeRecent")
    {
      public CommandArtifact doInvoke()
      {
        acknowledgeAlarms(getSelectedAlarms(sourceTable));
        return null;
      }
    };
    ackRecentCommand.setEnabled(false);

    silenceCommand =
      new Command(this, lexicon.module, "commands.silence")
      {
        public CommandArtifact doInvoke()
        {
          alarmSilenceSelected();
          return null;
        }
      };
    silenceCommand.setEnabled(false);

    urlCommand =
      new Command(this, lexicon.module, "commands.hyperlink")
      {
        public CommandArtifact doInvoke()
        {
          // A row of -1 means nothing is selected, and the command then does nothing.
          int row = sourceTable.getSelection().getRow();
          if (row != -1)
          {
            hyperlink(sourceModel.getRecord(row));
          }

          return null;
        }
      };
    urlCommand.setEnabled(false);

    notesCommand =
      new Command(this, lexicon.module, "commands.notes")
      {
        public CommandArtifact doInvoke()
        {
          // Notes act on every record grouped under each selected row, so one edit can annotate a
          // whole source's alarms.
          BAlarmRecord[] records = getSelectedAlarmsDeep(sourceTable);
          showNotes(BAlarmConsole.this, records);
          return null;
        }
      };
    notesCommand.setEnabled(false);

    detailsCommand =
      new Command(this, lexicon.module, "commands.details")
      {
        public CommandArtifact doInvoke()
        {
          // The dialog is kept in detailsDlg, so removeAlarm can tell it when its alarm clears and
          // hyperlink can close it.
          showDetailsDialog(sourceTable, sourceTable.getSelection().getRow());
          return null;
        }
      };
    detailsCommand.setEnabled(false);

    filterCmd =
      new Command(this, lexicon.module, "commands.filter")
      {
        public CommandArtifact doInvoke()
        {
          configFilters();
          return null;
        }
      };

    showVideoCmd = new Command(this, lexicon.module, "commands.showVideo")
    {
      public CommandArtifact doInvoke()
      {
        try
        {
          // The extension class is loaded by name from the videoDriver module only when the
          // command runs, so the console works without that module; the button exists only when
          // isVideoDriverAvailable is true and is enabled only for an alarm with a cameraOrd.
          Class videoAlmConsoleExt = Sys.loadClass("videoDriver", "com.tridium.videoDriver.ui.alarm.AlarmConsoleExt");

          if (videoAlmConsoleExt == null)
          {
            throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound");
          }

          // Find the VideoDriver's AlmConsoleExt method 'doShowVideo'
          Method doShowVideoMethod = videoAlmConsoleExt.getMethod("doShowVideo", new Class[]{BAlarmConsole.class, BAlarmRecord.class});

          if (doShowVideoMethod != null)
          {
            // Get the selected alarm
            int selectedRow = sourceTable.getSelection().getRow();
            // The record is read from the root console model behind the DynamicTableModel, at the
            // selected row index.
            ConsoleTableModel model = (ConsoleTableModel)((DynamicTableModel)sourceTable.getModel()).getRootModel();
            BAlarmRecord selectedRecord = model.getRecord(selectedRow);

            // Call Video Driver's code to show video
            doShowVideoMethod.invoke(videoAlmConsoleExt, new Object[]{BAlarmConsole.this, selectedRecord});
          }
          else
          {
            System.out.println("The 'doShowVideo' method was not found on class AlarmConsoleExt in videoDriver.jar. Please have my program fixed");
          }
        }
        catch (ClassNotFoundException|NoSuchMethodException|IllegalAccessException|InvocationTargetException cnfe)
        {
          // Every reflective failure is rethrown as the same localized "VideoDriverModuleNotFound"
          // error, with the original exception attached as its cause.
          throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound", cnfe);
        }
        return null;
      }
    };
    showVideoCmd.setEnabled(false);

    soundOnCommand = new ToggleCommand(this, lexicon.module, "commands.soundOn")
    {
      public CommandArtifact doInvoke()
      {
        // The new state is written to the options and saved at once, so it survives the view
        // closing.
        options.setSoundsEnabled(isSelected());
        options.save();
        return null;
      }
    };
    soundOnCommand.setSelected(options.getSoundsEnabled());

    continuousAlarmCommand = new ToggleCommand(this, lexicon.module, "commands.continuousAlarm")
    {
      public CommandArtifact doInvoke()
      {
        options.setContinuousAlarm(isSelected());
        options.save();
        return null;
      }
    };
    continuousAlarmCommand.setSelected(options.getContinuousAlarm());
    // Continuous alarm can only be chosen while sounds start enabled.
    continuousAlarmCommand.setEnabled(soundOnCommand.isSelected());

    alarmClassMappingCommand = new Command(this, lexicon.module, "commands.alarmClassMapping")
    {
      public CommandArtifact doInvoke()
      {

        BAlarmClassMapping acMap = options.getAlarmClassMapping();
        BAlarmClassMappingFE fe = new BAlarmClassMappingFE();
        // The field editor is mounted as a temporary child named "temp" for the dialog's lifetime
        // and removed afterwards, whether or not saving succeeded.
        BAlarmConsole.this.add("temp", fe);

        fe.loadValue(acMap);
                  

        BOptionDialog dialog =
          new BOptionDialog(BAlarmConsole.this, "AlarmClassMapper", fe.createPopup(), 3, null, null);
        dialog.setBoundsCenteredOnOwner();
        IRectGeom cur = dialog.getScreenBounds();
        // Keeps the top-left corner found by centering on the owner and only sets the size to 500
        // by 400.
        dialog.setScreenBounds(cur.x(), cur.y(), 500, 400);
        dialog.open();
        int retVal = dialog.getResult();

        // Only result 1 saves the edited mapping; any other result leaves the options unchanged.
        if (retVal == 1)
        {
          try
          {
            acMap = (BAlarmClassMapping)fe.doSaveValue(acMap, null);
            options.setAlarmClassMapping(acMap);
          }
          catch (Exception e)
          {
            // A failed save is printed, and the mapping already in the options stays in use.
            e.printStackTrace();
          }
        }
        BAlarmConsole.this.remove(fe);


        return null;
      }
    };

    priorityColorsCommand = new Command(this, lexicon.module, "commands.priorityColors")
    {
      public CommandArtifact doInvoke()
      {
        BColor lowColor = options.getLowPriorityColor();
        BColor midColor = options.getMidPriorityColor();
        BColor highColor = options.getHighPriorityColor();

        BColorFE lowFE = new BColorFE();
        lowFE.loadValue(lowColor);
        BColorFE midFE = new BColorFE();
        midFE.loadValue(midColor);
        BColorFE highFE = new BColorFE();
        highFE.loadValue(highColor);
        BGridPane pane = new BGridPane(2);
        pane.add("l1", new BLabel("Low Priority Color"));
        pane.add("f1", lowFE);
        pane.add("l2", new BLabel("Mid Priority Color"));
        pane.add("f2", midFE);
        pane.add("l3", new BLabel("High Priority Color"));
        pane.add("f3", highFE);

        int retVal = BDialog.open(BAlarmConsole.this, lexicon.getText("commands.priorityColors.label"), pane, BDialog.OK_CANCEL, null);

        if (retVal == BDialog.OK)
        {
          try
          {
            // The setters run only after all three editors save, so a failure in any of them
            // leaves all three option colors as they were.
            lowColor = (BColor)lowFE.saveValue(lowColor, null);
            midColor = (BColor)midFE.saveValue(midColor, null);
            highColor = (BColor)highFE.saveValue(highColor, null);

            options.setLowPriorityColor(lowColor);
            options.setMidPriorityColor(midColor);
            options.setHighPriorityColor(highColor);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          ((AlarmTableCellRenderer)sourceTable.getCellRenderer()).resetPriorityColors();
          repaint();
        }
        return null;
      }
    };

    addColumnCommand = new Command(this, lexicon.module, "commands.addColumn")
    {
      public CommandArtifact doInvoke()
      {
        BGridPane pane = new BGridPane(2);
        pane.add("lbl", new BLabel("AlarmData."));
        final BTextDropDown dataFacet = new BTextDropDown();

        // Add all of the strings from BAlarmRecord
        Class objClass = BAlarmRecord.class;
        // Suggested names come from BAlarmRecord's declared fields read with a null receiver; only
        // String values are kept, and fields that can't be accessed are skipped.
        Field[] alarmFields = objClass.getDeclaredFields();

        Array<String> facetValues = new Array<String>(String.class);

        for (Field alarmField : alarmFields)
        {
          try
          {
            if (alarmField.get(null) instanceof String)
            {
              facetValues.add((String)alarmField.get(null));
            }
          }
          catch (IllegalAccessException e)
          {
            // Continue - not a problem
          }
        }

        // Sort the values case-insensitively
        String[] facetValuesStr = (String[])facetValues.trim();

        SortUtil.sort(facetValuesStr, facetValuesStr, new Comparator<Object>()
        {
          public int compare(Object arg0, Object arg1)
          {
            return arg0.toString().toLowerCase().compareTo(arg1.toString().toLowerCase());
          }
        });

        // Now add them in the dialog
        for (String aFacetValuesStr : facetValuesStr)
        {
          dataFacet.getList().addItem(aFacetValuesStr);
        }

        pane.add("dataFacet", dataFacet);

        int retVal = BDialog.open(BAlarmConsole.this, lexicon.getText("commands.addColumn.label"), pane, BDialog.OK_CANCEL, null);

        if (retVal == BDialog.OK)
        {
          try
          {
            // The drop-down is editable, so the name may be any text, not only a suggested one.
            String value = dataFacet.getText();
            // Stored first, so a name already stored throws before the column is added.
            options.getAlarmDataCols().add(SlotPath.escape(value), BString.make(value));
            options.save();
            // The new data column is appended, so it becomes the last root column, at index
            // getColumnCount() - 1.
            columns.addDataColumn(null, value);

            // Pass 0 updates the console table; pass 1 updates the per-source table, but only
            // while viewAll has it open, since alarmTable is non-null only then.
            for (int i=0; i<2; i++)
            {
              DynamicTableModel model;
              if (i == 0)
              {
                model = (DynamicTableModel)sourceTable.getModel();
              }
              else
              {
                if (alarmTable == null)
                  break;
                model = (DynamicTableModel)alarmTable.getModel();
              }
              // Marking the new column showable and shown makes it visible at once in each table.
              model.setColumnShowable(columns.getColumnCount() - 1, true);
              model.setShowColumn(columns.getColumnCount() - 1, true);

              model.updateTable();
            }
          }
          catch (Exception e)
          {
            // Any failure, including a name that is already stored, is reported in an error
            // dialog.
            BDialog.error(BAlarmConsole.this, "Cannot Save", e.getMessage(), e);
          }
        }

        return null;
      }
    };

    removeColumnCommand = new Command(this, lexicon.module, "commands.removeColumn")
    {
      public CommandArtifact doInvoke()
      {
        BGridPane pane = new BGridPane(2);
        pane.add("lbl", new BLabel("AlarmData."));

        // The removable columns are the ones stored in the alarm data columns option
        BString[] addCols = (BString[])options.getAlarmDataCols().getChildren(BString.class);

        BListDropDown tf = new BListDropDown();

        for (BString addCol : addCols)
        {
          tf.getList().addItem(addCol.toString());
        }

        pane.add("tf", tf);

        int retVal = BDialog.open(BAlarmConsole.this, lexicon.getText("commands.removeColumn.label"), pane, BDialog.OK_CANCEL, null);

        if (retVal == BDialog.OK)
        {
          String removeKey = tf.getSelectedItem().toString();

          // Where does this one live in the root table model?
          int rootIndex = columns.dataColumnIndex(removeKey);

          if (rootIndex == -1)
          {
            return null;
          }

          for (int t = 0; t < 2; t++)
          {
            DynamicTableModel model;
            if (t == 0)
            {
              model = (DynamicTableModel)sourceTable.getModel();
            }
            else
            {
              if (alarmTable == null)
                break;
              model = (DynamicTableModel)alarmTable.getModel();
            }

            // The show flags after the removed column move left by one, so they stay with their
            // columns once it is gone; for example, six flags t,t,f,t,t,t with rootIndex 4 become
            // t,t,f,t,t,f.
            boolean[] showing = new boolean[columns.getColumnCount()];
            for (int i = 0; i < showing.length; ++i)
            {
              showing[i] = model.showColumn(i);
            }
            for (int i = rootIndex; i < showing.length - 1; ++i)
            {
              showing[i] = showing[i + 1];
            }

            // After the column is removed the last slot has no column, so its flag is cleared.
            showing[showing.length - 1] = false;

            for (int i = 0; i < showing.length; ++i)
              model.setShowColumn(i, showing[i]);
          }

          // The column list, the stored option and the saved options change only after both
          // tables' flags have been shifted, because the shift reads the old column count.
          columns.removeDataColumn(removeKey);
          options.getAlarmDataCols().remove(SlotPath.escape(removeKey));
          options.save();
          sourceModel.updateTable();
        }

        return null;
      }
    };

    forceClear = new Command(this, lexicon.module, "commands.forceClear")
    {
      public CommandArtifact doInvoke()
      {
        // Force clear acts on every record grouped under each selected row.
        BAlarmRecord[] records = getSelectedAlarmsDeep(sourceTable);

        for (int i = 0; i < records.length; i++)
        {
          // A copy is changed and sent, so the record held by the table isn't modified before it
          // is removed.
          BAlarmRecord rec = (BAlarmRecord)records[i].newCopy();

          rec.setSourceState(BSourceState.normal);
          rec.setAckState(BAckState.acked);
          // The "forceCleared" facet records the session user name given by getUsername.
          rec.addAlarmFacet("forceCleared", BString.make(getUsername(rec)));
          // Ack and normal times are set to now only when the record has none; an existing time is
          // kept.
          if (rec.getAckTime().equals(BAbsTime.NULL))
          {
            rec.setAckTime(BAbsTime.now());
          }
          if (rec.getNormalTime().equals(BAbsTime.NULL))
          {
            rec.setNormalTime(BAbsTime.now());
          }
          try
          {
            // The update goes to the channel first, then the alarm service audits it if one
            // resolves, and then the row is removed. An exception on one record is printed, that
            // record stays in the table, and the loop goes on with the next.
            sendUpdatedAlarm(rec);
            BAlarmService service = getAlarmService();
            if (service != null)
            {
              service.auditForceClear(rec);
            }
            removeAlarm(rec);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }

        return null;
      }
    };

    forceClear.setEnabled(false);

    // init this model
    columns = getConsoleColumns();

    // Data columns stored in the options are appended after the built-in columns, in their stored
    // order.
    BString[] dataCols = (BString[])options.getAlarmDataCols().getChildren(BString.class);

    for (BString dataCol : dataCols)
    {
      columns.addDataColumn(null, dataCol.toString());
    }

    sourceModel = makeSourceTableModel(columns, recipient, null);
    sourceModel.setInitialSort(options.getSortColumn(), options.getSortAscending());

    // Showing columns will be a comma separated list, they will be translated into
    // an integer array of showColumns and passed to the DynamicTableModel
    String str = options.getDisplayColumns();
    // For example, "0,1,3," as written by stopped() gives the tokens 0, 1 and 3, so cols becomes
    // {0, 1, 3}; StringTokenizer skips the empty text after the trailing comma.
    StringTokenizer tok = new StringTokenizer(str, ",");
    Array<Integer> arr = new Array<Integer>(Integer.class);
    while(tok.hasMoreTokens())
    {
      String st = tok.nextToken();
      arr.add(new Integer(st));
    }

    int[] cols = new int[arr.size()];

    for (int i = 0; i < arr.size(); i++)
    {
      cols[i] = (Integer)arr.get(i);
    }

    // The DynamicTableModel shows only the root columns named in cols; the rest of the class
    // reaches the underlying console model through getRootModel.
    sourceTable.setModel(new DynamicTableModel(sourceModel, cols));

    BEdgePane listPane = new BEdgePane();

    listPane.setTop(timeRangeEd);
    // makeToolBar also assigns filterBtn, which doLoadValue and configFilters later restyle.
    listPane.setBottom(new BBorderPane(toolBar = makeToolBar()));
    listPane.setCenter(alarmTitlePane = BAlarmTitlePane.makePane(getTitle(), sourceTable));
    BTitlePane listTitlePane = new BTitlePane(getTypeDisplayName(ctx), listPane);

    // When instructions are hidden, contentPane stays null and stopped() skips saving the divider
    // position.
    if (options.getViewInstructions())
    {
      double divPos = options.getInstructionsDividerPosition();
      contentPane = new BSplitPane(BOrientation.vertical, divPos);
      contentPane.setWidget1(listTitlePane);
      contentPane.setWidget2(instructionsPane);
      setContent(contentPane);
    }
    else
    {
      setContent(listTitlePane);
    }
  }

  /**
   * Export uses the console table as displayed through its DynamicTableModel.
   */
  public BTable getExportTable() { return sourceTable; }

  public BToolBar getViewToolBar()
  {
    BToolBar tb = new BToolBar();
    tb.addButton("filter", filterCmd);

    return tb;
  }

  /**
   * alarmTitlePane is null until the constructor has built the list pane, which is why both
   * branches check it.
   */
  public void changed(Property property, Context context)
  {
    if (property.equals(title) && alarmTitlePane != null)
    {
      alarmTitlePane.setTitle(getTitle());
    }
    if (property.equals(showTitle) && alarmTitlePane != null)
    {
      alarmTitlePane.setTitleVisible(getShowTitle());
    }
  }

  /**
   * Teardown unregisters from the channel if one can still be had, stops the shared static player
   * and removes this listener, then saves the divider, visible columns and sort order to the
   * options.
   */
  public void stopped() throws Exception
  {
    super.stopped();

    // channel() returns null when the recipient's space, session or connection is missing; nothing
    // is unregistered then.
    if (channel() != null)
    {
      channel().unregister(recipient);
      channel().unregister(this);
    }
    if (soundPlayer != null)
    {
      soundPlayer.stop();
      soundPlayer.removeListener(this);
    }

    if (contentPane != null)
    {
      options.setInstructionsDividerPosition(contentPane.getDividerPosition());
    }

    // Get the column data and save it to the options
    DynamicTableModel dtm = (DynamicTableModel)sourceTable.getModel();

    // Visible root columns are written as a comma list with a trailing comma; for example, columns
    // 0, 1 and 3 shown gives "0,1,3,", which the constructor parses back.
    StringBuffer colStr = new StringBuffer();

    for (int i = 0; i < dtm.getRootColumnCount(); i++)
    {
      if (dtm.showColumn(i))
      {
        colStr.append(i + ",");
      }
    }

    // With no root columns, the previously stored list is kept.
    if (dtm.getRootColumnCount() > 0)
    {
      options.setDisplayColumns(colStr.toString());
    }

    // Last sort column and direction
    options.setSortColumn(sourceModel.getLastSortColumn());
    options.setSortAscending(sourceModel.getLastSortAscending());

    options.save();
  }

  /**
   * The constructor gets its options, columns, controller and source model through these four
   * methods, so overriding one changes what this console uses.
   */
  public BAlarmConsoleOptions getDefaultOptions()
  {
    return BAlarmConsoleOptions.getDefault();
  }

  public ConsoleColumns getConsoleColumns()
  {
    return new ConsoleColumns();
  }

  protected Controller getController()
  {
    return new Controller();
  }

  protected SourceTableModel makeSourceTableModel(ConsoleColumns columns,
                                                 BConsoleRecipient recip, Context context)
  {
    return new SourceTableModel(columns, recip, context);
  }

  /**
   * Takes the recipient whose alarms are shown. It resets the acknowledgement lists, restores time
   * zone and filter state from the options, and starts a background load only when the shell is a
   * workbench shell.
   */
  public void doLoadValue(BObject value, Context cx) throws Exception
  {
    this.recipient = (BConsoleRecipient)value;
    this.ctx = cx;
    // Both lists are made fresh for each loaded value; the local list is wrapped for synchronized
    // access.
    locallyAcknowledgedAlarms = Collections.synchronizedList(new ArrayList<BAlarmRecord>());
    remotelyAcknowledgedAlarms = new ArrayList<BAlarmRecord>();
    sourceTable.setMultipleSelection(true);

    if (soundPlayer != null)
    {
      soundPlayer.addListener(this);
    }

    // Falls back to the plain widget shell outside a workbench shell; only a BWbShell gets the
    // initial load below.
    BWidgetShell shell = getWbShell();
    if (shell == null)
    {
      shell = getShell();
    }

    sourceTimeCommand = new ToggleCommand(this, lexicon.module, "commands.sourceTimeZone");
    consoleTimeCommand = new ToggleCommand(this, lexicon.module, "commands.consoleTimeZone");

    BTimeZoneDisplay tzDisplay = options.getTimeZoneDisplay();

    // The two time zone commands form one radio group; RadioGroup.selected writes each choice back
    // to the options.
    RadioGroup radioGroup = new RadioGroup();
    radioGroup.add(sourceTimeCommand);
    radioGroup.add(consoleTimeCommand);

    // Any stored setting other than console selects source time.
    if (tzDisplay == BTimeZoneDisplay.console)
    {
      consoleTimeCommand.setSelected(true);
    }
    else
    {
      sourceTimeCommand.setSelected(true);
    }

    // The editor starts at the recipient's default range; timeRange keeps it for the live checks
    // in doProcessAlarm and updateAlarm.
    timeRangeEd.loadValue(timeRange = recipient.getDefaultTimeRange());

    BFilterSet filters = options.getAlarmFilters();
    BFilterEntry[] entries = (BFilterEntry[])filters.getChildren(BFilterEntry.class);
    boolean filtered = false;
    // A single active entry is enough to show the filter button in red with the filtered icon.
    for (int i = 0; i < entries.length; i++)
    {
      if (entries[i].getActive())
      {
        filtered = true;
        break;
      }
    }

    if (filtered)
    {
      filterBtn.setImage(BImage.make(lexicon.getText("commands.filtered.icon")));
      filterBtn.setForeground(BBrush.makeSolid(BColor.red));
    }

    // Linking the editor's setModified to the timeRangeModified action makes every range edit
    // reload the console.
    linkTo("rangeLink", timeRangeEd, BWbFieldEditor.setModified, timeRangeModified);

    if (shell instanceof BWbShell)
    {
      new LoadThread().start();
    }
  }

  /**
   * Runs load() on its own named thread, so the query and the walk through its results don't block
   * the thread that asked for them.
   */
  public class LoadThread
    extends Thread
  {
    public LoadThread()
    {
      super("AlarmConsole:LoadThread");
    }

    public void run()
    {
      load();
    }
  }

  public BGridPane makeToolBar()
  {
    // Four buttons are always present: acknowledge, hyperlink, notes and filter. Silence adds one
    // in a UI environment and show video one when the module loads, so with both the grid has six
    // columns.
    int cmdCount = 4;

    if (AWT_ENV)
    {
      ++cmdCount;
    }

    if (isVideoDriverAvailable())
    {
      ++cmdCount;
    }

    BGridPane toolBar = new BGridPane(cmdCount);
    toolBar.setColumnAlign(BHalign.fill);
    // Uniform column width gives every toolbar button the same width.
    toolBar.setUniformColumnWidth(true);
    BButton ackBtn = new BButton(ackCommand, true, true);
    toolBar.add("ack", ackBtn);
    BButton hypBtn = new BButton(urlCommand, true, true);
    toolBar.add("hyp", hypBtn);
    BButton notesBtn = new BButton(notesCommand, true, true);
    toolBar.add("notes", notesBtn);

    if (AWT_ENV)
    {
      BButton silBtn = new BButton(silenceCommand, true, true);
      toolBar.add("sil", silBtn);
    }

    // Add commands
    filterBtn = new BButton(filterCmd, true, true);
    toolBar.add("filter", filterBtn);

    if (isVideoDriverAvailable())
    {
      BButton showVideoBtn = new BButton(showVideoCmd, true, true);
      toolBar.add("showVideo", showVideoBtn);
    }

    return toolBar;
  }

  public BMenu[] getViewMenus()
  {
    // The menu is built on each call; force clear is included only when getRecipientForAlarm(null)
    // is null or grants admin write or admin invoke in ctx.
    BMenu menu = lexicon.buildMenu("menu.alarm.label");
    menu.add("acknowledge", ackCommand);
    menu.add("hyperlink", urlCommand);
    menu.add("notes", notesCommand);
    menu.add("deatils", detailsCommand);

    if (AWT_ENV)
    {
      menu.add("silence", silenceCommand);
    }

    menu.add("sep0", new BSeparator());

    if (getRecipientForAlarm(null) == null || getRecipientForAlarm(null).getPermissions(ctx).hasAdminWrite() || getRecipientForAlarm(null).getPermissions(ctx).hasAdminInvoke() )
    {
      menu.add("forceClear", forceClear);
      menu.add("sep1", new BSeparator());
    }

    menu.add("soundOn", soundOnCommand);
    menu.add("continuousAlarm", continuousAlarmCommand);
    menu.add("acMap", alarmClassMappingCommand);
    menu.add("pColors", priorityColorsCommand);


    menu.add("sep2", new BSeparator());
    menu.add("sourceTime", sourceTimeCommand);
    menu.add("consoleTime", consoleTimeCommand);
    menu.add("sep3", new BSeparator());
    menu.add("addCol", addColumnCommand);
    menu.add("removeCol", removeColumnCommand);

    return new BMenu[]{menu};
  }

  /**
   Handles an alarm from the alarm service.  Open alarms accepted by the
   filters and the time range are updated in the table; all others are removed.
   */
  public void doProcessAlarm(BAlarmRecord alarm)
  {
    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("BAlarmConsole.doProcess(): " + recipient.getName() + " got alarm: " + alarm.getTimestamp() + " : " + alarm.getSourceState());
    }

    // A record that is no longer open is removed whatever the filters say.
    if (!alarm.isOpen())
    {
      removeAlarm(alarm);
    }
    else
    {
      // Range bounds are computed from now, and a null bound is open. Both comparisons are strict,
      // so an alarm stamped exactly at a bound is removed; for example, with a start of 08:00 an
      // alarm at 08:00 is dropped and one at 08:01 is kept.
      BAbsTime currentTime = BAbsTime.now();
      BAbsTime filterStartTime = timeRange.getStartTime(currentTime);
      BAbsTime filterEndTime = timeRange.getEndTime(currentTime);

      if (options.getAlarmFilters().accept(alarm) &&
          (filterStartTime.isNull() || filterStartTime.isBefore(alarm.getTimestamp())) &&
          (filterEndTime.isNull() || timeRange.getEndTime(currentTime).isAfter(alarm.getTimestamp())))
      {
        updateAlarm(alarm, true);
      }
      else
      {
        removeAlarm(alarm);
      }
    }

    // The model's last sort is saved to the options and applied again, so a new or changed row
    // lands in sorted position.
    options.setSortColumn(sourceModel.getLastSortColumn());
    options.setSortAscending(sourceModel.getLastSortAscending());

    // After re-sorting, command states are refreshed, since the selected rows may now hold
    // different records.
    sourceModel.sortByColumn(sourceModel.getLastSortColumn(), sourceModel.getLastSortAscending());

    ((Controller)sourceTable.getController()).enableCommands();
  }

  public void doTimeRangeModified()
    throws Exception
  {
    // The edited range is stored before the reload, so the live checks in doProcessAlarm and
    // updateAlarm use the same range as the query.
    timeRange = (BDynamicTimeRange)timeRangeEd.saveValue();

    BWidgetShell shell = getWbShell();
    if (shell == null)
    {
      shell = getShell();
    }

    // In a workbench shell the reload runs on a LoadThread; otherwise load runs on the calling
    // thread.
    if (shell instanceof BWbShell)
    {
      new LoadThread().start();
    }
    else
    {
      load();
    }
  }

  /**
   Acknowledges the specified alarms.  If notes are required on
   acknowledge, the user is prompted for them and they are placed
   in front of any notes the alarm already has.  Cancelling the
   notes dialog cancels the acknowledge.
   @param records the alarms to acknowledge
   */
  public void acknowledgeAlarms(BAlarmRecord[] records)
  {
    // The lock is held through the prompt and the acknowledge, so load and getSelectedAlarms wait
    // until both are done.
    synchronized (dataMutex)
    {
      if (options.getNotesRequiredOnAck())
      {
        BTextDropDown dropDown = new BTextDropDown(false);

        BEdgePane outerPane = new BEdgePane();

        // For several records the top pane shows a placeholder text; for one record it shows that
        // record's notes, or nothing if it has none.
        String previousNotes = lexicon.getText("alarm.multipleAlarmNotes");

        if (records.length == 1)
        {
          if ((records[0].getAlarmData().get("notes") != null))
          {
            previousNotes = records[0].getAlarmData().get("notes").toString();
          }
          else
          {
            previousNotes = "";
          }
        }

        BTextEditorPane previousPane = new BTextEditorPane(previousNotes.toString(), 12, 80, false);
        outerPane.setTop(previousPane);

        BList genericMsgList = dropDown.getList();
        BVector v = options.getAlarmAckResponses();
        BString[] entries = (BString[])v.getChildren(BString.class);

        for (int i = 0; i < entries.length; i++)
        {
          // Each stored response is formatted against this console before it is listed.
          genericMsgList.addItem(BFormat.make(entries[i].toString()).format(this));
        }

        // Create a vertical pane with the drop down and the new notes
        BEdgePane pane = new BEdgePane();

        // If we have any generic notes that users can select, then add the
        // drop down to the pane
        if (genericMsgList.getItemCount() > 0)
        {
          pane.setTop(dropDown);
        }

        // Text editor (open ended) and add to the pane
        BTextEditorPane text = new BTextEditorPane("", 8, 80, true);
        pane.setCenter(text);

        outerPane.setCenter(pane);

        text.getEditor().requestFocus();
        int retVal = BDialog.open(this, lexicon.getText("commands.notes.label"), new BBorderPane(outerPane), BDialog.OK_CANCEL);

        // Cancel returns before any notes are written and before any alarm is acknowledged.
        if (retVal == BDialog.CANCEL)
        {
          return;
        }

        String newNotes = text.getText();
        // When responses are offered, the chosen response comes first, then a line break and the
        // typed text.
        if (genericMsgList.getItemCount() > 0)
        {
          newNotes = dropDown.getText() + "\n" + text.getText();
        }

        // Prepend this ack notes to any notes that may exist already
        for (BAlarmRecord record : records)
        {

          BFacets alarmData = record.getAlarmData();

          // The alarm data is rebuilt from a map holding every key except "notes" plus a new
          // "notes" entry, not edited in place.
          HashMap<String, BIDataValue> map = new HashMap<String, BIDataValue>();

          String[] keys = alarmData.list();

          for (String key1 : keys)
          {
            String key = key1;
            if (!key.equals("notes"))
            {
              BIDataValue value = (BIDataValue)alarmData.get(key);
              map.put(key, value);
            }
          }

          String oldNotes = "";

          if (alarmData.get("notes") != null)
          {
            oldNotes = alarmData.get("notes").toString();
          }

          // Put it back in the map
          StringBuffer notes = new StringBuffer();
          // Each entry starts with a header such as "## <time> - <user> ##", followed by the new
          // notes, a blank line and the older notes, so the newest entry is on top.
          notes.append("## " + BAbsTime.now() + " - " + getUsername(record) + " ##\n");
          notes.append(newNotes);
          notes.append("\n\n");
          notes.append(oldNotes);

          map.put("notes", BString.make(notes.toString()));
          BFacets f = BFacets.make(map);
          // This changes the records passed in, and ackAlarms then copies them with their new
          // notes.
          record.setAlarmData(f);
        }
      }

      // Runs whether or not notes were asked for; the selection is cleared only when more than one
      // record was acknowledged.
      ackAlarms(records);
      if (records.length > 1)
      {
        sourceTable.getSelection().deselectAll();
      }
    }
  }

  /**
   * Stops the shared player, then disables silence through the same method the player's stop
   * callback uses.
   */
  public void alarmSilenceSelected()
  {
    if (soundPlayer != null)
    {
      soundPlayer.stop();
    }
    
    mediaPlayerStopped();
  }

  /**
   * MediaPlayerListener callback, also called directly by alarmSilenceSelected.
   */
  public void mediaPlayerStopped()
  {
    silenceCommand.setEnabled(false);
  }

  public void showError(String message, Throwable t)
  {
    BDialog.error(this, "Error", message, t);
  }

  public void showNotes(BWidget owner, BAlarmRecord[] records)
  {
    // An empty selection returns before any dialog opens.
    if (records.length == 0)
    {
      return;
    }

    String notes = "";

    if (records.length == 1)
    {
      try
      {
        // Any failure reading the facet, such as a missing "notes" entry, leaves the notes empty.
        notes = ((BString)records[0].getAlarmData().getFacet("notes")).getString();
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      notes = lexicon.getText("alarm.multipleAlarmNotes");
    }

    // The dialog allows editing only when the selected rows grant operator write; the user name
    // comes from the session, through records[0].
    BNotesDialog dlg = new BNotesDialog(this, notes, getUsername(records[0]), canModifySelectedAlarms());
    dlg.setBoundsCenteredOnOwner();
    dlg.open();

    // A null result changes nothing. Otherwise the new text goes in front of each record's own
    // notes, and each record is sent on its own, so one failure doesn't stop the rest.
    String newNotes = dlg.getNewNotes();

    for (int i = 0; i < records.length; i++)
    {
      if (newNotes != null)
      {
        try
        {
          // A record without notes, or whose notes can't be read, gets just the new text.
          notes = newNotes + ((BString)records[i].getAlarmData().getFacet("notes")).getString();
        }
        catch (Exception e)
        {
          notes = newNotes;
        }

        BFacets alarmData = records[i].getAlarmData();

        HashMap<String, BIDataValue> map = new HashMap<String, BIDataValue>();

        String[] keys = alarmData.list();

        for (String key1 : keys)
        {
          String key = key1;
          if (!key.equals("notes"))
          {
            BIDataValue value = (BIDataValue)alarmData.get(key);
            map.put(key, value);
          }
        }

        map.put("notes", BString.make(notes));

        BFacets f = BFacets.make(map);
        records[i].setAlarmData(f);

        // Send the alarm with its new notes to the service
        try
        {
          sendUpdatedAlarm(records[i]);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The alarm argument isn't used; the name always comes from the current Fox session's
   * connection.
   */
  protected String getUsername(BAlarmRecord alarm)
  {
    BFoxSession session = (BFoxSession)getCurrentValueSession();
    BFoxClientConnection conn = session.getConnection();

    return conn.getFoxSession().getUsername();
  }

  protected boolean canModifySelectedAlarms()
  {
    return canModifySelectedAlarms(sourceModel.getSelection());
  }


  /**
   * Every selected record's alarm class must grant operator write in ctx; a class the service
   * can't find is checked against the default alarm class. A null or empty selection gives false.
   */
  protected boolean canModifySelectedAlarms(TableSelection sel)
  {
    if ((sel == null) || (sel.isEmpty()))
    {
      return false;
    }

    int[] selIndex = sel.getRows();
    ConsoleTableModel model = (ConsoleTableModel)((DynamicTableModel)sel.getTable().getModel()).getRootModel();
    BAlarmService service = getAlarmService();

    for (int i = 0; i < selIndex.length; i++)
    {
      BAlarmRecord record = model.getRecord(selIndex[i]);
      BAlarmClass alarmClass = service.lookupAlarmClass(record.getAlarmClass());
      if (alarmClass == null)
      {
        if (!service.getDefaultAlarmClass().getPermissions(ctx).hasOperatorWrite())
        {
          return false;
        }
      }
      else if (!alarmClass.getPermissions(ctx).hasOperatorWrite())
      {
        return false;
      }
    }
    return true;
  }

  protected void loadComplete()
  {
    exitBusy();
  }

  public void load()
  {
    // The whole rebuild holds dataMutex and the busy state; the finally block always ends the busy
    // state and refreshes the model, even when the query fails.
    synchronized (dataMutex)
    {
      enterBusy();
      try
      {
        // The channel supplies the base query; the filter predicate and the time predicate are
        // each added with " and ".
        StringBuffer ordText = new StringBuffer(channel().getInitialAlarmQuery(this, recipient).toString());

        BFilterSet filters = options.getAlarmFilters();
        StringBuffer predicate = new StringBuffer(64);
        String filterQual = filters.getPredicate();

        if ((filterQual != null) && (filterQual.length() > 0))
        {
          if (predicate.length() != 0)
          {
            predicate.append(" and ");
          }
          predicate.append(filterQual);
        }

        if (predicate.length() != 0)
        {
          ordText.append(" and ").append(predicate.toString());
        }

        BDynamicTimeRange timeRange = (BDynamicTimeRange)timeRangeEd.saveValue();
        // The default range adds no time predicate.
        if (!timeRange.equals(BDynamicTimeRange.DEFAULT))
        {
          BAbsTimeFilter timeFilter = new BAbsTimeFilter();
          timeFilter.initFromDynamicTimeRange(timeRange);

          String timeRangePredicate = timeFilter.getPredicate(BAlarmRecord.timestamp.getName());
          ordText.append(" and ").append(timeRangePredicate.toString());
        }

        // Results come newest first, then by the saved sort column; a saved index past the column
        // count falls back to column 0. For example, sort column 2 ascending ends the query with "
        // order by timestamp desc, ", column 2's query name and " asc".
        ordText.append(" order by timestamp desc, ");
        if (options.getSortColumn() < sourceModel.getColumns().getColumnCount())
        {
          ordText.append(sourceModel.getColumns().getColumn(options.getSortColumn()).getQueryName());
        }
        else
        {
          ordText.append(sourceModel.getColumns().getColumn(0).getQueryName());
        }

        if (options.getSortAscending())
        {
          ordText.append(" asc");
        }
        else
        {
          ordText.append(" desc");
        }

        if (logger.isLoggable(Level.FINE))
        {
          logger.fine(ordText.toString());
        }

        // The query ord is made relative to the current session's absolute ord and resolved
        // against the current value.
        BOrd ord = BOrd.make(getCurrentValueSession().getAbsoluteOrd(), BOrd.make(ordText.toString()));
        BITable<BAlarmRecord> result = (BITable)(ord.resolve(getCurrentValue()).get());

        try (Cursor<BAlarmRecord> recs = result.cursor())
        {
          // Rows are cleared only after the query has resolved and a cursor is open, so a failure
          // before this point keeps the old rows.
          sourceModel.clear();

          if (recs.next())
          {
            BAlarmRecord alarm = recs.get();
            // The first record is shown only if it is open; later records are shown when not
            // normal, or when unacknowledged with acknowledgement required.
            if (alarm.isOpen())
            {
              sourceModel.update(alarm);
              sourceTable.sizeColumnsToFit();
            }

            while (recs.next())
            {
              BAlarmRecord alarm1 = recs.get();
              if ((alarm1.getSourceState() != BSourceState.normal) || (!alarm1.isAcknowledged() && alarm1.getAckRequired()))
              {
                sourceModel.update(alarm1, false);
              }
            }

            // Sorting and updateTable run only when the result held at least one record.
            sourceModel.sortByColumn(sourceModel.getLastSortColumn(), sourceModel.getLastSortAscending());

            sourceModel.updateTable();
            sourceTable.sizeColumnsToFit();
          }
        }

        // After loading, every shown record that is an alarm is sounded.
        for (int i = 0; i < sourceModel.getRowCount(); i++)
        {
          if (sourceModel.getRecord(i).isAlarm())
          {
            soundAlarmFor(sourceModel.getRecord(i));
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        // loadComplete() exits the busy state entered at the start of load().
        loadComplete();

        // The model is initialised and the table refreshed on every run, even after a failed
        // query.
        sourceModel.init(this, ctx);

        sourceTable.sizeColumnsToFit();
        sourceModel.getTable().fireTableModified(null);
      }
    }
  }


  public void configFilters()
  {
    if (sourceTable == null)
    {
      return;
    }

    // A filter set with no entries is replaced by one generated from BAlarmRecord's properties
    // before it is edited.
    SlotCursor<Property> c = options.getAlarmFilters().getProperties();
    if (!c.next(BFilterEntry.class))
    {
      options.setAlarmFilters(buildFilterSet());
    }

    BFilterSetEditor setEditor = new BFilterSetEditor();
    setEditor.loadValue(options.getAlarmFilters());

    BBorderPane borderPane = new BBorderPane(setEditor, 10, 10, 10, 10);

    // Any result other than cancel applies, and the console reloads even when nothing changed.
    if (BDialog.open(this, "Filters", borderPane, BDialog.OK_CANCEL) != BDialog.CANCEL)
    {
      try
      {
        // Only a modified set is saved and restyles the button: red with the filtered icon while
        // any entry is active, otherwise the plain icon and no foreground brush.
        if (setEditor.isModified())
        {
          BFilterSet filters = (BFilterSet)setEditor.saveValue();
          options.setAlarmFilters(filters);

          BFilterEntry[] entries = (BFilterEntry[])filters.getChildren(BFilterEntry.class);
          boolean filtered = false;
          for (int i = 0; i < entries.length; i++)
          {
            if (entries[i].getActive())
            {
              filtered = true;
              break;
            }
          }

          if (filtered)
          {
            filterBtn.setImage(BImage.make(lexicon.getText("commands.filtered.icon")));
            filterBtn.setForeground(BBrush.makeSolid(BColor.red));
          }
          else
          {
            filterBtn.setImage(BImage.make(lexicon.getText("commands.filter.icon")));
            filterBtn.setForeground(BBrush.NULL);
          }
        }

        BWidgetShell shell = getWbShell();

        if (shell == null)
        {
          shell = getShell();
        }

        if (shell instanceof BWbShell)
        {
          new LoadThread().start();
        }
        else
        {
          load();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private BFilterSet buildFilterSet()
  {
    // A default record supplies one value per property, from which each filter type is chosen.
    BAlarmRecord rec = new BAlarmRecord(BUuid.DEFAULT);
    BAlarmFilterSet set = new BAlarmFilterSet();
    Property[] props = rec.getPropertiesArray();

    for (int i = 0; i < props.length; i++)
    {
      // Timestamp is skipped; the time range editor covers it.
      if (!(props[i].equals(BAlarmRecord.timestamp)))
      {
        BObject value = rec.get(props[i]);
        // Only properties whose value has a BIBqlFilter agent get an entry. Each entry starts
        // inactive, is initialised from the default value, is named with the property's display
        // name and keeps the slot facets.
        AgentList agents = value.getAgents().filter(AgentFilter.is(BIBqlFilter.TYPE));
        if (agents.size() != 0)
        {
          BIBqlFilter filter = (BIBqlFilter)agents.getDefault().getInstance();
          filter.init(value);

          BFilterEntry entry = new BFilterEntry(false, props[i].getDefaultDisplayName(getCurrentContext()), filter);
          set.add(props[i].getName(), entry, 0, rec.getSlotFacets(props[i]), null);
        }
      }
    }

    return set;
  }

  public void updateAlarm(BAlarmRecord alarm, boolean soundAlarm)
  {
    // The row is added or refreshed only when the record passes the filters and the range, with
    // the same strict bounds as doProcessAlarm. Sounding is decided separately, so a filtered-out
    // alarm can still sound.
    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("BAlarmConsole.alarmCreated(): update alarm: uuid = " + alarm.getUuid() + ", priority = " + alarm.getPriority());
    }

    BAbsTime currentTime = BAbsTime.now();
    BAbsTime filterStartTime = timeRange.getStartTime(currentTime);
    BAbsTime filterEndTime = timeRange.getEndTime(currentTime);

    if (options.getAlarmFilters().accept(alarm) &&
        (filterStartTime.isNull() || filterStartTime.isBefore(alarm.getTimestamp())) &&
        (filterEndTime.isNull() || filterEndTime.isAfter(alarm.getTimestamp())))
    {
      sourceModel.update(alarm);
      sourceTable.sizeColumnsToFit();
    }

    // With soundAlarm true, an alarm record sounds and any other record silences its source; with
    // false, the player is left alone.
    if (soundAlarm && alarm.isAlarm())
    {
      soundAlarmFor(alarm);
    }
    else if (soundAlarm)
    {
      silenceAlarm(alarm);
    }
  }

  public void removeAlarm(BAlarmRecord alarm)
  {
    // Removes the row and silences its source; an open details dialog is told if it shows the same
    // UUID.
    sourceModel.remove(alarm);
    silenceAlarm(alarm);

    if ( detailsDlg != null && detailsDlg.alarm.getUuid().equals(alarm.getUuid()) )
    {
      detailsDlg.alarmCleared();
    }
  }

////////////////////////////////////////////////////////////////
// Contents
////////////////////////////////////////////////////////////////

  protected void viewAll()
  {
    // Does nothing without a selection; the report lists every alarm of the selected row's source.
    int row = sourceModel.getSelection().getRow();
    if (row == -1)
      return;
    BAlarmRecord rec = sourceModel.getRecord(row);
    BOrdList source = rec.getSource();

    alarmTable = new BTable();
    alarmTable.setController(getController());
    alarmTable.setCellRenderer(new AlarmTableCellRenderer());

    AlarmTableModel model = sourceModel.getModelForSource(source);
    DynamicTableModel dynModel = new DynamicTableModel(model);

    DynamicTableModel srcDyn = (DynamicTableModel)sourceTable.getModel();

    // The per-source table copies the show and showable flags from the console table, so both
    // tables display the same columns.
    int count = columns.getColumnCount();
    for (int i = 0; i < count; ++i)
    {
      dynModel.setShowColumn(i, srcDyn.showColumn(i));
      dynModel.setColumnShowable(i, srcDyn.isColumnShowable(i));
    }

    alarmTable.setModel(dynModel);
    alarmReport = new BAlarmReportDialog(this, source.toString(), alarmTable);
    IRectGeom size = UiEnv.get().getScreenBounds(this);
    // The report is the screen width divided by 1.3 and half the screen height, centred; for
    // example, a 1300 by 800 screen gives a 1000 by 400 dialog at offset 150, 200.
    double x = size.x() + (size.width() - (size.width() / 1.3)) / 2;
    double y = size.y() + (size.height() - (size.height() / 2)) / 2;
    alarmReport.setPreferredSize((size.width() / 1.3), (size.height() / 2));
    alarmReport.setScreenBounds(x, y, (size.width() / 1.3), (size.height() / 2));
    alarmReport.setVisible(true);
    alarmReport.open();

    // Once open returns, the per-source model is closed and alarmTable is cleared, which tells
    // addColumn, removeColumn and ackAlarms that the report is gone.
    model.close();
    alarmTable = null;
  }

  public BAlarmRecord[] getSelectedAlarms(BTable table)
  {
    // Returns one record per selected row; the locks are taken dataMutex first, then the model.
    synchronized (dataMutex)
    {
      ConsoleTableModel model = (ConsoleTableModel)((DynamicTableModel)table.getModel()).getRootModel();
      int[] selection = table.getSelection().getRows();
      BAlarmRecord[] alarms = new BAlarmRecord[selection.length];

      synchronized (model)
      {
        for (int i = 0; i < selection.length; i++)
        {
          alarms[i] = model.getRecord(selection[i]);
        }
      }

      return alarms;
    }
  }

  public BAlarmRecord[] getSelectedAlarmsDeep(BTable table)
  {
    // For a SourceTableModel each selected row expands to all records grouped under it, so rows
    // holding 3 and 1 records give 4; other models fall back to getSelectedAlarms.
    ConsoleTableModel consoleModel = (ConsoleTableModel)((DynamicTableModel)table.getModel()).getRootModel();
    if (!(consoleModel instanceof SourceTableModel))
    {
      return getSelectedAlarms(table);
    }

    SourceTableModel model = (SourceTableModel)consoleModel;
    int[] selection = table.getSelection().getRows();
    Array<BAlarmRecord> alarms = new Array<BAlarmRecord>(BAlarmRecord.class);

    synchronized (model)
    {
      for (int i = 0; i < selection.length; i++)
      {
        int count = model.getRecordCount(selection[i]);
        for (int j = 0; j < count; j++)
        {
          alarms.add(model.getRecordAt(selection[i], j));
        }
      }
    }

    return (BAlarmRecord[])alarms.trim();
  }

  public BAlarmService getAlarmService()
  {
    // Resolves "service:alarm:AlarmService" under the session's authority once and caches it. On
    // failure a warning is logged and null is returned, and the next call tries again.
    if (alarmService == null)
    {
      BOrd authority = getCurrentValueSession().getAbsoluteOrd();
      try
      {
        BOrd serviceOrd = BOrd.make(authority, "service:alarm:AlarmService");
        
        alarmService = (BAlarmService)serviceOrd.resolve().get();
      }
      catch (Exception e)
      {
        logger.log(Level.WARNING, "Unable to Audit Force Clear: Cannot find alarm Service", e);
      }
    }
    return alarmService;
  }

  protected boolean alarmLocallyAcknowledged(BAlarmRecord alarm)
  {
    // Matches by UUID in a linear scan, not by object identity.
    ListIterator<BAlarmRecord> iter = locallyAcknowledgedAlarms.listIterator();
    while (iter.hasNext())
    {
      BAlarmRecord acked = iter.next();
      if (acked.getUuid().equals(alarm.getUuid()))
      {
        return true;
      }
    }
    return false;
  }

  protected boolean alarmRemotelyAcknowledged(BAlarmRecord alarm)
  {
    ListIterator<BAlarmRecord> iter = remotelyAcknowledgedAlarms.listIterator();
    while (iter.hasNext())
    {
      BAlarmRecord acked = iter.next();
      if (acked.getUuid().equals(alarm.getUuid()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   Marks the unacknowledged alarms as ack pending and sends them
   to the channel for acknowledgement.
   */
  protected void ackAlarms(BAlarmRecord[] alarms)
  {
    try
    {
      // Already acknowledged records are skipped. Each other record is copied, stamped with user
      // and time and set to ackPending, and the copy replaces its row, so the table shows pending
      // before the channel answers.
      Array<BAlarmRecord> pending = new Array<BAlarmRecord>(BAlarmRecord.class);
      for (BAlarmRecord alarm : alarms)
      {
        if (!alarm.isAcknowledged())
        {
          BAlarmRecord rec = (BAlarmRecord)alarm.newCopy();
          rec.setUser(getUsername(rec));
          rec.setAckTime(BAbsTime.now());
          rec.setAckState(BAckState.ackPending);
          sourceModel.update(rec);
          pending.add(rec);
        }
      }

      // The pending array is sent even when it is empty; any exception is printed and the tables
      // aren't refreshed.
      channel().ackAlarms(recipient, (BAlarmRecord[])pending.trim());
      sourceTable.sizeColumnsToFit();
      sourceTable.fireTableModified(null);

      if (alarmTable != null)
      {
        alarmTable.fireTableModified(null);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   Sounds the alarm's own sound file if it has one, otherwise the sound
   of its alarm class mapping, otherwise the default sound file.
   */
  public void soundAlarmFor(BAlarmRecord alarm)
  {
    // Nothing sounds while sounds are disabled.
    if (!options.getSoundsEnabled())
    {
      return;
    }

    try
    {
      BOrd soundOrd = BOrd.NULL;
      try
      {
        if (alarm.getAlarmData().get("soundFile") != null)
        {
          // A "soundFile" facet is resolved under the nav ord of the recipient's space; a
          // NullOrdException leaves the null ord, so the next choice is tried.
          soundOrd = BOrd.make(BOrd.toSpace(getRecipientForAlarm(alarm)).getNavOrd(), alarm.getAlarmData().get("soundFile").toString());
        }
      }
      catch (NullOrdException e)
      {
      }

      if (soundOrd == null || soundOrd.isNull())
      {
        // The next choice is the alarm class mapping's sound for the record's class.
        BAlarmClassDef acDef = null;
        if (options != null)
        {
          BAlarmClassMapping mapping = options.getAlarmClassMapping();
          if (mapping != null)
          {
            acDef = mapping.getAlarmClassDefFor(alarm.getAlarmClass());
            if (acDef != null)
            {
              soundOrd = acDef.getAlarmSound();
            }
          }
        }
      }

      if (soundOrd != null && !soundOrd.isNull())
      {
        soundAlarm(alarm.getSource(), soundOrd);
      }
      else
      {
        // With neither, the default sound file is used; any exception is logged at INFO and the
        // alarm stays silent.
        soundAlarm(alarm);
      }
    }
    catch (Exception e)
    {
      logger.log(Level.INFO, "Cannot Sound Alarm: ", e);
    }
  }

  public void soundAlarm(BAlarmRecord alarm)
    throws Exception
  {
    // No default sound file means no sound.
    if (options.getDefaultSoundFile().isNull())
    {
      return;
    }

    // A default file on the local host plays as stored; otherwise it is resolved under the
    // recipient space's nav ord, and skipped when that ord is null.
    if (options.getDefaultSoundFile().relativizeToHost().equals(BLocalHost.INSTANCE.getAbsoluteOrd()))
    {
      soundAlarm(alarm.getSource(), options.getDefaultSoundFile());
    }
    else if (!BOrd.toSpace(getRecipientForAlarm(alarm)).getNavOrd().isNull())
    {
      soundAlarm(alarm.getSource(),
                 BOrd.make(BOrd.toSpace(getRecipientForAlarm(alarm)).getNavOrd(), options.getDefaultSoundFile().toString()));
    }
  }

  public void soundAlarm(BOrdList source, BOrd soundFileOrd)
  {
    try
    {
      if (!options.getSoundsEnabled() || soundFileOrd.isNull())
      {
        return;
      }

      if (AWT_ENV)
      {
        // Sound only plays in a UI environment; each file is resolved once and cached in sounds by
        // its ord.
        BAbstractFile soundFile = sounds.get(soundFileOrd);
        if (soundFile == null)
        {
          soundFile = (BAbstractFile)soundFileOrd.get();
          sounds.put(soundFileOrd, soundFile);
        }

        // The player is static; if the static initialiser couldn't make one, another try is made
        // here, choosing SoundPlayer on micro edition and MediaPlayer otherwise.
        if (soundPlayer == null)
        {
          try
          {
            if (UiEnv.get().isMicroEdition())
            {
              soundPlayer = (IAudioPlayer)Class.forName("com.tridium.alarm.ui.audio.SoundPlayer").newInstance();
            }
            else
            {
              soundPlayer = (IAudioPlayer)Class.forName("com.tridium.alarm.ui.audio.MediaPlayer").newInstance();
            }
            soundPlayer.addListener(this);
          }
          catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
          {
            logger.warning("Cannot instantiate AudioPlayer: " + e.getMessage());
          }
        }

        if (soundPlayer != null)
        {
          // The player keys media by source; playback starts only when addMediaObject returns
          // true, but silence is enabled whenever a player exists.
          if (soundPlayer.addMediaObject(source, soundFile))
          {
            soundPlayer.play(options.getContinuousAlarm(), options.getContinuousAlarmDelay());
          }
          silenceCommand.setEnabled(true);
        }
      }
    }
    catch (Exception e)
    {
      logger.warning("Cannot sound alarm: MediaPlayer exception: " + e);
    }
  }

  public void silenceAlarm(BAlarmRecord alarm)
  {
    if (soundPlayer != null)
    {
      // Drops the source's media; silence is disabled once the player has none left.
      soundPlayer.removeMediaObject(alarm.getSource());
    }
    if (soundPlayer != null && !soundPlayer.hasMediaObjects())
    {
      silenceCommand.setEnabled(false);
    }
  }

  public void showDetailsDialog(BTable table, int row)
  {
    ConsoleTableModel tm = (ConsoleTableModel)((DynamicTableModel)table.getModel()).getRootModel();
    // Reads the record from the table's root model; the dialog is kept in detailsDlg.
    detailsDlg = new BAlarmDetailsDialog(this, options.getTimeZoneDisplay(), tm.getRecord(row), tm, ctx);
    detailsDlg.setBoundsCenteredOnOwner();
    detailsDlg.open();
  }

  protected class Controller
    extends TableController
  {
    public void keyReleased(BKeyEvent event)
    {
      // Command states are refreshed after every key or mouse release on either table.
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
      TableSelection sel = getTable().getSelection();
      // Acknowledge, acknowledge recent and force clear need a non-empty selection whose records
      // all allow operator write; the per-record commands and the instructions need exactly one
      // row.
      boolean canModifySelectedAlarms = sel.getRows().length > 0 && canModifySelectedAlarms(sel);

      ackCommand.setEnabled(canModifySelectedAlarms);
      ackRecentCommand.setEnabled(canModifySelectedAlarms);
      forceClear.setEnabled(canModifySelectedAlarms);

      if (sel.getRows().length == 1)
      {
        ConsoleTableModel tm = (ConsoleTableModel)((DynamicTableModel)getTable().getModel()).getRootModel();
        BAlarmRecord alarm = tm.getRecord(sel.getRow());

        // Video is only available when the alarm names a camera
        String alarmSourceExtCamera = alarm.getAlarmData().gets("cameraOrd", null);
        // Video is enabled only for a cameraOrd facet that parses to a non-null ord.
        if (alarmSourceExtCamera != null)
        {
          BOrd videoCameraOrd = BOrd.make(alarmSourceExtCamera);

          if (!videoCameraOrd.equals(BOrd.NULL))
          {
            showVideoCmd.setEnabled(true);
          }
          else
          {
            showVideoCmd.setEnabled(false);
          }
        }
        else
        {
          showVideoCmd.setEnabled(false);
        }

        // The hyperlink facet wins; without one, the alarm class mapping's URL is used, the same
        // order hyperlink() and the hyperlink icon in paintCell follow.
        BString str = (BString)alarm.getAlarmData().get("hyperlinkOrd");
        BOrd hyperlink = BOrd.NULL;
        if (str != null)
        {
          hyperlink = BOrd.make(str.toString());
        }

        // Fall back to the alarm class mapping
        if (hyperlink == null || hyperlink.isNull())
        {
          BAlarmClassMapping mapping = options.getAlarmClassMapping();
          BAlarmClassDef acDef = mapping.getAlarmClassDefFor(alarm.getAlarmClass());
          if (acDef != null)
            hyperlink = acDef.getAlarmUrl();
        }

        if (hyperlink != null && !hyperlink.isNull())
        {
          urlCommand.setEnabled(true);
        }
        else
        {
          urlCommand.setEnabled(false);
        }

        notesCommand.setEnabled(true);
        detailsCommand.setEnabled(true);

        // Now for some Instructions
        instructions.removeAllItems();

        if (alarm.getAlarmData().get("instructions") != null)
        {
          // Instruction lines are numbered from 1 and each is formatted against the console; two
          // instructions appear as "1. ..." and "2. ...".
          BAlarmInstructions bInstrs = BAlarmInstructions.make(alarm.getAlarmData().get("instructions").toString());
          if (bInstrs != null)
          {
            for (int i = 0; i < bInstrs.size(); i++)
            {
              instructions.addItem((i + 1) + ". " + bInstrs.get(i).format(this));
            }
          }
        }
      }
      else
      {
        urlCommand.setEnabled(false);
        notesCommand.setEnabled(false);
        showVideoCmd.setEnabled(false);
        detailsCommand.setEnabled(false);
        instructions.removeAllItems();
      }
    }

    protected void cellReleased(BMouseEvent event, int row, int column)
    {
      super.cellReleased(event, row, column);

      // On a double click, the console table opens the per-source report and the per-source table
      // opens details for that row.
      if (event.getClickCount() == 2)
      {
        if (getTable() == sourceTable)
        {
          viewAll();
        }
        else
        {
          showDetailsDialog(getTable(), row);
        }
      }
    }

    protected void cellPopup(BMouseEvent event, int x, int y)
    {
      TableSelection sel = getTable().getSelection();
      BAlarmRecord selAlarm = getSelectedAlarm(sel);
      // Shadows the field, so the menu opens on whichever table was clicked.
      BTable sourceTable = getTable();
      BMenu menu = new BMenu();
      menu.add("ack", ackCommand);
      menu.add("ackAll", ackRecentCommand);
      menu.add("url", urlCommand);
      menu.add("notes", notesCommand);
      menu.add("details", detailsCommand);

      // Force clear is offered under the same rule as getViewMenus, using the single selected
      // alarm or null.
      if (getRecipientForAlarm(selAlarm) == null || (getRecipientForAlarm(selAlarm).getPermissions(ctx).hasAdminInvoke() ||
                                                     (getRecipientForAlarm(selAlarm).getPermissions(ctx).hasAdminWrite())))
      {
        menu.add("forceClear", forceClear);
      }

      menu.open(sourceTable, event.getX(), event.getY());
    }

    private BAlarmRecord getSelectedAlarm(TableSelection sel)
    {
      BAlarmRecord alarm = null;
      if (sel.getRows().length == 1)
      {
        ConsoleTableModel tm = (ConsoleTableModel)((DynamicTableModel)getTable().getModel()).getRootModel();
        alarm = tm.getRecord(sel.getRow());
      }

      return alarm;
    }

    protected void cellEntered(BMouseEvent event, int row, int column)
    {
      ConsoleTableModel tm = (ConsoleTableModel)((DynamicTableModel)getTable().getModel()).getRootModel();

      if (tm instanceof SourceTableModel)
      {
        // For a source row the status line shows how many records it groups, for example "3
        // Alarm(s)".
        int count = ((SourceTableModel)tm).getRecordCount(row);
        BWidgetShell shell = BAlarmConsole.this.getShell();

        if (shell != null)
        {
          shell.showStatus("" + count + " Alarm(s)");
        }
      }
    }

    int lastRowEntered = -1;

    /**
     * Whenever cell is exited, clear status region
     */
    protected void cellExited(BMouseEvent event, int row, int column)
    {
      BWidgetShell shell = BAlarmConsole.this.getShell();
      if (shell != null)
      {
        shell.showStatus(null);
      }
    }

    public BMenu makeOptionsMenu()
    {
      // Adds the add and remove column commands to the table's own options menu.
      BMenu menu = super.makeOptionsMenu();
      menu.add("acSep", new BSeparator());
      menu.add("addColumn", addColumnCommand);
      menu.add("removeColumn", removeColumnCommand);

      return menu;
    }
  }

  public class AlarmTableCellRenderer
    extends TableCellRenderer
  {
    public void resetPriorityColors()
    {
      // Called after the priority colors change, so every priority is worked out again from the
      // new colors.
      priorityColors.clear();
    }

    /**
     * Get the preferred width for the given cell.
     */
    public double getPreferredCellWidth(TableCellRenderer.Cell cell)
    {
      if (getTable() == null || getTable().getModel() == null)
      {
        return 0d;
      }

      if (cell.column == 0)
      {
        // Adds 54 pixels, one 18-pixel slot each for the class icon, the hyperlink icon and the
        // camera icon.
        return super.getPreferredCellWidth(cell) + 18 + 18 + 18;
      }
      else
      {
        return super.getPreferredCellWidth(cell);
      }
    }

    public void paintCell(Graphics g, TableCellRenderer.Cell cell)
    {
      TableModel model = getTable().getModel();
      paintCellBackground(g, cell);

      double x = 2;
      // Icons are centred vertically; each draw works out y again from that icon's height.
      double y = (cell.height - 16) / 2;

      if (cell.column == 0)
      {
        BAlarmRecord rec = null;
        try
        {
          ConsoleTableModel am = (ConsoleTableModel)((DynamicTableModel)getTable().getModel()).getRootModel();
          rec = am.getRecord(cell.row);
        }
        catch (Exception e)
        {
          return;
        }

        if (rec == null)
        {
          return;
        }

        String alarmClassName = rec.getAlarmClass();

        // Match up this instance of an AlarmClassDef with the current
        // AlarmClassMapping
        BAlarmClassMapping mapping = options.getAlarmClassMapping();
        BAlarmClassDef acDef = mapping.getAlarmClassDefFor(alarmClassName);
        BImage acIcon = null;
        try
        {
          // A record "icon" facet, resolved under the recipient space's nav ord, takes precedence
          // over the alarm class icon; any failure leaves no class icon.
          if (rec.getAlarmData().get("icon") != null && BOrd.make(rec.getAlarmData().get("icon").toString()) != BOrd.NULL)
          {
            acIcon = BImage.make(BOrd.make(BOrd.toSpace(getRecipientForAlarm(rec)).getNavOrd(), rec.getAlarmData().get("icon").toString()));
          }
          else if (acDef != null && acDef.getAlarmIcon() != BOrd.NULL)
          {
            acIcon = BImage.make(acDef.getAlarmIcon());
          }
        }
        catch (Exception e)
        {
        }

        if (acIcon != null)
        {
          y = (cell.height - acIcon.getHeight()) / 2;
          g.drawImage(acIcon, x, y);
        }

        // Each slot advances 18 pixels whether or not its icon was drawn, so the icons line up
        // across rows.
        x += 18;

        // Paint the hyperlink icon
        BOrd lnk = BOrd.NULL;

        if (rec.getAlarmData().get("hyperlinkOrd") != null && !BOrd.make(rec.getAlarmData().get("hyperlinkOrd").toString()).isNull())
        {
          lnk = BOrd.make(rec.getAlarmData().get("hyperlinkOrd").toString());
        }
        else if (acDef != null)
        {
          lnk = acDef.getAlarmUrl();
        }

        if ((lnk != null) && !lnk.isNull())
        {
          if (lnkImg != null)
          {
            y = (cell.height - lnkImg.getHeight()) / 2;
            g.drawImage(lnkImg, x, y);
          }
        }

        x += 18;

        String alarmSourceExtCamera = rec.getAlarmData().gets("cameraOrd", null);
        if ((alarmSourceExtCamera != null) && (!BOrd.make(alarmSourceExtCamera).isNull()))
        {
          String cameraImagePath = lexicon.getText("commands.showVideo.icon");
          BImage cameraIcon = BImage.make(cameraImagePath);
          y = (cell.height - cameraIcon.getHeight()) / 2;
          g.drawImage(cameraIcon, x, y);
        }

        x += 18;

        // The model's row icon is drawn last and takes another slot only when it exists.
        BImage icon = model.getRowIcon(cell.row);

        if (icon != null)
        {
          y = (cell.height - icon.getHeight()) / 2;
          g.drawImage(icon, x, y);

          x += 18;
        }
      }

      String s = getCellText(cell);

      BFont font = Theme.table().getCellFont();

      // Left alignment keeps x after the icons in column 0, or at 2 elsewhere; center and right
      // alignment ignore the icons, and right leaves a 2-pixel margin.
      switch (model.getColumnAlignment(cell.column).getOrdinal())
      {
        case 1:
          // center
          x = (cell.width - font.width(s)) / 2.0;
          break;
        case 2:
          // right
          x = (cell.width - 2) - font.width(s);
          break;
        default:
          break;
      }

      g.setFont(Theme.table().getCellFont());
      // A baseline at (height + ascent - descent) / 2 centres the text vertically in the cell.
      g.drawString(s, x, (cell.height + font.getAscent() - font.getDescent()) / 2.0);
    }




    public BBrush getBackground(TableCellRenderer.Cell cell)
    {
      try
      {
        // Maps priority to a background brush, cached per priority; a null record counts as
        // priority 0, and any exception falls back to the default background.
        DynamicTableModel dtm = (DynamicTableModel)getTable().getModel();
        BAlarmRecord rec = ((ConsoleTableModel)dtm.getRootModel()).getRecord(cell.row);
        int priority = 0;
        if (rec != null)
        {
          priority = rec.getPriority();
        }
        BColor color = (BColor)priorityColors.get(priority);
        if (color != null)
        {
          return BBrush.makeSolid(color);
        }

        // solve spectrum
        color = solveSpectrum(priority,
                              options.getLowPriorityColor(),
                              options.getMidPriorityColor(),
                              options.getHighPriorityColor());
        priorityColors.put(priority, color);
        return BBrush.makeSolid(color);
      }
      catch (Exception e)
      {
        return super.getBackground(cell);
      }
    }

    private BColor solveSpectrum(int priotity, BColor lowColor, BColor midColor, BColor highColor)
    {
      // Piecewise linear gradient: priority 0 gives highColor, 128 midColor and 256 lowColor;
      // below 0 is highColor and above 256 lowColor, and 128 itself takes the lower branch.
      float mid = 128;
      float value = priotity;
      float delta = mid;
      int red;
      int green;
      int blue;
      int alpha;
      float mRed;
      float bRed;
      float mGreen;
      float bGreen;
      float mBlue;
      float bBlue;
      float mAlpha;
      float bAlpha;

      if (value > mid)
      {
        if (value > mid + delta)
        {
          return lowColor;
        }
        // Interpolate the upper half of the spectrum (mid to low)
        mRed = (float)(lowColor.getRed() - midColor.getRed()) / delta;
        // For example, priority 192 with mid red 255 and low red 0: slope -255/128, intercept 510,
        // red = -382.5 + 510 = 127.5, which truncates to 127.
        bRed = midColor.getRed() - mRed * mid;
        red = (int)(mRed * value + bRed);

        mGreen = (float)(lowColor.getGreen() - midColor.getGreen()) / delta;
        bGreen = midColor.getGreen() - mGreen * mid;
        green = (int)(mGreen * value + bGreen);

        mBlue = (float)(lowColor.getBlue() - midColor.getBlue()) / delta;
        bBlue = midColor.getBlue() - mBlue * mid;
        blue = (int)(mBlue * value + bBlue);

        mAlpha = (float)(lowColor.getAlpha() - midColor.getAlpha()) / delta;
        bAlpha = midColor.getAlpha() - mAlpha * mid;
        alpha = (int)(mAlpha * value + bAlpha);
      }
      else
      {
        if (value < mid - delta)
        {
          return highColor;
        }
        // Interpolate the lower half of the spectrum (high to mid)
        mRed = (float)(midColor.getRed() - highColor.getRed()) / delta;
        // For example, priority 64 with high blue 0 and mid blue 200: slope 1.5625, intercept 0,
        // blue = 100.
        bRed = midColor.getRed() - mRed * mid;
        red = (int)(mRed * value + bRed);

        mGreen = (float)(midColor.getGreen() - highColor.getGreen()) / delta;
        bGreen = midColor.getGreen() - mGreen * mid;
        green = (int)(mGreen * value + bGreen);

        mBlue = (float)(midColor.getBlue() - highColor.getBlue()) / delta;
        bBlue = midColor.getBlue() - mBlue * mid;
        blue = (int)(mBlue * value + bBlue);

        mAlpha = (float)(midColor.getAlpha() - highColor.getAlpha()) / delta;
        bAlpha = midColor.getAlpha() - mAlpha * mid;
        alpha = (int)(mAlpha * value + bAlpha);
      }
      return BColor.make(red, green, blue, alpha);
    }




    /**
     * Filled lazily by getBackground and cleared by resetPriorityColors.
     */
    IntHashMap priorityColors = new IntHashMap();
    IntHashMap priorityFgColors = new IntHashMap();
  }

  class RadioGroup
    extends ToggleCommandGroup<ToggleCommand>
  {
    protected void selected(ToggleCommand command)
    {
      // Writes the chosen display to the options and refreshes the table, so time columns are
      // drawn again in the new zone.
      super.selected(command);

      if (command == sourceTimeCommand)
      {
        options.setTimeZoneDisplay(BTimeZoneDisplay.source);
      }
      else
      {
        options.setTimeZoneDisplay(BTimeZoneDisplay.console);
      }

      sourceTable.fireTableModified(null);
    }
  }

  protected void hyperlink(BAlarmRecord target)
  {
    // Does nothing outside a workbench shell or when no link is found; after navigating, it closes
    // the details and report dialogs.
    BWbShell shell = getWbShell();
    if (shell != null)
    {
      // Prefer the alarm's own hyperlink, falling back to the alarm class mapping
      BOrd hyperlink = BOrd.NULL;
      if (target.getAlarmData().get("hyperlinkOrd") != null)
      {
        hyperlink = BOrd.make(target.getAlarmData().get("hyperlinkOrd").toString());
      }

      if (hyperlink == null || hyperlink.isNull())
      {
        BAlarmClassMapping mapping = options.getAlarmClassMapping();
        BAlarmClassDef acDef = mapping.getAlarmClassDefFor(target.getAlarmClass());
        if (acDef != null)
          hyperlink = acDef.getAlarmUrl();
      }

      if (!hyperlink.isNull())
      {
        shell.hyperlink(hyperlink);

        if (detailsDlg != null)
        {
          detailsDlg.close();
        }
        
        if (alarmReport != null)
        {
          alarmReport.close();
        }

      }
    }
  }

  protected void sendUpdatedAlarm(BAlarmRecord alarm) throws Exception
  {
    // Used by force clear and notes to push a changed record to the service through the channel.
    channel().updateAlarm(alarm);
  }

  protected BConsoleRecipient getRecipientForAlarm(BAlarmRecord alarm)
  {
    // Every alarm maps to this console's single recipient; the argument, which callers may pass as
    // null, isn't used.
    return recipient;
  }

  /**
   * Returns the AlarmService for the given alarm; this console always
   * uses the alarm service of its own session.
   *
   * @param rec
   * @return AlarmService
   */
  public BAlarmService getAlarmService(BAlarmRecord rec)
  {
    return getAlarmService();
  }

  /**
   * Get the alarm UI channel for this console.
   */
  public BAlarmConsoleUIChannel channel()
  {
    return channel(recipient);
  }

  public BAlarmConsoleUIChannel channel(BConsoleRecipient recipient)
  {
    try
    {
      // A missing component space, session or connection throws, and the catch below logs a
      // warning and returns null.
      if (recipient.getComponentSpace() == null)
      {
        throw new BajaRuntimeException("Console recipient component space is null.");
      }

      BFoxSession session = (BFoxSession)recipient.getSession();
      if (session == null)
      {
        throw new BajaRuntimeException("Console recipient session is null.");
      }

      BFoxConnection connection = session.getConnection();
      if (connection == null)
      {
        throw new BajaRuntimeException("Console recipient connection is null.");
      }

      // The shared CHANNEL_MUTEX stops two callers on one connection from both installing a
      // channel.
      synchronized (BAlarmConsoleChannel.CHANNEL_MUTEX)
      {
        return getAlarmUiChannel(connection);
      }
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Exception getting the alarmui channel for recipient " + recipient.getName(), e);
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// public class statics
////////////////////////////////////////////////////////////////

  public static BAlarmConsoleUIChannel getAlarmUiChannel(BFoxConnection connection)
  {
    // Reuses the connection's "alarmui" channel when it already is a BAlarmConsoleUIChannel;
    // otherwise it removes whatever is there and registers a new one, so callers share one
    // instance per connection.
    BAlarmConsoleChannel channel = (BAlarmConsoleChannel)connection.getChannels().get("alarmui");
    if (!(channel instanceof BAlarmConsoleUIChannel))
    {
      if (channel != null)
      {
        connection.getChannels().remove("alarmui");
      }
      channel = new BAlarmConsoleUIChannel();
      connection.getChannels().add("alarmui", channel);
    }
    return (BAlarmConsoleUIChannel)channel;
  }


  //Finds out if videoDriver exists and is installed
  static boolean isVideoDriverAvailable()
  {
    BModule videoDriverModule = null;
    try
    {
      // True only when the module loads; either exception means unavailable.
      videoDriverModule = Sys.loadModule("videoDriver");
    }
    catch (ModuleNotFoundException e)
    {
      videoDriverModule = null;
    }
    catch (ModuleException e)
    {
      videoDriverModule = null;
    }
    return videoDriverModule != null;
  }

  /**
   * True when a UI environment exists; it gates the silence button, the silence menu item and all
   * sound playback.
   */
  private static boolean AWT_ENV = (UiEnv.get() != null);
  /**
   * One player for every console in the JVM, set at class load or on the first sound.
   */
  private static IAudioPlayer soundPlayer;

  public static final Logger logger = Logger.getLogger("alarm");

  static
  {
    // Tries to create the shared player once at class load, with the same choice soundAlarm makes;
    // on failure the player stays null and soundAlarm tries again.
    if (AWT_ENV)
    {
      try
      {
        if (UiEnv.get().isMicroEdition())
        {
          soundPlayer = (IAudioPlayer)Class.forName("com.tridium.alarm.ui.audio.SoundPlayer").newInstance();
        }
        else
        {
          soundPlayer = (IAudioPlayer)Class.forName("com.tridium.alarm.ui.audio.MediaPlayer").newInstance();
        }
      }
      catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
      {
        logger.warning("Cannot instantiate AudioPlayer: " + e.getMessage());
      }
    }
  }

  /**
   * Sound file cache keyed by ord; entries are only ever added.
   */
  Hashtable<BOrd, BAbstractFile> sounds = new Hashtable<BOrd, BAbstractFile>();


////////////////////////////////////////////////////////////////
// protected fields
////////////////////////////////////////////////////////////////

  protected BTable sourceTable;
  /**
   * Root model for the console table, whose rows each group one source's records.
   */
  protected SourceTableModel sourceModel;

  // Only set while the view-all report dialog is open
  protected BTable alarmTable;


  /**
   * Filled by Controller.enableCommands for a single selected alarm.
   */
  protected BList instructions;

  protected BSplitPane contentPane;

  protected Command ackCommand;
  protected Command ackRecentCommand;

  protected BButton filterBtn;

  private Command silenceCommand;
  private Command urlCommand;
  protected Command notesCommand;
  private Command filterConfigCommand;
  private Command showVideoCmd;
  private ToggleCommand soundOnCommand;
  private ToggleCommand continuousAlarmCommand;
  private Command filterCmd;
  private Command alarmClassMappingCommand;
  private Command priorityColorsCommand;
  protected Command addColumnCommand;
  protected Command removeColumnCommand;
  protected Command detailsCommand;
  protected Command forceClear;

  private ToggleCommand sourceTimeCommand;
  private ToggleCommand consoleTimeCommand;
  /**
   * Set in doLoadValue; every query, channel call and permission check goes through it.
   */
  protected BConsoleRecipient recipient;
  protected BAlarmService alarmService;
  /**
   * Cleared in doLoadValue and read only by the alarm*Acknowledged lookups.
   */
  private List<BAlarmRecord> remotelyAcknowledgedAlarms;
  private List<BAlarmRecord> locallyAcknowledgedAlarms;
  private BMenu menu;
  private ConsoleColumns columns;
  private BGridPane toolBar;
  BAlarmTitlePane alarmTitlePane;
  protected BDynamicTimeRangeFE timeRangeEd;

  /**
   * Range applied to live updates; set in doLoadValue and doTimeRangeModified.
   */
  protected BDynamicTimeRange timeRange;
  /**
   * The last details dialog opened; removeAlarm and hyperlink use it.
   */
  protected BAlarmDetailsDialog detailsDlg;
  protected BAlarmReportDialog alarmReport;

  /**
   * Loaded in the constructor; most toggles and dialogs write to it and stopped() saves it.
   */
  public BAlarmConsoleOptions options;

  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BAlarmConsole.class);

  /**
   * Hyperlink icon that paintCell draws in column 0's second slot.
   */
  public final BImage lnkImg = BImage.make(lexicon.get("commands.hyperlink.icon"));

  public final BImage ackImg = BImage.make(lexicon.get("commands.acknowledge.icon"));

  Object sessionTimeoutPauseToken = null;

  /**
   * Context from doLoadValue, used for permission checks and the title pane display name.
   */
  protected Context ctx;

  /**
   * Guards load, acknowledgeAlarms and getSelectedAlarms against each other.
   */
  Object dataMutex = new Object();
}
