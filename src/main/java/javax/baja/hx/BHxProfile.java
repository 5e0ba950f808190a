package javax.baja.hx;

import javax.baja.agent.AgentInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxProfile is the hx profile, one of the project's own classes of the hx package, written from
 * its callers: the web profile that decides which views (agents) a user of the hx pages may see.
 */
public abstract class BHxProfile
  extends BObject
  implements javax.baja.web.BIWebProfile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxProfile.class);

  /** True when the agent may be shown on the object; every agent by default. */
  public boolean hasView(BObject obj, AgentInfo agent) { return true; }

  /** The web environment the hx pages find their views in. */
  public static javax.baja.web.IWebEnv webEnv() { return com.tridium.web.WebEnv.INSTANCE; }

  /** The scripts and style sheets of the hx page core and of the hx container (the page around a
   *  view), which the hx app file (/vfile/hx/app.js, app.css) bundles. */
  public static final javax.baja.naming.BOrd[] coreHxJs = { javax.baja.naming.BOrd.make("module://hx/com/tridium/hx/hx.js") };
  public static final javax.baja.naming.BOrd[] coreHxCss = { javax.baja.naming.BOrd.make("module://hx/com/tridium/hx/hx.css") };
  public static final javax.baja.naming.BOrd[] hxContainerJs = { javax.baja.naming.BOrd.make("module://hx/com/tridium/hx/px/hxPx.js") };
  public static final javax.baja.naming.BOrd[] hxContainerCss = { javax.baja.naming.BOrd.make("module://hx/com/tridium/hx/px/hxPx.css") };
}
