// Stand-in for the hx web renderer's profile (javax.baja.hx.BHxProfile, the host's part of the hx
// package): the web profile that decides which views (agents) a user of the hx pages may see.
package javax.baja.hx;

import javax.baja.agent.AgentInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHxProfile
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxProfile.class);

  /** True when the agent may be shown on the object; every agent by default. */
  public boolean hasView(BObject obj, AgentInfo agent) { return true; }
}
