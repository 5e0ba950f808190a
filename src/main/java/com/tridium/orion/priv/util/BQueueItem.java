package com.tridium.orion.priv.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A queue item for a BOrionQueue.
 */
public final class BQueueItem
  extends BComponent
{

// BQueueItem Properties

  public static final Property item = newProperty(4, BString.make("empty"), null);
  /**
   * A new item holds the string "empty" until set.
   */
  public BValue getItem() { return get(item); }
  public void setItem(BValue v) { set(item, v, null); }

//<editor-fold desc="getType">

  /** @override BComponent.getType */
  @Override
  public Type getType() { return TYPE; }

  /** Returns the BType for this BQueueItem */
  public static final Type TYPE = Sys.loadType(BQueueItem.class);
  
//</editor-fold>

  public BQueueItem()
  {
    super();
  }
  
  public BQueueItem( BValue item )
  {
    super();
    setItem( item );
  }
  
}
