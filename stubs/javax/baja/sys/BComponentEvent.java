// Stand-in for the framework core (javax.baja.sys): a change or topic event of a component.
package javax.baja.sys;

public class BComponentEvent extends BValue
{
  public static final int PROPERTY_CHANGED = 0;
  public static final int PROPERTY_ADDED = 1;
  /** The value is the removed one. */
  public static final int PROPERTY_REMOVED = 2;
  /** The slot has its new name; the value is the old name (a BString). */
  public static final int PROPERTY_RENAMED = 3;
  public static final int TOPIC_FIRED = 5;
  public static final int FLAGS_CHANGED = 6;
  public static final int FACETS_CHANGED = 7;

  public static final Type TYPE = Sys.loadType(BComponentEvent.class);
  public Type getType() { return TYPE; }

  public BComponentEvent(int id, BComponent source, Slot slot, BValue value, Context cx)
  {
    this.id = id; this.source = source; this.slot = slot; this.value = value; this.cx = cx;
  }

  /** A copy of this event (its fields never change, so it shares them). */
  public BComponentEvent clone() { return new BComponentEvent(id, source, slot, value, cx); }

  /**
   * The names of the event ids, indexed by id: each int constant here, its name in lower camel
   * case ("propertyChanged"); an id with no constant is named "id" and the number.
   */
  public static String[] getIdStrings()
  {
    java.util.Map<Integer, String> names = new java.util.TreeMap<>();
    for (java.lang.reflect.Field f : BComponentEvent.class.getFields())
    {
      if (f.getType() != int.class || !java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
      StringBuilder s = new StringBuilder();
      for (String w : f.getName().toLowerCase().split("_"))
        s.append(s.length() == 0 ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
      try { names.put(f.getInt(null), s.toString()); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
    String[] result = new String[((java.util.TreeMap<Integer, String>)names).lastKey() + 1];
    for (int i = 0; i < result.length; i++) result[i] = names.getOrDefault(i, "id" + i);
    return result;
  }

  public int getId() { return id; }
  public BComponent getSourceComponent() { return source; }
  public Slot getSlot() { return slot; }
  public String getSlotName() { return slot == null ? null : slot.getName(); }
  public BValue getValue() { return value; }
  public Context getContext() { return cx; }

  private final int id;
  private final BComponent source;
  private final Slot slot;
  private final BValue value;
  private final Context cx;
}
