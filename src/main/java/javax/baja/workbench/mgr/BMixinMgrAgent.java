package javax.baja.workbench.mgr;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMixinMgrAgent is an agent that adds columns to the managers of the type it is registered on
 * (the columns of a mix-in the rows carry, say): MgrModel.appendMixInColumns adds them.
 */
public abstract class BMixinMgrAgent
  extends BSingleton
{
  /** The columns the agent adds. */
  public abstract MgrColumn[] getColumns();

  /** Whether the agent adds its columns only to a manager of exactly the type it is registered on
   *  (not of its subtypes). */
  public boolean requireExactTypeMatch() { return false; }

  /** Adds the descendants of the mix-in that the manager subscribes to with it; none by default. */
  public void addDescendentsToManagerSubscription(javax.baja.sys.BIMixIn mixIn, java.util.List<javax.baja.sys.BComponent> list) {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMixinMgrAgent.class);
}
