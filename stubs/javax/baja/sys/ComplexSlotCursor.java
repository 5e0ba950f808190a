// Stand-in for the framework core (javax.baja.sys): the cursor a complex hands out over its slots.
package javax.baja.sys;

class ComplexSlotCursor<T extends Slot> implements SlotCursor<T>
{
  ComplexSlotCursor(BComplex owner, Slot[] slots) { this.owner = owner; this.slots = slots; }

  public Context getContext() { return null; }
  public boolean next() { return ++index < slots.length; }

  public boolean next(Class<?> cls)
  {
    while (next()) if (slots[index] instanceof Property && cls.isInstance(owner.get((Property)slots[index]))) return true;
    return false;
  }

  public boolean nextComponent() { return next(BComponent.class); }
  public boolean nextObject() { return next(BObject.class); }
  public BObject target() { return owner; }

  @SuppressWarnings("unchecked")
  public T slot() { return (T)slots[index]; }
  public Property property() { return (Property)slots[index]; }
  public Action action() { return (Action)slots[index]; }
  public Topic topic() { return (Topic)slots[index]; }
  public BValue get() { return owner.get((Property)slots[index]); }
  public int getTypeAccess() { return property().getTypeAccess(); }
  public boolean getBoolean() { return owner.getBoolean(property()); }
  public int getInt() { return owner.getInt(property()); }
  public long getLong() { return owner.getLong(property()); }
  public float getFloat() { return owner.getFloat(property()); }
  public double getDouble() { return owner.getDouble(property()); }
  public String getString() { return owner.getString(property()); }
  public void close() { index = slots.length; }

  @SuppressWarnings("unchecked")
  public java.util.stream.Stream<T> stream()
  {
    return java.util.Arrays.stream(slots, index + 1, slots.length).map(s -> (T)s);
  }

  private final BComplex owner;
  private final Slot[] slots;
  private int index = -1;
}
