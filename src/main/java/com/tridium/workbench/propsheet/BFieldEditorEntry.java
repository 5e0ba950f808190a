package com.tridium.workbench.propsheet;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFieldEditorEntry is the entry of a simple property: the field
 * editor of its value.  An edit in the editor makes the entry dirty;
 * save sets the editor's value on the parent's target.
 */
public class BFieldEditorEntry
  extends BPropertyEntry
{
  public static final Action editorModified = newAction(Flags.HIDDEN, null);

  public BFieldEditorEntry() {}

  public BFieldEditorEntry(BFieldEditorSheet sheet, BComplexEntry parentEntry, Property property, BObject target)
  {
    super(sheet, parentEntry, property, target);
  }

  @Override
  public void init()
  {
    // Make, add, then load: the editor loads once the entry is in the sheet's tree (the sheet
    // loads the entries of a new root after adding it), so it can reach its shell.
    editor = BWbFieldEditor.make(target, parentEntry.target.asComplex().getSlotFacets(property));
    add("editor", editor);
    if (sheet.root != null) load();
    linkTo("lkEditor", editor, BWbPlugin.pluginModified, editorModified);
  }

  private void load()
  {
    editor.loadValue(target, parentEntry.target.asComplex().getSlotFacets(property));
    editor.setReadonly(readonly);
  }

  public BWbFieldEditor getEditor() { return editor; }

  public void doEditorModified() { setDirty(); }

  @Override
  boolean isExpandable() { return false; }

  @Override
  void doUpdate(BObject target)
  {
    this.target = target;
    if (!dirty) load();
  }

  @Override
  void doSave(Context cx)
    throws Exception
  {
    BValue v = (BValue)editor.saveValue();
    parentEntry.target.asComplex().set(property, v, cx);
    target = v;
  }

  @Override
  public String describe() { return displayName; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFieldEditorEntry.class);

  BWbFieldEditor editor;
}
