/*
 * Edits a BLayout value through a table of x, y, width and height, where each row pairs a double
 * editor with a units drop-down, and a fill check box under the table. doLoadValue either ticks
 * the check box for BLayout.FILL or unticks it and spreads the layout's eight parts over the
 * editors. doSaveValue returns FILL while the box is ticked, and otherwise rebuilds a layout from
 * the editors' values and unit ordinals. Changing a width or height unit runs through an action
 * back into setDimension, which hides the value editor while the unit is PREF.
 */
package com.tridium.workbench.fieldeditors.bajaui;

import com.tridium.workbench.celleditors.BDoubleCE;
import com.tridium.workbench.celleditors.BEnumCE;
import com.tridium.workbench.celltable.BLabeledCellTable;

import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLayout;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.celleditor.BWbCellEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BLayoutFE is used to configure BLayout values
 */
public class BLayoutFE
  extends BWbFieldEditor
{

  /**
   * Fired through the link to wu's pluginModified set up in the constructor; doWidthUnitChanged
   * then re-applies setDimension to the width editor.
   */
  public static final Action widthUnitChanged = newAction(0, new BWidgetEvent(), null);
  public void widthUnitChanged(BWidgetEvent event) { invoke(widthUnitChanged, event, null); }
  public static final Action heightUnitChanged = newAction(0, new BWidgetEvent(), null);
  public void heightUnitChanged(BWidgetEvent event) { invoke(heightUnitChanged, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLayoutFE.class);

  public BLayoutFE()
  {
    BLabeledCellTable table = new BLabeledCellTable(new String[] {text("value"), text("units")});
    table.addRow(text("x"), new BWbCellEditor[] { x, xu });
    table.addRow(text("y"), new BWbCellEditor[] { y, yu });
    table.addRow(wbText("width"), new BWbCellEditor[] { w, wu });
    table.addRow(wbText("height"), new BWbCellEditor[] { h, hu });

    BEdgePane edge = new BEdgePane();
    edge.setCenter(table);
    edge.setBottom(fill);
    setContent(edge);

    // Any click on the fill box or edit in the table marks the editor modified; unit changes are
    // additionally routed to the two resize actions.
    linkTo(fill, BCheckBox.actionPerformed, setModified);
    linkTo(table, BLabeledCellTable.modified, setModified);
    linkTo(wu, BEnumCE.pluginModified, widthUnitChanged);
    linkTo(hu, BEnumCE.pluginModified, heightUnitChanged);
  }
  
  public void doWidthUnitChanged(BWidgetEvent event)
  {
    try
    {
      // Keeps the current width and only re-decides visibility: a PREF unit hides and locks the
      // editor, any other unit shows it; isFill is false, so the 100 fill value is never loaded
      // here.
      setDimension(w, dbl(w), sizeUnits(wu), false);
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }
  
  public void doHeightUnitChanged(BWidgetEvent event)
  {
    try
    {
      setDimension(h, dbl(h), sizeUnits(hu), false);
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }
  
  
////////////////////////////////////////////////////////////////
// FieldEditor
////////////////////////////////////////////////////////////////
  
  protected void doLoadValue(BObject value, Context cx)
  {
    BLayout ly = (BLayout)value;
    if (ly == BLayout.FILL)
    {
      fill.setSelected(true);
    }
    else
    {
      // Unticking comes before set(ly) so that setDimension runs after Fill's enable(true) and its
      // visibility choice for width and height is the one left in place.
      fill.setSelected(false);
      set(ly);
    }
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // While fill is ticked the eight editors are ignored entirely.
    if (fill.isSelected()) return BLayout.FILL;
    // The unit editors contribute their enum ordinals, the int form BLayout.make takes.
    return BLayout.make(
      dbl(x), locUnits(xu), 
      dbl(y), locUnits(yu), 
      dbl(w), sizeUnits(wu), 
      dbl(h), sizeUnits(hu));
  }
  
  private static double dbl(BDoubleCE ce)
    throws Exception
  {
    // Reads the editor's current BDouble and unwraps it; a failing saveValue propagates to the
    // caller.
    return ((BDouble)ce.saveValue()).getDouble();
  }  

  private static int locUnits(BEnumCE ce)
    throws Exception
  {
    return ((BLayoutLocationUnits)ce.saveValue()).getOrdinal();
  }

  private static int sizeUnits(BEnumCE ce)
    throws Exception
  {
    return ((BLayoutSizeUnits)ce.saveValue()).getOrdinal();
  }

  /**
   * Shows and unlocks all eight editors together, or hides and locks them; called only by Fill.
   */
  private void enable(boolean flag)
  {
    x.setVisible(flag);
    x.setReadonly(!flag); 
    y.setVisible(flag);
    y.setReadonly(!flag); 
    w.setVisible(flag);
    w.setReadonly(!flag); 
    h.setVisible(flag);
    h.setReadonly(!flag); 
    xu.setVisible(flag);
    xu.setReadonly(!flag); 
    yu.setVisible(flag);
    yu.setReadonly(!flag); 
    wu.setVisible(flag);
    wu.setReadonly(!flag); 
    hu.setVisible(flag);
    hu.setReadonly(!flag); 
  }

  private void set(BLayout ly)
  {
    x.loadValue(BDouble.make(ly.getX()), getCurrentContext());
    y.loadValue(BDouble.make(ly.getY()), getCurrentContext());
    xu.loadValue(BLayoutLocationUnits.make(ly.getXUnit()), getCurrentContext());
    yu.loadValue(BLayoutLocationUnits.make(ly.getYUnit()), getCurrentContext());
    

    // The units drop-down is loaded before setDimension so the shown unit matches the visibility
    // chosen for the value editor.
    int u = ly.getWidthUnit();
    wu.loadValue(BLayoutSizeUnits.make(u), getCurrentContext());
    // ly == BLayout.FILL is true only when Fill.setSelected(true) calls set with FILL.
    setDimension(w, ly.getWidth(), u, ly == BLayout.FILL);
    
    u = ly.getHeightUnit();
    hu.loadValue(BLayoutSizeUnits.make(u), getCurrentContext());
    setDimension(h, ly.getHeight(), u, ly == BLayout.FILL);
  }

  private void setDimension(BDoubleCE ce, double val, int unit, boolean isFill)
  {
    // PREF is checked before isFill, so a PREF dimension keeps its own value even for FILL; e.g.
    // unit PREF with val 0 hides the editor and loads 0, while FILL with a non-PREF unit hides it
    // and loads 100.
    if (unit == BLayoutSizeUnits.PREF)
    {
      ce.setVisible(false);
      ce.setReadonly(true);
      ce.loadValue(BDouble.make(val), getCurrentContext());
    }
    else if (isFill)
    {
      ce.setVisible(false);
      ce.setReadonly(true);
      ce.loadValue(BDouble.make(100), getCurrentContext());
    }
    else
    {
      ce.setVisible(true);
      ce.setReadonly(false);
      ce.loadValue(BDouble.make(val), getCurrentContext());
    }
      
  }  
  
//////////////////////////////////////////////////////////////////
// Text
//////////////////////////////////////////////////////////////////

  private static String text(String s) { return lex.getText("layoutFE." + s); }
  /**
   * Width and height labels come from the workbench lexicon's sizeFE keys, the other labels from
   * wbutil's layoutFE keys.
   */
  private static String wbText(String s) { return wbLex.getText("sizeFE." + s); }

//////////////////////////////////////////////////////////////////
// Fill
//////////////////////////////////////////////////////////////////

  class Fill extends ToggleCommand
  {
    Fill() { super(BLayoutFE.this, text("fill")); }
    
    /**
     * Selecting hides and locks every editor and then loads FILL's parts into them; deselecting
     * only unlocks them and leaves the loaded values as they were.
     */
    public synchronized void setSelected(boolean selected)
    {
      super.setSelected(selected);
      if (selected)
      {
        enable(false);
        set(BLayout.FILL);
      }
      else enable(true);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("wbutil");
  private static Lexicon wbLex = Lexicon.make("workbench");
  /**
   * The box wraps a Fill toggle command, so its selection state drives enable and set through
   * Fill.setSelected.
   */
  private BCheckBox fill = new BCheckBox(new Fill()); 
  private BDoubleCE x = new BDoubleCE();
  private BDoubleCE y = new BDoubleCE();
  private BDoubleCE w = new BDoubleCE();
  private BDoubleCE h = new BDoubleCE();
  private BEnumCE xu = new BEnumCE();
  private BEnumCE yu = new BEnumCE();
  private BEnumCE wu = new BEnumCE();
  private BEnumCE hu = new BEnumCE();
}
