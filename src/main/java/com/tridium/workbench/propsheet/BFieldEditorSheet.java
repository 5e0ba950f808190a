package com.tridium.workbench.propsheet;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BFieldEditorSheet is the tree of entries of a property sheet: the
 * root entry of the value, a complex entry per struct or component
 * and a field editor entry per simple.  An edit marks the entry dirty
 * and the sheet modified; save writes the dirty entries back.
 */
public class BFieldEditorSheet
  extends BWbPlugin
{
  public BFieldEditorSheet() {}

  /** Build the entries of the value. */
  public void load(BObject value)
  {
    if (root != null) remove("root");
    // The new root's entries are made while the sheet has no root, so they load (BFieldEditorEntry.init)
    // only when the root is updated once added to the sheet.
    root = null;
    root = new BRootEntry(this, value);
    add("root", root);
    root.update(value);
    clearModified();
  }

  /** Save every dirty entry back into its target. */
  public void save(Context cx)
    throws Exception
  {
    if (root == null) return;
    root.save(cx);
    root.clearDirty();
    clearModified();
  }

  /** Refresh the entries from the current values of the target. */
  public void update()
  {
    if (root != null) root.update(root.target);
  }

  public BRootEntry getRoot() { return root; }

  public boolean isReadonly() { return readonly; }
  public void setReadonly(boolean readonly) { this.readonly = readonly; }

  /** The component view the sheet is in, or null. */
  public BWbComponentView getParentWbComponentView()
  {
    for (BWidget w = getParentWidget(); w != null; w = w.getParentWidget())
      if (w instanceof BWbComponentView) return (BWbComponentView)w;
    return null;
  }

  @Override
  public void doSetModified()
  {
    super.doSetModified();
    BWidget p = getParentWidget();
    if (p instanceof BWbPlugin) ((BWbPlugin)p).setModified();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFieldEditorSheet.class);

  BRootEntry root;
  boolean readonly;
}
