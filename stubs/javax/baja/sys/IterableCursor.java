// Stand-in for the framework core (javax.baja.sys.IterableCursor): a cursor that can also be
// stepped through with a for-each loop.
package javax.baja.sys;

public interface IterableCursor<T> extends Cursor<T>, Iterable<T>
{
  @Override
  default java.util.Iterator<T> iterator()
  {
    return new java.util.Iterator<T>()
    {
      public boolean hasNext() { if (!looked) { more = IterableCursor.this.next(); looked = true; } return more; }
      public T next()
      {
        if (!hasNext()) throw new java.util.NoSuchElementException();
        looked = false;
        return IterableCursor.this.get();
      }
      private boolean looked, more;
    };
  }
}
