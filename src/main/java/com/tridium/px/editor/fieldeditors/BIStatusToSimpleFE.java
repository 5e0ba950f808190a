/*
 * Edits a status-to-simple converter through nine cell editors, one per status, shown as labeled
 * rows of a table. doLoadValue builds each editor from the converter's current value for that
 * status, and doSaveValue writes each edited value back in the same status order. When the alarm
 * value is a brush, load adds two buttons whose reflect commands call useFg or useBg. Those
 * methods fill every editor with the standard foreground or background status colors. Table edits
 * are linked to setModified.
 */
package com.tridium.px.editor.fieldeditors;

import com.tridium.px.editor.BPxEditorPane;
import com.tridium.workbench.celltable.BLabeledCellTable;

import javax.baja.converters.BIStatusToSimple;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.status.BStatus;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.celleditor.BWbCellEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BIStatusToSimpleFE is a field editor for editing a BIStatusToSimple.
 */
public class BIStatusToSimpleFE
  extends BWbFieldEditor
{
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
// /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BIStatusToSimpleFE.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on
//endregion

  public BIStatusToSimpleFE()
  {
    // The bottom of the edge pane is filled in later by doLoadValue, depending on the loaded
    // value's kind.
    edge.setCenter(table);
    setContent(edge);

    //WIRE AND BIND

    linkTo(table, BLabeledCellTable.modified, setModified);
  }

////////////////////////////////////////////////////////////////
// BWbFieldEditor
////////////////////////////////////////////////////////////////

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    BIStatusToSimple status = (BIStatusToSimple)value;
    // Each editor is made for the runtime type of its status value, so the editor kinds follow
    // whatever simple type the converter holds.
    alarm = BWbCellEditor.makeFor(status.getAlarm());
    disabled = BWbCellEditor.makeFor(status.getDisabled());
    fault = BWbCellEditor.makeFor(status.getFault());
    down = BWbCellEditor.makeFor(status.getDown());
    stale = BWbCellEditor.makeFor(status.getStale());
    overridden = BWbCellEditor.makeFor(status.getOverridden());
    nullStatus = BWbCellEditor.makeFor(status.getNullStatus());
    unackedAlarm = BWbCellEditor.makeFor(status.getUnackedAlarm());
    ok = BWbCellEditor.makeFor(status.getOk());

    alarm.loadValue(status.getAlarm());
    disabled.loadValue(status.getDisabled());
    fault.loadValue(status.getFault());
    down.loadValue(status.getDown());
    stale.loadValue(status.getStale());
    overridden.loadValue(status.getOverridden());
    nullStatus.loadValue(status.getNullStatus());
    unackedAlarm.loadValue(status.getUnackedAlarm());
    ok.loadValue(status.getOk());

    initTable();

    // Only the alarm value's kind is checked. The color buttons appear when it is a brush, and
    // otherwise a null widget replaces any bottom panel left by an earlier load.
    if (status.getAlarm() instanceof BBrush)
    {
      // ReflectCommand calls a method by name, so useFg and useBg must stay public and keep these
      // exact names.
      BButton fg = new BButton(new ReflectCommand(this, text("useFg"), "useFg"));
      BButton bg = new BButton(new ReflectCommand(this, text("useBg"), "useBg"));

      BGridPane grid = new BGridPane();
      grid.add(null, fg);
      grid.add(null, bg);

      BBorderPane border = new BBorderPane(grid);
      border.setLabel(new BLabel(text("applyStatusColors")));
      border.setBorder(BBorder.groove);
      border.setPadding(BInsets.make(8.0, 5.0,
                                     5.0, 5.0));
      edge.setBottom(new BBorderPane(border, 5, 0, 0, 0));
    }
    else edge.setBottom(new BNullWidget());
  }

  /**
   * Each saved value is cast to BSimple and set on the same converter instance, which is then
   * returned.
   */
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BIStatusToSimple status = (BIStatusToSimple)value;
    status.setAlarm((BSimple)alarm.saveValue());
    status.setDisabled((BSimple)disabled.saveValue());
    status.setFault((BSimple)fault.saveValue());
    status.setDown((BSimple)down.saveValue());
    status.setStale((BSimple)stale.saveValue());
    status.setOverridden((BSimple)overridden.saveValue());
    status.setNullStatus((BSimple)nullStatus.saveValue());
    status.setUnackedAlarm((BSimple)unackedAlarm.saveValue());
    status.setOk((BSimple)ok.saveValue());
    return status;
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /**
   * Call to use the foreground colors for every status.
   */
  public void useFg()
  {
    // The brushes are loaded into the editors that already exist. The null, unacked-alarm and ok
    // statuses get a brush of BColor.NULL, not a status color.
    alarm.loadValue(brush(BStatus.alarmFg));
    disabled.loadValue(brush(BStatus.disabledFg));
    fault.loadValue(brush(BStatus.faultFg));
    down.loadValue(brush(BStatus.downFg));
    stale.loadValue(brush(BStatus.staleFg));
    overridden.loadValue(brush(BStatus.overriddenFg));
    nullStatus.loadValue(brush(BColor.NULL));
    unackedAlarm.loadValue(brush(BColor.NULL));
    ok.loadValue(brush(BColor.NULL));

    // initTable below clears and rebuilds these rows again, so the labels shown afterward are the
    // ones initTable uses.
    table.clearRows();
    table.addRow(baja.getText("Status.alarm"), new BWbCellEditor[] { alarm });
    table.addRow(baja.getText("Status.disabled"), new BWbCellEditor[] { disabled });
    table.addRow(baja.getText("Status.fault"), new BWbCellEditor[] { fault });
    table.addRow(baja.getText("Status.down"), new BWbCellEditor[] { down });
    table.addRow(baja.getText("Status.stale"), new BWbCellEditor[] { stale });
    table.addRow(baja.getText("Status.overridden"), new BWbCellEditor[] { overridden });
    table.addRow(baja.getText("Status.nullStatus"), new BWbCellEditor[] { nullStatus });
    table.addRow(baja.getText("Status.unackedAlarm"), new BWbCellEditor[] { unackedAlarm });
    table.addRow(baja.getText("Status.ok"), new BWbCellEditor[] { ok } );
    table.relayout();

    initTable();
    table.relayout();
    setModified();
    repaint();

  }

  /**
   * Call to use the background colors for every status.
   */
  public void useBg()
  {
    alarm.loadValue(brush(BStatus.alarmBg));
    disabled.loadValue(brush(BStatus.disabledBg));
    fault.loadValue(brush(BStatus.faultBg));
    down.loadValue(brush(BStatus.downBg));
    stale.loadValue(brush(BStatus.staleBg));
    overridden.loadValue(brush(BStatus.overriddenBg));
    nullStatus.loadValue(brush(BColor.NULL));
    unackedAlarm.loadValue(brush(BColor.NULL));
    ok.loadValue(brush(BColor.NULL));

    // The rows are rebuilt and laid out, then the editor is marked modified so the new colors get
    // saved.
    initTable();
    table.relayout();
    setModified();
    repaint();
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private void initTable()
  {
    // Clearing first keeps repeated loads from duplicating rows. The row order matches the order
    // used by doSaveValue.
    table.clearRows();
    table.addRow(baja.getText("Status.alarm"), new BWbCellEditor[] { alarm });
    table.addRow(baja.getText("Status.disabled"), new BWbCellEditor[] { disabled });
    table.addRow(baja.getText("Status.fault"), new BWbCellEditor[] { fault });
    table.addRow(baja.getText("Status.down"), new BWbCellEditor[] { down });
    table.addRow(baja.getText("Status.stale"), new BWbCellEditor[] { stale });
    table.addRow(baja.getText("Status.overridden"), new BWbCellEditor[] { overridden });
    table.addRow(baja.getText("Status.null"), new BWbCellEditor[] { nullStatus });
    table.addRow(baja.getText("Status.unackedAlarm"), new BWbCellEditor[] { unackedAlarm });
    table.addRow(baja.getText("Status.ok"), new BWbCellEditor[] { ok } );
  }

  /**
   * The cast requires the argument to be a BColor; the status color constants and BColor.NULL are
   * passed in here.
   */
  private BBrush brush(BSimple color) { return ((BColor) color).toBrush(); }

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private static Lexicon baja = Lexicon.make("baja");

  private static String text(String s)
  {
    // Lexicon keys are looked up under the "statusToSimpleFE." prefix.
    return BPxEditorPane.text("statusToSimpleFE."+s);
  }

  private BEdgePane edge = new BEdgePane();
  /**
   * The table has one value column, and each row is labeled by its status name.
   */
  private BLabeledCellTable table = new BLabeledCellTable(new String[] { text("value") } );
  /**
   * The nine editors stay null until doLoadValue runs, so saving and useFg/useBg depend on a load
   * having happened first.
   */
  private BWbCellEditor alarm;
  private BWbCellEditor disabled;
  private BWbCellEditor fault;
  private BWbCellEditor down;
  private BWbCellEditor stale;
  private BWbCellEditor overridden;
  private BWbCellEditor nullStatus;
  private BWbCellEditor unackedAlarm;
  private BWbCellEditor ok;
}
