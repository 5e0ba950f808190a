/*
 * Implements renaming as a two-pass dialog flow. The first request opens a dialog with a string
 * field editor holding the component's current name. On submit, the command saves the view first
 * if the client flagged it as needing a save, applies the new name and redirects to the
 * component's station ord. A component in a frozen slot cannot change its slot name, so its new
 * text is stored in the parent's displayNames map instead. getTab builds the field editor from the
 * op's target component and is used both to write the dialog and to process and read back the
 * entered value.
 */
package com.tridium.smartTableHx;

import com.tridium.hx.ErrorDialog;
import com.tridium.hx.fieldeditors.BHxStringFE;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconModule;

////////////////////////////////////////////////////////////////
//  RenameCommand
////////////////////////////////////////////////////////////////

/**
 * HxCommand which performs the basic default rename behavior,
 * which is to display a dynamic dialog with a simple field
 * editor of the component's name.
 *
 */
public class RenameCommand
  extends SmartCommand
{

  public RenameCommand(BHxView view)
  {
    // Defaults to the smartTableHx lexicon module.
    this(view, smartTableHxLexModule);
  }

  /**
   * @deprecated This constructor takes a legacy Lexicon.
   * Callers of this constructor should instead use
   * {@link #RenameCommand(BHxView, LexiconModule)}.
   */
  @Deprecated
  public RenameCommand(BHxView view, Lexicon lex)
  {
    this(view, LexiconModule.make(lex.module));
  }

  public RenameCommand(BHxView view, LexiconModule lex)
  {
    super(view, lex);

    // The dialog title is the command's display name, resolved with a null op at construction
    // time.
    dlg = new RenameCommandDialog(this, getDisplayName(null));
  }


////////////////////////////////////////////////////////////////
// HxCommand methods
////////////////////////////////////////////////////////////////

  public String getName(HxOp op)
  {
    return "rename";
  }

  public BCommandEnablePolicy getEnablePolicy()
  {
    return BCommandEnablePolicy.always;
  }

  public void handle(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // First pass: the dialog has not been submitted yet, so open it and stop.
    if (!dlg.isSubmit(op))
    {
      // Check if has been modified.  If it has not (and is not new)
      // then we don't need to save it.
      if (!(getView() instanceof BHxSmartTableView))
      {
        // Records the client expression save.isModified() as form value renameNeedsSave, which the
        // submit pass reads back.
        SmartCommand.setFormValue("renameNeedsSave", "save.isModified()", false, op);
      }
      dlg.open(op);
      return;
    }

    String renameNeedsSave = op.getFormValue("renameNeedsSave");
    if (renameNeedsSave != null && renameNeedsSave.equals("true"))
    {
      // Marks the client as saved before the server save; if that save throws, an error dialog
      // opens and no rename takes place.
      out.w("save.saved();");
      try
      {
        getView().save(op);
      }
      catch (Exception e)
      {
        ErrorDialog errorDlg = new ErrorDialog("Cannot Rename because Cannot Save", this, e);
        errorDlg.open(op);
        return;
      }
    }

    // save returns the op's object unchanged when the name is the same, and otherwise the renamed
    // component.
    BComponent renamed = (BComponent) save(op);

    completeRename(renamed, op);
  }

  public void completeRename(BComponent renamed, HxOp op)
    throws Exception
  {
    // Redirects to the component's slot path under the station scheme, which already carries the
    // new name once the rename is done.
    redirect(op, op.toUri(BOrd.make("station:|" + renamed.getSlotPathOrd())));
  }

  public BComponent getComponent(HxOp op)
  {
    return (BComponent)op.get();
  }

  /**
   * Called only after a real slot rename, never for frozen slots, with the escaped new name; it
   * does nothing unless overridden.
   */
  public void renamed(String oldName, String newName, BComponent renamed, HxOp op)
  {
    /* Overridable callback */
  }

  public BObject save(HxOp op)
    throws Exception
  {
    BComponent c = getComponent(op);
    String oldName = c.getName();
    Tab tab = getTab(op);
    String newName = tab.save().toString();
    // The slot name is stored in SlotPath-escaped form, while the displayNames map keeps the raw
    // text the user typed.
    String escaped = SlotPath.escape(newName);
    // Comparing against the display name means an unchanged entry causes neither a rename nor a
    // map update.
    if (c.getDisplayName(op).equals(newName))
    {
      return op.get();
    }
    // Frozen slots keep their name, so the parent's displayNames map gets an entry from the slot
    // name to the new text, built on the default map when the parent has none yet.
    if (c.getPropertyInParent().isFrozen())
    {
      BComponent parent = c.getParent().asComponent();
      final String displayNames = "displayNames";
      BNameMap nameMap = (BNameMap)parent.get(displayNames);
      if (nameMap == null)
      {
        parent.add(displayNames, BNameMap.make(BNameMap.DEFAULT, c.getName(), newName));
      }
      else
      {
        parent.set(displayNames, BNameMap.make(nameMap, c.getName(), newName));
      }
    }
    else
    {
      c.getParent().asComponent().rename(c.getPropertyInParent(), escaped, op);
      renamed(oldName, escaped, c, op);
    }
    return c;
  }

  public boolean process(HxOp op)
    throws Exception
  {
    // Requests outside this command's scope are declined; the base class handles its own requests
    // before the field editor's tab gets a chance.
    if (!matchesScope(op)) return false;
    if (super.process(op)) return true;

    Tab tab = getTab(op);
    return tab.process();
  }

  public Tab getTab(HxOp op)
  {
    BComponent c = getComponent(op);

    BHxStringFE fe = BHxStringFE.INSTANCE;
    // Shows the unescaped slot name, or the display name for a frozen slot, which is also what
    // save compares against.
    String name = SlotPath.unescape(c.getName());
    if (c.getPropertyInParent().isFrozen())
    {
      name = c.getDisplayName(op);
    }
    HxOp fieldOp = op.make("rename", BString.make(name), null);
    Tab tab = new Tab(fe, "", fieldOp);
    // Selects the field's text on load, so typing replaces the old name.
    op.addOnload("hx.$('" + fieldOp.scope("value") + "').select();");
    return tab;
  }

  protected RenameCommandDialog dlg;

/**
 * Default dialog associated with RenameCommand.
 */
  protected class RenameCommandDialog extends DynamicDialog
  {
    RenameCommandDialog(Command handler, String title)
    {
      super(title, handler);
    }

    protected void writeContent(HxOp op)
      throws Exception
    {
      // Builds a fresh tab from the current op each time the dialog is written.
      RenameCommand.this.getTab(op).write();
    }
  }


}
