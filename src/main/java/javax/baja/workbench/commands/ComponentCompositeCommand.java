package javax.baja.workbench.commands;

import com.tridium.workbench.util.BCompositeEditor;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * ComponentCompositeCommand opens the composite editor for a component.
 */
public class ComponentCompositeCommand extends Command
{                                  
  /**
   * Standard constructor.  
   */
  public ComponentCompositeCommand(BWidget owner, BComponent c)
  {                                                                                 
    // Display text comes from the bajaui lexicon under the "commands.composite" key.
    super(owner, UiLexicon.bajaui().module, "commands.composite");
    this.c = c;
  }  
  
  /**
   * @overrides javax.baja.ui.Command#doInvoke() 
   */
  public CommandArtifact doInvoke() 
    throws Exception 
  {     
    // Opening the dialog does the editing work, so there is no artifact and no undo.
    BCompositeEditor.openInDialog(getOwner(), c);
    return null;
  }  
  
  /**
   * Component we are editing a composite value for.
   */
  private BComponent c;           
}
