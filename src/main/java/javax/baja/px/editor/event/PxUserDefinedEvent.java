/*
 * Carries arbitrary caller data under the USER_DEFINED type, for notifications outside the fixed
 * event kinds.
 */
package javax.baja.px.editor.event;

/**
 * PxUserDefinedEvent
 *
 *
 */
public class PxUserDefinedEvent
  extends PxEvent
{

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public PxUserDefinedEvent(Object data)
  {
    super(USER_DEFINED);
    // The data is kept as given and returned unchanged by getData.
    this.data = data;
  }

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * String representation.
   */
  public String toString()
  {
    // String concatenation prints a null payload as "null", which gives "userDefined null".
    return super.toString() + " " + data;
  }
  
  /**
   * Return user defined data.
   */
  public Object getData() { return data; }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  
  private Object data;
}
