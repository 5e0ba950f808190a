// Stand-in for the framework's collections (javax.baja.collection): one iterator over several, in
// turn; closing it closes those that can be closed.
package javax.baja.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.baja.util.CloseableIterator;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CompoundIterator implements CloseableIterator
{
  public CompoundIterator(Iterator<?>[] iterators) { this.iterators = iterators; }

  public boolean hasNext()
  {
    while (index < iterators.length)
    {
      if (iterators[index].hasNext()) return true;
      index++;
    }
    return false;
  }

  public Object next()
  {
    if (!hasNext()) throw new NoSuchElementException();
    return iterators[index].next();
  }

  public void close()
  {
    for (Iterator<?> it : iterators)
      if (it instanceof AutoCloseable)
        try { ((AutoCloseable)it).close(); } catch (Exception e) { /* closing anyway */ }
  }

  private final Iterator<?>[] iterators;
  private int index;
}
