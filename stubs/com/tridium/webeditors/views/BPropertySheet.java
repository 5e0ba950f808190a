// Stand-in for the web editors module's property sheet (com.tridium.webeditors.views.BPropertySheet):
// the browser-side property sheet, a JavaScript widget.
package com.tridium.webeditors.views;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

public class BPropertySheet
  extends BObject
  implements BIJavaScript
{
  public BPropertySheet() {}

  public JsInfo getJsInfo(Context cx) { return JsInfo.make(BOrd.make("module://webEditors/rc/wb/PropertySheet.js"), null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertySheet.class);
}
