// Stand-in for the framework's space mark (javax.baja.space.Mark): a list of values (with names) picked
// for a copy, cut, drag or delete.
package javax.baja.space;

import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BComplex;

public class Mark
{
  /** The mark of the last copy or cut, or null. */
  public static Mark getCurrent() { return current; }
  public static void setCurrent(Mark m) { current = m; }
  private static Mark current;

  public Mark(BObject value) { this(new BObject[] { value }); }
  public Mark(BObject value, String name) { values = new BObject[] { value }; names = new String[] { name }; }
  public Mark(BObject[] values)
  {
    this.values = values.clone();
    names = new String[values.length];
    for (int i = 0; i < values.length; ++i)
      names[i] = values[i] instanceof BComplex && ((BComplex)values[i]).getName() != null ? ((BComplex)values[i]).getName() : values[i].getType().getTypeName();
  }

  public Mark(BObject[] values, String[] names)
  {
    if (names.length != values.length) throw new IllegalArgumentException("different number of values and names");
    this.values = values.clone();
    this.names = names.clone();
  }

  /**
   * Copies the values into the target component, each under its name or, where the target has that
   * name already, the name with the lowest free number appended.
   */
  public com.tridium.sys.transfer.TransferResult copyTo(BObject target, javax.baja.sys.Context cx)
  {
    javax.baja.sys.BComponent parent = (javax.baja.sys.BComponent)target;
    String[] inserted = new String[values.length];
    for (int i = 0; i < values.length; ++i)
    {
      BValue v = (BValue)values[i];
      BValue copy = v instanceof BComplex ? ((BComplex)v).newCopy() : v;
      inserted[i] = com.tridium.sys.transfer.CompToComp.getUniqueName(parent, javax.baja.naming.SlotPath.escape(names[i]));
      parent.add(inserted[i], copy, 0, javax.baja.sys.BFacets.NULL, cx);
    }
    return new com.tridium.sys.transfer.TransferResult(inserted);
  }

  /**
   * As copyTo, where the target may also be a directory: the marked files are then copied into it
   * under their names (the component argument, a copy's hints, is not used by the stand-in).
   */
  public com.tridium.sys.transfer.TransferResult copyTo(BObject target, javax.baja.sys.BComponent hints, javax.baja.sys.Context cx)
    throws Exception
  {
    if (!(target instanceof javax.baja.file.BDirectory)) return copyTo(target, cx);
    javax.baja.file.BDirectory dir = (javax.baja.file.BDirectory)target;
    for (int i = 0; i < values.length; ++i)
    {
      javax.baja.file.BIFile to = dir.getFileSpace().makeFile(dir.getFilePath().merge(names[i]));
      javax.baja.file.BajaFileUtil.pipe((javax.baja.file.BIFile)values[i], to);
    }
    return new com.tridium.sys.transfer.TransferResult(names.clone());
  }

  /** Moves the components into the target component, each under its name (renamed as copyTo does). */
  public com.tridium.sys.transfer.TransferResult moveTo(BObject target, javax.baja.sys.Context cx)
  {
    javax.baja.sys.BComponent parent = (javax.baja.sys.BComponent)target;
    String[] inserted = new String[values.length];
    for (int i = 0; i < values.length; ++i)
    {
      javax.baja.sys.BComponent c = (javax.baja.sys.BComponent)values[i];
      if (c.getParent() == parent) { inserted[i] = c.getName(); continue; }
      inserted[i] = com.tridium.sys.transfer.CompToComp.getUniqueName(parent, javax.baja.naming.SlotPath.escape(names == null ? c.getName() : names[i]));
      ((javax.baja.sys.BComponent)c.getParent()).remove(c);
      parent.add(inserted[i], c, 0, javax.baja.sys.BFacets.NULL, cx);
    }
    return new com.tridium.sys.transfer.TransferResult(inserted);
  }

  public int size() { return values.length; }
  public boolean areAllValuesComponents() { for (BObject v : values) if (!v.isComponent()) return false; return true; }
  /** True if the values were cut and wait to be moved. */
  public boolean isPendingMove() { return pendingMove; }
  public void setPendingMove(boolean v) { pendingMove = v; }
  public BObject getValue(int i) { return values[i]; }
  public BObject[] getValues() { return values.clone(); }
  /** The values copied into the given array (of the values' class). */
  public Object[] getValues(Object[] into) { System.arraycopy(values, 0, into, 0, values.length); return into; }
  public String getName(int i) { return names[i]; }
  public String[] getNames() { return names.clone(); }
  public BValue getBValue(int i) { return (BValue)values[i]; }

  private final BObject[] values;
  private final String[] names;
  private boolean pendingMove;
}
