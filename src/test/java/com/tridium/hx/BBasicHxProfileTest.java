/*
 * Renders the path bar of the default profile and of the basic profile for the Services slot into
 * a stub web op, and compares the HTML. It also checks that the basic profile allows a string
 * field editor view on the station.
 */
package com.tridium.hx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.hx.fieldeditors.BHxStringFE;
import com.tridium.web.stub.StubWebOp;

import javax.baja.agent.AgentInfo;
import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/** The basic hx profile: field editors always allowed; its path bar has no view menu, unlike the default profile's. */
class BBasicHxProfileTest
{
  /**
   * The profile writes into the op's content buffer, which is returned as a string.
   */
  static String pathBar(BDefaultHxProfile profile) throws Exception
  {
    HxOp op = new HxOp(new StubWebOp(BOrd.make("station:|slot:/Services").resolve(), new StubWebOp.Request()));
    profile.writePathBar(op);
    return op.getContent().toString();
  }

  @Test
  void pathBarHasNoViewMenu() throws Exception
  {
    assertTrue(BBasicHxProfile.INSTANCE.hasView(Sys.getStation(), AgentInfo.make(BHxStringFE.TYPE)));
    // The default profile writes a view select box; the basic one below keeps the path element
    // without it.
    assertTrue(pathBar(BDefaultHxProfile.INSTANCE).contains("<select onchange='pathBarViewSelected(event);'>"));
    String basic = pathBar(BBasicHxProfile.INSTANCE);
    assertTrue(basic.contains("hx-PathBar-path"), basic);
    assertFalse(basic.contains("<select onchange='pathBarViewSelected(event);'>"), basic);
  }
}
