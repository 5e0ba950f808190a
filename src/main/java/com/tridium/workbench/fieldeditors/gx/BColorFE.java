/*
 * Edits a colour shown as a swatch and a text label. It accepts either a BColor or a BString
 * holding a colour encoding, and saves in the same form as the value passed to save. The colour
 * field is the single source for both the display and the saved value. Clicking the swatch opens
 * the colour chooser seeded with that colour, and a non-null choice updates the field, swatch and
 * label and marks the editor modified.
 */
package com.tridium.workbench.fieldeditors.gx;

import com.tridium.workbench.colorchooser.BBrushSwatch;
import com.tridium.workbench.colorchooser.BColorChooser;

import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * ColorFE is used for editing BColor values.
 *
 */
public class BColorFE
  extends BWbFieldEditor
{

///////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BColorFE.class);

///////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////

  /**
   * Construct a ColorFE.
   */
  public BColorFE()
  {
    swatch.setPreferredSize(24, 16);
    swatch.setController(new Controller());
    label = new BLabel();
    BGridPane pane = new BGridPane(2);
    pane.setColumnGap(5);
    pane.add("swatch", new BBorderPane(swatch, BBorder.inset, BInsets.DEFAULT));
    pane.add("label", label);
    setContent(pane);
  }

  protected void doSetReadonly(boolean b)
  {
    // Only the label is disabled; clicks on the swatch are blocked by the isReadonly check in the
    // controller.
    label.setEnabled(!b);
  }

///////////////////////////////////////////////////////////
// Load/Save
///////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    if (value instanceof BString)
    {
      // A string value is parsed with BColor.make; any other value must be a BColor.
      this.color = BColor.make(((BString)value).getString());
    }
    else
    {
      this.color = (BColor)value;
    }
    swatch.setBrush(color.toBrush());
    label.setText(color.toString());
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
	  // The form of the passed value picks the result: for a BString the colour's encoded string
	  // is wrapped in a new BString, otherwise the BColor itself is returned.
	  if (value instanceof BString)
		  return BString.make(color.encodeToString());
	  else 
	return color;
  }

///////////////////////////////////////////////////////////
// Controller
///////////////////////////////////////////////////////////

  class Controller extends BBrushSwatch.Controller
  {
    public void mousePressed(BMouseEvent evt)
    {
      if (isReadonly()) return;
      // A null result means no colour was chosen, and the color field, swatch and label stay as
      // they were.
      BColor c = BColorChooser.openInDialog(BColorFE.this, BColorFE.this.color);
      if (c == null) return;
      color = c;
      swatch.setBrush(color.toBrush());
      label.setText(color.toString());
      setModified();
      // Relayout is needed because the label text length can change with the new colour.
      relayout();
    }

    public void mouseEntered(BMouseEvent evt)
    {
      if (!isReadonly()) swatch.setMouseCursor(MouseCursor.dropper);
    }

    public void mouseExited(BMouseEvent evt)
    {
      if (!isReadonly()) swatch.setMouseCursor(MouseCursor.normal);
    }
  }


///////////////////////////////////////////////////////////
// fields
///////////////////////////////////////////////////////////

  private BColor color;
  private BGridPane box;
  private BBrushSwatch swatch = new BBrushSwatch();
  private BLabel label;
}
