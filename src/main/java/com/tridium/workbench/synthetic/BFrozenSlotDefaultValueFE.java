/*
 * Hosts an inner field editor for the loaded value, built by makeFor and placed in a border pane.
 * When a type-spec widget fires update, it makes an instance of the chosen type and swaps in a new
 * inner editor for it. doLoadValue must run first, because it creates the pane that doUpdate
 * reuses. Saving returns the inner editor's value.
 */
package com.tridium.workbench.synthetic;

import com.tridium.workbench.fieldeditors.BTypeSpecFE;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BFrozenSlotDefaultValueFE
  extends BWbFieldEditor
{
  /*- class block begin -*/
  public static final Type TYPE = Sys.loadType(BFrozenSlotDefaultValueFE.class);
  public void update(BWidgetEvent event) { invoke(update, event, null); }
  /**
   * The event's widget must be a BTypeSpecFE, because doUpdate casts to it.
   */
  public static final Action update = newAction(0,new BWidgetEvent(),null);
  public Type getType() { return TYPE; }
  /*- class block end -*/

  /**
   * update action
   */
  public void doUpdate(BWidgetEvent event, Context cx)
  {
    try
    {
      // Any other kind of widget throws a ClassCastException here, and the catch below then hides
      // this editor.
      BTypeSpec typeSpec = (BTypeSpec)((BTypeSpecFE)event.getWidget()).saveValue(cx);
      // The new value is a fresh instance of the selected type, not a conversion of the old value.
      BObject obj = typeSpec.getInstance();
      fieldEditor = makeFor(obj);
      fieldEditor.loadValue(obj, cx);
      // pane is only created in doLoadValue, so an update before any load fails here and hides the
      // editor.
      pane.setContent(fieldEditor);
      // Edits in the inner editor then mark this editor modified as well.
      linkTo(fieldEditor, pluginModified, BWbPlugin.setModified);
      // A change of type counts as a modification even before any field is edited.
      setModified();
      setVisible(true);
    }
    catch (Exception e)
    {
      // Failures are printed and the editor is hidden instead of passing the exception on.
      setVisible(false);
      e.printStackTrace();
    }
  }

  @Override
  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    try
    {
      fieldEditor = makeFor(obj);
      fieldEditor.loadValue(obj, cx);
      // Each load builds a new pane, which replaces any earlier content.
      setContent(pane = new BBorderPane());
      pane.setContent(fieldEditor);
      linkTo(fieldEditor, pluginModified, BWbPlugin.setModified);
      setModified();
      setVisible(true);
    }
    catch (Exception e)
    {
      setVisible(false);
      e.printStackTrace();
    }
  }

  /**
   * save the subclass specific value
   */
  @Override
  protected BObject doSaveValue(BObject oldValue, Context cx)
    throws CannotSaveException, Exception
  {
    // The value comes from the current inner editor, so it reflects the latest load or type
    // change.
    return fieldEditor.saveValue(cx);
  }

  BBorderPane pane;
  BWbFieldEditor fieldEditor;
}
