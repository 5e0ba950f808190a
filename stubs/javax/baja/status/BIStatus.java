// Stand-in for the framework's status (javax.baja.status): something with a status.
package javax.baja.status;

import javax.baja.sys.BIObject;

public interface BIStatus extends BIObject
{
  BStatus getStatus();

  javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BIStatus.class);
}
