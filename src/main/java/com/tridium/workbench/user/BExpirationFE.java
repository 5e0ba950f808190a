package com.tridium.workbench.user;

import com.tridium.workbench.fieldeditors.BAbsTimeFE;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BExpirationFE displays a radio button toggle group used
 * to allow a BAbsTime value to either be a specific date, or NULL.
 */
public class BExpirationFE
  extends BWbFieldEditor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +
/*@ $com.tridium.workbench.user.BExpirationFE(2979906276)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExpirationFE.class);
  
//+ ------------ END BAJA AUTO GENERATED CODE -------------- +
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BExpirationFE()
  {
    ToggleCommandGroup<ToggleCommand> toggles = new ToggleCommandGroup<ToggleCommand>();
        
    // The group keeps the two commands mutually exclusive, so exactly one radio button is
    // selected.
    toggles.add(cmdNever = new NeverToggle(this));
    toggles.add(cmdDate  = new DateToggle(this));
    
    BRadioButton never = new BRadioButton(cmdNever);
    BRadioButton date  = new BRadioButton(cmdDate);
    
    editor = new BAbsTimeFE(); 
    
    // Three columns put the never button, the date button and the date editor on one row.
    BGridPane pane = new BGridPane(3);
    pane.add(null, new BBorderPane(never, 0, 10, 0, 0));
    pane.add(null, date);
    pane.add(null, editor);
    
    setContent(pane);

    linkTo(null, never,    BRadioButton.actionPerformed, setModified);
    linkTo(null, date,     BRadioButton.actionPerformed, setModified);
    linkTo(null, editor,   BAbsTimeFE.pluginModified,    setModified);
    linkTo(null, editor,   BAbsTimeFE.actionPerformed,   actionPerformed);
  }
  
///////////////////////////////////////////////////////////////
// Preferred Size
///////////////////////////////////////////////////////////////

  /**
   * We force the field editor to be the preferred height of
   * the underlying editor since it looks bad with extra white
   * space inside the borders.
   */
  public void computePreferredSize()
  {
    super.computePreferredSize(); 
    
    // A fresh editor is measured so the height never depends on this editor's content or state.
    BAbsTimeFE fe = new BAbsTimeFE();
    fe.computePreferredSize();
        
    setPreferredSize(getPreferredWidth(), fe.getPreferredHeight());
  }

///////////////////////////////////////////////////////////////
// Callbacks
///////////////////////////////////////////////////////////////  
  
  /**
   * Set readonly.
   */
  protected void doSetReadonly(boolean readonly)
  {
    // The radio buttons follow only the readonly flag; the date editor also depends on the
    // selection.
    cmdNever.setEnabled(!readonly);
    cmdDate.setEnabled(!readonly);
    
    updateEditorState();
  }
  
  /**
   * Load a AbsTime value.  If the value is 
   * NULL, then default the editor to 23:59 today.
   */
  protected void doLoadValue(BObject value, Context cx)
  {
    BAbsTime time = (BAbsTime)value;

    // A null time shows as never, but the editor still gets 23:59 today, so switching to a date
    // starts from that value.
    if (time.isNull())
    {
      cmdNever.setSelected(true);

      BAbsTime now = Clock.time();
      now = now.timeOfDay(23, 59, 0, 0);
      
      editor.loadValue(now);
    }
    else
    {
      cmdDate.setSelected(true);
      editor.loadValue(time); 
    }
    
    updateEditorState();
  }

  /**
   * Save the value to a BAbsTime.
   */  
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // With never selected, whatever the date editor holds is ignored and NULL is saved.
    if (cmdNever.isSelected())
      return BAbsTime.NULL;
      
    return (BAbsTime)editor.saveValue();
  }
    
///////////////////////////////////////////////////////////////
// NeverToggle
///////////////////////////////////////////////////////////////
  
  /**
   * NeverToggle is the command which sets the value
   * to NULL.
   */
  class NeverToggle extends ToggleCommand
  {
    NeverToggle(BWidget owner)
    {
      // Label text comes from this class's lexicon.
      super(owner, lex.getText("neverExpires"));
    }
    
    public void setSelected(boolean sel)
    {
      // Selecting either toggle, including a deselect made by the group, refreshes the date
      // editor's readonly state.
      super.setSelected(sel);
      updateEditorState();  
    }
  }
  
///////////////////////////////////////////////////////////////
// DateToggle
///////////////////////////////////////////////////////////////

  /**
   * DateToggle is the command which allows the date
   * to be edited.
   */
  class DateToggle extends ToggleCommand
  {
    DateToggle(BWidget owner)
    {
      super(owner, lex.getText("expiresOn"));
    }

    public void setSelected(boolean sel)
    {
      super.setSelected(sel);
      updateEditorState();  
    }
  }
  
  /**
   * Update the enabled state of the field editor based 
   * on the state of the toggle command.
   */
  void updateEditorState()
  {
    // Toggles are created before the editor, so this may run while the editor is still null.
    if (editor != null)
      editor.setReadonly(isReadonly() || cmdNever.isSelected());
  }
  
///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////  

  static final Lexicon lex = Lexicon.make(BExpirationFE.class);
  
  ToggleCommand cmdNever;
  ToggleCommand cmdDate;
  BAbsTimeFE editor;
}
