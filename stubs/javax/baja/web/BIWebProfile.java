// Stand-in for the web module's profile contract (javax.baja.web.BIWebProfile): a web profile says
// which views (agents) of an object its user may see.
package javax.baja.web;

import javax.baja.agent.AgentInfo;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIWebProfile extends BInterface
{
  boolean hasView(BObject obj, AgentInfo agent);

  Type TYPE = Sys.loadType(BIWebProfile.class);
}
