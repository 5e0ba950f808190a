// Stand-in for the UI toolkit's command event (javax.baja.ui.CommandEvent): the input event that
// invoked a command, if any.
package javax.baja.ui;

import javax.baja.ui.event.BInputEvent;

public class CommandEvent
{
  public CommandEvent(BInputEvent event) { this.event = event; }

  public BInputEvent getInputEvent() { return event; }

  private final BInputEvent event;
}
