// Stand-in for the framework core (javax.baja.sys): iterates the slots of a complex.
package javax.baja.sys;

public class SlotCursor<T extends Slot> implements Iterable<T>
{
  SlotCursor(BComplex owner, Slot[] slots) { this.owner = owner; this.slots = slots; }

  public boolean next() { return ++index < slots.length; }

  public boolean next(Class<?> cls)
  {
    while (next()) if (slots[index] instanceof Property && cls.isInstance(owner.get((Property)slots[index]))) return true;
    return false;
  }

  @SuppressWarnings("unchecked")
  /** Move to the next property whose value is a component. */
  public boolean nextComponent() { return next(BComponent.class); }

  /** The int value of the current property. */
  public int getInt() { return owner.getInt((Property)slots[index]); }

  public T slot() { return (T)slots[index]; }
  public Property property() { return (Property)slots[index]; }
  public Action action() { return (Action)slots[index]; }
  public BValue get() { return owner.get((Property)slots[index]); }

  /** The slots not yet passed, as a stream. */
  @SuppressWarnings("unchecked")
  public java.util.stream.Stream<T> stream()
  {
    return java.util.Arrays.stream(slots, index + 1, slots.length).map(s -> (T)s);
  }

  /** The slots not yet passed. */
  public java.util.Iterator<T> iterator() { return stream().iterator(); }

  private final BComplex owner;
  private final Slot[] slots;
  private int index = -1;
}
