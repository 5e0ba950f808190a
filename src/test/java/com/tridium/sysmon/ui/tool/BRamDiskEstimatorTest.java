/*
 * Invokes the RAM disk estimator tool with a shell that has no active view or ord. It catches the
 * dialog the tool opens by swapping in a responder that records the title and answers OK.
 */
package com.tridium.sysmon.ui.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.function.ToIntFunction;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.ui.BDialog;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

import org.junit.jupiter.api.Test;

/** The tool opens the RAM disk estimator dialog at once, titled from the module lexicon, and returns no artifact. */
class BRamDiskEstimatorTest
{
  @Test
  void invokeOpensTheDialog()
    throws Exception
  {
    // Every method of the shell returns null or does nothing, which shows that invoke needs no
    // active view, ord or target.
    BWbShell shell = new BWbShell()
    {
      public BWbView getActiveView() { return null; }
      public BOrd getActiveOrd() { return null; }
      public OrdTarget getActiveOrdTarget() { return null; }
      public void hyperlink(HyperlinkInfo info) {}
    };
    String[] title = new String[1];
    // The responder is a static field. It is saved and restored in finally, so other tests keep
    // their own dialog handling even if invoke throws.
    ToIntFunction<BDialog> old = BDialog.responder;
    BDialog.responder = d -> { title[0] = d.getTitle(); return BDialog.OK; };
    try
    {
      // The tool returns no artifact, and its dialog has been answered before invoke returns.
      assertNull(new BRamDiskEstimator().invoke(shell));
    }
    finally { BDialog.responder = old; }
    assertEquals("RAM Disk Estimator", title[0]);
  }
}
