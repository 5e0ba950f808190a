package javax.baja.workbench;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BEdgePane;

/**
 * BWbLocatorBar is the base class for the Workbench locator bar.
 * 
 *
 */
public abstract class BWbLocatorBar
   extends BEdgePane
{

   /**
    * Called when the active view changes to update the display.
    */
   public void activeViewChanged()
   {
   }
   
   //////////////////////////////////////////////////////////////
   // Type
   //////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    // Required so the type system reports this class's own Type rather than its parent's.
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BWbLocatorBar.class);
}
