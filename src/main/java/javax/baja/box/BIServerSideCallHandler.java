/*
 * Agent marker interface that declares no methods, only the TYPE loaded through Sys.loadType.
 */
package javax.baja.box;

import javax.baja.agent.BIAgent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIServerSideCallHandler
  extends BIAgent
{
  Type TYPE = Sys.loadType(BIServerSideCallHandler.class);
}
