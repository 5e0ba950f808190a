/*
 * A rollup chooser made of two drop-downs laid side by side on the left of an edge pane: one lists
 * rollup intervals and the other lists aggregation algorithms. A list action on the period
 * drop-down fires both `modified` and `periodChanged`, while the method drop-down fires only
 * `modified`. `periodChanged` shows the method drop-down only when an entry other than the first
 * (no rollup) is selected, then lays the pane out again. `pickle` and `unpickle` save and restore
 * both selected indexes as a two-element int array.
 */
package com.tridium.history.ui.chart;

import com.tridium.history.rollup.BRollupInterval;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public class BRollupEditor extends BEdgePane
{ 
  /**
   * Slot for the <code>modified</code> action.
   */  
  public static final Action modified = newAction(0,null);
  
  /**
   * Invoke method for the <code>modified</code> action.
   */  
  public void modified() { invoke(modified,null,null); }

  /**
   * Slot for the <code>periodChanged</code> action.
   */  
  public static final Action periodChanged = newAction(0,null);
  
  /**
   * Invoke method for the <code>periodChanged</code> action.
   */  
  public void periodChanged() { invoke(periodChanged,null,null); }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BRollupEditor.class);
  
//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public BRollupEditor()
  {
    // Index 0 must stay the no-rollup entry, because `isRollup` and `doPeriodChanged` treat any
    // index above 0 as a rollup.
    BList p = period.getList();
    p.addItem(new IntervalItem(lex.getText("rollupEditor.none"),   BRollupInterval.none));    
    p.addItem(new IntervalItem(lex.getText("rollupEditor.1min"),   BRollupInterval.oneMin));
    p.addItem(new IntervalItem(lex.getText("rollupEditor.5min"),   BRollupInterval.fiveMin));
    p.addItem(new IntervalItem(lex.getText("rollupEditor.15min"),  BRollupInterval.fifteenMin));
    p.addItem(new IntervalItem(lex.getText("rollupEditor.30min"),  BRollupInterval.thirtyMin));
    p.addItem(new IntervalItem(lex.getText("rollupEditor.hour"),   BRollupInterval.hourly));
    p.addItem(new IntervalItem(lex.getText("rollupEditor.day"),    BRollupInterval.daily));
    p.addItem(new IntervalItem(lex.getText("rollupEditor.month"),  BRollupInterval.monthly));
    p.addItem(new IntervalItem(lex.getText("rollupEditor.year"),   BRollupInterval.yearly));
    // Starting on index 0 means no rollup, which is why the method drop-down starts hidden below.
    p.setSelectedIndex(0);

    method = new BListDropDown();
    BList m = method.getList();
    // Each item keeps a short algorithm code, and `getAlgorithm` returns that code, not the
    // localized label.
    m.addItem(new AlgorithmItem(lex.getText("rollupEditor.avg"), "avg"));
    m.addItem(new AlgorithmItem(lex.getText("rollupEditor.min"), "min"));
    m.addItem(new AlgorithmItem(lex.getText("rollupEditor.max"), "max"));
    m.addItem(new AlgorithmItem(lex.getText("rollupEditor.sum"), "sum"));
    m.setSelectedIndex(0);
    // Stays hidden until a rollup period is picked; `doPeriodChanged` reveals it.
    method.setVisible(false);

    // Two columns place the period and method drop-downs side by side in one row.
    BGridPane grid = new BGridPane(2);
    grid.add(null, period);
    grid.add(null, method);
    setLeft(grid);

    // wire actions    
    linkTo(period, BListDropDown.listActionPerformed, modified);
    // The method drop-down is linked only to `modified`, since changing the algorithm has no
    // effect on visibility.
    linkTo(method, BListDropDown.listActionPerformed, modified);
    linkTo(period, BListDropDown.listActionPerformed, periodChanged);
  }

//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////

  public boolean isRollup() { return period.getList().getSelectedIndex() > 0; }

  /**
   * Casts the selected entry back to `IntervalItem`; with index 0 selected this yields
   * `BRollupInterval.none`.
   */
  public BRollupInterval getInterval()
  {
    IntervalItem item = (IntervalItem)period.getSelectedItem();
    return item.getTimeInterval();
  }

  /**
   * Reports the algorithm code even while the method drop-down is hidden, so with no rollup it
   * still returns the last choice, initially "avg".
   */
  public String getAlgorithm()
  {
    AlgorithmItem item = (AlgorithmItem)method.getSelectedItem();
    return item.alg;
  }

//////////////////////////////////////////////////////////////////////////
// Callbacks
//////////////////////////////////////////////////////////////////////////

  public void doModified() {}
  
  /**
   * Visibility is recomputed from the current index rather than toggled. `setVisible` is called
   * only on a real change, and `relayout` always runs so the grid reflows.
   */
  public void doPeriodChanged() 
  {
    boolean visible = period.getList().getSelectedIndex() > 0;
    if (visible != method.getVisible())
      method.setVisible(visible);
    relayout();
  }

  /**
   * Pairs a display label with its interval; `toString` supplies the text the list shows.
   * `getTimeInterval` and `getRollupInterval` return the same value.
   */
  class IntervalItem
  {
    public IntervalItem(String label, BRollupInterval interval)
    {
      this.label    = label;
      this.interval = interval;
    }
    
    public String toString() { return label; }

    public String getLabel() { return label; }

    public BRollupInterval getTimeInterval() { return interval; }
    
    public BRollupInterval getRollupInterval() { return interval; } 

    private String label;
    private long millis;
    private BRollupInterval interval;
  }

  /**
   * Pairs a display label, shown through `toString`, with the algorithm code returned by
   * `getAlgorithm`.
   */
  class AlgorithmItem
  {
    public AlgorithmItem(String label, String alg)
    {
      this.label = label;
      this.alg = alg;
    }
    
    public String toString() { return label; }
    
    public String label; 
    public String alg;
  }
  
//////////////////////////////////////////////////////////////////////////
// Pickle
//////////////////////////////////////////////////////////////////////////

  int[] pickle()
  {
    // Element 0 is the period index and element 1 is the method index, the order `unpickle` reads
    // them back in.
    return new int[] { period.getList().getSelectedIndex(), method.getList().getSelectedIndex() };
  }
  
  /**
   * Needs at least two elements in `pickle` order. `periodChanged` is invoked explicitly so the
   * method drop-down's visibility matches the restored period.
   */
  void unpickle(int[] s)
  {
    period.getList().setSelectedIndex(s[0]);
    method.getList().setSelectedIndex(s[1]);
    periodChanged();
  }
    
////////////////////////////////////////////////////////////////
// Data
////////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("history");

  /**
   * Created at field initialization, before the constructor body runs, so the constructor can fill
   * its list straight away.
   */
  private BListDropDown period = new BListDropDown();
  private BListDropDown method; 
}
