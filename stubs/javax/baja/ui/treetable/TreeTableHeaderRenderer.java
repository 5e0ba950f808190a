// Stand-in for the UI toolkit's tree table header renderer (javax.baja.ui.treetable.TreeTableHeaderRenderer).
package javax.baja.ui.treetable;

import javax.baja.ui.table.TableHeaderRenderer;

public class TreeTableHeaderRenderer
  extends TableHeaderRenderer
{
}
