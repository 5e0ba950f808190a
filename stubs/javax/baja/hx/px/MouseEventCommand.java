// Stand-in for the hx px renderer's mouse command (javax.baja.hx.px.MouseEventCommand, host code):
// the page posts a mouse event (form values button, x, y, shiftModifier, ctrlModifier, altModifier,
// metaModifier, doubleClick at the page's root scope) and the command hands it to the widget.
package javax.baja.hx.px;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;

public class MouseEventCommand
  extends Command
{
  public MouseEventCommand(BHxView view) { super(view); }

  /** The script that posts the browser's mouse event of the id (501 pressed, 502 released). */
  public String getInvokeCode(int eventId, HxOp op)
  {
    return "hx.fireMouseEvent(event,\"" + HxUtil.escapeJsStringLiteral(op.getPath()) + "\",\""
      + HxUtil.escapeJsStringLiteral(getId()) + "\"," + eventId + ");";
  }

  /** Pass the posted event to the agent that registered the command (which hands it to the widget). */
  public void handle(HxOp op)
    throws Exception
  {
    BInputEvent e = getEvent(op);
    if (e != null && getView() instanceof BHxPxWidget) ((BHxPxWidget)getView()).handle(e, op);
  }

  /** The op of the page's root scope, where the page posts the mouse values. */
  protected HxOp getRootHxOp(HxOp op) { return op.getRootOp(); }

  /** The posted event; null when the page posted none. */
  protected BInputEvent getEvent(HxOp op)
  {
    HxOp root = getRootHxOp(op);
    String button = root.getFormValue("button");
    if (button == null) return null;
    int modifiers = "right".equals(button) ? 8 : 0x10;
    if ("true".equals(root.getFormValue("shiftModifier"))) modifiers |= 1;
    if ("true".equals(root.getFormValue("ctrlModifier"))) modifiers |= 2;
    if ("true".equals(root.getFormValue("metaModifier"))) modifiers |= 4;
    if ("true".equals(root.getFormValue("altModifier"))) modifiers |= 8;
    int id = root.getFormValue("eventId") == null ? BMouseEvent.MOUSE_PRESSED : Integer.parseInt(root.getFormValue("eventId"));
    double x = Double.parseDouble(root.getFormValue("x"));
    double y = Double.parseDouble(root.getFormValue("y"));
    BWidget w = op.get() instanceof BWidget ? (BWidget)op.get() : null;
    return new BMouseEvent(id, w, modifiers, x, y, root.getFormValue("doubleClick") != null ? 2 : 1, "right".equals(button));
  }
}
