// Stand-in for the web module's mobile profile (javax.baja.web.mobile.BMobileWebProfile): the web
// profile of mobile devices, with its configuration values (listed, typed by facets); its views are
// the mobile views of the target.
package javax.baja.web.mobile;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;

public abstract class BMobileWebProfile
  extends BObject
  implements BIWebProfile
{
  public abstract BValue getConfig(String name);
  public abstract void setConfig(String name, BValue value);
  public abstract String[] listConfig();
  public BFacets getConfigFacets(String name) { return BFacets.DEFAULT; }

  public boolean hasView(BObject target, AgentInfo agent) { return true; }

  /** The agents of a target this profile shows: its mobile views. */
  public AgentFilter getMobileAgentFilter(Context cx) { return AgentFilter.is(BIMobileWebView.TYPE); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileWebProfile.class);
}
