/*
 * Writes and handles a manager's New command form. invoke writes a hidden command field, a type
 * select and a count field, all under names scoped by the op. save reads the chosen type index and
 * count back and creates that many components under the op's target component.
 */
package javax.baja.hx.mgr;

import javax.baja.io.HtmlWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/**
 * HxMgrNew is the manager's New command: invoke writes the form that
 * picks the type and the number of components to add; save adds them
 * under the managed component.
 */
@Deprecated
class HxMgrNew
{

  public static void invoke(MgrOp op)
    throws Exception
  {
    Type[] types = op.getModel().getNewTypes();
    // A model with no new types gets an empty select instead of failing on null.
    if (types == null) types = new Type[0];

    HtmlWriter out = op.getHtmlWriter();
    out.w("<input type='hidden' name='").w(op.scope("command"));
    out.w("' value='new'/>");

    out.w("<div class='controlAux-bg' style='padding:5px; ");
    out.w("font-weight:bold; border-bottom:1px solid black;'>");
    out.w("New");
    out.w("</div>");

    out.w("<div class='control-bg' style='padding:10px;'>");
    out.w("<table align='center'>");
    out.w("<tr><td><b>Type to Add</b>&nbsp;</td>");
    out.w("<td><select name='").w(op.scope("type")).w("'>");
    for (int i=0; i<types.length; ++i)
    {
      // Each option's value is the index into getNewTypes, so save works only while the model
      // returns the types in the same order.
      out.w("<option value='").w(i).w("'>");
      out.safe(types[i].getDisplayName(op)).w("</option>");
    }
    out.w("</select></td></tr>");
    out.w("<tr><td><b>Number to Add</b>&nbsp;</td>");
    out.w("<td><input type='text' size='5' value='1' name='").w(op.scope("num")).w("'/></td></tr>");
    out.w("</table>");

    out.w("<div style='text-align:center; padding-top:10px;'>");
    out.w(" <input type='submit' class='button' value='Ok' />");
    out.w(" <input type='button' class='button' value='Cancel' ");
    out.w("onclick='mgr.cancelCommand(event);' />");
    out.w("</div>");
    out.w("</div>");
  }

  public static void save(MgrOp op)
    throws Exception
  {
    BComponent parent = op.get().asComponent();
    Type[] types = op.getModel().getNewTypes();
    Type type = types[Integer.parseInt(op.getFormValue("type"))];
    String num = op.getFormValue("num");
    // If no count is posted, one component is added; "3" adds three. A count of zero or less runs
    // the loop zero times and adds nothing.
    int count = num == null ? 1 : Integer.parseInt(num.trim());

    for (int i=0; i<count; ++i)
    {
      BComponent c = op.getModel().newInstance(type);
      parent.add(type.getTypeName() + "?", c, op);
    }
  }

}
