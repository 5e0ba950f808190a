// Stand-in for the framework's collections (javax.baja.collection): a cursor that can give a cursor
// over the same elements in the reverse order (null when it cannot).
package javax.baja.collection;

public abstract class AbstractReverseCursor<T> extends AbstractCursor<T>
{
  public abstract AbstractReverseCursor<T> getReverseCursor();
}
