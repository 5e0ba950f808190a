// Stand-in for the framework engine's knob (com.tridium.sys.engine.NKnob): the source end of a link
// with an id that stays the same for as long as the link does.
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BLink;
import javax.baja.sys.Knob;

public class NKnob extends Knob
{
  public NKnob(BLink link)
  {
    super(link);
    this.id = System.identityHashCode(link);
  }

  public BOrd getSourceOrd() { return getLink().getSourceOrd(); }
  public BOrd getTargetOrd() { return getTargetComponent().getHandleOrd(); }

  public final int id;
}
