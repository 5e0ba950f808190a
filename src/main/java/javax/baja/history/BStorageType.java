/*
 * A frozen enum of history storage kinds. Only FILE (ordinal 0) is defined, and its instance also
 * serves as DEFAULT. Both make methods look up instances through the range of the file constant.
 */
package javax.baja.history;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStorageType specifies a type of history storage.
 *
 */
public final class BStorageType
  extends BFrozenEnum
{
  public final static int FILE = 0;
  
  public final static BStorageType file = new BStorageType(FILE);

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BStorageType.class);
  
  public static BStorageType make(int ordinal) 
  { 
    return (BStorageType)file.getRange().get(ordinal, false); 
  }

  public static BStorageType make(String tag) 
  {
    return (BStorageType)file.getRange().get(tag);
  }

  private BStorageType(int ordinal) { super(ordinal); }

  public final static BStorageType DEFAULT = file;
}
