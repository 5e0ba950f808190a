package com.tridium.history.hx;

import com.tridium.history.ui.BHistoryTable;
import com.tridium.hx.util.HxUtils;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxView;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.workbench.view.BWbViewBinding;

/**
 * Hx Component implementation of the HistoryTable Px Widget.
 * 
 * @deprecated Hx is deprecated
 */
@Deprecated
public class BHxHistoryTable
  extends BHxPxWidget
{
  /**
   * @return The module type for this object
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  /////////////////////////////////////////////////////////////////
  // Static Instance
  /////////////////////////////////////////////////////////////////

  /**
   * The default instance of this object. Only one is allowed (singleton).
   */
  public static final BHxHistoryTable INSTANCE = new BHxHistoryTable();

  /**
   * The default type of this object.
   */
  public static final Type TYPE = Sys.loadType(BHxHistoryTable.class);

  /////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////

  /**
   * The default constructor is protected (singleton). Use the {@link #INSTANCE} constant.
   */
  protected BHxHistoryTable()
  {
  }

  /**
   * Writes the history table to the given {@link HxOp HxOp}.
   * Nothing is written if the op's target is a widget.
   *
   * @param op  The op used to write the ui widget.
   */
  @Override
  public void write(HxOp op) throws Exception
  {
    // When the op's target is already a widget, write emits nothing and leaves rendering to the
    // widget path.
    Object widget = op.get();
        if (widget instanceof BWidget) { return; }
    BBorderPane pane = makeBorderPane(op);
    BHxPxView hxView = new BHxPxView(new BHxHistoryChartPxView(pane));
    hxView.write(op.make("table", OrdTarget.makeWithFacets(op, pane, HxUtils.DEPRECATION_FACETS)));
  }

  /**
   * Updates the browser element widget.
   *
   * @param op  The op used to update the ui widget.
   */
  @Override
  public void update(HxOp op) throws Exception
  {
    BBorderPane pane = makeBorderPane(op);
    BHxPxView hxView = new BHxPxView(new BHxHistoryChartPxView(pane));
    hxView.update(op.make("table", OrdTarget.makeWithFacets(op, pane, HxUtils.DEPRECATION_FACETS)));
  }
  
////////////////////////////////////////////////////////////////
// Hx Incremental
////////////////////////////////////////////////////////////////  
  
  @Override
  public void update(int width, int height, boolean visible, HxOp op) throws Exception
  {
  }
  
  @Override
  public boolean process(HxOp op)
    throws Exception
  {
    Object widget = op.get();
    if (widget instanceof BWidget == false)
    {
      BBorderPane pane = makeBorderPane(op);
      BHxPxView hxView = new BHxPxView(new BHxHistoryChartPxView(pane));
      
      // A true result means the embedded view consumed the request, so the poll and the superclass
      // handling are skipped.
      if (hxView.process(op.make("table", OrdTarget.makeWithFacets(op, pane, HxUtils.DEPRECATION_FACETS))) == true)
      {
        return true;
      }
    }
    // Reached both for widget targets and for requests the embedded view did not handle.
    BHxHistoryChart.triggerPoll(op);
    return super.process(op);
  }

  /**
   * Builds a fresh pane on every call, so write, update and process each work on their own table
   * instance rather than shared state.
   */
  private static BBorderPane makeBorderPane(HxOp op)
  {
        Object value = op.get();
    BWbViewBinding binding = new BWbViewBinding();
        // Only a history or a history extension yields an ord; any other target leaves the binding
        // without one.
        if (value instanceof BIHistory) // History
        {
      binding.setOrd(((BIHistory) (value)).getAbsoluteOrd());
        }
    else if (value instanceof BHistoryExt) // History Extensions
    {
      // A history extension is bound through the history it owns, so the table shows that
      // history's records.
      binding.setOrd(((BHistoryExt)value).getHistory().getAbsoluteOrd());
    }
    BHistoryTable table = new BHistoryTable();
    // The table gets its data through the view binding added here, so the ord must be set before
    // this add.
    table.add(null, binding);  
    BBorderPane pane = new BBorderPane();
    pane.setContent(table);
    pane.setFill(BBrush.makeSolid(BColor.lightGray));
    return pane;
  }
}
