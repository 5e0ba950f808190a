// Stand-in for the BQL filter contract (javax.baja.bql.BIBqlFilter): a filter on the values of one
// column, an agent on the value types it filters; init sets it up from a sample value.
package javax.baja.bql;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIBqlFilter
  extends BInterface
{
  /** Sets the filter up for values like the given one. */
  void init(BObject value);

  Type TYPE = Sys.loadType(BIBqlFilter.class);
}
