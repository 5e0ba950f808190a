package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BHardwareScanService;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.util.BTitlePane;
import javax.baja.workbench.view.BWbView;

/**
 * BHardwareScanServiceView is responsible for displaying the PX from the
 * correct base board of the hardware scan service.
 */
public class BHardwareScanServiceView
  extends BWbView
{

///////////////////////////////////////////////////////////////////////////
// Constructors/Initialization/target Methods
///////////////////////////////////////////////////////////////////////////

/**
 * @return Type
 */
public Type getType()
{
  return TYPE;
}

/**
 * Type for BHardwareScanServiceView.
 */
public final static Type TYPE = Sys.loadType(BHardwareScanServiceView.class);

/**
 * Polls the scan service and shows the base board's PX view in a
 * title pane. The PX include is created once and reused.
 */
protected void doLoadValue(BObject v, Context cx)
{
  BHardwareScanService scanService = (BHardwareScanService) v;

  // The service is polled before the base board is read, so the view is chosen from current data.
  scanService.poll();

  // The PX include is built only on the first load. A later load reuses it, even if the base board
  // has changed since.
  if (pxView == null)
  {
    BPxInclude tempPxInclude = new BPxInclude();
    BOrd ord = BOrd.make(scanService.getBaseBoardType().getView(v));
    tempPxInclude.setOrd(ord);
    tempPxInclude.sync();
    pxView = tempPxInclude;
  }
  // A new title pane is made on every load, wrapped around the same include.
  if (pxView.getParent() != null)
    ((BComponent) pxView.getParent()).remove(pxView.getPropertyInParent());
  setContent(new BTitlePane(getTypeDisplayName(cx), pxView));
}

private BPxInclude pxView = null;
}
