// Stand-in for the framework's access-checked slot cursor (javax.baja.security.AccessSlotCursor): a
// cursor over the slots of another that the context's user may read; the stand-in has no users
// limits, so it passes every slot.
package javax.baja.security;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

public class AccessSlotCursor<T extends Slot>
  implements SlotCursor<T>
{
  public static <T extends Slot> AccessSlotCursor<T> make(SlotCursor<T> cursor, Context cx) { return new AccessSlotCursor<>(cursor, cx); }

  private AccessSlotCursor(SlotCursor<T> cursor, Context cx) { this.cursor = cursor; this.cx = cx; }

  public Context getContext() { return cx; }
  public boolean next() { return cursor.next(); }
  public boolean next(Class<?> cls) { return cursor.next(cls); }
  public boolean nextComponent() { return cursor.nextComponent(); }
  public boolean nextObject() { return cursor.nextObject(); }
  public BObject target() { return cursor.target(); }
  public T slot() { return cursor.slot(); }
  public Property property() { return cursor.property(); }
  public Action action() { return cursor.action(); }
  public Topic topic() { return cursor.topic(); }
  public BValue get() { return cursor.get(); }
  public int getTypeAccess() { return cursor.getTypeAccess(); }
  public boolean getBoolean() { return cursor.getBoolean(); }
  public int getInt() { return cursor.getInt(); }
  public long getLong() { return cursor.getLong(); }
  public float getFloat() { return cursor.getFloat(); }
  public double getDouble() { return cursor.getDouble(); }
  public String getString() { return cursor.getString(); }
  public void close() { cursor.close(); }

  private final SlotCursor<T> cursor;
  private final Context cx;
}
