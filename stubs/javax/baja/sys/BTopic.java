// Stand-in for the framework core (javax.baja.sys.BTopic): a topic held as a value in a component's
// dynamic property.
package javax.baja.sys;

public abstract class BTopic extends BStruct
{
  public static final Type TYPE = Sys.loadType(BTopic.class);
  public Type getType() { return TYPE; }

  /** The type of the events it fires; null when they are of any type. */
  public Type getEventType() { return null; }
}
