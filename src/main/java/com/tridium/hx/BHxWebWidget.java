package com.tridium.hx;

import javax.baja.agent.AgentInfo;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.web.js.BIJavaScript;

/**
 * BHxWebWidget shows a web (JavaScript) widget on an hx page: a container div and the script that
 * loads the widget's module and builds it on the op's ord.  It is also the hx view used for views
 * that are JavaScript widgets of the full-page form factor.
 */
public class BHxWebWidget
  extends BHxView
{
  public static final BHxWebWidget INSTANCE = new BHxWebWidget();

  protected BHxWebWidget() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxWebWidget.class);

  /** The core theme style sheet of web widgets. */
  public static final BOrd coreThemeCss = BOrd.make("module://web/rc/theme/theme.css");

  /** Add the style sheet of the user's web widget theme. */
  public static void addUxThemeStyleSheet(HxOp op)
  {
    op.addStyleSheet(BOrd.make("module://web/rc/theme/ux.css"));
  }

  /** Write the script that sends the widget's web properties (its enabled state and its
   *  dynamic properties) to the page's widget of this op. */
  public static void sendWebPropertiesToClient(BObject view, BWidget widget, HxOp op)
  {
    StringBuilder props = new StringBuilder("{\"enabled\":").append(widget.isEnabled());
    for (Property p : widget.getDynamicPropertiesArray())
      props.append(",\"").append(HxUtil.escapeJsStringLiteral(p.getName())).append("\":\"")
        .append(HxUtil.escapeJsStringLiteral(String.valueOf(widget.get(p)))).append('"');
    props.append('}');
    op.getHtmlWriter().w("hx.setWebProperties(\"").w(HxUtil.escapeJsStringLiteral(op.getPath())).w("\",").w(props.toString()).w(");");
  }

  /** Write the widget's container and the script that builds the widget. */
  @Override
  public void write(HxOp op)
    throws Exception
  {
    AgentInfo agent = (AgentInfo)op.getAttribute("hxAgentInfo");
    BObject instance = agent == null ? null : agent.getInstance();
    HtmlWriter out = op.getHtmlWriter();
    op.jQuery();
    op.addStyleSheet(coreThemeCss);
    addUxThemeStyleSheet(op);
    String id = op.scope("webWidget");
    out.w("<div class='hx-web-widget bajaux-container'").w(" ").attr("id", id).w("></div>");
    if (instance instanceof BIJavaScript)
    {
      String jsId = ((BIJavaScript)instance).getJsInfo(op).getJsId();
      op.addOnload("require(['nmodule/hx/rc/container/hxContainer', '" + HxUtil.escapeJsStringLiteral(jsId)
        + "'], function (container, Widget) { container.buildWidget(Widget, '" + HxUtil.escapeJsStringLiteral(id)
        + "', '" + HxUtil.escapeJsStringLiteral(op.getOrd().toString()) + "'); });");
    }
  }
}
