package com.tridium.ace.datatypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.status.BStatus;

import org.junit.jupiter.api.Test;

class BAcePrimitiveTest
{
  @Test
  void statusValuesWithTheSameStatusButOtherValuesDiffer()
  {
    assertNotEquals(BAcePrimitive.makeStatusInt(BStatus.ok, 5), BAcePrimitive.makeStatusInt(BStatus.ok, 6));
  }

  @Test
  void decodingThroughTheDefaultLeavesTheDefaultAsItWas() throws Exception
  {
    String before = BAcePrimitive.DEFAULT.encodeToString();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BAcePrimitive.makeStatusInt(BStatus.fault, 5).encode(new DataOutputStream(bytes));
    BAcePrimitive.DEFAULT.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(before, BAcePrimitive.DEFAULT.encodeToString());
  }

  @Test
  void aStringWithColonsComesBackWholeFromItsText() throws Exception
  {
    BAcePrimitive p = BAcePrimitive.makeString("start 07:30");
    assertEquals(p, p.decodeFromString(p.encodeToString()));
  }
}
