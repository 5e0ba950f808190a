// Stand-in for the framework core (javax.baja.sys): steps through a sequence of objects.
package javax.baja.sys;

public interface Cursor<T> extends AutoCloseable
{
  boolean next();

  T get();

  /** The context the cursor was made with, if any. */
  default Context getContext() { return null; }

  @Override
  default void close() {}
}
