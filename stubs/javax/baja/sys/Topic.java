// Stand-in for the framework core (javax.baja.sys): a slot that events are fired on.
package javax.baja.sys;

public class Topic extends com.tridium.sys.schema.NSlot
{
  Topic(int flags, Type eventType, BFacets facets, Class<?> declaringClass)
  {
    super(flags, facets, declaringClass);
    this.eventType = eventType;
  }

  public Type getEventType() { return eventType; }

  final Type eventType;
}
