/*
 * Backs the log export manager. On discover it fills the learn table from the history space,
 * skipping histories named AlarmHistory or AuditHistory. It also adds a command that gives every
 * selected BBacnetNiagaraHistoryDescriptor a new device name in its history id and keeps each
 * history name. updateCommands enables that command only while at least one such descriptor is
 * selected. Invoking the command runs doUpdateStationName, which asks for the name in a dialog and
 * then rewrites the ids.
 */
package com.tridium.bacnet.ui.export;

import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.bacnet.export.BBacnetNiagaraHistoryDescriptor;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.folder.FolderController;

class LogExportController
  extends FolderController
{

  public LogExportController(BBacnetNiagaraLogExportManager folder)
  {
    super(folder);
    updateStationName = new UpdateStationName(folder);
    updateStationName.setFlags(3);
    cancel.setFlags(0);
  }

  protected MgrController.IMgrCommand[] makeCommands()
  {
    // The rename command is appended after the inherited commands, so it comes last in the command
    // list.
    return append(super.makeCommands(), new MgrController.IMgrCommand[] {
      updateStationName
    });
  }

  public void updateCommands()
  {
    super.updateCommands();
    // The command stays disabled when there is no table or no selected row is a history
    // descriptor.
    boolean showUpdateStationNameButton = false;
    BMgrTable table = getTable();
    if(table != null)
    {
      BComponent logs[] = table.getSelectedComponents();
      // One matching descriptor is enough to enable the command, so the scan stops at the first
      // match.
      for(int i = 0; i < logs.length; i++)
        if(logs[i].getType().is(BBacnetNiagaraHistoryDescriptor.TYPE))
        {
          showUpdateStationNameButton = true;
          break;
        }

    }
    updateStationName.setEnabled(showUpdateStationNameButton);
  }

  public CommandArtifact doDiscover(final Context cx)
    throws Exception
  {
    // The inherited discover runs first, and this method then replaces the learn table contents
    // with the filtered histories.
    super.doDiscover(cx);
    final BBacnetNiagaraLogExportManager.Learn learn = (BBacnetNiagaraLogExportManager.Learn)getManager().getLearn();
    BHistorySpace space = learn.getHistorySpace();
    // Without a history space the method returns before touching the learn table, so the table
    // keeps whatever the inherited discover left.
    if(space == null)
      return null;
    ArrayList<BIHistory> discovered = new ArrayList<BIHistory>(50);
    BHistoryDevice devs[] = space.listDevices();
    for(int i = 0; i < devs.length; i++)
    {
      BIHistory histories[] = space.listHistories(devs[i]);
      for(int j = 0; j < histories.length; j++)
      {
        // Exclusion is by history name alone, so a history named AlarmHistory or AuditHistory is
        // dropped on every device.
        if(histories[j].getId().getHistoryName().equals("AlarmHistory"))
          continue;
        if(histories[j].getId().getHistoryName().equals("AuditHistory"))
          continue;
        BIHistory hist = histories[j];
        discovered.add(hist);
      }

    }

    // The table is refilled by a single call with the full list gathered from all devices.
    learn.updateTable(discovered.toArray(new BIHistory[discovered.size()]));
    return null;
  }

  /**
   * This command is the one placed in the manager's command set, and invoking it hands control to
   * doUpdateStationName.
   */
  class UpdateStationName extends MgrController.MgrCommand
  {

    UpdateStationName(BWidget owner)
    {
      super(owner, lex, "updateStationName");
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      return doUpdateStationName();
    }
  }

  public CommandArtifact doUpdateStationName()
    throws Exception
  {
    BComponent logs[] = null;
    Array<BBacnetNiagaraHistoryDescriptor> ahist = new Array(BBacnetNiagaraHistoryDescriptor.class);
    logs = getTable().getSelectedComponents();
    for(int i = 0; i < logs.length; i++)
    {
      if(!logs[i].getType().is(BBacnetNiagaraHistoryDescriptor.TYPE))
        continue;
      ahist.add((BBacnetNiagaraHistoryDescriptor)logs[i]);
    }

    // The dialog is prefilled from the first selected descriptor's device name only, even when
    // several descriptors with different device names are selected.
    BBacnetNiagaraHistoryDescriptor h0 = (BBacnetNiagaraHistoryDescriptor)ahist.first();
    // The method returns without opening a dialog when no descriptor was collected.
    if(h0 == null)
      return null;
    BHistoryId id0 = h0.getId();
    BWbFieldEditor newNameEd = BWbFieldEditor.makeFor(BString.DEFAULT);
    newNameEd.loadValue(BString.make(id0.getDeviceName()));
    BEdgePane pane = new BEdgePane();
    BGridPane gpane = new BGridPane(2);
    gpane.add(null, new BLabel(lex.getText("logExportManager.updateStationName.label")));
    gpane.add(null, newNameEd);
    pane.setTop(gpane);
    pane.setBottom(new BLabel(lex.getText("logExportManager.updateStationName.message")));
    int ret = BDialog.open(getManager(), lex.getText("logExportManager.updateStationName.title"), pane, 3);
    // A dialog result of 2 ends the method with no descriptor changed, and any other result
    // applies the new name.
    if(ret == 2)
      return null;
    // The one entered name is applied to every selected descriptor.
    String newName = ((BString)newNameEd.saveValue()).getString();
    Log.getLog("bacnet.server").message("Update history device names to " + newName);
    BBacnetNiagaraHistoryDescriptor h;
    // The log call sits in the loop's update clause, so it runs after each body and reports the id
    // after setId.
    for(Iterator<BBacnetNiagaraHistoryDescriptor> it = ahist.iterator(); it.hasNext(); Log.getLog("bacnet.server").message("  -- Updated history device name for " + h + ": new id=" + h.getId()))
    {
      h = it.next();
      String oldObjName = h.getObjectName();
      // The default name is taken from the id before setId replaces it. For example, an object
      // named exactly like its unescaped old id is renamed to the unescaped new id, while a name
      // the user changed is left alone.
      String oldDefaultName = SlotPath.unescape(h.getId().toString());
      h.setId(BHistoryId.make(newName, h.getId().getHistoryName()));
      // only rename objects that still carry the default name derived from the id
      if(oldObjName.equals(oldDefaultName))
        h.setObjectName(SlotPath.unescape(h.getId().toString()));
    }

    return null;
  }

  /**
   * One lexicon supplies the command's text and all three dialog strings.
   */
  static Lexicon lex = UiLexicon.makeUiLexicon(com.tridium.bacnet.ui.export.LogExportController.class);
  public final MgrController.MgrCommand updateStationName;

}
