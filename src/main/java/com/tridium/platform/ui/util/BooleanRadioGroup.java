/*
 * Holds a pair of toggle commands as a true/false choice, each shown as a radio button. The
 * current boolean is kept in a field that is written only by the selected() callback, which
 * compares the chosen command with the true button's command. setValue() only selects a button,
 * and the value changes when the group reports that selection. linkAction() sends either button's
 * action to one target slot.
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;

/**
 * BooleanRadioGroup wraps up a radio group containing
 * two items, "true" and "false".
 *
 */
public class BooleanRadioGroup
  extends ToggleCommandGroup<ToggleCommand>
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BooleanRadioGroup(BWidget owner,
                           String trueLabel,
                           String falseLabel,
                           boolean initialValue)
  {
    this(owner, trueLabel, falseLabel);
    // Selects the matching button after both commands are in the group; the value field is then
    // updated through selected(), not here.
    setValue(initialValue);
  }

  public BooleanRadioGroup(BWidget owner,
                           ToggleCommand trueCommand,
                           ToggleCommand falseCommand)
  {
    trueButton = new BRadioButton(trueCommand, true, false);
    add(trueCommand);
    falseButton = new BRadioButton(falseCommand, true, false);
    add(falseCommand);
  }

  public BooleanRadioGroup(BWidget owner,
                           String trueLabel,
                           String falseLabel)
  {
    this(owner, new ToggleCommand(owner, trueLabel), new ToggleCommand(owner, falseLabel));
  }

  public void linkAction(BComponent target, Slot targetSlot)
  {
    // Both buttons are linked to the same slot, so the target fires whichever option is picked and
    // must call getValue() to know which one.
    target.linkTo(null, trueButton, BRadioButton.actionPerformed, targetSlot);
    target.linkTo(null, falseButton, BRadioButton.actionPerformed, targetSlot);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  public boolean getValue()
  {
    // Stays false until selected() has been called, for example when a group is built without an
    // initial value.
    return value;
  }
  
  public void setValue(boolean newValue)
  {
    if (newValue)
    {
      trueButton.setSelected(true);
    }
    else
    {
      falseButton.setSelected(true);
    }
  }

////////////////////////////////////////////////////////////////
// Command callbacks
////////////////////////////////////////////////////////////////

  protected void selected(ToggleCommand command)
  {
    // Any command other than the true button's command counts as false.
    this.value = (command == trueButton.getCommand());
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public BWidget getTrueWidget()
  {
    return trueButton;
  }
  
  public BWidget getFalseWidget()
  {
    return falseButton;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BRadioButton trueButton;
  private BRadioButton falseButton;
  private boolean      value;
} // BooleanRadioGroup
