// Stand-in for the web module's environment contract (javax.baja.web.IWebEnv): how the web pages of
// one kind (hx, workbench web start) find the views of a target.
package javax.baja.web;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;

public interface IWebEnv
{
  /** The views of the op's target this environment can show. */
  AgentList getViews(WebOp op);
  /** The view shown when the ord names none. */
  AgentInfo getDefaultView(WebOp op, AgentList views);
  /** The agent this environment shows in place of the given one (itself when none). */
  AgentInfo translate(WebOp op, AgentInfo agent);
}
