/*
 * Workbench view that ignores the loaded value and sets a freshly built job monitor pane as its
 * content.
 */
package com.tridium.workbench.util;

import com.tridium.workbench.job.BJobMonitorPane;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbView;

public class BWbJobServiceView
    extends BWbView
{

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbJobServiceView.class);

/////////////////////////////////////////////////////////////////
// BWbView overrides
/////////////////////////////////////////////////////////////////

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    // A new pane is created on every load, so nothing carries over from an earlier load of this
    // view.
    setContent(new BJobMonitorPane());
  }

} // class BWbJobServiceView
