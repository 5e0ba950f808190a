// Stand-in for the UI toolkit's hyperlink request (javax.baja.ui.HyperlinkInfo): the ord to show and
// the input event that asked for it.
package javax.baja.ui;

import javax.baja.naming.BOrd;
import javax.baja.ui.event.BInputEvent;

public class HyperlinkInfo
{
  public HyperlinkInfo(BOrd ord) { this.ord = ord; }
  public HyperlinkInfo(BOrd ord, BInputEvent event) { this.ord = ord; this.event = event; }

  public BOrd getOrd() { return ord; }
  public BInputEvent getEvent() { return event; }

  public final BOrd ord;
  public BInputEvent event;
}
