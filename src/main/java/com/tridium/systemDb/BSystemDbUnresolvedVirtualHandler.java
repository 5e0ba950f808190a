package com.tridium.systemDb;

import com.tridium.driver.util.DrUtil;
import com.tridium.fox.sys.broker.BFoxVirtualSpace;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.sys.tag.BEntityObjectWrapper;
import com.tridium.virtual.BUnresolvedVirtualHandler;

import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryScheme;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.util.BasicEntity;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * Handler to detect system database queries with unqualified nav or bql segments
 * following the primary slot and/or bql segments. Dynamically determines
 * the station name from the context where the query was invoked and generates
 * a nav scope URL for resolving the query
 *
 */
@NiagaraType(agent = @AgentOn(types = "niagaraVirtual:NiagaraVirtualGateway", requiredPermissions = "r"))
@NiagaraSingleton
public final class BSystemDbUnresolvedVirtualHandler extends BUnresolvedVirtualHandler
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final BSystemDbUnresolvedVirtualHandler INSTANCE = new BSystemDbUnresolvedVirtualHandler();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemDbUnresolvedVirtualHandler.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BSystemDbUnresolvedVirtualHandler()
  {

  }

  /**
   * This handler checks for a system database query, followed by either
   * a bql or nav query segment. If found, then resolve is dynamically performed and
   * an alternate scope is used for the resolved query, which is routed back to
   * the node station.
   */
  @Override
  public OrdTarget resolveFailedVirtualQuery(OrdTarget base, OrdQuery failedOrdQuery)
  {
    // Ensure that there is a system database query followed by
    // either a BQL or nav query
    boolean canResolve = false;
    // Scans the ord path: after the failed query there must be slot paths, then a system db query,
    // then only query segments of one scheme, or nothing.
    int size = base.depth();
    boolean foundFailedQuery = false;
    boolean foundSysQuery = false;
    String firstQuerySchemeAfterSys = null;
    for (int i = 0; i < size; i++)
    {
      OrdQuery queryToInspect = base.queryAt(i);
      // Compared by identity, since the failed query object is the one held in the target.
      if (queryToInspect == failedOrdQuery)
      {
        foundFailedQuery = true;
        continue;
      }
      if (foundFailedQuery)
      {
        if (foundSysQuery)
        {
          // Query is after the system query, so it can only be a BQL or NAV query
          String scheme = queryToInspect.getScheme();
          boolean isQueryScheme = false;
          try
          {
            // "bql" is accepted by name even if the scheme lookup fails or is not a query scheme.
            isQueryScheme = "bql".equals(scheme) || BOrdScheme.lookup(scheme).getType().is(BQueryScheme.TYPE);
          }
          catch (Exception e)
          {
            // Do nothing. We'll leave isQueryScheme as false
          }
          if (isQueryScheme)
          {
            // Only allow a BQL or NAV query after the system database query, and only if they
            // are all the same query scheme
            if (!scheme.equals(firstQuerySchemeAfterSys))
            {
              canResolve = false;
              break;
            }
          }
          continue;
        }
        // The first query segment after the system query sets the scheme every later one must
        // match.
        if (queryToInspect instanceof BSystemDbScheme.SystemDbQuery)
        {
          foundSysQuery = true;
          int nextIdx = i + 1;
          if (nextIdx < size)
          {
            String nextScheme = base.queryAt(nextIdx).getScheme();
            try
            {
              if (!BOrdScheme.lookup(nextScheme).getType().is(BQueryScheme.TYPE))
              {
                break;
              }
              firstQuerySchemeAfterSys = nextScheme;
              canResolve = true;
            }
            catch (Exception e)
            {
              // We'll leave canResolve as false
              break;
            }
          }
          else
          {
            // A system query at the end of the path with nothing after it is also resolvable.
            canResolve = true;
          }
        }
        else if (!(queryToInspect instanceof SlotPath))
        {
          // Any segment other than a slot path before the system query ends the scan with
          // canResolve still false.
          break;
        }
      }
    }

    if (!canResolve)
    {
      // No system db query was found, or there was no path after the system db query
      return null;
    }

    // Now determine the station name
    final BObject obj = base.get();
    BNiagaraVirtualGateway nGateway = null;
    if (obj instanceof BNiagaraVirtualGateway)
    {
      // Found the gateway
      nGateway = (BNiagaraVirtualGateway)obj;
    }
    else if (obj instanceof BVirtualComponentSpace)
    {
      //check if we are in a virtual space? This is the case for station virtuals, e.g niagara:driver.virtual
      BVirtualGateway gateway = ((BVirtualComponentSpace)obj).getVirtualGateway();
      if (gateway instanceof BNiagaraVirtualGateway)
      {
        nGateway = (BNiagaraVirtualGateway)gateway;
      }
    }
    else if (obj instanceof BFoxVirtualSpace)
    {
      //check if we are in a virtual space? This is the case for station virtuals, e.g "fox" query scheme
      BVirtualGateway gateway = ((BFoxVirtualSpace)obj).getVirtualGateway();
      if (gateway instanceof BNiagaraVirtualGateway)
      {
        nGateway = (BNiagaraVirtualGateway)gateway;
      }
    }
    if (nGateway == null)
    {
      // Unable to find the virtual gateway from the context, so do nothing
      return null;
    }

    String stationName = null;
    // The station adapter's name is preferred; the enclosing device name is used only when no
    // adapter exists.
    if (nGateway.getStationAdapter() != null)
    {
      // Use the station adapter's station name
      stationName = nGateway.getStationAdapter().getStationName();
    }
    else
    {
      // Search for the parent station device
      BComplex parentStation = DrUtil.getParent(nGateway, BDevice.TYPE);
      if (parentStation != null)
      {
        stationName = parentStation.getName();
      }
    }

    if (stationName == null)
    {
      // No station name, so cannot use an alternate query scope
      return null;
    }

    // Found the station. Now create the alternate query scope url.

    // First handle using the virtual query. That query would have slot names in virtual system db format.
    OrdQuery newQuery = failedOrdQuery;
    // Virtual path names use the virtual escaping form and are turned into plain slot names so the
    // query resolves in the remote station's own namespace.
    if (newQuery instanceof VirtualPath)
    {
      final VirtualPath vPath = (VirtualPath)newQuery;
      final int len = vPath.depth();
      final String[] slotNames = new String[len];
      for (int i = 0; i < len; i++)
      {
        slotNames[i] = VirtualPath.toSlotPathName(vPath.nameAt(i));
      }
      newQuery = new SlotPath(SlotPath.SCHEME, slotNames);
    }
    // The new ord runs the query in the named station's namespace, e.g. "nspace:Station1" followed
    // by the rebuilt slot path.
    final BOrd ord = BOrd.make(BOrd.make("nspace:" + stationName), newQuery);
    final BIEntity entity =  BEntityObjectWrapper.makeEntityObject(new BasicEntity(ord));
    // These facets tell the caller to re-run the query in the alternate scope and to return
    // lightweight results.
    final BFacets facets = BFacets.make("alternateQueryScope", BString.make(ord.toString()),
                                        "makeEntityForAlternateScope", BBoolean.TRUE,
                                        "lightweightSystemDbQueryResults", BBoolean.TRUE);
    return OrdTarget.makeWithFacets(base, (BObject)entity, facets);
  }
}
