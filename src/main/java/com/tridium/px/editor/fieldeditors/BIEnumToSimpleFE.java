/*
 * Edits a converter that maps enum ordinals to simple values. It shows one table row per ordinal
 * of the "range" facet, with its ordinal, tag and assigned value, plus a one-cell table for the
 * default. doLoadValue turns the stored map, which groups ordinals under each value, into a
 * per-row value array. doSaveValue regroups that array by value and writes a new map back. The row
 * arrays are shared by the model, renderer, controller and commands, so doLoadValue must run
 * before the table is shown or edited.
 */
package com.tridium.px.editor.fieldeditors;

import com.tridium.px.editor.BPxEditorPane;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.celltable.BCellTable;
import com.tridium.workbench.colorchooser.BBrushSwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.converters.BEnumToSimpleMap;
import javax.baja.converters.BIEnumToSimple;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Action;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.celleditor.BWbCellEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BIEnumToSimpleFE is a widget that is used to edit the IEnumToSimple object.
 *
 */
public class BIEnumToSimpleFE extends BWbFieldEditor {

  @ Override
  protected void doLoadValue(BObject loadValue, Context cx) {
    // The range facet decides the rows. With no range there are zero rows, so the tag loop below
    // never reads the null range.
    BFacets facets = (BFacets)cx.getFacets();
    BIEnumToSimple conv = (BIEnumToSimple)loadValue;
    BEnumToSimpleMap map = conv.getMap();

    BEnumRange range= (BEnumRange)facets.get("range");
    if (range == null)
    {
      rangeOrdinals = new int[0];
    }
    else
    {
      rangeOrdinals = range.getOrdinals();
    }
    rangeTags = new String[rangeOrdinals.length];
    for (int i = 0; i < rangeOrdinals.length; i++)
    {
      rangeTags[i] = range.getTag(rangeOrdinals[i]);
    }

    // Inverts the map so each row gets the value whose ordinal list holds its ordinal. Example:
    // values {A,B} and ordinals {{0,2},{1}} over range ordinals {0,1,2,3} give rangeValues
    // {A,B,A,null}. If an ordinal is listed under two values, the later value wins. Ordinals
    // outside the range are dropped.
    BSimple[] values = map.getValues();
    int[][] ordinals = map.getOrdinals();
    rangeValues = new BSimple[rangeOrdinals.length];
    for (int i=0; i<values.length; i++)
    {
      Set set = new HashSet();
      for (int j = 0; j < ordinals[i].length; j++)
      {
        set.add(new Integer(ordinals[i][j]));
      }
      for (int j=0; j<rangeOrdinals.length; j++)
      {
        if (set.contains(new Integer(rangeOrdinals[j])))
        {
          rangeValues[j] = values[i];
        }
      }
    }

    // With no default, the instance returned by the first value's type becomes the default. A map
    // with neither a default nor any values cannot be loaded.
    defaultValue = map.getDefault();
    if (defaultValue == null)
    {
      if (values.length == 0) throw new IllegalStateException();
      prototype = values[0].getType();
      defaultValue = (BSimple)prototype.getInstance();
    }
    else
    {
      prototype = defaultValue.getType();
    }

    // The default is edited in its own cell editor, the single row of defTable. Edits there reach
    // defaultModified through the link made in the constructor.
    defaultCE = BWbCellEditor.makeFor(defaultValue);
    defaultCE.loadValue(defaultValue);

    // Clearing first keeps reloads from stacking extra default rows.
    defTable.clearRows();
    defTable.addRow(new BWbCellEditor[]{defaultCE});

    // The row count may differ after a new range, so the layout is recomputed.
    relayout();
  }

  @ Override
  protected BObject doSaveValue(BObject saveValue, Context cx) {
    try
    {
      BIEnumToSimple conv = (BIEnumToSimple)saveValue;
      // The default is read from the cell editor, not from defaultValue. Any failure in this block
      // is rethrown wrapped in BajaRuntimeException.
      BSimple def = (BSimple)defaultCE.saveValue();

      // Groups rows by value, with the values as HashMap keys, so rows with equal values share one
      // ordinal list. Unassigned rows are left out. Example: rangeValues {A,B,A,null} over
      // ordinals {0,1,2,3} gives A->[0,2] and B->[1].
      Map map = new HashMap();
      for (int i=0; i<rangeValues.length; i++)
      {
        BSimple val = rangeValues[i];
        if (val != null)
        {
          List arr = (List)map.get(val);
          if (arr == null)
          {
            arr = new ArrayList();
            map.put(val, arr);
          }

          arr.add(new Integer(rangeOrdinals[i]));
        }
      }

      // Builds parallel arrays in which n indexes both, so values[n] stays paired with
      // ordinals[n]. The order follows HashMap iteration, not row order.
      int[][] ordinals = new int[map.size()][];
      BSimple[] values = new BSimple[map.size()];
      int n=0;
      for (Iterator it=map.keySet().iterator(); it.hasNext(); )
      {
        values[n] = (BSimple)it.next();
        List arr = (List)map.get(values[n]);
        ordinals[n] = new int[arr.size()];
        for (int i=0; i<arr.size(); i++)
        {
          ordinals[n][i] = ((Integer)arr.get(i)).intValue();
        }
        n++;
      }
      // The converter passed in is changed in place and then returned as the saved value.
      conv.setMap(BEnumToSimpleMap.make(ordinals, values, def));

      return saveValue;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  static String text(String s) { return BPxEditorPane.text(s); }

  /**
   * Serves the three row arrays as ordinal, name and value columns. Its row count comes from
   * rangeOrdinals, so it depends on doLoadValue having run.
   */
  class Model extends TableModel
  {
    public int getRowCount() { return rangeOrdinals.length; }

    public int getColumnCount() { return 3; }

    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0:
          return text("iEnumToSimpleFE.ordinal");

        case 1:
          return text("iEnumToSimpleFE.name");

        case 2:
          return text("fieldeditors.value");

        default:
          throw new IllegalStateException();
      }
    }

    public Object getValueAt(int row, int col)
    {
      switch(col)
      {
        case 0:
          return Integer.toString(rangeOrdinals[row]);

        case 1:
          return rangeTags[row];

        case 2:
          // Unassigned rows show an empty value cell.
          return (rangeValues[row] == null) ? "" : rangeValues[row].toString();

        default:
          throw new IllegalStateException();
      }
    }
  }

  /**
   * Value cells holding a brush are drawn as a swatch followed by a label. All other cells use the
   * default rendering.
   */
  class CellRenderer extends TableCellRenderer {
    public void paintCell(Graphics g, Cell cell) {
      if ( (cell.column == 2) && (rangeValues[cell.row] != null) &&
          (rangeValues[cell.row] instanceof BBrush) ) {
        BBrush brush = (BBrush) rangeValues[cell.row];

        // The swatch is as wide as the cell is high and 4 pixels shorter, drawn 2 pixels in. A
        // 20-pixel cell gives a 20 by 16 swatch. The background image is drawn first, then the
        // brush fill unless the brush is null, then a black outline.
        double bw = cell.height; 	//Width is made same as height for instance.
        double bh = cell.height - 4;
        BImage bg = BBrushSwatch.createBackground(bw, bh);
        g.drawImage(bg, 2, 2);

        if (!brush.isNull()) {
          g.setBrush(brush);
          g.fillRect(2, 2, bw-1, bh-1);
        }
        g.setBrush(BColor.black);
        g.strokeRect(2, 2, bw-1, bh-1);

        // The label is the color for solid paint, a fixed marker for gradient or image paint, and
        // empty otherwise.
        String text = "";
        BBrush.Paint paint = brush.getPaint();
        if (paint instanceof BBrush.Solid) {
          text = ( (BBrush.Solid) paint).getColor().toString();
        }
        else if (paint instanceof BBrush.Gradient)
          text = "(gradient)";
        else if (paint instanceof BBrush.Image)
          text = "(image)";

        g.setBrush(Theme.widget().getControlForeground());
        g.setFont(FONT);

        // The text starts 6 pixels right of the swatch, with its baseline at the font ascent plus
        // 2.
        g.drawString(text, bw + 6, FONT.getAscent() + 2);
      }
      else {
        super.paintCell(g, cell);
      }
    }

    /**
     * The value column keeps its normal colors when selected, so swatches are not shown under
     * selection colors.
     */
    public BBrush getSelectionForeground(Cell cell)
    { return cell.column == 2 ? getForeground(cell) : super.getSelectionForeground(cell); }

    public BBrush getSelectionBackground(Cell cell)
    { return cell.column == 2 ? getBackground(cell) : super.getSelectionBackground(cell); }

    /**
     * The value column asks for a fixed width of 100 to leave room for swatch and label.
     */
    public double getPreferredCellWidth(Cell cell) {
      if (cell.column == 2)
      {
        return 100;
      }
      else {
        return super.getPreferredCellWidth(cell);
      }
    }
  }

  class Controller extends TableController {
    /**
     * The table options menu keeps only resizeColumns.
     */
    protected BMenu makeOptionsMenu() {
      BMenu menu = super.makeOptionsMenu();
      menu.keep(new String[] {"resizeColumns"});
      return menu;
    }

    /**
     * A double-click on any column edits that row's value in a dialog. The dialog starts from the
     * row's value, or from defaultValue if the row is unassigned. A null result leaves the row
     * unchanged.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      BSimple oldVal = defaultValue;

      if (rangeValues[row] != null)
      {
        oldVal = rangeValues[row];
      }

      try
      {
        BValue newVal = (BValue) dialog(BIEnumToSimpleFE.this, text("fieldeditors.value"), oldVal, null) ;
        if (newVal != null)
        {
          rangeValues[row] = (BSimple)newVal;
          setModified();
        }
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }

    }
  }

  /**
   * The main table has no scrollbars. Both buttons start disabled until doTableSelectionModified
   * sees a selection.
   */
  public BIEnumToSimpleFE() {
    table.setModel(new Model());
    table.setCellRenderer(new CellRenderer());
    table.setController(new Controller());
    table.setGridBrush(Theme.widget().getControlShadow());
    table.setHscrollBarVisible(false);
    table.setVscrollBarVisible(false);

    defTable = new BCellTable(new String[] {text("fieldeditors.default")}, new double[]{75});
    defTable.setOptionsButtonVisible(false);

    btnSetValues = new BButton(new SetValues(this));
    btnClearValues = new BButton(new ClearValues(this));

    btnSetValues.setEnabled(false);
    btnClearValues.setEnabled(false);

    BGridPane grid = new BGridPane(2);  grid.setHalign(BHalign.left);  grid.setValign(BValign.bottom);
    grid.add(null, btnSetValues);       grid.add(null, btnClearValues);

    // Layout: the table sits above the button row, and defTable sits 10 pixels below both.
    BEdgePane e1 = new BEdgePane();
    e1.setCenter(table);  e1.setBottom(new BBorderPane(grid, 3, 0, 0, 0));

    BEdgePane e2 = new BEdgePane();
    e2.setCenter(e1);  e2.setBottom(new BBorderPane(defTable, 10, 0, 0, 0));

    setContent(e2);

    // Selection changes in the table and edits in defTable are routed to the two actions declared
    // below.
    linkTo(null, table,    BTable.selectionModified, tableSelectionModified);
    linkTo(null, defTable, BCellTable.modified,      defaultModified);
  }

  /**
   * Invoking this action runs doTableSelectionModified, which enables both buttons only while at
   * least one row is selected.
   */
  public static final Action tableSelectionModified = newAction(0, null);
  public void tableSelectionModified() { invoke(tableSelectionModified, null, null); }
  public void doTableSelectionModified() {
    int[] sel = table.getSelection().getRows();
    btnSetValues.setEnabled(sel.length > 0);
    btnClearValues.setEnabled(sel.length  > 0);
  }

  public static final Action defaultModified = newAction(0, null);
  public void defaultModified() { invoke(defaultModified, null, null); }
  public void doDefaultModified() { setModified(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIEnumToSimpleFE.class);

  /**
   * Gives every selected row the one value picked in a dialog.
   */
  class SetValues extends Command {
    SetValues(BWidget owner) { super(owner, BPxEditorPane.lexicon(), "iEnumToSimpleFE.setValues"); }

    public CommandArtifact doInvoke() {
      int[] sel = table.getSelection().getRows();
      if (sel.length == 0)
        throw new IllegalStateException("No rows were selected.");

      // Start the dialog from the first selected row that already has a value
      BSimple oldVal = defaultValue;
      for (int i = 0; i < sel.length; i++) {
        if (rangeValues[sel[i]] != null) {
          oldVal = rangeValues[sel[i]];
          break;
        }
      }

      try {
        BValue newVal= (BValue) dialog(
            BIEnumToSimpleFE.this,
            text("fieldeditors.value"), oldVal, null);
        if (newVal != null) {
          for ( int i = 0; i < sel.length; i++ ) {
            // All selected rows receive the same value object.
            rangeValues[sel[i]] = (BSimple) newVal;
          }
          BIEnumToSimpleFE.this.setModified();
        }
      } catch (Exception e) {
        throw new BajaRuntimeException(e);
      }

      BIEnumToSimpleFE.this.repaint();
      return null;
    }
  }  // BIEnumToSimpleFE.SetValues

  /**
   * Marks every selected row as unassigned, so doSaveValue leaves their ordinals out of the map.
   */
  class ClearValues extends Command {
    ClearValues(BWidget owner) { super(owner, BPxEditorPane.lexicon(), "iEnumToSimpleFE.clearValues"); }

    public CommandArtifact doInvoke() {
      int[] sel = table.getSelection().getRows();
      if (sel.length == 0)
        throw new IllegalStateException("No rows were selected.");

      for (int i = 0; i < sel.length; i++) {
        rangeValues[sel[i]] = null;
      }

      BIEnumToSimpleFE.this.setModified();
      BIEnumToSimpleFE.this.repaint();
      return null;
    }
  }  // BIEnumToSimpleFE.ClearValues

  /**
   * Static, so it is read from the theme once, when the class loads. The renderer uses it for
   * brush labels.
   */
  static BFont FONT = Theme.widget().getTextFont();

  BTable table = new BTable();

  /**
   * Set only by doLoadValue. It seeds dialogs for unassigned rows and does not follow later edits
   * in defTable.
   */
  BSimple defaultValue;

  BCellTable defTable;

  BWbCellEditor defaultCE;
  Type  prototype;

  /**
   * Parallel arrays indexed by table row, each as long as the range. They hold each row's ordinal,
   * its tag, and its assigned value, with null meaning unassigned.
   */
  int[]    rangeOrdinals;
  String[] rangeTags;
  BSimple[] rangeValues;

  BButton btnSetValues;
  BButton btnClearValues;
}
