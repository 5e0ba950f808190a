// Stand-in for the hx px renderer's binding agent (javax.baja.hx.px.binding.BHxPxBinding, host code):
// the hx agent of a widget's binding, which may write markup, restyle, answer events and save into
// the bound target.  makeFor picks the agent the registry lists for the nearest type of the
// binding; a binding whose value the binder already pushes into the widget needs none.
package javax.baja.hx.px.binding;

import javax.baja.agent.NoSuchAgentException;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.PxAgents;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;

public abstract class BHxPxBinding
  extends BHxView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxBinding.class);

  protected BHxPxBinding() {}

  /** The agent of the binding; NoSuchAgentException when none is listed for its type. */
  public static BHxPxBinding makeFor(BBinding binding, Context cx)
  {
    Object agent = PxAgents.make(binding, BHxPxBinding.class);
    if (agent == null) throw new NoSuchAgentException("No hx px binding agent for " + binding.getType());
    return (BHxPxBinding)agent;
  }

  public void write(HxOp op) throws Exception {}

  /** Write the script that shows the binding's current state: nothing by default. */
  public void update(int width, int height, boolean forcedUpdate, HxOp op) throws Exception {}

  /** Save posted values into the bound target; the widget's saved value is given. */
  public void save(BObject saved, HxOp op) throws Exception {}
}
