/*
 * Drives the document manager's servlet name command against a servlet loaded as its value. The
 * command's dialog is answered through the static BDialog responder, first with cancel and then
 * with OK, and the name is checked after each. The responder is shared static state, so the
 * previous one is put back in a finally block.
 */
package com.tridium.velocity.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.velocity.BVelocityServlet;

import java.util.Arrays;
import java.util.function.ToIntFunction;

import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.workbench.mgr.MgrController.IMgrCommand;

import org.junit.jupiter.api.Test;

/** The servlet name command edits the managed servlet's name in a dialog and sets it on OK only. */
class BVelocityDocumentManagerTest
{
  /**
   * Depth-first search: returns the widget itself if it is a text field, else the first match
   * among its children in order, or null when the subtree holds none.
   */
  static BTextField field(BWidget w)
  {
    if (w instanceof BTextField) return (BTextField)w;
    for (BWidget kid : w.getChildWidgets())
    {
      BTextField f = field(kid);
      if (f != null) return f;
    }
    return null;
  }

  /**
   * The dialog's first text field gets the text, and the returned button is what the command sees
   * as pressed.
   */
  static void answer(String text, int button)
  {
    BDialog.responder = d -> { field(d).setText(text); return button; };
  }

  @Test
  void servletNameCommandRenamesTheServlet()
    throws Exception
  {
    BVelocityServlet servlet = new BVelocityServlet();
    servlet.setServletName("docs");
    BVelocityDocumentManager mgr = new BVelocityDocumentManager();
    mgr.loadValue(servlet);
    // The command is picked by the simple name of its class, and get() throws if none matches.
    IMgrCommand cmd = Arrays.stream(mgr.getController().getCommands())
      .filter(c -> c.getClass().getSimpleName().equals("ServletNameCmd")).findFirst().get();

    ToIntFunction<BDialog> old = BDialog.responder;
    try
    {
      answer("reports", BDialog.CANCEL);
      ((Command)cmd).invoke();
      assertEquals("docs", servlet.getServletName());
      answer("reports", BDialog.OK);
      ((Command)cmd).invoke();
      assertEquals("reports", servlet.getServletName());
    }
    finally { BDialog.responder = old; }
  }
}
