// Stand-in for the framework core (javax.baja.sys.IterableCursor): a cursor that can also be
// stepped through with a for-each loop.
package javax.baja.sys;

public interface IterableCursor<T> extends Cursor<T>, Iterable<T>
{
  /** The remaining objects as a stream; closing the stream closes the cursor. */
  default java.util.stream.Stream<T> stream() { return stream(this); }

  /** The remaining objects of any cursor as a stream; closing the stream closes the cursor. */
  static <T> java.util.stream.Stream<T> stream(Cursor<T> c)
  {
    java.util.Spliterator<T> s = new java.util.Spliterators.AbstractSpliterator<T>(Long.MAX_VALUE, java.util.Spliterator.ORDERED)
    {
      public boolean tryAdvance(java.util.function.Consumer<? super T> action)
      {
        if (!c.next()) return false;
        action.accept(c.get());
        return true;
      }
    };
    return java.util.stream.StreamSupport.stream(s, false).onClose(c::close);
  }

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
