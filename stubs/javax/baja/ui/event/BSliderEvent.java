// Stand-in for the UI toolkit's slider event (javax.baja.ui.event.BSliderEvent): the slider moved
// to a position.
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BSliderEvent extends BWidgetEvent
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSliderEvent.class);

  public BSliderEvent() {}
  public BSliderEvent(int id, BWidget source, double position) { super(id, source); this.position = position; }

  public double getPosition() { return position; }

  private double position;
}
