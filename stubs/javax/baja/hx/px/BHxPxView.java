// Stand-in for the hx px renderer's view (javax.baja.hx.px.BHxPxView, host code): the hx view of a
// px file or px view.  It decodes the px document into widgets (through the px cache, one decoded
// tree per session and target), then has the HTML px renderer (com.tridium.hx.px.BHxHtmlPxView)
// write, update, process or save the widget tree.  The content area the page has for the px root
// comes from the request attribute "contentGeom" (a geometry), or the posted form value or request
// header "contentGeom" ("x,y,width,height"); without one the root is written but not laid out.
package javax.baja.hx.px;

import javax.baja.agent.BAbstractPxView;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

import com.tridium.hx.px.BHxHtmlPxView;
import com.tridium.hx.px.HxPxCache;

public class BHxPxView
  extends BHxView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxView.class);

  public static final BHxPxView INSTANCE = new BHxPxView();

  public BHxPxView() { this(null); }
  /** The hx view of a px view (null for a px file target). */
  public BHxPxView(BAbstractPxView view) { this.pxView = view; }

  public BAbstractPxView getPxView() { return pxView; }

  public void write(HxOp op) throws Exception { doWrite(getRoot(op), op); }
  public void update(HxOp op) throws Exception { doUpdate(getRoot(op), op); }
  public boolean process(HxOp op) throws Exception { return doProcess(getRoot(op), op); }
  public BObject save(HxOp op) throws Exception { return doSave(getRoot(op), op); }

  protected void doWrite(BWidget root, HxOp op) throws Exception { renderer().doWrite(root, op); }
  protected void doUpdate(BWidget root, HxOp op) throws Exception { renderer().doUpdate(root, op); }
  public boolean doProcess(BWidget root, HxOp op) throws Exception { return renderer().doProcess(root, op); }
  public BObject doSave(BWidget root, HxOp op) throws Exception { return renderer().doSave(root, op); }

  /** The content area of the px root on the page; null when the page has not told it. */
  public IRectGeom getContentGeom(HxOp op)
  {
    if (op.getRequest() == null) return null;
    Object g = op.getRequest().getAttribute("contentGeom");
    if (g instanceof IRectGeom) return (IRectGeom)g;
    String s = op.getRequest().getParameter("contentGeom");
    if (s == null) s = op.getRequest().getHeader("contentGeom");
    if (s == null) return null;
    String[] p = s.split(",");
    return new RectGeom(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()),
      Double.parseDouble(p[2].trim()), Double.parseDouble(p[3].trim()));
  }

  /** The decoded widget tree of the op's target. */
  protected BWidget getRoot(HxOp op)
    throws Exception
  {
    BComponentSpace space = HxPxCache.get(op.getTarget(), pxView, true, op);
    return (BWidget)space.getRootComponent();
  }

  private BHxPxView renderer()
  {
    if (getClass() == BHxPxView.class) return BHxHtmlPxView.INSTANCE;
    throw new UnsupportedOperationException(getClass().getName() + " renders no px");
  }

  private final BAbstractPxView pxView;
}
