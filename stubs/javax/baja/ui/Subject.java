// Stand-in for the UI toolkit's subject (javax.baja.ui.Subject): the objects a command or menu acts on.
package javax.baja.ui;

public class Subject
{
  public Subject(Object[] items) { this.items = items == null ? new Object[0] : items.clone(); }

  public int size() { return items.length; }
  public Object get(int i) { return items[i]; }
  public Object[] list() { return items.clone(); }

  private final Object[] items;
}
