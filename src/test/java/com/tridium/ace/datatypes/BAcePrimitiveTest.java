package com.tridium.ace.datatypes;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javax.baja.status.BStatus;

import org.junit.jupiter.api.Test;

class BAcePrimitiveTest
{
  @Test
  void statusValuesWithTheSameStatusButOtherValuesDiffer()
  {
    assertNotEquals(BAcePrimitive.makeStatusInt(BStatus.ok, 5), BAcePrimitive.makeStatusInt(BStatus.ok, 6));
  }
}
