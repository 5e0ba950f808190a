package javax.baja.workbench.mgr.folder;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BFolderManager is a manager of the components of a folder and of
 * its sub-folders.  Used as is, it lists the children of any folder
 * by name and type, and New adds folders.
 */
public class BFolderManager
  extends BAbstractManager
{
  @Override
  protected MgrModel makeModel() { return new Model(this); }

  @Override
  protected MgrController makeController() { return new FolderController(this); }

  @Override
  protected MgrState makeState() { return new FolderState(); }

  class Model extends FolderModel
  {
    Model(BFolderManager mgr) { super(mgr); }
    protected MgrColumn[] makeColumns() { return new MgrColumn[] { new MgrColumn.Name(), new MgrColumn.Type() }; }
    public Type[] getIncludeTypes() { return new Type[] { BComponent.TYPE }; }
    public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(getFolderType()); }
    public Type getFolderType() { return BFolder.TYPE; }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFolderManager.class);
}
