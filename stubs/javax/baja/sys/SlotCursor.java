// Stand-in for the framework core (javax.baja.sys): iterates the slots of a complex. An interface,
// as the project's own cursor wrappers implement it; BComplex hands out a ComplexSlotCursor.
package javax.baja.sys;

public interface SlotCursor<T extends Slot> extends Iterable<T>, Cursor<BValue>
{
  Context getContext();
  boolean next();
  boolean next(Class<?> cls);
  /** Move to the next property whose value is a component. */
  boolean nextComponent();
  /** Move to the next property whose value is a framework object. */
  boolean nextObject();
  BObject target();
  T slot();
  Property property();
  Action action();
  Topic topic();
  BValue get();
  int getTypeAccess();
  boolean getBoolean();
  int getInt();
  long getLong();
  float getFloat();
  double getDouble();
  String getString();
  void close();

  /** The slots not yet passed, as a stream (it moves the cursor on). */
  default java.util.stream.Stream<T> stream()
  {
    java.util.List<T> list = new java.util.ArrayList<>();
    while (next()) list.add(slot());
    return list.stream();
  }

  /** The slots not yet passed. */
  default java.util.Iterator<T> iterator() { return stream().iterator(); }
}
