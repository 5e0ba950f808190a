// Stand-in for the framework's diagnostics pages (javax.baja.spy): a page on one object; by
// default it writes the object's text form.
package javax.baja.spy;

public class ObjectSpy
  extends Spy
{
  public ObjectSpy(Object object) { this.object = object; }

  public Object getObject() { return object; }

  public void write(SpyWriter out) throws Exception
  {
    out.startProps();
    out.prop("object", object);
    out.endProps();
  }

  private final Object object;
}
