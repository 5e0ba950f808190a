/*
 * A Workbench view on an alarm service for editing alarm instruction lists. It shows a table of
 * points, the instruction list of the selected points, and a master list kept on the service.
 * doLoadValue fills the master list and the table on a background thread, finding alarm sources
 * with a BQL query. Table and list controllers react to each key or mouse release: they copy the
 * selected points' instructions into the point list and switch commands on or off. The point save
 * command writes straight onto the selected components, while master-list edits reach the service
 * through saveValue and doSaveValue.
 */
package com.tridium.alarm.ui;

import com.tridium.rpc.BFormatRpc;
import com.tridium.rpc.FormatRpcInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListController;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Command fields and list widgets are shared between the command bodies and the three inner
 * controllers, so a command's enabled state can be changed from several places. The last change
 * made after an event is the one that stays.
 */
public class BAlarmInstructionsManager
  extends BWbComponentView
{

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAlarmInstructionsManager.class);

  /**
   * alarmService and cx are set by doLoadValue and read later by the model and the query. model is
   * replaced on each load.
   */
  protected BAlarmService alarmService;
  protected Context cx;
  protected BTable table;
  protected BList instructionList, masterList;
  protected Model model;

  /**
   * Prompts for one line of text and appends it to the point list as a BString. Nothing reaches
   * the component until saveCmd runs. A cancelled prompt returns null and leaves the list
   * untouched.
   */
  Command addCmd =
    new Command(this, lexicon.module, "commands.addMsg")
    {

      public CommandArtifact doInvoke()
      {
        String str = BDialog.prompt(BAlarmInstructionsManager.this, "Add", "", 40);
        if (str != null)
        {
          instructionList.addItem(BString.make(str));
          saveCmd.setEnabled(true);
        }
        return null;
      }
    };
  /**
   * Every command below is assigned in the constructor before any widget can invoke it.
   */
  Command removeCmd;
  Command editCmd;
  Command saveCmd;
  Command moveUpCmd;
  Command moveDownCmd;
  Command addFromMasterCmd;
  Command mAddCmd;
  Command mRemoveCmd;
  Command mEditCmd;
  Command mSaveCmd;
  Command mMoveUpCmd;
  Command mMoveDownCmd;

  /**
   * After a remove, the selection that move, edit and remove acted on is gone, so these are
   * switched off for the given list. The list controller switches them back on at the next key or
   * mouse release.
   */
  private void setDisabledOnRemove(boolean isMaster)
  {
    if (isMaster){
      mMoveUpCmd.setEnabled(false);
      mMoveDownCmd.setEnabled(false);
      mEditCmd.setEnabled(false);
      mRemoveCmd.setEnabled(false);
    }else{
      moveUpCmd.setEnabled(false);
      moveDownCmd.setEnabled(false);
      editCmd.setEnabled(false);
      removeCmd.setEnabled(false);
    }
  }

  /**
   * Constructor
   */
  public BAlarmInstructionsManager()
  {
    // Stays off until showInstructions finds a point selection whose instructions can be shown.
    addCmd.setEnabled(false);

    removeCmd = new Command(this, lexicon.module, "commands.removeMsg")
    {
      public CommandArtifact doInvoke()
      {
        // With nothing selected this does nothing, so the save command is not enabled for a no-op.
        if (instructionList.getSelection().getItemCount() > 0)
        {
          instructionList.removeSelectedItems();
          saveCmd.setEnabled(true);
          setDisabledOnRemove(false);
        }
        return null;
      }
    };
    removeCmd.setEnabled(false);

    editCmd = new Command(this, lexicon.module, "commands.editMsg")
    {
      public CommandArtifact doInvoke()
      {
        // Without a selected item there is nothing to prefill the prompt with, so it returns
        // early.
        if (instructionList.getSelectedItem()==null){return null;}
        String str = BDialog.prompt(BAlarmInstructionsManager.this, "Edit", instructionList.getSelectedItem().toString(), 40);
        if (str != null)
        {
          instructionList.setItem(instructionList.getSelectedIndex(),BString.make(str));
          saveCmd.setEnabled(true);
        }
        return null;
      }
    };
    editCmd.setEnabled(false);

    moveUpCmd = new Command(this, lexicon.module, "commands.moveUp")
    {
      public CommandArtifact doInvoke()
      {
        // Swaps the selected item with the one above and moves the selection with it, so repeated
        // presses keep moving the same item. Example: with [a,b,c] and row 2 selected, the result
        // is [a,c,b] with row 1 selected. Row 0, or -1 when nothing is selected, does nothing.
        int row = instructionList.getSelectedIndex();
        if (row > 0)
        {
          Object val = instructionList.getItem(row);
          Object swapVal = instructionList.getItem(row - 1);
          instructionList.setItem(row, swapVal);
          instructionList.setItem(row - 1, val);
          instructionList.getSelection().deselectAll();
          instructionList.getSelection().select(row - 1);
          saveCmd.setEnabled(true);
        }
        return null;
      }
    };
    moveUpCmd.setEnabled(false);

    moveDownCmd = new Command(this, lexicon.module, "commands.moveDown")
    {
      public CommandArtifact doInvoke()
      {
        int row = instructionList.getSelectedIndex();
        // Mirror of move up. The last row is excluded because row + 1 would be past the end: with
        // 3 items, row 2 fails 2 < 2. The check row >= 0 excludes an empty selection.
        if (row >= 0 && row < (instructionList.getItemCount() - 1))
        {
          Object val = instructionList.getItem(row);
          Object swapVal = instructionList.getItem(row + 1);
          instructionList.setItem(row, swapVal);
          instructionList.setItem(row + 1, val);
          instructionList.getSelection().deselectAll();
          instructionList.getSelection().select(row + 1);
          saveCmd.setEnabled(true);
        }
        return null;
      }
    };
    moveDownCmd.setEnabled(false);

    saveCmd = new Command(this, UiLexicon.bajaui().module, "commands.save")
    {
      public CommandArtifact doInvoke()
      {
        // Every selected table row receives the current contents of the point list, each item
        // turned into a BFormat through its text. An empty list stores empty instructions.
        // Controller.setInstructions chooses whether the property itself or the nested source info
        // is written.
        int[] rows = table.getSelection().getRows();
        for (int r = 0; r < rows.length; r++)
        {
          BAlarmInstructions v = ((Controller)table.getController()).getInstructions(rows[r]);

          BFormat[] f = new BFormat[instructionList.getItemCount()];

          for (int i = 0; i < instructionList.getItemCount(); i++)
          {
            f[i] = BFormat.make(instructionList.getItem(i).toString());
          }
          v = BAlarmInstructions.make(f);
          ((Controller)table.getController()).setInstructions(rows[r], v);
        }

        // The point list now matches what was stored, so saving again would change nothing.
        saveCmd.setEnabled(false);
        return null;
      }
    };
    saveCmd.setEnabled(false);

    addFromMasterCmd = new Command(this, lexicon.module, "commands.addFromMaster")
    {
      public CommandArtifact doInvoke()
      {
        // Appends the selected master entries to the point list in their selection order. With no
        // master selection the loop never runs and save stays off. Master entries are BFormat
        // while addCmd adds BString; saveCmd converts both through toString.
        Object[] items = masterList.getSelectedItems();
        for (int i = 0; i < items.length; i++)
        {
          instructionList.addItem(items[i]);
          saveCmd.setEnabled(true);
        }

        return null;
      }
    };
    addFromMasterCmd.setEnabled(false);

    // Master-list edits call setModified so the view is marked changed and a later save routes
    // through doSaveValue. mSaveCmd offers the same save directly.
    mAddCmd = new Command(this, lexicon.module, "commands.addMsg")
    {
      public CommandArtifact doInvoke()
      {
        String str = BDialog.prompt(BAlarmInstructionsManager.this, "Add", "", 40);
        if (str != null)
        {
          masterList.addItem(BFormat.make(str));
          setModified();
          mSaveCmd.setEnabled(true);
        }
        return null;
      }
    };

    mRemoveCmd = new Command(this, lexicon.module, "commands.removeMsg")
    {
      public CommandArtifact doInvoke()
      {
        if (masterList.getSelection().getItemCount() > 0)
        {
          masterList.removeSelectedItems();
          setModified();
          mSaveCmd.setEnabled(true);
          setDisabledOnRemove(true);
          // Once the master selection is empty there is nothing left to copy, so add-from-master
          // is switched off.
          if (masterList.getSelection().getItemCount() == 0)
          {
            addFromMasterCmd.setEnabled(false);
          }
        }
        return null;
      }
    };
    mRemoveCmd.setEnabled(false);

    mEditCmd = new Command(this, lexicon.module, "commands.editMsg")
    {
      public CommandArtifact doInvoke()
      {
        if (masterList.getSelectedItem()==null){return null;}
        String str = BDialog.prompt(BAlarmInstructionsManager.this, "Edit", masterList.getSelectedItem().toString(), 40);
        if (str != null)
        {
          masterList.setItem(masterList.getSelectedIndex(), BFormat.make(str));
          setModified();
          mSaveCmd.setEnabled(true);
        }
        return null;
      }
    };
    mEditCmd.setEnabled(false);

    mSaveCmd = new Command(this, UiLexicon.bajaui().module, "commands.save")
    {
      // saveValue leads to doSaveValue, which writes the master list onto the alarm service. Any
      // exception it throws leaves out of doInvoke before the save command is switched off.
      public CommandArtifact doInvoke() throws Exception
      {
        saveValue();
        mSaveCmd.setEnabled(false);
        return null;
      }
    };
    mSaveCmd.setEnabled(false);

    mMoveUpCmd = new Command(this, lexicon.module, "commands.moveUp")
    {
      public CommandArtifact doInvoke()
      {
        int row = masterList.getSelectedIndex();
        if (row > 0)
        {
          Object val = masterList.getItem(row);
          Object swapVal = masterList.getItem(row - 1);
          masterList.setItem(row, swapVal);
          masterList.setItem(row - 1, val);
          masterList.getSelection().deselectAll();
          masterList.getSelection().select(row - 1);
          setModified();
          mSaveCmd.setEnabled(true);
        }
        return null;
      }
    };
    mMoveUpCmd.setEnabled(false);

    mMoveDownCmd = new Command(this, lexicon.module, "commands.moveDown")
    {
      public CommandArtifact doInvoke()
      {
        int row = masterList.getSelectedIndex();
        if (row >= 0 && row < (masterList.getItemCount() - 1))
        {
          Object val = masterList.getItem(row);
          Object swapVal = masterList.getItem(row + 1);
          masterList.setItem(row, swapVal);
          masterList.setItem(row + 1, val);
          masterList.getSelection().deselectAll();
          masterList.getSelection().select(row + 1);
          setModified();
          mSaveCmd.setEnabled(true);
        }
        return null;
      }
    };
    mMoveDownCmd.setEnabled(false);

    // Layout: a 35/65 horizontal split with the points table on one side and, on the other, a
    // 50/50 vertical split of the point list and the master list.
    BSplitPane instPane = new BSplitPane(BOrientation.vertical, 50.0);

    BEdgePane pointPane = new BEdgePane();
    instructionList = new BList();
    instructionList.setController(new InstListController());

    BGridPane pointCmds = new BGridPane(1);
    pointCmds.setColumnAlign(BHalign.fill);
    pointCmds.setValign(BValign.top);

    pointCmds.add(null, new BButton(addCmd));
    pointCmds.add(null, new BButton(removeCmd));
    pointCmds.add(null, new BButton(editCmd));

    pointCmds.add(null, new BButton(saveCmd));
    // The empty label is a spacer between the edit/save buttons and the move buttons.
    pointCmds.add(null, new BLabel(""));
    pointCmds.add(null, new BButton(moveUpCmd));
    pointCmds.add(null, new BButton(moveDownCmd));

    pointPane.setCenter(instructionList);
    pointPane.setRight(pointCmds);

    BGridPane gp = new BGridPane(1);
    gp.add(null, new BButton(addFromMasterCmd));
    pointPane.setBottom(gp);

    instPane.setWidget1(new BTitlePane("Point Instructions", pointPane));

    BEdgePane masterPane = new BEdgePane();
    masterList = new BList();
    masterList.setController(new MasterListController());
    BGridPane masterCmds = new BGridPane(1);
    masterCmds.setColumnAlign(BHalign.fill);
    masterCmds.setValign(BValign.top);

    masterCmds.add(null, new BButton(mAddCmd));
    masterCmds.add(null, new BButton(mRemoveCmd));
    masterCmds.add(null, new BButton(mEditCmd));
    masterCmds.add(null, new BButton(mSaveCmd));
    masterCmds.add(null, new BButton(mMoveUpCmd));
    masterCmds.add(null, new BButton(mMoveDownCmd));

    masterPane.setCenter(masterList);
    masterPane.setRight(masterCmds);

    instPane.setWidget2(new BTitlePane("Master Instructions List", masterPane));

    table = new BTable();
    // A controller is installed here so the empty table responds to input before any load.
    // doLoadValue replaces both the model and the controller.
    table.setController(new Controller());

    BSplitPane sp = new BSplitPane(BOrientation.horizontal, 35.0);
    sp.setWidget1(new BTitlePane("Points", table));
    sp.setWidget2(instPane);
    setContent(new BBorderPane(sp));

  }

  /**
   * Load Value.
   */
  public void doLoadValue(BObject value, Context cx)
  {
    alarmService = (BAlarmService)value;
    this.cx = cx;

    // A fresh model drops rows and cached source names left from any earlier load.
    model = new Model();
    table.setModel(new DynamicTableModel(model, new int[] { 0, 1 }));
    table.setController(new Controller());

    // Loading leases components and runs a station query, so it runs off the caller's thread.
    // enterBusy and exitBusy bracket the work. The finally block ends the busy state and sizes the
    // columns even when loading fails.
    Thread thread = new Thread()
    {
      public void run()
      {

        enterBusy();
        try
        {
          alarmService.lease();
          // Cleared first so that reloading does not duplicate master entries.
          masterList.removeAllItems();
          BAlarmInstructions inst = alarmService.getMasterAlarmInstructions();
          for (int i = 0; i < inst.size(); i++)
          {
            masterList.addItem(inst.get(i));
          }

          // now query for alarm source components to load up
          BObject[] crtlrs = queryPoints();

          for (int i = 0; i < crtlrs.length; i++)
          {
            try
            {
              BComponent crtlr = (BComponent)crtlrs[i];
              crtlr.lease();

              Property[] props = crtlr.getPropertiesArray();
              for (int j = 0; j < props.length; j++)
              {
                Property p = props[j];

                // Each property of either type becomes its own row, so one component can give
                // several rows. getInstructions and setInstructions later use the stored
                // property's type to pick how to read or write it.
                if (p.getType().equals(BAlarmInstructions.TYPE)){
                  // alarm instructions are stored statically on the component
                  model.addRow(crtlr, p);
                }else if (p.getType().equals(BAlarmSourceInfo.TYPE)){
                  // alarm source info holds the instructions
                  model.addRow(crtlr, p);
                }

              }

            }
            catch (Exception e)
            {
              // skip components that cannot be loaded
            }
          }


        }
        finally
        {
          exitBusy();
          table.sizeColumnsToFit();
        }
      }
    };
    thread.start();

  }

  /**
   * Uses a BQL query to find the alarm sources in the station.
   *
   * @return BObject[]
   */
  protected BObject[] queryPoints(){
    // Runs against the shell's active ord. The query selects the slot path of every component that
    // implements alarm:IAlarmSource, and each path is resolved against the alarm service to get
    // the component. The cursor is closed by try-with-resources, and results keep the query's
    // order.
    BOrd authority = ((BWbShell)getShell()).getActiveOrd();
    // Query via BQL
    BOrd bqlOrd = BOrd.make(authority, "station:|slot:/|bql:select slotPath from alarm:IAlarmSource").normalize();

    // Resolve the query
    BITable<?> tab = (BITable<?>) bqlOrd.resolve().get();
    Column spCol = tab.getColumns().get(0);

    ArrayList<BObject> crtlrs = new ArrayList<>();
    try (TableCursor<?> cursor = tab.cursor())
    {
      while(cursor.next())
      {
        BOrd ord = BOrd.make(cursor.cell(spCol).toString());
        crtlrs.add(((BObject) ord.resolve(alarmService).get()));
      }
    }
    return crtlrs.toArray(new BObject[crtlrs.size()]);
  }

  /**
   * Save Value.
   */
  public BObject doSaveValue(BObject value, Context cx)
  {
    // Each master entry is rebuilt as a BFormat from its text, whatever its item type. An empty
    // list stores empty master instructions. The same service object is returned.
    BAlarmService as = (BAlarmService)value;

    BFormat[] insts = new BFormat[masterList.getItemCount()];

    for (int i = 0; i < masterList.getItemCount(); i++)
    {
      insts[i] = BFormat.make(masterList.getItem(i).toString());
    }

    as.setMasterAlarmInstructions(BAlarmInstructions.make(insts));
    return as;
  }

  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////

  /**
   * Model
   */
  protected class Model
    extends DefaultTableModel
  {
    /**
     * Each row stores the component in column 0, the property in column 1 and null in column 2.
     * getValueAt turns these into display values.
     */
    public Model()
    {
      super(new String[] { 
        "Point",
        "Condition",
        "Path"
      });
    }

    public BComponent getComponent(int row)
    {
      // super.getValueAt is used to reach the stored objects, because the overridden getValueAt
      // returns display strings instead.
      return (BComponent)super.getValueAt(row, 0);
    }

    public Property getProperty(int row)
    {
      return (Property)super.getValueAt(row, 1);
    }

    /**
     * Column 2 shows the component's path, column 1 the property's display name, and column 0 the
     * cached source name. Any other column shows "???".
     */
    public Object getValueAt(int row, int col){
      if (col == 2) {
        try
        {
          BComponent comp = getComponent(row);
          return comp.toPathString();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          return "???";
        }
      }
      else if (col == 1)
        return ((Property)super.getValueAt(row, col)).getDefaultDisplayName(cx);
      else if (col == 0) {
        return getSourceName(row);
      }
      else
        return "???";
    }

    public void addRow(BComponent crtlr, Property p)
    {
      BComponent comp = crtlr;
      // The path column holds null because getValueAt computes the path on demand.
      addRow(new Object[] {
        comp,
        p,
        null});
    }

    // Clear source name cache when updating table
    @Override
    public void updateTable() {
      // Dropping the cache makes the next cell read rebuild the names for the current row set.
      super.updateTable();
      sourceNames = null;
    }

    @Override
    public void updateTable(boolean resizeColumns) {
      super.updateTable(resizeColumns);
      sourceNames = null;
    }

    private String getSourceName(int row) {
      // Names are resolved for all rows on first use, so any station call happens once per table
      // update rather than once per cell.
      if (sourceNames == null) {
        resolveSourceNames();
      }
      
      return sourceNames[row];
    }
    
    /**
     * Each name starts as the component's display name. A BAlarmSourceExt formats its own
     * sourceName against itself; otherwise the first BAlarmSourceInfo child, if any, formats its
     * sourceName. Names still holding "%err:" are queued for one station call, and rpcToRow
     * records their rows. Example: if rows 0 and 3 fail, rpcToRow is [0,3] and reply 1 goes to row
     * 3.
     */
    private void resolveSourceNames() {
      // When the session is null no remote call is tried and local names stay.
      BFoxProxySession session = (BFoxProxySession)alarmService.getSession();
      List<Integer> rpcToRow = new ArrayList<>();
      List<FormatRpcInfo> formatRpcInfos = new ArrayList<>();
      sourceNames = new String[getRowCount()];
      for(int row = 0; row < getRowCount(); row++)
      {
        BComponent comp = this.getComponent(row);
        comp.lease();
        sourceNames[row] = comp.getDisplayName(cx);
        BIObject obj = comp;
  
        if(comp instanceof BAlarmSourceExt)
        {
          sourceNames[row] = ((BAlarmSourceExt)comp).getSourceName().format(comp);
        }
        else
        {
          BAlarmSourceInfo[] infos = (BAlarmSourceInfo[]) comp.getChildren(BAlarmSourceInfo.class);
          if (infos.length > 0){
            infos[0].lease();
            sourceNames[row] = infos[0].getSourceName().format(infos[0]);
            // The source info, not the component, is the object whose sourceName slot is sent for
            // a remote format.
            obj = infos[0];
          }
        }
        
        // If there was an error resolving the string, collect it into a batch to resolve on the station
        if(session != null && sourceNames[row].contains("%err:"))
        {
         BOrd componentOrd = ((BComponent)obj).getAbsoluteOrd();
         BOrd sourceNameOrd = BOrd.make(((BComponent)obj).getNavOrd() + "/sourceName");
         formatRpcInfos.add(new FormatRpcInfo(sourceNameOrd.toString(), componentOrd.toString()));
         rpcToRow.add(row);
        }
      }
      // RPC
      if(session != null && !formatRpcInfos.isEmpty()) {
        try {
          // One call formats the whole batch, and replies are matched to rows by position. A reply
          // equal to BFormatRpc.ERROR, an empty Optional or any exception keeps the local names.
          Optional<List<String>> rpcNames = session.rpc(BOrd.make("type:baja:FormatRpc"), FORMAT_RPC_CALL, new Object[] {formatRpcInfos});
          if(rpcNames.isPresent()) {
            List<String> rpcNameList = rpcNames.get();
            for (int i = 0; i < rpcNameList.size(); i++) {
              if (!BFormatRpc.ERROR.equals(rpcNameList.get(i)))
                sourceNames[rpcToRow.get(i)] = rpcNameList.get(i);
            }
          } 
        } catch (Exception e) {
          // do nothing
        }
      }
    }
    
    private String sourceNames[] = null;
  }

  private int getNumberOfPointsSelected()
  {
    // Read by the master list controller to decide whether add-from-master applies.
    return table.getSelection().getRowCount();
  }

  ////////////////////////////////////////////////////////////////
  // Controller
  ////////////////////////////////////////////////////////////////

  /**
   * Controller
   */
  protected class Controller
    extends TableController
  {
    /**
     * Each key or mouse release on the table reloads the point list from the selection. This
     * discards unsaved point-list edits and switches the save command off.
     */
    public void keyReleased(BKeyEvent event)
    {
      super.keyReleased(event);
      showInstructions();
    }

    public void mouseReleased(BMouseEvent event)
    {
      super.mouseReleased(event);
      showInstructions();
    }

    
    /**
     * A row whose property is a BAlarmInstructions is set directly. Otherwise the property holds a
     * BAlarmSourceInfo, and its instructions are set.
     */
    protected void setInstructions(int row, BAlarmInstructions inst)
    {
      BComponent c = model.getComponent(row);
      c.lease();
      Property p = model.getProperty(row);

      if (p.getType()== BAlarmInstructions.TYPE){
        c.set(model.getProperty(row), inst);
      }else{
        BAlarmSourceInfo asi = (BAlarmSourceInfo)c.get(model.getProperty(row));
        asi.lease();
        asi.setAlarmInstructions(inst);
      }

    }

    /**
     * Reads instructions through the same property-type dispatch as setInstructions. Components
     * are leased first so their values are loaded.
     */
    protected BAlarmInstructions getInstructions(int row)
    {
      BComponent c = model.getComponent(row);
      c.lease();
      Property p = model.getProperty(row);

      if (p.getType() == BAlarmInstructions.TYPE){
        return (BAlarmInstructions)c.get(p);
      }else{
        BAlarmSourceInfo asi = (BAlarmSourceInfo)c.get(model.getProperty(row));
        asi.lease();
        return (BAlarmInstructions)asi.getAlarmInstructions();
      }
    }

    /**
     * No rows selected clears the list and switches off both add commands. Several rows fill the
     * list only when every row's instructions match the first one's. One row always fills the
     * list. Add-from-master is only switched on when some master entry is selected.
     */
    protected void showInstructions()
    {
      TableSelection sel = getTable().getSelection();
      instructionList.getSelection().deselectAll();
      int masterInstructionCount = ((MasterListController)masterList.getController()).selectionCount(); 
      
      if (sel.getRowCount() == 0)
      {
        instructionList.removeAllItems();
        addCmd.setEnabled(false);
        addFromMasterCmd.setEnabled(false);
      }
      else if (sel.getRowCount() != 1)
      {
      
          // Example: three rows with [A], [A] and [B] fail on the third, so the list stays empty
          // and add stays off, which stops one list from overwriting differing instructions.
          if(sel.getRowCount() > 1){ // now more than one row is selected
            int[] rows = getTable().getSelection().getRows();

            addCmd.setEnabled(false);
            instructionList.removeAllItems();

            BAlarmInstructions test = null;
            boolean load = true;
            for (int i = 0; i < rows.length; i++)
            {
              BAlarmInstructions inst = getInstructions(rows[i]);
              if (test == null)
              {
                // A copy of the first row's instructions serves as the reference for the
                // equivalence checks and as the source of the shown items.
                test = (BAlarmInstructions)inst.newCopy();
              }
              else if (!test.equivalent(inst))
              {
                load = false;
                break;
              }
            }

            if (load){
              addCmd.setEnabled(true);
              if (masterInstructionCount > 0) addFromMasterCmd.setEnabled(true);
              
              for(int i = 0; i < test.size(); i++){
                instructionList.addItem(test.get(i));
              }
            }else{
              addFromMasterCmd.setEnabled(false);
            }
          }else{
            return;
          }
       
      }
      else
      {
        // single row selected, updated instructions
        addCmd.setEnabled(true);
        if (masterInstructionCount > 0) addFromMasterCmd.setEnabled(true);
        
        BAlarmInstructions inst = getInstructions(sel.getRow());
        instructionList.removeAllItems();
        
        for(int i = 0; i < inst.size(); i++){
          instructionList.addItem(inst.get(i));
        }
      }

      ((InstListController)instructionList.getController()).enabledCommands();
      saveCmd.setEnabled(false);
    }

    /**
     * Returns true when one or more rows are selected and all of them have instructions equivalent
     * to the first row's. Returns false with no selection or on the first mismatch.
     */
    public boolean loadIfMoreThanTwoPointsSelected()
    {
      int[] rows = getTable().getSelection().getRows();

     
      BAlarmInstructions test = null;
      boolean load = (rows.length != 0);
      for (int i = 0; i < rows.length; i++) 
      {
        BAlarmInstructions inst = getInstructions(rows[i]);
        if (test == null)
        {
          test = (BAlarmInstructions)inst.newCopy();
        }
        else if (!test.equivalent(inst))
        {
          load = false;
          break;
        }
      }
      return load;

    }
    

  }

  ////////////////////////////////////////////////////////////////
  // List Controllers
  ////////////////////////////////////////////////////////////////
  /**
   * InstListController
   */
  class InstListController
    extends ListController
  {
    public void keyReleased(BKeyEvent event)
    {
      super.keyReleased(event);
      enabledCommands();
    }

    public void mouseReleased(BMouseEvent event)
    {
      super.mouseReleased(event);
      enabledCommands();
    }

    /**
     * One selected item enables remove and edit, and also move when the list has more than one
     * item. Several selected items enable only remove. No selection disables all four.
     */
    protected void enabledCommands()
    {

      int selectionItemCount = instructionList.getSelection().getItemCount();
      if (selectionItemCount == 1)
      { // single item selected
        removeCmd.setEnabled(true);
        editCmd.setEnabled(true);

        if (getList().getItemCount() > 1)
        {
          moveUpCmd.setEnabled(true);
          moveDownCmd.setEnabled(true);
        }
        else
        {
          moveUpCmd.setEnabled(false);
          moveDownCmd.setEnabled(false);
        }

      }
      else if (selectionItemCount > 1)
      { // multiple items selected
        editCmd.setEnabled(false);
        moveUpCmd.setEnabled(false);
        moveDownCmd.setEnabled(false);
        removeCmd.setEnabled(true);
      }
      else
      { // none selected
        removeCmd.setEnabled(false);
        editCmd.setEnabled(false);
        moveUpCmd.setEnabled(false);
        moveDownCmd.setEnabled(false);
      }
    }

  }

  class MasterListController extends ListController{
    public void keyReleased(BKeyEvent event)
    {
      super.keyReleased(event);
      enabledCommands();
    }

    public void mouseReleased(BMouseEvent event)
    {
      super.mouseReleased(event);
      enabledCommands();
    }

    public int selectionCount(){
      // Read by showInstructions to decide whether add-from-master may be enabled.
      return getList().getSelection().getItemCount();
    }
    
    protected void enabledCommands()
    {

      int selectionItemCount = getList().getSelection().getItemCount();
      // Add-from-master needs a master selection and either exactly one point or points that all
      // share equivalent instructions. Example: two master entries selected and three points with
      // equal instructions enables it.
      addFromMasterCmd.setEnabled((selectionItemCount > 0) && (getNumberOfPointsSelected()==1 || ((Controller)table.getController()).loadIfMoreThanTwoPointsSelected()));
      if (selectionItemCount == 1)
      { // single item selected
        mRemoveCmd.setEnabled(true);
        mEditCmd.setEnabled(true);


        if (getList().getItemCount() > 1)
        {
          mMoveUpCmd.setEnabled(true);
          mMoveDownCmd.setEnabled(true);
        }
        else
        {
          mMoveUpCmd.setEnabled(false);
          mMoveDownCmd.setEnabled(false);
        }

      }
      else if (selectionItemCount > 1)
      { // multiple items selected
        mMoveUpCmd.setEnabled(false);
        mMoveDownCmd.setEnabled(false);
        mEditCmd.setEnabled(false);
        mRemoveCmd.setEnabled(true);
      }
      else
      { // none selected
        addFromMasterCmd.setEnabled(false);
        mRemoveCmd.setEnabled(false);
        mEditCmd.setEnabled(false);
        mMoveUpCmd.setEnabled(false);
        mMoveDownCmd.setEnabled(false);
      }
    }

  }

  /**
   * Supplies the labels for this view's commands by key. Both save commands use the shared bajaui
   * lexicon's save label instead.
   */
  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BAlarmInstructionsManager.class);
  
  private static final String SOURCE_NAME = "/sourceName";
  /**
   * Method name passed in the batched source-name call.
   */
  private static final String FORMAT_RPC_CALL = "formatRpc";

}
