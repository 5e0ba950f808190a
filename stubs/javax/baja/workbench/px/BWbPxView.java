// Stand-in for the workbench's px view (javax.baja.workbench.px.BWbPxView, host code): a view that
// shows the widget tree of a px view's file (decoded from its px XML), bound to the loaded component.
package javax.baja.workbench.px;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.BPxView;
import javax.baja.file.BIFile;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.px.PxDecoder;
import javax.baja.workbench.view.BWbView;

public class BWbPxView extends BWbView
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbPxView.class);

  public BWbPxView() {}
  public BWbPxView(BAbstractPxView pxView) { this.pxView = pxView; }

  public BAbstractPxView getPxView() { return pxView; }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    if (!(pxView instanceof BPxView) || ((BPxView)pxView).getPxFile().isNull()) return;
    BIFile file = (BIFile)((BPxView)pxView).getPxFile().get(pxView);
    PxDecoder d = new PxDecoder(file, cx);
    try { setContent(d.decodeDocument()); }
    finally { d.close(); }
  }

  private BAbstractPxView pxView;
}
