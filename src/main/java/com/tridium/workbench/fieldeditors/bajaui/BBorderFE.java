/*
 * Edits a BBorder value in a Workbench field editor, either as one style/width/brush row applied
 * to all four sides or as four separate rows for top, right, bottom and left, beside a live
 * preview pane. A pair of radio buttons in the private Mode toggle group picks the layout;
 * doLoadValue selects it from the incoming border, and doSaveValue builds the border from
 * whichever row set is selected. Changing any style editor reloads that row's width and brush
 * editors, showing or hiding them for the style. The constructing, loading and linked flags keep
 * construction, loading and first-load link setup from firing selection handling or modified
 * events too early.
 */
package com.tridium.workbench.fieldeditors.bajaui;

import com.tridium.workbench.celleditors.BBrushCE;
import com.tridium.workbench.celleditors.BDoubleCE;
import com.tridium.workbench.celleditors.BEnumCE;
import com.tridium.workbench.celltable.BLabeledCellTable;

import javax.baja.gx.BBrush;
import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.celleditor.BWbCellEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BBorderFE
 */
public class BBorderFE extends BWbFieldEditor
{

/////////////////////////////////////////////////////////////////
// Actions
/////////////////////////////////////////////////////////////////

  public static final Action allStyleModified = newAction(0, new BWidgetEvent(), null);
  /**
   * Each of the five style actions is fired by its row's style editor through the links made in
   * the constructor; invoking it runs the matching doXxxStyleModified handler, which reshapes that
   * row's width and brush editors for the newly chosen style.
   */
  public void allStyleModified(BWidgetEvent parameter) { invoke(allStyleModified, parameter, null); }

  public static final Action topStyleModified = newAction(0, new BWidgetEvent(), null);
  public void topStyleModified(BWidgetEvent parameter) { invoke(topStyleModified, parameter, null); }

  public static final Action rightStyleModified = newAction(0, new BWidgetEvent(), null);
  public void rightStyleModified(BWidgetEvent parameter) { invoke(rightStyleModified, parameter, null); }

  public static final Action bottomStyleModified = newAction(0, new BWidgetEvent(), null);
  public void bottomStyleModified(BWidgetEvent parameter) { invoke(bottomStyleModified, parameter, null); }

  public static final Action leftStyleModified = newAction(0, new BWidgetEvent(), null);
  public void leftStyleModified(BWidgetEvent parameter) { invoke(leftStyleModified, parameter, null); }

  /**
   * Takes no argument; fired when either table reports a change and also called from
   * Mode.selected, it redraws the preview from the editor's current saved value.
   */
  public static final Action updatePane = newAction(0, null);
  public void updatePane() { invoke(updatePane, null, null); }

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBorderFE.class);

/////////////////////////////////////////////////////////////////
//  Constructor
/////////////////////////////////////////////////////////////////

  public BBorderFE()
  {
    // The all table holds a single row, while eachTable gets four rows in top, right, bottom, left
    // order, the same side order doSaveValue passes to BBorder.make.
    allTable.addRow(text("all"),                new BWbCellEditor[] {as, aw, ab});

    eachTable = new BLabeledCellTable(new String[] {text("style"), text("width"), text("brush")});
    eachTable.addRow(text("top"),               new BWbCellEditor[] {ts, tw, tb});
    eachTable.addRow(text("right"),             new BWbCellEditor[] {rs, rw, rb});
    eachTable.addRow(text("bottom"),            new BWbCellEditor[] {bs, bw, bb});
    eachTable.addRow(text("left"),              new BWbCellEditor[] {ls, lw, lb});

    // The preview pane is wrapped in a constrained pane so it gets a minimum size even though a
    // border pane has no content of its own.
    pane = new BBorderPane();

    // One column stacking each radio button directly above the table it enables.
    inner = new BGridPane(1);
    inner.add(null, all);
    inner.add(null, allTable);
    inner.add(null, each);
    inner.add(null, eachTable);

    cons = new BConstrainedPane(pane);
    cons.setMinWidth(150);
    cons.setMinHeight(150);

    // Two columns: controls on the left, preview on the right, separated by a 10 pixel gap.
    outer = new BGridPane(2);
    outer.setColumnGap(10);
    outer.setUniformRowHeight(true);
    outer.add(null, inner);
    outer.add(null, cons);

    setContent(outer);

    // Only style editors drive the per-row reshaping, because only the style decides whether width
    // and brush editors are shown.
    linkTo(as, BEnumCE.pluginModified, allStyleModified);
    linkTo(ts, BEnumCE.pluginModified, topStyleModified);
    linkTo(rs, BEnumCE.pluginModified, rightStyleModified);
    linkTo(bs, BEnumCE.pluginModified, bottomStyleModified);
    linkTo(ls, BEnumCE.pluginModified, leftStyleModified);

    // Table changes mark the editor modified and refresh the preview from the start; the per-cell
    // modified and actionPerformed links are added later, on the first load.
    linkTo(null, allTable,  BLabeledCellTable.modified, super.setModified);
    linkTo(null, eachTable, BLabeledCellTable.modified, super.setModified);

    linkTo(null, allTable,  BLabeledCellTable.modified, updatePane);
    linkTo(null, eachTable, BLabeledCellTable.modified, updatePane);

    // From here on Mode.selected acts on selection changes, since every cell editor it touches has
    // been assigned by now.
    constructing = false;
  }

/////////////////////////////////////////////////////////////////
// Events
/////////////////////////////////////////////////////////////////

  public void doAllStyleModified(BWidgetEvent event)
  {
    try
    {
      // Reads the current width and brush and reloads them against the new style; for example
      // switching from SOLID to INSET loads width 1 and BBrush.DEFAULT and hides both, so
      // switching back to SOLID shows width 1 and the default brush, not the earlier values.
      int style = ((BBorderStyle)as.saveValue()).getOrdinal();
      loadWidth(aw, style, ((BDouble)aw.saveValue()).getDouble());
      loadBrush(ab, style, (BBrush)ab.saveValue());
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  public void doTopStyleModified(BWidgetEvent event)
  {
    try
    {
      int style = ((BBorderStyle)ts.saveValue()).getOrdinal();
      loadWidth(tw, style, ((BDouble)tw.saveValue()).getDouble());
      loadBrush(tb, style, (BBrush)tb.saveValue());
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  public void doRightStyleModified(BWidgetEvent event)
  {
    try
    {
      int style = ((BBorderStyle)rs.saveValue()).getOrdinal();
      loadWidth(rw, style, ((BDouble)rw.saveValue()).getDouble());
      loadBrush(rb, style, (BBrush)rb.saveValue());
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  public void doBottomStyleModified(BWidgetEvent event)
  {
    try
    {
      int style = ((BBorderStyle)bs.saveValue()).getOrdinal();
      loadWidth(bw, style, ((BDouble)bw.saveValue()).getDouble());
      loadBrush(bb, style, (BBrush)bb.saveValue());
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  public void doLeftStyleModified(BWidgetEvent event)
  {
    try
    {
      int style = ((BBorderStyle)ls.saveValue()).getOrdinal();
      loadWidth(lw, style, ((BDouble)lw.saveValue()).getDouble());
      loadBrush(lb, style, (BBrush)lb.saveValue());
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  public void doUpdatePane()
  {
    try
    {
      // saveValue goes through doSaveValue, so the preview shows exactly the border that would be
      // saved in the currently selected mode.
      pane.setBorder((BBorder)saveValue());
      pane.relayout();
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

/////////////////////////////////////////////////////////////////
// Layout
/////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // Both minimums of the preview are taken from the control column's preferred height before the
    // outer grid measures itself, so the preview is sized from the controls rather than the other
    // way round.
    inner.computePreferredSize();
    cons.setMinHeight((int)inner.getPreferredHeight());
    cons.setMinWidth((int)inner.getPreferredHeight());

    outer.computePreferredSize();
    setPreferredSize(outer.getPreferredWidth(), outer.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    // Repeats the preview sizing from computePreferredSize so a relayout without a fresh size
    // computation still applies it.
    inner.computePreferredSize();
    cons.setMinHeight((int)inner.getPreferredHeight());
    cons.setMinWidth((int)inner.getPreferredHeight());
    super.doLayout(kids);
  }

/////////////////////////////////////////////////////////////////
// BWbFieldEditor
/////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    // While loading is true, Mode.selected returns at once, so selecting a radio command below
    // does not copy values between rows or mark the editor modified.
    loading = true;
    BBorder border = (BBorder)value;
    pane.setBorder(border);

    if (allSame(border)) // load all
    {
      ((ToggleCommand)all.getCommand()).setSelected(true);

      // The top side stands for all four here, because allSame has just confirmed every side has
      // the same style, width and brush.
      as.loadValue(BBorderStyle.make(border.topStyle));
      as.setVisible(true);     as.setReadonly(false);
      loadWidth(aw, border.topStyle, border.topWidth);
      loadBrush(ab, border.topStyle, border.topBrush);

      // Hidden per-side editors are also made readonly so they cannot be edited while the all mode
      // is active.
      ts.setVisible(false);    ts.setReadonly(true);
      tw.setVisible(false);    tw.setReadonly(true);
      tb.setVisible(false);    tb.setReadonly(true);
      rs.setVisible(false);    rs.setReadonly(true);
      rw.setVisible(false);    rw.setReadonly(true);
      rb.setVisible(false);    rb.setReadonly(true);
      bs.setVisible(false);    bs.setReadonly(true);
      bw.setVisible(false);    bw.setReadonly(true);
      bb.setVisible(false);    bb.setReadonly(true);
      ls.setVisible(false);    ls.setReadonly(true);
      lw.setVisible(false);    lw.setReadonly(true);
      lb.setVisible(false);    lb.setReadonly(true);
    }
    else // load each
    {
      ((ToggleCommand)each.getCommand()).setSelected(true);

      // In all mode loadWidth and loadBrush set the visibility of aw and ab by style; here in each
      // mode all three all-row editors are simply hidden.
      as.setVisible(false);  as.setReadonly(true);
      aw.setVisible(false);  aw.setReadonly(true);
      ab.setVisible(false);  ab.setReadonly(true);

      // Style editors are loaded first, then widths and brushes, each width and brush decided by
      // its own side's style.
      ts.loadValue(BBorderStyle.make(border.topStyle));
      rs.loadValue(BBorderStyle.make(border.rightStyle));
      bs.loadValue(BBorderStyle.make(border.bottomStyle));
      ls.loadValue(BBorderStyle.make(border.leftStyle));
      ts.setVisible(true);   ts.setReadonly(false);
      rs.setVisible(true);   rs.setReadonly(false);
      bs.setVisible(true);   bs.setReadonly(false);
      ls.setVisible(true);   ls.setReadonly(false);

      loadWidth(tw, border.topStyle, border.topWidth);
      loadWidth(rw, border.rightStyle, border.rightWidth);
      loadWidth(bw, border.bottomStyle, border.bottomWidth);
      loadWidth(lw, border.leftStyle, border.leftWidth);

      loadBrush(tb, border.topStyle, border.topBrush);
      loadBrush(rb, border.rightStyle, border.rightBrush);
      loadBrush(bb, border.bottomStyle, border.bottomBrush);
      loadBrush(lb, border.leftStyle, border.leftBrush);
    }

    loading = false;

    // These links are added on the first load only, after the values are in place, so loading
    // itself does not fire modified or actionPerformed.
    if (linked) return;
    // The flag is set before linking so every later load returns above and never adds duplicate
    // links.
    linked = true;
    linkTo(as, BEnumCE.pluginModified, super.setModified);
    linkTo(ts, BEnumCE.pluginModified, super.setModified);
    linkTo(rs, BEnumCE.pluginModified, super.setModified);
    linkTo(bs, BEnumCE.pluginModified, super.setModified);
    linkTo(ls, BEnumCE.pluginModified, super.setModified);
    linkTo(aw, BEnumCE.pluginModified, super.setModified);
    linkTo(tw, BEnumCE.pluginModified, super.setModified);
    linkTo(rw, BEnumCE.pluginModified, super.setModified);
    linkTo(bw, BEnumCE.pluginModified, super.setModified);
    linkTo(lw, BEnumCE.pluginModified, super.setModified);
    linkTo(ab, BEnumCE.pluginModified, super.setModified);
    linkTo(tb, BEnumCE.pluginModified, super.setModified);
    linkTo(rb, BEnumCE.pluginModified, super.setModified);
    linkTo(bb, BEnumCE.pluginModified, super.setModified);
    linkTo(lb, BEnumCE.pluginModified, super.setModified);
    linkTo(all,  BRadioButton.actionPerformed, super.setModified);
    linkTo(each, BRadioButton.actionPerformed, super.setModified);
    linkTo(allTable,  BLabeledCellTable.modified, super.setModified);
    linkTo(eachTable, BLabeledCellTable.modified, super.setModified);

    // The same sources also fire actionPerformed, so listeners of this field editor hear about
    // each cell edit, mode switch and table change.
    linkTo(as, BEnumCE.pluginModified, actionPerformed);
    linkTo(ts, BEnumCE.pluginModified, actionPerformed);
    linkTo(rs, BEnumCE.pluginModified, actionPerformed);
    linkTo(bs, BEnumCE.pluginModified, actionPerformed);
    linkTo(ls, BEnumCE.pluginModified, actionPerformed);
    linkTo(aw, BEnumCE.pluginModified, actionPerformed);
    linkTo(tw, BEnumCE.pluginModified, actionPerformed);
    linkTo(rw, BEnumCE.pluginModified, actionPerformed);
    linkTo(bw, BEnumCE.pluginModified, actionPerformed);
    linkTo(lw, BEnumCE.pluginModified, actionPerformed);
    linkTo(ab, BEnumCE.pluginModified, actionPerformed);
    linkTo(tb, BEnumCE.pluginModified, actionPerformed);
    linkTo(rb, BEnumCE.pluginModified, actionPerformed);
    linkTo(bb, BEnumCE.pluginModified, actionPerformed);
    linkTo(lb, BEnumCE.pluginModified, actionPerformed);
    linkTo(all,  BRadioButton.actionPerformed, actionPerformed);
    linkTo(each, BRadioButton.actionPerformed, actionPerformed);
    linkTo(allTable,  BLabeledCellTable.modified, actionPerformed);
    linkTo(eachTable, BLabeledCellTable.modified, actionPerformed);
  }

  /**
   * Styles compare as ints and widths with exact double equality, brushes with equals; for example
   * widths 1.0 top and 2.0 left fail the test and the border loads in each mode.
   */
  private boolean allSame(BBorder border)
  {
    return border.topStyle == border.rightStyle &&
      border.topStyle == border.bottomStyle &&
      border.topStyle == border.leftStyle &&
      border.topWidth == border.rightWidth &&
      border.topWidth == border.bottomWidth &&
      border.topWidth == border.leftWidth &&
      border.topBrush.equals(border.rightBrush) &&
      border.topBrush.equals(border.bottomBrush) &&
      border.topBrush.equals(border.leftBrush);
  }

  /**
   * Uses the three-argument BBorder.make for the all row and the twelve-argument form otherwise,
   * each side passed as width, style ordinal, brush in top, right, bottom, left order; hidden
   * editors still hold values, such as width 1 or BBrush.DEFAULT, and those are saved too.
   */
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    if (((ToggleCommand)all.getCommand()).isSelected())
    {
      return BBorder.make(((BDouble)aw.saveValue()).getDouble(),
                          ((BBorderStyle)as.saveValue()).getOrdinal(),
                          (BBrush)ab.saveValue());
    }
    else
    {
      return BBorder.make(((BDouble)tw.saveValue()).getDouble(),
                          ((BBorderStyle)ts.saveValue()).getOrdinal(),
                          (BBrush)tb.saveValue(),
                          ((BDouble)rw.saveValue()).getDouble(),
                          ((BBorderStyle)rs.saveValue()).getOrdinal(),
                          (BBrush)rb.saveValue(),
                          ((BDouble)bw.saveValue()).getDouble(),
                          ((BBorderStyle)bs.saveValue()).getOrdinal(),
                          (BBrush)bb.saveValue(),
                          ((BDouble)lw.saveValue()).getDouble(),
                          ((BBorderStyle)ls.saveValue()).getOrdinal(),
                          (BBrush)lb.saveValue());
    }
  }

/////////////////////////////////////////////////////////////////
// Utils
/////////////////////////////////////////////////////////////////

  private void loadWidth(BDoubleCE ce, int style, double width)
  {
    // Styles NONE, INSET, OUTSET, RIDGE and GROOVE hide the width and reset it to 1; every other
    // style shows and loads the given width.
    switch(style)
    {
      case BBorderStyle.NONE:
        ce.loadValue(BDouble.make(1));
        ce.setVisible(false);
        ce.setReadonly(true);
        break;
      case BBorderStyle.INSET:
      case BBorderStyle.OUTSET:
      case BBorderStyle.RIDGE:
      case BBorderStyle.GROOVE:
        ce.loadValue(BDouble.make(1));
        ce.setVisible(false);
        ce.setReadonly(true);
        break;
      default:
        ce.loadValue(BDouble.make(width));
        ce.setVisible(true);
        ce.setReadonly(false);
    }
    ce.relayout();
  }

  /**
   * Only DASHED, DOTTED and SOLID show the given brush; every other style hides the brush editor
   * and resets it to BBrush.DEFAULT.
   */
  private void loadBrush(BBrushCE ce, int style, BBrush brush)
  {
    switch(style)
    {
      case BBorderStyle.DASHED:
      case BBorderStyle.DOTTED:
      case BBorderStyle.SOLID:
        ce.loadValue(brush);
        ce.setVisible(true);
        ce.setReadonly(false);
        break;
      default:
        ce.loadValue(BBrush.DEFAULT);
        ce.setVisible(false);
        ce.setReadonly(true);
    }
    ce.relayout();
  }

/////////////////////////////////////////////////////////////////
// Inner Classes
/////////////////////////////////////////////////////////////////

  private class Mode extends ToggleCommandGroup<ToggleCommand>
  {
    /**
     * Carries values across on a mode switch: going to all copies the top row into the all row,
     * going to each copies the all row into all four sides, then marks the editor modified and
     * refreshes the preview.
     */
    protected void selected(ToggleCommand command)
    {
      // prevent NPE during construction
      if (constructing) return;

      // ignore selection changes during load value
      if (loading) return;

      try
      {
        if (command.getOwner() == all)
        {
          // Only the top side is carried over; any differing right, bottom or left values are
          // dropped when switching to all.
          BBorderStyle s = (BBorderStyle)ts.saveValue();
          BDouble       w = (BDouble)tw.saveValue();
          BBrush       b = (BBrush)tb.saveValue();
          init(as, aw, ab, s, w, b);
          uninit(ts, tw, tb);
          uninit(rs, rw, rb);
          uninit(bs, bw, bb);
          uninit(ls, lw, lb);
        }
        else
        {
          BBorderStyle s = (BBorderStyle)as.saveValue();
          BDouble       w = (BDouble)aw.saveValue();
          BBrush       b = (BBrush)ab.saveValue();
          uninit(as, aw, ab);
          init(ts, tw, tb, s, w, b);
          init(rs, rw, rb, s, w, b);
          init(bs, bw, bb, s, w, b);
          init(ls, lw, lb, s, w, b);
        }
        setModified();
        updatePane();
      }
      catch(Exception e) { throw new BajaRuntimeException(e); }
    }

    /**
     * Shows and enables a style editor with the given style, then lets loadWidth and loadBrush
     * decide from that style whether width and brush editors appear.
     */
    private void init(BEnumCE se, BDoubleCE we, BBrushCE be, BBorderStyle s, BDouble w, BBrush b)
    {
      se.setVisible(true);
      se.setReadonly(false);
      se.loadValue(s);

      loadWidth(we, s.getOrdinal(), w.getDouble());
      loadBrush(be, s.getOrdinal(), b);

      se.relayout();
      we.relayout();
      be.relayout();
    }

    /**
     * Hides and locks all three editors of a row without clearing their values.
     */
    private void uninit(BEnumCE se, BDoubleCE we, BBrushCE be)
    {
      se.setVisible(false);
      be.setVisible(false);
      we.setVisible(false);
      se.setReadonly(true);
      we.setReadonly(true);
      be.setReadonly(true);

      se.relayout();
      we.relayout();
      be.relayout();
    }
  }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("wbutil");
  /**
   * Looks up labels in the wbutil lexicon under keys prefixed with borderFE.
   */
  private static String text(String s) { return lex.getText("borderFE." + s); }

  /**
   * True until the constructor body ends; read by Mode.selected.
   */
  private boolean constructing = true;
  /**
   * True only for the span of doLoadValue that fills the editors.
   */
  private boolean loading = false;
  /**
   * Set on the first doLoadValue after which the cell and mode links exist.
   */
  private boolean linked = false;
  private Mode    mode = new Mode();

  /**
   * Both buttons share the mode group, so selecting one deselects the other and calls
   * Mode.selected with the chosen command.
   */
  private BRadioButton    all      = new BRadioButton(mode, text("allSame"));
  private BRadioButton    each     = new BRadioButton(mode, text("eachDifferent"));

  /**
   * The all row editors: width, style and brush used when every side is the same.
   */
  private BDoubleCE     aw = new BDoubleCE();
  private BEnumCE       as = new BEnumCE();
  private BBrushCE      ab = new BBrushCE();

  private BEnumCE ts = new BEnumCE();
  private BEnumCE rs = new BEnumCE();
  private BEnumCE bs = new BEnumCE();
  private BEnumCE ls = new BEnumCE();

  private BDoubleCE tw = new BDoubleCE();
  private BDoubleCE rw = new BDoubleCE();
  private BDoubleCE bw = new BDoubleCE();
  private BDoubleCE lw = new BDoubleCE();

  private BBrushCE tb = new BBrushCE();
  private BBrushCE rb = new BBrushCE();
  private BBrushCE bb = new BBrushCE();
  private BBrushCE lb = new BBrushCE();

  /**
   * Column headers for both tables are the style, width and brush lexicon labels.
   */
  private BLabeledCellTable allTable  = new BLabeledCellTable(new String[] {text("style"), text("width"), text("brush")});
  private BLabeledCellTable eachTable;

  private BGridPane inner;
  private BGridPane outer;
  private BConstrainedPane cons;
  private BBorderPane pane;
}
