package com.tridium.systemDb;

import com.tridium.fox.sys.BFoxSession;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemDbScheme is the BOrdScheme implementation that resolves
 * to the system database of the SystemDbService.
 *
 */
public class BSystemDbScheme extends BOrdScheme
{
  /**
   * Constructor.
   */
  private BSystemDbScheme()
  {
    // Registers the "sys" scheme id, which SystemDbQuery also reports.
    super("sys");
  }

////////////////////////////////////////////////////////////////
// BOrdScheme
////////////////////////////////////////////////////////////////

  /**
   * Parse the Ord query portion of an Ord.  This should be the 
   * BOrd substring between the scheme delimiter and the base 
   * delimiter.  If there is no base delimiter, then it should be
   * the rest of the BOrd after the scheme delimiter.
   *
   * @param queryBody the original (unescaped) query string.
   * @return the OrdQuery object.
   */
  public OrdQuery parse(String queryBody)
  {
    // The query body is ignored; every "sys:" ord parses to the same shared instance.
    return QUERY;
  }

  /**
   * Resolve this scheme and query to a target.
   *
   * @throws SyntaxException if invalid syntax
   * @throws UnresolvedException on resolution error
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
   {
     //A component that is not the system database and is not reached through a
     //fox session is passed on as the alternate query scope.
     //For other objects, look up the service from the base space, or from the
     //station space of the session when there is no space.
      
     Object scope = base.get();
     BFacets facets = null;
     // Components take their own space when the service is looked up, and may also narrow the
     // query scope.
     if(scope instanceof BComponent)
     {
       // The scope is narrowed only for components that are neither the system database nor
       // reached over a fox session.
       if( !((BComponent) scope).getType().is(BSystemDb.TYPE) && !(((BComponent) scope).getSession() instanceof BFoxSession)) 
       {
         // The component's nav ord travels as a facet so queries can be limited to that subtree.
         facets = BFacets.make("alternateQueryScope", ((BComponent) scope).getNavOrd().toString());
       }
     }
     else
     {
       Object space = base.getSpace();
       if(space == null)
       {
         // For a non-component base without a space, the session's "station" child is used as the
         // lookup space when it is a component space.
         BISession session = BOrd.toSession((BObject)scope);
     
         if(session != null)
         {
           BINavNode child = session.getNavChild("station");
           if(child instanceof BComponentSpace)
           {
             space = child.asObject();
           }
         }
       }
       // If no space is found, scope stays null and the service lookup below has no base.
       scope = space;
     }

     BSystemDbService systemDb = (BSystemDbService)BOrd.make("service:systemDb:SystemDbService").get((BObject)scope);
     
     // A stopped service is leased first, so the returned database should be usable.
     if (!systemDb.isRunning())
     {
       systemDb.lease();
     }
     // Facets stay null unless an alternate scope was set above.
     return OrdTarget.makeWithFacets(base, systemDb.getSystemDatabase(), facets);
  }

////////////////////////////////////////////////////////////////
// Query Class
////////////////////////////////////////////////////////////////

  /**
   * SystemDb scheme does not support a query body.
   *
   */
  static class SystemDbQuery implements OrdQuery
  {
    public boolean isHost() { return false; }

    public boolean isSession() { return false; }

    public void normalize(OrdQueryList list, int ordIndex)
    {
      // Two adjacent "sys:" queries collapse into one, so "sys:|sys:" normalizes to "sys:".
      if (list.isSameScheme(ordIndex, ordIndex+1))
      {
        list.remove(ordIndex);
      }
    }

    /**
     * Scheme id of this query.
     */
    public String getScheme() { return "sys"; }

    /**
     * Query body, which is always empty.
     */
    public String getBody() { return ""; }

    /**
     * Return an Ord string representation minus the leading
     * base Ord and trailing space '|' delimiter.
     */
    public String toString() { return "sys:"; }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * The single query instance for SystemDbScheme.  Since there is no dynamic
   * content or custom parsing, we use a single instance for all BOrd.make calls.
   *
   */
  static final SystemDbQuery QUERY = new SystemDbQuery();

  /**
   * Single shared instance; the constructor is private.
   */
  public static final BSystemDbScheme INSTANCE = new BSystemDbScheme();

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  
  /**
   * BSystemDbScheme.TYPE
   */
  public static final Type TYPE = Sys.loadType(BSystemDbScheme.class);
}
