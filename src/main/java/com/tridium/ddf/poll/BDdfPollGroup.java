/*
 * Merges every pollable that shares one read request type and one poll group code into a single
 * BDdfPollGroup, which the poll scheduler then polls as one unit. The static register, unregister,
 * readSubscribed and readUnsubscribed methods find the group through getPollGroup, which creates
 * it on first use in a static two-level table. A pollable whose poll group code is null is ignored
 * by all four. The group subscribes itself to the scheduler when its first pollable subscribes,
 * and unsubscribes when its subscribed list becomes empty. At poll time it borrows the request,
 * communicator and request type of its first registered pollable, so at least one pollable must be
 * registered before it is polled.
 */
package com.tridium.ddf.poll;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfReadRequest;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 +------------------------------------------------------------------------------------+
 | Groups the pollables that share a poll group code into a single pollable.          |
 +------------------------------------------------------------------------------------+
 */
public class BDdfPollGroup
  extends BStruct
  implements
    BIDdfPollable, IDdfFacetConst, BIPollable
{  
  /*-
  class BDdfPollGroup
  {
    properties
    {
    }
  }
  -*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPollGroup.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public BDdfPollGroup()
  {
    code = null;
    // Registered pollables become the readable source of each poll request. Subscribed pollables
    // decide the poll frequency and whether the group stays subscribed to the scheduler.
    mySubscribedPollables = new Vector< BIDdfPollable >( 8 );
    myDdfPollables        = new Vector< BIDdfPollable >( 8 );
    subscribed = false;
  }

///////////////////////////////////////////////////////////////
// IDdfReadable
///////////////////////////////////////////////////////////////

  @Override
  public void readFail( String reason )
  {
    return;
  }

  @Override
  public void readOk( BStatusValue out )
  {
    return;
  }

  protected final BIDdfPollable[] getPollables()
  {
    // The array is a snapshot, so later adds or removes on the Vector do not change an array a
    // caller already holds.
    BIDdfPollable[] ddfPollables = new BIDdfPollable [ myDdfPollables.size() ];
    myDdfPollables.copyInto( ddfPollables );
    return ddfPollables;
  }

  protected final BIDdfPollable[] getSubscribedPollables()
  {
    BIDdfPollable[] ddfPollables = new BIDdfPollable [ mySubscribedPollables.size() ];
    mySubscribedPollables.copyInto( ddfPollables );
    return ddfPollables;
  }

  /**
    Add the passed pollable to the list.
   */
  protected void registerPollable( BIDdfPollable ddfPollable )
  {
    // Registering the same pollable twice keeps a single entry.
    if ( !myDdfPollables.contains( ddfPollable ) )
      myDdfPollables.add( ddfPollable );
  }

  /**
    Unsubscribe the passed pollable and remove it from the list.
   */
  protected void unregisterPollable( BIDdfPollable ddfPollable )
  {
    // Dropping the pollable's subscription comes first and any exception is swallowed, so the
    // pollable still leaves the registered list even if the scheduler lookup through its
    // communicator fails.
    try
    {
      readUnsubscribed( ddfPollable );
    }
    catch (Exception e)
    {
      // nothing
    }
    myDdfPollables.remove( ddfPollable );
  }

  /**
    Add the passed pollable to the subscribed list and subscribe
    this group to the poll scheduler if it isn't yet.
   */
  protected void readSubscribed( BIDdfPollable ddfPollable ) throws Exception
  {
    // Repeated subscriptions from the same pollable leave one entry.
    if ( !mySubscribedPollables.contains( ddfPollable ) )
    {
      mySubscribedPollables.add( ddfPollable );
    }
    // The group subscribes once, to the scheduler of whichever pollable's communicator subscribes
    // first, and later pollables reuse that subscription.
    if ( !subscribed )
    {
      ddfPollable.getDdfCommunicator().getDdfPollScheduler().subscribe( this );
      subscribed = true;
    }
  }

  protected void readUnsubscribed( BIDdfPollable ddfPollable ) throws Exception
  {
    mySubscribedPollables.remove( ddfPollable );
    // This is checked after every removal, even when the pollable was not in the list, so an empty
    // list always leads to a scheduler unsubscribe call.
    if ( mySubscribedPollables.size() == 0 )
    {
      ddfPollable.getDdfCommunicator().getDdfPollScheduler().unsubscribe( this );
      subscribed = false;
    }
  }

  /**
    Return the first pollable in the list.
   */
  protected BIDdfPollable getDefaultPollable()
  {
    // With nothing registered this throws IllegalStateException, which also makes makePollRequest,
    // getDdfCommunicator and getReadRequestType throw.
    BIDdfPollable[] ddfPollables = getPollables();
    if ( ddfPollables != null && ddfPollables.length > 0 )
      return getPollables()[0];

    throw new java.lang.IllegalStateException ( "No BIDdfPollables in BDdfPollGroup: " + this );
  }

///////////////////////////////////////////////////////////////
// BIPollable API
///////////////////////////////////////////////////////////////

  /**
   * Return the fastest frequency among the subscribed pollables.
   */
  @Override
  public BPollFrequency getPollFrequency()
  {
    // Starts at slow and lets any frequency that compares lower replace it, so subscribed
    // pollables at normal and fast yield fast. An empty list, or one holding no BIPollable, yields
    // slow.
    BPollFrequency fastestYet = BPollFrequency.slow;
    Iterator< BIDdfPollable > i = mySubscribedPollables.iterator();
    while ( i.hasNext() )
    {
      BIDdfPollable ddfPollable = i.next();
      if ( ddfPollable instanceof BIPollable )
      {
        BPollFrequency fr = ( ( BIPollable )ddfPollable ).getPollFrequency();
        if ( fr.compareTo( fastestYet ) < 0 )
        {
          fastestYet = fr;
        }
      }
    }

    return fastestYet;
  }

  /**
   Return the first pollable's poll request, with all of the
   group's pollables as its readable source.
   */
  @Override
  public BIDdfReadRequest makePollRequest()
  {
    // The first registered pollable builds the request, and its readable source is then replaced
    // with every registered pollable, not only the subscribed ones.
    BIDdfReadRequest defaultReadRequest = getDefaultPollable().makePollRequest();
    defaultReadRequest.setReadableSource( getPollables() );
    return defaultReadRequest;
  }

///////////////////////////////////////////////////////////////
// BIDdfPollable API
///////////////////////////////////////////////////////////////

  @Override
  public BIDdfCommunicator getDdfCommunicator()
  {
    return getDefaultPollable().getDdfCommunicator();
  }

  @Override
  public Object getPollGroupCode()
  {
    // This holds the code this group was created for in getPollGroup, and stays null for a group
    // built with the constructor alone.
    return code;
  }

  @Override
  public Type getReadRequestType()
  {
    return getDefaultPollable().getReadRequestType();
  }


///////////////////////////////////////////////////////////////
// Static methods
///////////////////////////////////////////////////////////////

  public static void readSubscribed( BIDdfPollable valueToBePolled, Context cx )
    throws Exception
  {
    // A null code means the pollable belongs to no group and is polled some other way, so nothing
    // happens here.
    Object ddfPollGroupCode = valueToBePolled.getPollGroupCode();
    if ( ddfPollGroupCode != null )
    {
      BDdfPollGroup pg = getPollGroup( valueToBePolled );

      pg.readSubscribed( valueToBePolled );
    }
  }

  public static void readUnsubscribed( BIDdfPollable ddfValueToBePolled, Context cx )
    throws Exception
  {
    Object ddfPollGroupCode = ddfValueToBePolled.getPollGroupCode();
    if ( ddfPollGroupCode != null )
    {
      BDdfPollGroup ezPg = getPollGroup( ddfValueToBePolled );

      ezPg.readUnsubscribed( ddfValueToBePolled );
    }
  }

  /**
   * This must run before the group is polled, because registration is what fills the list that
   * getDefaultPollable reads.
   */
  public static void register( BIDdfPollable valueToBePolled )
    throws Exception
  {
    Object ddfPollGroupCode = valueToBePolled.getPollGroupCode();
    if ( ddfPollGroupCode != null )
    {
      BDdfPollGroup pg = getPollGroup( valueToBePolled );

      pg.registerPollable( valueToBePolled );
    }
  }

  /**
   * Unregistering also drops the pollable's subscription, which may unsubscribe the whole group.
   */
  public static void unregister( BIDdfPollable ddfValueToBePolled )
    throws Exception
  {
    Object ddfPollGroupCode = ddfValueToBePolled.getPollGroupCode();
    if ( ddfPollGroupCode != null )
    {
      BDdfPollGroup ezPg = getPollGroup( ddfValueToBePolled );

      ezPg.unregisterPollable( ddfValueToBePolled );
    }
  }

///////////////////////////////////////////////////////////////
// internal methods
///////////////////////////////////////////////////////////////

  protected static BDdfPollGroup getPollGroup( BIDdfPollable ddfPollable )
  {
    // One table of poll groups per read request type id, keyed by poll group code.
    Type readReqType = ddfPollable.getReadRequestType();    

    Object pgCode = ddfPollable.getPollGroupCode();
    // The lock is the pollable's Type object, so lookups for the same request type are serialized
    // and two pollables with equal type and code always receive the same group instance.
    synchronized ( readReqType )
    {
      Hashtable< Object, BDdfPollGroup > codesToGroups
        = reqTypesToGroupCodes.get( readReqType.getId() );

      if ( codesToGroups == null )
      {
        codesToGroups = new Hashtable< Object, BDdfPollGroup >();
        // The outer key is the type's integer id rather than the Type itself.
        reqTypesToGroupCodes.put( readReqType.getId(),  codesToGroups );
      }
      BDdfPollGroup pg = codesToGroups.get( pgCode );
      if ( pg == null )
      {
        pg   = new BDdfPollGroup();
        // The group keeps the code it was filed under, which getPollGroupCode then returns.
        pg.code = pgCode;
        codesToGroups.put( pgCode, pg );
      }
      return pg;
    }
  }

  /**
   * This maps a read request type id to a table from poll group code to group. Nothing in this
   * class removes entries, so a group stays in the table after its last pollable unregisters.
   */
  static HashMap <Integer, Hashtable <Object, BDdfPollGroup> > reqTypesToGroupCodes = new HashMap <Integer, Hashtable <Object, BDdfPollGroup> >();
  Object                code;
  Vector< BIDdfPollable > mySubscribedPollables;
  Vector< BIDdfPollable > myDdfPollables;
  /**
   * This is true while the group is subscribed to a poll scheduler, and stops readSubscribed from
   * subscribing it twice.
   */
  boolean                    subscribed = false;
}
