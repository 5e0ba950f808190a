/*
 * A frozen enum of three orders for a level's elements: ascending (ordinal 0, the default),
 * descending (1) and none (2). BLevelDef.sortElems reads it: ascending sorts case-insensitively by
 * element name, descending reverses that order, and none leaves the elements as they were built.
 */
package javax.baja.hierarchy;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The order of the elements of a level: by name, ascending or descending, or as found.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("ascending"),
    @Range("descending"),
    @Range("none")
  },
  defaultValue = "ascending"
)
public final class BLevelSort
  extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int ASCENDING = 0;
  public static final int DESCENDING = 1;
  public static final int NONE = 2;

  public static final BLevelSort ascending = new BLevelSort(ASCENDING);
  public static final BLevelSort descending = new BLevelSort(DESCENDING);
  public static final BLevelSort none = new BLevelSort(NONE);

  public static BLevelSort make(int ordinal)
  {
    // Both make methods look the value up in the range of the ascending instance, which holds all
    // three values.
    return (BLevelSort)ascending.getRange().get(ordinal, false);
  }

  public static BLevelSort make(String tag)
  {
    return (BLevelSort)ascending.getRange().get(tag);
  }

  private BLevelSort(int ordinal)
  {
    super(ordinal);
  }

  // Matches the annotation's default. BListLevelDef overrides it with none.
  public static final BLevelSort DEFAULT = ascending;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLevelSort.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
