/*
 * Checks the conversion blocks that unwrap status values into plain values or wrap plain values
 * into status values. Each block is added to the station with Kit.add and read right after its
 * input is set.
 */
package com.tridium.kitControl.conversion;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.bool;
import static com.tridium.kitControl.Kit.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;

import com.tridium.kitControl.enums.BNullValueOverrideSelect;
import org.junit.jupiter.api.Test;

class ConversionTest
{
  @Test
  void statusValuesUnwrapToPlainValues()
  {
    BStatusNumericToInt toInt = add(new BStatusNumericToInt());
    toInt.setIn(num(3.7));
    // 3.7 becomes 3, so the fraction is cut off, not rounded.
    assertEquals(3, toInt.getOut());

    BStatusNumericToFloat toFloat = add(new BStatusNumericToFloat());
    toFloat.setIn(num(2.5));
    assertEquals(2.5f, toFloat.getOut());

    BStatusBooleanToBoolean toBool = add(new BStatusBooleanToBoolean());
    toBool.setIn(bool(true));
    assertTrue(toBool.getOut());

    BStatusEnumToEnum toEnum = add(new BStatusEnumToEnum());
    toEnum.setFacets(BFacets.makeEnum(BEnumRange.make(new String[] { "off", "low", "high" })));
    // Ordinal 2 in the range off, low, high gives the tag "high", so the block's facets supply the
    // tag name.
    toEnum.setIn(new BStatusEnum(BDynamicEnum.make(2)));
    assertEquals("high", toEnum.getOut().getTag());
  }

  @Test
  void nullInputFollowsOnNullInValue()
  {
    BStatusNumericToDouble c = add(new BStatusNumericToDouble());
    // With the default setting, a null-status input still passes its value 9 through.
    c.setIn(new BStatusNumeric(9, BStatus.nullStatus));
    assertEquals(9, c.getOut());

    c.setOnNullInValue(BNullValueOverrideSelect.useLastValue);
    c.setIn(new BStatusNumeric(11, BStatus.nullStatus));
    // useLastValue keeps the earlier 9 and ignores the 11 of the null input.
    assertEquals(9, c.getOut());

    c.setOnNullInValue(BNullValueOverrideSelect.useDefaultValue);
    // Changing only the setting evaluates the null input again; useDefaultValue gives 0.
    assertEquals(0, c.getOut());

    c.setIn(num(4));
    // A valid input passes through whatever the null setting is.
    assertEquals(4, c.getOut());
  }

  @Test
  void enumWrapsIntoStatusEnum()
  {
    BEnumToStatusEnum c = add(new BEnumToStatusEnum());
    c.setIn(BDynamicEnum.make(1));
    assertEquals(1, c.getOut().getValue().getOrdinal());
    // The wrapped enum carries ok status.
    assertTrue(c.getOut().getStatus().isOk());
  }
}
