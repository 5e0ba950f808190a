// Stand-in for the web framework's web widget servlet (com.tridium.ux.WbWebWidgetServlet): what a
// page needs to start a web widget: its script module id and the built bundles it loads.
package com.tridium.ux;

import javax.baja.sys.Context;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

public final class WbWebWidgetServlet
{
  private WbWebWidgetServlet() {}

  public static WebWidgetInitInfo getWebWidgetInitInfo(BIJavaScript widget, Context cx)
  {
    return new WebWidgetInitInfo(widget.getJsInfo(cx));
  }

  /** The script id of a web widget and its built bundles. */
  public static final class WebWidgetInitInfo
  {
    WebWidgetInitInfo(JsInfo info) { this.info = info; }
    public String getJsId() { return info.getJsId(); }
    public String[] getBuiltJsIds() { return info.getBuiltJsIds(); }
    private final JsInfo info;
  }
}
