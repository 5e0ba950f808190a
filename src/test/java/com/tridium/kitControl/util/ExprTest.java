/*
 * Tests an expression block that reads its dynamic slots a and b by name, recomputes when a slot
 * or the expression changes, and faults its output when the expression cannot run.
 */
package com.tridium.kitControl.util;

import static com.tridium.kitControl.Kit.add;
import static com.tridium.kitControl.Kit.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExprTest
{
  @Test
  void expressionFollowsItsInputsAndFaultsWhenItCannotRun()
  {
    BBqlExprComponent e = add(new BBqlExprComponent());
    e.set("a", num(3));
    e.set("b", num(4));
    e.setExpr("a * b + 1");
    // 3 × 4 + 1 = 13; after b becomes 5, 3 × 5 + 1 = 16.
    assertEquals(13, e.getOut().getValue(), 0);
    e.set("b", num(5));
    assertEquals(16, e.getOut().getValue(), 0);
    e.setExpr("a >");
    assertTrue(e.getOut().getStatus().isFault());
  }
}
