/*
 * Builds the metadata browser's three commands, which add, edit and remove slots, and the menu
 * that lists them. Each command opens its matching dialog against the shared browser.
 * updateCommands turns them on or off from the table selection and the model's columns. Their
 * enabled state changes only when updateCommands is called.
 */
package com.tridium.workbench.metadata;

import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.ui.BMenu;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class MetadataCommands
{
  public MetadataCommands(BMetadataBrowser editor)
  {
    this.editor = editor;
    this.slotAdd = new SlotAdd();
    this.slotEdit = new SlotEdit();
    this.slotRemove = new SlotRemove();
  }

  public void updateCommands()
  {
    // A command is enabled only when at least one table row is selected.
    boolean b = editor.table.getSelection().getRows().length > 0;

    String[] allCols = editor.model.getAllColumns();
    String[] dynamicCols = editor.model.getAllColumns(false);

    slotAdd.setEnabled(b);
    // Editing also needs at least one column to choose from.
    slotEdit.setEnabled(b && allCols != null && allCols.length > 0);
    // Removing checks the narrower list from getAllColumns(false) rather than every column.
    slotRemove.setEnabled(b && dynamicCols != null && dynamicCols.length > 0);
  }

  public BMenu buildMenu()
  {
    BMenu menu = new BMenu(lex.getText("metadataBrowser"));

    menu.add(null, slotAdd);
    menu.add(null, slotEdit);
    menu.add(null, slotRemove);

    return menu;
  }

//////////////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////////////

  abstract class MetadataCommand
    extends Command
  {
    public MetadataCommand(String lex)
    {
      // The key prefix is fixed, so the suffix "slotEdit" gives the key
      // "metadataBrowser.commands.slotEdit", which is the same label key the edit dialog uses.
      super(editor, module, "metadataBrowser.commands." + lex);
    }
  }

  class SlotAdd
    extends MetadataCommand
  {
    public SlotAdd()
    {
      super("slotAdd");
    }

    public CommandArtifact doInvoke()
    {
      // Opening the dialog does all the work, so no artifact is returned.
      BAddDialog.open(editor);
      return null;
    }
  }

  class SlotEdit
    extends MetadataCommand
  {
    public SlotEdit()
    {
      super("slotEdit");
    }

    public CommandArtifact doInvoke()
    {
      BSetDialog.open(editor);
      return null;
    }
  }

  class SlotRemove
    extends MetadataCommand
  {
    public SlotRemove()
    {
      super("slotRemove");
    }

    public CommandArtifact doInvoke()
    {
      BRemoveDialog.open(editor);
      return null;
    }
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private static BModule module = Sys.getModuleForClass(BMetadataBrowser.class);

  private static Lexicon lex = Lexicon.make(BMetadataBrowser.class);

  private BMetadataBrowser editor;

  SlotAdd slotAdd;
  SlotEdit slotEdit;
  SlotRemove slotRemove;
}
