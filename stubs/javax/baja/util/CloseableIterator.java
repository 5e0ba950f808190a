// Stand-in for the framework's utilities (javax.baja.util): an iterator over results that may hold
// resources until it is closed.
package javax.baja.util;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable
{
  @Override
  void close();
}
