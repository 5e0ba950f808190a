/*
 * Edits a facets value inside a property sheet: it shows the value as a short label, with a button
 * that opens a dialog editor and a button that lists recently saved values. Choosing a value in
 * the dialog or in the history list takes the same path: loadValue stores the facets and redraws
 * the label, then setModified flags the change. The facets field is the state they share.
 * doSaveValue adds that field's encoded form to the history and returns it.
 */
package com.tridium.workbench.fieldeditors.facets;

import com.tridium.workbench.fieldeditors.BDialogFE;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.options.BMruButton;
import javax.baja.ui.pane.BFlowPane;

/**
 * A field editor for modifying facets.
 */
public class BFacetsFE
  extends BDialogFE
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFacetsFE.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BFacetsFE()
  {
    // The controller stores history entries as encoded strings, shows them in readable form and
    // loads the one the user picks.
    this.history.setMruController(new MruController());
    this.history.setButtonStyle(BButtonStyle.toolBar);

    //layout
    BFlowPane pane = new BFlowPane();
    pane.add(null, label = new BLabel());
    pane.add(null, getEditButton());
    pane.add(null, this.history);
    setContent(pane);
  }

////////////////////////////////////////////////////////////////
// FieldEditor
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean readonly)
  {
    // Only the history button is disabled here; doEditPressed passes isReadonly() to the dialog
    // instead.
    this.history.setEnabled(!readonly);
  }

  protected void doLoadValue(BObject facetsValue, Context cx)
  {
    this.facets = (BFacets)facetsValue;
    // The "radix" key is dropped only from the label text; the stored facets still hold it and are
    // what doSaveValue returns.
    BFacets temporaryFacets = BFacets.makeRemove(this.facets, "radix");
    String facetsString = temporaryFacets.toString(cx);
    // A 60-character string, for example, shows as its first 50 characters followed by "...".
    if (facetsString.length() > MAX_LENGTH)
      this.label.setText(facetsString.substring(0, MAX_LENGTH) + "...");
    else
      this.label.setText(facetsString);
  }

  protected BObject doSaveValue(BObject facetsValue, Context cx)
    throws Exception
  {
    try
    {
      // A failure to record history is printed and does not stop the save; the facetsValue
      // argument plays no part in the result.
      this.history.getMruOptions().save(this.facets.encodeToString());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return this.facets;
  }

////////////////////////////////////////////////////////////////
// Editing
////////////////////////////////////////////////////////////////

  public void doEditPressed()
  {
    try
    {
      BFacets temp = BFacetsEditor.open(this, this.facets, isReadonly());
      // A null result means the dialog produced no new value, so the editor stays unchanged and
      // unmodified.
      if (temp != null)
      {
        loadValue(temp, getCurrentContext());
        setModified();
      }
    }
    catch(Exception e)
    {
      BDialog.error(this, "Error", "Error", e);
    }
  }

////////////////////////////////////////////////////////////////
// History
////////////////////////////////////////////////////////////////

  class MruController
    extends BMruButton.MruController
  {
    //Display a pretty string
    public String toDisplayString(String value)
    {
      try
      {
        // Entries are encodeToString output, so they are decoded back to facets; if decoding
        // fails, the raw string is shown.
        return BFacets.make(value).toString(null);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return value;
      }
    }

    //select the value from the drop down
    public void select(String value)
    {
      try
      {
        // Goes through the same loadValue and setModified steps as the edit dialog.
        loadValue(BFacets.make(value), getCurrentContext());
        setModified();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BFacets facets;
  private BLabel label;
  private BMruButton history = new BMruButton("facetsFE");

  /**
   * Label text cut-off in characters.
   */
  private static final int MAX_LENGTH = 50;
}
