package com.tridium.smartTableHx.tab;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.sys.BObject;

/**
 * Tab is one page of a tabbed view: a view with its title and the op it runs with.
 * parentOp is the op of the view holding the tabs, when there is one.
 */
public class Tab
{
  public Tab(BHxView view, HxOp op) { this(view, "", op, null); }
  public Tab(BHxView view, HxOp op, HxOp parentOp) { this(view, "", op, parentOp); }
  public Tab(BHxView view, String title, HxOp op) { this(view, title, op, null); }

  public Tab(BHxView view, String title, HxOp op, HxOp parentOp)
  {
    this.view = view;
    this.title = title;
    this.op = op;
    this.parentOp = parentOp;
  }

  /** Write the tab's view. */
  public void write() throws Exception { view.write(op); }

  /** Bring the tab's view up to date. */
  public void update() throws Exception { view.update(op); }

  /** Let the tab's view handle the request; true when it did. */
  public boolean process() throws Exception { return view.process(op); }

  /** The value edited in the tab. */
  public BObject save() throws Exception { return view.save(op); }

  public BHxView view;
  public String title;
  public HxOp op;
  public HxOp parentOp;
}
