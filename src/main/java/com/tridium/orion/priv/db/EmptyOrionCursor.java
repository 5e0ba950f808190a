/*
 * Stands in for a query whose rows the session's user may not read: every advance fails, no
 * element is ever returned, but the session and result type stay available.
 */
package com.tridium.orion.priv.db;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;

import javax.baja.collection.AbstractCursor;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * The cursor of a query the session's user may not read: no rows, of the query's result type.
 */
public class EmptyOrionCursor
  extends AbstractCursor<BObject>
  implements OrionCursor
{
  public EmptyOrionCursor(OrionSession session, OrionType type)
  {
    this.session = session;
    this.type = type;
  }

  public OrionType getOrionType() { return type; }
  public OrionSession getSession() { return session; }
  public Context getContext() { return session; }
  /**
   * The empty array is made with the type's own class, so callers can cast it to that concrete
   * array type.
   */
  public BIOrionObject[] toArray() { return (BIOrionObject[])java.lang.reflect.Array.newInstance(type.getTypeClass(), 0); }
  public boolean nextComponent() { return false; }
  public boolean next(Class<?> typeClass) { return false; }

  protected boolean advanceCursor() { return false; }
  protected BObject doGet() { return null; }

  private final OrionSession session;
  private final OrionType type;
}
