// Stand-in for the framework core's type schema (com.tridium.sys.schema): the type of a frozen enum,
// with the ordinals and tags of its range.
package com.tridium.sys.schema;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public class EnumType
  extends Type
{
  public EnumType(Class<?> cls) { super(cls); }

  private BEnumRange range() { return ((BFrozenEnum)getInstance()).getRange(); }

  public int[] getOrdinals() { return range().getOrdinals(); }
  public String getTag(int ordinal) { return range().getTag(ordinal); }
  public String getDisplayTag(int ordinal, Context cx) { return range().getDisplayTag(ordinal, cx); }
}
