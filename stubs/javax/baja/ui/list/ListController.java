// Stand-in for the UI toolkit's list controller (javax.baja.ui.list.ListController): the gesture
// hooks of a list.
package javax.baja.ui.list;

import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

public class ListController
{
  public BList getList() { return list; }
  void setList(BList l) { list = l; }

  public void mousePressed(BMouseEvent e) {}
  public void mouseReleased(BMouseEvent e) {}
  public void keyPressed(BKeyEvent e) {}
  public void keyReleased(BKeyEvent e) {}
  /** The item of the index was pressed or released. */
  protected void itemPressed(BMouseEvent e, int index) {}
  protected void itemReleased(BMouseEvent e, int index) {}

  private BList list;
}
