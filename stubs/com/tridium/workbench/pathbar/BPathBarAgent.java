// Stand-in for the workbench path bar's agent (com.tridium.workbench.pathbar.BPathBarAgent): one
// segment of the path bar, the query it shows on the base ord; explode splits an ord's last query
// into the segments to show.
package com.tridium.workbench.pathbar;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPathBarAgent
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPathBarAgent.class);

  /** The agent set to the query on the base. */
  public static BPathBarAgent make(BPathBarAgent agent, BOrd base, OrdQuery query)
  {
    agent.base = base;
    agent.query = query;
    return agent;
  }

  /** Sets the agent to the query on the base. */
  public void setAgentOrd(BOrd base, OrdQuery query) { make(this, base, query); }

  /** The segments of the path bar (this one alone by default). */
  public BPathBarAgent[] explode() { return new BPathBarAgent[] { this }; }

  public BOrd base() { return base; }
  public OrdQuery query() { return query; }
  /** The ord of the segment: its query on the base. */
  public BOrd getOrd() { return BOrd.make(base, query); }
  /** What the segment's ord resolves to. */
  public BObject resolved() { return getOrd().get(); }

  public String toString() { return String.valueOf(getOrd()); }

  private BOrd base = BOrd.NULL;
  private OrdQuery query;
}
