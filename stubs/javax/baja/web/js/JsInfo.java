// Stand-in for the station's web framework (javax.baja.web.js): where a type's JavaScript module
// is (its ord) and the build (BJsBuild type) that bundles it.
package javax.baja.web.js;

import javax.baja.naming.BOrd;
import javax.baja.sys.Type;

public final class JsInfo
{
  /** The info of a script module that has no built bundle. */
  public static JsInfo make(BOrd jsOrd) { return new JsInfo(jsOrd, null); }

  public static JsInfo make(BOrd jsOrd, Type buildType)
  {
    return new JsInfo(jsOrd, buildType);
  }

  private JsInfo(BOrd jsOrd, Type buildType)
  {
    this.jsOrd = jsOrd;
    this.buildType = buildType;
  }

  /** The ord of the JavaScript module. */
  public BOrd getJs() { return jsOrd; }
  /** The build (BJsBuild type) that bundles the module. */
  public Type getBuildType() { return buildType; }
  public String toString() { return jsOrd + " (" + buildType + ")"; }

  /** The id a JavaScript module loader knows the module by: module://m/a/b.js gives nmodule/m/a/b. */
  public String getJsId()
  {
    String s = jsOrd.toString();
    if (s.startsWith("module://")) s = "nmodule/" + s.substring("module://".length());
    return s.endsWith(".js") ? s.substring(0, s.length() - 3) : s;
  }

  /** The stand-in serves modules from their sources: no built (bundled) files exist. */
  public boolean hasBuiltJs() { return false; }
  public String[] getBuiltJsIds() { return new String[0]; }

  private final BOrd jsOrd;
  private final Type buildType;
}
