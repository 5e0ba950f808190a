package javax.baja.workbench.celleditor;

import com.tridium.workbench.cellmini.BMiniTextDropDown;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.text.BTextEditor;

/**
 * BTextDropDownCE contains a BTextDropDown
 * which is utilized for cell editing in tables.
 * The editor simply handles {@link javax.baja.ui.event.BWidgetEvent}s
 * fired by the text editor's textModified topic and marks itself modified.
 */
public abstract class BTextDropDownCE extends BDropDownCE
{
  /**
   * Action fired with the text editor's widget event, linked from the editor's textModified topic.
   */
  public static final Action textModified = newAction(0, new BWidgetEvent(), null);
  public void         textModified(final BWidgetEvent event) { invoke(textModified, event, null); }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTextDropDownCE.class);

/**
 * Default constructor.
 */
  public BTextDropDownCE()
  {
    // The drop down is added as a child slot named "textDrop" so the links below can target it.
    add("textDrop", textDrop);

    // Selecting a value and typing both go through links, so either one marks the cell editor
    // modified.
    linkTo("linkMod", textDrop, BDropDown.valueModified, dropDownModified);
    linkTo("linkText", textDrop.getEditor(), BTextEditor.textModified, textModified);
  }

  public BDropDown getDropDown() { return (BDropDown)textDrop; }

  public BTextDropDown getTextDropDown() { return textDrop; }

  /**
   * Any keystroke in the editor counts as a modification.
   */
  public void doTextModified(BWidgetEvent event) { setModified(); }

///////////////////////////////////////////////////////////////////////
// Private Data Members
///////////////////////////////////////////////////////////////////////
  private BMiniTextDropDown textDrop = new BMiniTextDropDown();
}
