/*
 * Abstract persistent Orion record for one entry in a named queue: an integer id key, the queue
 * name and a BQueueItem payload. The constructors only fill in the name and, optionally, the item.
 */
package com.tridium.orion.priv.util;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A queue node for a BOrionQueue
 */
public abstract class BOrionQueueNode
  extends BOrionObject
{

// BOrionQueueNode Properties

  public static final Property id = newProperty(0, 0, ID_KEY);
  public int getId() { return getInt(id); }
  public void setId(int v) { setInt(id, v, null); }

  /**
   * Indexed with width 64; nodes built with the no-argument constructor belong to the queue named
   * default.
   */
  public static final Property queueName = newProperty(0, "default",
    BFacets.make( BFacets.make( "indexed", true ), 
    BFacets.make( "width", 64 ) ) );
  public String getQueueName() { return getString(queueName); }
  public void setQueueName(String v) { setString(queueName, v, null); }

  /**
   * Defaults to a new BQueueItem, whose own item defaults to the string empty.
   */
  public static final Property queueItem = newProperty(0, new BQueueItem(), null);
  public BQueueItem getQueueItem() { return (BQueueItem)get(queueItem); }
  public void setQueueItem(BQueueItem v) { set(queueItem, v, null); }

//<editor-fold desc="getType">

  /** @override BOrionObject.getType */
  @Override
  public Type getType() { return getTypeFromSpace( TYPE ); }

  /** Returns the BType for this BOrionQueueNode */
  public static final Type TYPE = Sys.loadType(BOrionQueueNode.class);
  
  /** the strongly-typed OrionType for this object */
  public static final OrionType ORION_TYPE = (OrionType)TYPE;

//</editor-fold>

  public BOrionQueueNode()
  {
    super();
  }
  
  public BOrionQueueNode( String queueName )
  {
    super();
    setQueueName( queueName );
  }
  
  /**
   * Sets the name before the item, each through its property setter with a null context.
   */
  public BOrionQueueNode( String queueName, BQueueItem item )
  {
    super();
    setQueueName( queueName );
    setQueueItem( item );
  }
}
