// Stand-in for the UI toolkit's hyperlink request (javax.baja.ui.HyperlinkInfo): the ord to show and
// the input event that asked for it, and where it shows (in place or in a new tab).
package javax.baja.ui;

import javax.baja.naming.BOrd;
import javax.baja.ui.event.BInputEvent;

public class HyperlinkInfo
{
  public HyperlinkInfo(BOrd ord) { this.ord = ord; }
  public HyperlinkInfo(BOrd ord, BInputEvent event) { this.ord = ord; this.event = event; }
  public HyperlinkInfo(BOrd ord, BHyperlinkMode mode) { this.ord = ord; this.mode = mode; }

  /** Where the target shows: replacing the current view, or in a new tab. */
  public BHyperlinkMode getMode() { return mode; }

  public BOrd getOrd() { return ord; }
  public BInputEvent getEvent() { return event; }

  public final BOrd ord;
  public BInputEvent event;
  public BHyperlinkMode mode = BHyperlinkMode.replace;
}
