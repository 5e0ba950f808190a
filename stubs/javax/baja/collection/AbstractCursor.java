// Stand-in for the framework's collections (javax.baja.collection): a cursor built on two hooks,
// advanceCursor (step to the next element) and doGet (the current one); closed cursors yield nothing.
package javax.baja.collection;

import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public abstract class AbstractCursor<T> implements Cursor<T>
{
  protected abstract boolean advanceCursor();

  protected abstract T doGet();

  protected void closeCursor() {}

  public boolean next() { return !closed && advanceCursor(); }

  public T get()
  {
    if (closed) throw new IllegalStateException("cursor closed");
    return doGet();
  }

  public void close()
  {
    if (closed) return;
    closed = true;
    closeCursor();
  }

  public boolean isClosed() { return closed; }

  /** Moves the other cursor on to its next value of the class; false at its end. */
  protected boolean next(Cursor<?> c, Class<?> cls)
  {
    while (c.next()) if (cls.isInstance(c.get())) return true;
    return false;
  }

  public Context getContext() { return null; }

  private boolean closed;
}
