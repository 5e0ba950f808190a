// Stand-in for the framework utilities (javax.baja.util): a cursor over an array of objects.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public class BObjectArrayCursor<T extends BObject> implements Cursor<T>
{
  public BObjectArrayCursor(T[] array, Context cx)
  {
    this.array = array;
    this.cx = cx;
  }

  public boolean next() { return ++index < array.length; }

  public T get() { return array[index]; }

  public Context getContext() { return cx; }

  private final T[] array;
  private final Context cx;
  private int index = -1;
}
