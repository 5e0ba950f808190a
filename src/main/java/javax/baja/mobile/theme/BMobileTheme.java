/*
 * Deprecated abstract singleton base for mobile themes, where subclasses supply the stylesheet
 * ords a mobile page loads, and the class registers its type with the framework once at class
 * initialisation.
 */
package javax.baja.mobile.theme;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.mobile.BIMobileTheme;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * Deprecated.
 */
@Deprecated
public abstract class BMobileTheme extends BSingleton
  implements BIMobileTheme
{

  /**
   * Each subclass picks its stylesheets from the profile, the page view and the context.
   */
  public abstract BOrd[] getCssResources(BMobileWebProfile mp, BIMobileWebView page, Context cx);

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Subclasses that do not override getType report this base type.
   */
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BMobileTheme.class);
}
