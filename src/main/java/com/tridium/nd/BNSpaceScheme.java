/*
 * Resolves "nspace:" ORD queries to the virtual component space of a named Niagara station. An
 * empty body, or the name of the local station, resolves to the base space itself. On the client
 * side that name comes from the Fox session, and otherwise from the running station. Other names
 * are looked up through the NiagaraNetwork service and resolved to that station's
 * "slot:virtual|virtual:" ord. Any failure in the lookup is reported as an UnresolvedException.
 */
package com.tridium.nd;

import com.tridium.sys.station.BStationScheme;
import com.tridium.util.IFoxSession;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNSpaceScheme
  extends BSpaceScheme
{


  private BNSpaceScheme(String id)
  {
    super(id);
  }

////////////////////////////////////////////////////////////////
// OrdScheme
////////////////////////////////////////////////////////////////

  public OrdQuery parse(String query)
  {
    // Empty queries share the QUERY singleton.
    if (query.length() == 0) return QUERY;
    else return new NSpaceQuery(query);
  }
  
////////////////////////////////////////////////////////////////
// BSpaceScheme
////////////////////////////////////////////////////////////////

  public Type getSpaceType()
  {
    return BComponentSpace.TYPE;
  }
  
  @Override
  protected String getNavChildSpaceId()
  {
    return BStationScheme.INSTANCE.getId();
  }

////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  public OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space)
  {
    // the query body is the station name
    String body = query.getBody();

    // special case for local station
    if (body.isEmpty())
    {
      return new OrdTarget(base, space);
    }

    BObject baseObj = base.get();
    BISession session = toSession(baseObj);
    // A Fox session means this resolve is running on a client connected to a station.
    boolean clientSide = session instanceof IFoxSession;
    String defaultStationName;
    if (clientSide)
    {
      defaultStationName = ((IFoxSession) session).getStationName();
    }
    else
    {
      defaultStationName = Sys.getStation().getStationName();
    }
    if (body.equals(defaultStationName))
    {
      return new OrdTarget(base, space);
    }

    try
    {
      // From here on, a missing network or a station that is not found surfaces as
      // NullPointerException and is caught below.
      BNiagaraNetwork network = (BNiagaraNetwork) BOrd.make("service:niagaraDriver:NiagaraNetwork").get(baseObj);
      BComponent station;
      if(clientSide)
      {
        // search the network's component tree, leasing it if not running
        station = findStation(network, body, !network.isRunning());
      }
      else
      {
        // look up the BNiagaraStation directly
        station = (BComponent)network.getStation(body);
      }
      // The station's virtual space is reached through its virtual slot, resolved against the same
      // base object.
      return new OrdTarget(base, BOrd.make(station.getAbsoluteOrd(), "slot:virtual|virtual:").get(baseObj));
    }
    catch(NullPointerException npe)
    {
      throw new UnresolvedException("Could not find active space for station " + body);
    }
    catch (Exception e)
    {
      throw new UnresolvedException("Could not find active space for station " + body, e);
    }
  }

  /**
   * Depth-first search that does not descend below a BNiagaraStation and returns the first one
   * whose name matches, or null. When lease is true, each component visited is leased so that its
   * children are loaded.
   */
  private static BComponent findStation(BComponent comp, String stationName, boolean lease)
  {
    if (lease)
    {
      comp.lease();
    }
    SlotCursor<Property> cursor = comp.getProperties();
    while (cursor.nextComponent())
    {
      BComponent kid = cursor.get().asComponent();
      if (kid.getType().is(BNiagaraStation.TYPE))
      {
        if (stationName.equals(kid.getName()))
        {
          return kid;
        }
      }
      else
      {
        BComponent station = findStation(kid, stationName, lease);
        if (station != null)
        {
          return station;
        }
      }
    }
    return null;
  }  
  
  
  private static class NSpaceQuery
    implements OrdQuery
  {
    public NSpaceQuery(String body) { this.body = body; }
    
    public boolean isHost() { return false; }
    
    public boolean isSession() { return false; }
    
    public void normalize(OrdQueryList queries, int index)
    {
      // Shifts this query to the session position in the ORD.
      queries.shiftToSession(index);
    }
    
    public String getScheme() { return "nspace"; }
    
    public String getBody() { return body; }
    
    public String toString() { return "nspace:"+body; }
    
    private final String body;
  }


  private static final NSpaceQuery QUERY = new NSpaceQuery("");
  
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  public static final BNSpaceScheme INSTANCE = new BNSpaceScheme("nspace");
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BNSpaceScheme.class);
}
