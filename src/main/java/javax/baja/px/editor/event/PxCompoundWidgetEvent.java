/*
 * Bundles widget events that share one entity id under the COMPOUND_WIDGET type, so a group of
 * widget changes reaches listeners as one event.
 */
package javax.baja.px.editor.event;

import javax.baja.nre.util.Array;

/**
 * PxCompoundWidgetEvent
 *
 *
 */
public class PxCompoundWidgetEvent
  extends PxEvent
{

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public PxCompoundWidgetEvent(int id, PxWidgetEvent[] events)
  {
    super(COMPOUND_WIDGET);
    this.id     = id;
    this.events = events;

    // A child whose id differs from the compound's makes the constructor throw
    // IllegalStateException. An empty array is accepted, and a null one fails when its length is
    // read.
    for(int i=0; i<events.length; ++i)
      if (events[i].getEventId() != id) throw new IllegalStateException();
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * String representation.
   */
  public String toString()
  {
    // The qualified table is required here, since the unqualified ID_STRINGS inherited from
    // PxEvent would print type names such as "editor".
    return super.toString() + " " + PxComponentEvent.ID_STRINGS[id] + ", " + new Array(events);
  }

  /**
   * Entity Id such ADDED, REMOVED, REORDERED
   */
  public int getId() { return id; }

  /**
   * List of events.
   */
  public PxWidgetEvent[] getEvents() { return events; }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private int id;
  private PxWidgetEvent[] events;

}
