package com.tridium.orion;

import javax.baja.sys.BObject;
import javax.baja.sys.IterableCursor;

/**
 * OrionCursor represents a database cursor to iterate a query.
 * OrionCursor is driver and implementation specific.
 *
 */
public interface OrionCursor
  extends IterableCursor<BObject>
{
  /**
   * Type of the rows this cursor returns.
   */
  public OrionType getOrionType();
  public OrionSession getSession();
  public BIOrionObject[] toArray();
  public boolean nextComponent();
  public boolean next(Class<?> typeClass);
}
