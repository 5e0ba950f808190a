package com.tridium.orion.priv.util;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionType;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * CursorUtil provides static helper methods to work with cursors.
 */
public class CursorUtil
{
  /**
   * Converts an OrionCursor to an array of BIOrionObjects
   * @param cursor The cursor to convert.
   * @return An array of BIOrionObjects contained in the cursor.
   */
  public static BIOrionObject[] toArray(OrionCursor cursor)
  {
    // Uses the cursor's exact type class, or BIOrionObject when the cursor reports no type, so the
    // returned array can be cast to the concrete array type.
    Class<?> exactClass = null;
    try
    { 
      // The array is created with the cursor's exact type class so that
      // callers can cast the result to the specific array type.
      OrionType orionType =cursor.getOrionType();
      if (orionType ==null)
      {
        exactClass=BIOrionObject.class;
      }
      else
      {
        exactClass = orionType.getTypeClass();               
      }
      ArrayList<Object> arr = new ArrayList<>(32);
      while (cursor.next())
      {
        arr.add(cursor.get());
      }
      // If a row isn't an instance of the exact class, toArray throws ArrayStoreException; the
      // cursor is still closed by the finally block.
      return arr.toArray((BIOrionObject[])Array.newInstance(exactClass,arr.size()));
    }
    finally
    {
      // Always closes the cursor, so callers must not use it after this call, even when conversion
      // fails.
      cursor.close();
    }
  }
}
