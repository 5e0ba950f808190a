// Stand-in for the framework's utilities (javax.baja.util): a plain iterator seen as a closeable one.
package javax.baja.util;

import java.util.Iterator;

public class CloseableIteratorWrapper<T> implements CloseableIterator<T>
{
  public CloseableIteratorWrapper(Iterator<T> it) { this.it = it; }

  public boolean hasNext() { return it.hasNext(); }
  public T next() { return it.next(); }
  public void close() {}

  private final Iterator<T> it;
}
