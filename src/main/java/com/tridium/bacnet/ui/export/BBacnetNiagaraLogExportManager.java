/*
 * Runs a Workbench manager over a folder of BACnet history descriptors: the model shows
 * descriptors and subfolders with their ids and object names, and the learn side lists the
 * histories of the station's history database. Adding a discovered history makes a descriptor
 * whose id is the history's id, and a history already covered by a descriptor with that id is
 * shown as existing.
 */
package com.tridium.bacnet.ui.export;

import javax.baja.bacnet.export.BBacnetNiagaraHistoryDescriptor;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * BBacnetNiagaraLogExportManager manages the station histories exported as
 * BACnet trend logs: its rows are the history descriptors of an export
 * folder; Discover lists the station's histories, and Add makes a
 * descriptor for each one chosen.
 */
@NiagaraType
public class BBacnetNiagaraLogExportManager
  extends BFolderManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetNiagaraLogExportManager.class);

  protected MgrModel makeModel() { return new Model(this); }
  protected MgrController makeController() { return new LogExportController(this); }
  protected MgrLearn makeLearn() { return new Learn(this); }

  class Model extends FolderModel
  {
    Model(BBacnetNiagaraLogExportManager mgr) { super(mgr); }

    /**
     * The id and object name can be edited in the table; the object id column has no flags, so it
     * is read only.
     */
    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[]
      {
        new MgrColumn.Name(),
        new MgrColumn.Prop(BBacnetNiagaraHistoryDescriptor.id, MgrColumn.EDITABLE),
        new MgrColumn.Prop(BBacnetNiagaraHistoryDescriptor.objectName, MgrColumn.EDITABLE),
        new MgrColumn.Prop(BBacnetNiagaraHistoryDescriptor.objectId, 0),
      };
    }

    /**
     * Only descriptors and folders become rows; New makes descriptors, and new folders are
     * BFolder.
     */
    public Type[] getIncludeTypes() { return new Type[] { BBacnetNiagaraHistoryDescriptor.TYPE, BFolder.TYPE }; }
    public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(BBacnetNiagaraHistoryDescriptor.TYPE); }
    public Type getFolderType() { return BFolder.TYPE; }
  }

  /** The station's histories, to export. */
  public class Learn extends MgrLearn
  {
    public Learn(BAbstractManager mgr) { super(mgr); }

    /** The station's history database, or null without a history service. */
    public BHistorySpace getHistorySpace()
    {
      // With no history service installed the space is null, which callers must check before
      // listing histories.
      BHistoryService svc = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      return svc == null ? null : svc.getDatabase();
    }

    /** Shows the histories found. */
    public void updateTable(BIHistory[] histories) { updateRoots(histories); }

    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[] { new MgrColumn("History")
      {
        // Rows that are not histories show an empty cell instead of failing the cast.
        public Object get(Object row) { return row instanceof BIHistory ? ((BIHistory)row).getId().toString() : ""; }
      } };
    }

    /**
     * Every discovery maps to the one descriptor type, whatever the history.
     */
    public MgrTypeInfo[] toTypes(Object discovery) { return MgrTypeInfo.makeArray(BBacnetNiagaraHistoryDescriptor.TYPE); }

    public void toRow(Object discovery, MgrEditRow row)
    {
      BIHistory h = (BIHistory)discovery;
      BBacnetNiagaraHistoryDescriptor d = (BBacnetNiagaraHistoryDescriptor)row.getTarget();
      // The object name is the whole id text, while the component name is only the history name
      // part of the id.
      d.setId(h.getId());
      d.setObjectName(h.getId().toString());
      row.setName(h.getId().getHistoryName());
    }

    public boolean isExisting(Object discovery, BComponent component)
    {
      // A component counts as this discovery only if it is a descriptor with an equal id; other
      // components never match.
      return component instanceof BBacnetNiagaraHistoryDescriptor
        && ((BBacnetNiagaraHistoryDescriptor)component).getId().equals(((BIHistory)discovery).getId());
    }
  }
}
