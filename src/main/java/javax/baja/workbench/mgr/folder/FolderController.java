package javax.baja.workbench.mgr.folder;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * FolderController adds the folder commands to a manager: New Folder,
 * and the All Descendants toggle which lists the components of the
 * sub-folders as well.
 */
public class FolderController
  extends MgrController
{
  public FolderController(BFolderManager manager)
  {
    super(manager);
    newFolder = new NewFolder(manager);
    newFolder.setFlags(TOOL_BAR | MENU_BAR | POPUP);
    allDescendants = new AllDescendants(manager);
    allDescendants.setFlags(TOOL_BAR | MENU_BAR);
  }

  @Override
  protected IMgrCommand[] makeCommands()
  {
    return append(super.makeCommands(), new IMgrCommand[] { newFolder, allDescendants });
  }

  /** The selected components which are not folders. */
  public BComponent[] getSelectedComponentsWithoutFolders()
  {
    FolderModel model = (FolderModel)getManager().getModel();
    List<BComponent> r = new ArrayList<>();
    for (BComponent c : getSelectedComponents())
      if (!c.getType().is(model.getFolderType())) r.add(c);
    return r.toArray(new BComponent[0]);
  }

  /** Make a new folder of the model's folder type in the target. */
  public CommandArtifact doNewFolder()
    throws Exception
  {
    FolderModel model = (FolderModel)getManager().getModel();
    MgrEdit edit = makeEdit(newFolder.getLabel());
    MgrTypeInfo[] types = MgrTypeInfo.makeArray(model.getFolderType());
    edit.addRow((Object)null, types);
    return edit.invoke(null);
  }

  class NewFolder extends MgrCommand
  {
    NewFolder(BWidget owner) { super(owner, LEX, "newFolder"); }
    public CommandArtifact doInvoke() throws Exception { return doNewFolder(); }
  }

  class AllDescendants extends MgrToggleCommand
  {
    AllDescendants(BWidget owner) { super(owner, LEX, "allDescendants"); }
    public void setSelected(boolean sel)
    {
      super.setSelected(sel);
      doAllDescendants(sel);
    }
  }

  /** All Descendants was switched: the rows are those of the whole tree, or of the target only. */
  public void doAllDescendants(boolean selected)
  {
    getManager().getModel().updateTable();
  }

  static final Lexicon LEX = Lexicon.make(FolderController.class);

  public final MgrCommand newFolder;
  public final MgrToggleCommand allDescendants;
}
