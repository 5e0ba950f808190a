package com.tridium.provisioningNiagara;

import com.tridium.platform.BSystemPlatformService;

import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

public class RemoteComponentUtil
{

  /**
   * Adds a property to a remote component and returns the synced value.
   * A name ending in '?' is replaced by its prefix plus the first free number.
   */
  public static BValue add(BComponent remoteComponent, String propName, BValue propValueLocal)
    throws Exception
  {
    // Leases the remote component so its property list is current before looking for a free name.
    remoteComponent.lease(1);
    if (propName.endsWith("?"))
    {
      String prefix = propName.substring(0, propName.length() - 1);
      // The first unused suffix counting from zero wins. For example, "point?" with point0 and
      // point1 taken becomes point2. The loop ends once it finds a free name.
      for (int i = 0;; i++)
      {
        if (remoteComponent.getProperty(prefix + i) == null)
        {
          propName = prefix + i;
          break;
        }
      }
    }

    remoteComponent.add(propName, propValueLocal);
    // Syncs the component space so the value read back is the proxy of the value just added on the
    // remote side.
    remoteComponent.getComponentSpace().sync();
    return remoteComponent.get(propName);
  }

  /**
   * Convenience function to determine whether an object is in-context.  If it is, the
   * object belongs to the same station-installation as the caller.  Otherwise it is
   * an out-of-context proxy.
   */
  public static boolean isInLocalNiagaraEnvironment(BObject object) throws Exception
  {
    BISession session = BOrd.toSession(object);
    // An object with no session cannot be matched to a station, so it counts as out of context.
    if (session == null)
    {
      return false;
    }
    if (session instanceof BLocalHost)
    {
      return true;
    }
    if (session instanceof BFoxProxySession)
    {
      BFoxProxySession foxSession = (BFoxProxySession) session;
      BSystemPlatformService svc =
        (BSystemPlatformService) BOrd.make("service:platform:SystemPlatformService").get(foxSession);
      //Speed up retrieval of the SystemPlatformService into the space.
      svc.lease(1);

      // Heuristic: same host id and the same (or an unknown) Niagara home.
      return Sys.getHostId().equals(svc.getHostId())
        && (svc.getBajaHome().equals("unknown") || svc.getBajaHome().equals(Sys.getNiagaraHome().getAbsolutePath()));
    }
    else
    {
      // Only local and Fox proxy sessions can be classified; any other session type is an error.
      throw new IllegalArgumentException("Unsupported session type " + session.getType());
    }
  }


}
