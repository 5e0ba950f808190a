/*
 * Checks that BEnumConst's set action stores the given enum, and that its out slot reports the
 * facets set on the block: here a three-value range a, b, c, where ordinal 2 is c.
 */
package com.tridium.kitControl.constants;

import static com.tridium.kitControl.Kit.add;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;

import org.junit.jupiter.api.Test;

class EnumConstTest
{
  @Test
  void setActionSetsTheConstantWithItsRangeFacets()
  {
    BEnumConst c = add(new BEnumConst());
    BFacets f = BFacets.makeEnum(BEnumRange.make(new String[] { "a", "b", "c" }));
    c.setFacets(f);
    c.set(BDynamicEnum.make(2));
    assertEquals(2, c.getEnum().getOrdinal());
    assertEquals(f, c.getSlotFacets(BEnumConst.out));
  }
}
