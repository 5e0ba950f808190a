// Stand-in for the web module's mobile view extension (javax.baja.web.mobile.BMobileWebViewExt): an
// agent on a mobile profile that adds style sheets and scripts to its pages.
package javax.baja.web.mobile;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BMobileWebViewExt
  extends BSingleton
{
  public abstract BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx);
  public abstract BOrd[] getJavaScriptResources(BMobileWebProfile profile, BIMobileWebView view, Context cx);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileWebViewExt.class);
}
