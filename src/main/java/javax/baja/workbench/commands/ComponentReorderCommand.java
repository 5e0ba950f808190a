package javax.baja.workbench.commands;

import com.tridium.workbench.util.BReorderPad;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * ComponentReorderCommand uses BReorderPad to 
 * let the user reorder the properties of a container.
 */
public class ComponentReorderCommand extends Command
{  
  /**
   * Standard constructor.
   */
  public ComponentReorderCommand(BWidget owner, BComponent component)
  {           
    // A BComponent is passed on as a BIPropertyContainer.
    this(owner, (BIPropertyContainer)component);  
  }
  
  /**
   * Alternate constructor which takes a BIPropertyContainer.
   */
  public ComponentReorderCommand(BWidget owner, BIPropertyContainer container)
  {                                    
    super(owner, UiLexicon.bajaui().module, "commands.reorder");
    this.component = container;
  }  
  
  /**
   * @overrides javax.baja.ui.Command#doInvoke()
   */
  public CommandArtifact doInvoke()
    throws Exception  
  {                                   
    // new up dialog (ok/cancel buttons)
    String title = UiLexicon.bajaui().getText("reorder.title");
    title += " " + component.getDisplayName(null); 
    BReorderPad pad = new BReorderPad(component);
    // The last argument selects the dialog buttons, and a result of 2 means the user cancelled, so
    // nothing is changed.
    int r = BDialog.open(getOwner(), title, pad, 3);  
    if (r == 2) return null;
    
    // apply the new order while the shell is busy
    pad.oldOrder();
    Property[] newOrder = pad.newOrder();
    BWidgetShell shell = getShell();
    // The shell may be null; when present it stays busy for the whole reorder and is always
    // released in finally, even if the reorder throws.
    if (shell != null) shell.enterBusy();
    try
    {                                
      component.reorder(newOrder, null);
      // Reordering is applied directly with no artifact, so it cannot be undone.
      return null;
    }
    finally
    {
      if (shell != null) shell.exitBusy();
    }
  }
  
  private BIPropertyContainer component;
}
