/*
 * Field editor for a BCategoryMask: it shows the mask as a label ("-" when null) next to an edit
 * button. Pressing edit opens a fixed-size modal dialog with a BCategoryCheckList loaded from the
 * current mask, plus a wildcard checkbox and select-all and deselect-all buttons. The wildcard
 * toggle puts the list into trump mode, with WILDCARD as the trump mask. On OK the new value is
 * WILDCARD if the toggle is set, and otherwise the list's saved mask. The editor is marked
 * modified only when that value differs from the current one.
 */
package com.tridium.workbench.category;

import com.tridium.workbench.fieldeditors.BDialogFE;

import javax.baja.category.BCategoryMask;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * BCategoryMaskFE is a field editor for BCategoryMask.
 */
public class BCategoryMaskFE
  extends BDialogFE
{
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCategoryMaskFE.class);

  public BCategoryMaskFE()
  {
    BFlowPane pane = new BFlowPane();
    pane.add(null, label = new BLabel());
    pane.add(null, getEditButton());
    setContent(pane);
  }

  /**
   * When the editor is read-only the edit button is hidden, so the dialog cannot be opened.
   */
  public void doSetReadonly(boolean readonly)
  {
    super.doSetReadonly(readonly);
    getEditButton().setVisible(!readonly);
  }

////////////////////////////////////////////////////////////////
// DialogFE
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx) { mask = (BCategoryMask)value; updateLabel(); }

  /**
   * Returns the mask held by the editor and ignores the value passed in.
   */
  public BObject doSaveValue(BObject value, Context cx) { return mask; }
  
  void updateLabel()
  {
    // mask must have been set by doLoadValue before this is called.
    if (mask.isNull())
      label.setText("-");
    else
      label.setText(mask.toString());
  }

  public void doEditPressed()
  {
    BWbShell shell = getWbShell();
    BCategoryCheckList list = new BCategoryCheckList();
    // WILDCARD is passed as the trump mask, and its flags are what the rows show while the
    // wildcard toggle is on.
    list.load(shell, mask, BCategoryMask.WILDCARD);

    ToggleCommand wildcard = new WildcardToggle(this, list);
    // The overridden setSelected also sets the list's trump mode, so the dialog opens in the mode
    // that matches the current mask.
    wildcard.setSelected(mask.isWildcard());
    
    BGridPane bar = new BGridPane(0);
    bar.setValign(BValign.top);
    bar.setColumnAlign(BHalign.fill);
    bar.add("a", new BCheckBox(wildcard));
    bar.add("b", new BButton(new SelectAllCommand(this, list)));
    bar.add("c", new BButton(new DeselectAllCommand(this, list)));

    BEdgePane edge = new BEdgePane();
    edge.setCenter(list);
    edge.setRight(new BBorderPane(bar, 0, 10, 10, 10));

    BConstrainedPane pane = new BConstrainedPane(new BBorderPane(edge));
    pane.setFixedSize(300, 300);

    // 3 = ok/cancel buttons, 1 = ok pressed
    int r = BDialog.open(this, lex.getText("category.categories"), pane, 3);
    // Cancel or closing the dialog leaves the mask and the label untouched.
    if (r != 1) return;

    // Checking the toggle first means save() is never called while the list is in trump mode,
    // where it would throw.
    BCategoryMask newMask = wildcard.isSelected() ?
                            BCategoryMask.WILDCARD : 
                            list.save();

    // An unchanged result does not mark the editor modified.
    if (mask.equals(newMask)) return;
    
    mask = newMask;
    updateLabel();
    setModified();
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  class WildcardToggle extends ToggleCommand
  {
    WildcardToggle(BWidget owner, BCategoryCheckList list)
      { super(owner, lex, "category.wildcard"); this.list = list; }
    
    /**
     * Keeps the list's trump mode in step with the checkbox every time it changes.
     */
    public void setSelected(boolean selected)
    {
      super.setSelected(selected);
      list.setTrump(selected);
    }

    BCategoryCheckList list;
  }

  class SelectAllCommand extends Command
  {
    SelectAllCommand(BWidget owner, BCategoryCheckList list)
      { super(owner, UiLexicon.bajaui().module, "commands.selectAll"); this.list = list; }

    public CommandArtifact doInvoke() { list.selectAll(); return null; }

    BCategoryCheckList list;
  }

  class DeselectAllCommand extends Command
  {
    DeselectAllCommand(BWidget owner, BCategoryCheckList list)
      { super(owner, UiLexicon.bajaui().module, "commands.deselectAll"); this.list = list; }

    public CommandArtifact doInvoke() { list.deselectAll(); return null; }

    BCategoryCheckList list;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final Lexicon lex = Lexicon.make(BCategoryMaskFE.class);
  BLabel label;
  /**
   * Set by doLoadValue; updateLabel and doEditPressed assume it is non-null.
   */
  BCategoryMask mask;
}
