// Stand-in for the framework's retention policies (javax.baja.retention): the policy that keeps
// what it governs (such as a saved job's runs) for good, never deleting any.
package javax.baja.retention;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPermanentRetentionPolicy
  extends BStruct
{
  /** Whether an item of the age may be deleted: never. */
  public boolean isExpired(javax.baja.sys.BAbsTime created) { return false; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermanentRetentionPolicy.class);
}
