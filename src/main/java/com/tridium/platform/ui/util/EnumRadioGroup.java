/*
 * Builds one radio button per enum value, each driven by an EnumCommand that holds the value, and
 * registers the commands in a toggle group. When the group reports a selection, the chosen value
 * is stored and passed to each listener in the order they were added. setValue goes the other way:
 * it finds the button for a value and selects it. Lookups by value scan the buttons in order using
 * equals.
 */
package com.tridium.platform.ui.util;

import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;

/**
 * A group of radio buttons that represents the values of a specified
 * range of enumeration values
 */
public class EnumRadioGroup extends ToggleCommandGroup<EnumRadioGroup.EnumCommand>
{
  public EnumRadioGroup(BWidget owner, BEnum initialValue, Context cx)
  {
    // Values and labels follow the order of range.getOrdinals(), with each label taken from the
    // value's display tag in the given context; setValue then selects the starting value.
    this(owner, initialValue.getRange(), cx);
    setValue(initialValue);
  }
  public EnumRadioGroup(BWidget owner, BEnumRange range, Context cx)
  {
    // labels and values
    int[] ordinals = range.getOrdinals();
    String[] labels = new String[ordinals.length];
    BEnum[] values = new BEnum[ordinals.length];
    for (int i=0; i<ordinals.length; ++i)
    {
      values[i] = range.get(ordinals[i]);
      labels[i] = values[i].getDisplayTag(cx);
    }

    // initialize
    init(owner, labels, values);
  }
  
  public EnumRadioGroup(BWidget owner, String[] labels, 
                        BEnum[] enumValues, BEnum initialValue)
  {
    this(owner, labels, enumValues);
    setValue(initialValue);
  }
  public EnumRadioGroup(BWidget owner, BEnum[] enumValues, BEnum initialValue, Context cx)
  {
    this(owner, enumValues, cx);
    setValue(initialValue);
  }
  public EnumRadioGroup(BWidget owner, BEnum[] enumValues, Context cx)
  {
    String[] labels = new String[enumValues.length];
    for (int i=0; i<enumValues.length; ++i)
      labels[i] = enumValues[i].getDisplayTag(cx);

    init(owner, labels, enumValues);
  }

  public EnumRadioGroup(BWidget owner, String[] labels, BEnum[] enumValues)
  {
    init(owner, labels, enumValues);
  }

  
  /**
   * labels and enumValues are matched by index, so labels needs at least as many entries as
   * enumValues. Each command is added to the group, which routes button selection to selected.
   */
  private void init(BWidget owner, String[] labels, BEnum[] enumValues)
  {
    buttons = new BRadioButton[enumValues.length];
    for (int i=0; i<enumValues.length; ++i)
    {
      EnumCommand cmd = new EnumCommand(owner, labels[i], enumValues[i]);
      buttons[i] = new BRadioButton(cmd, true, false);
      add(cmd);
    }
  }

  public static class EnumCommand extends ToggleCommand
  {
    public EnumCommand(BWidget pOwner, String pLabel, BEnum pEnumValue)
    {
      super(pOwner, pLabel);
      enumValue = pEnumValue;
    }
    
    public BEnum getEnumValue()
    {
      return enumValue;
    }
    private BEnum enumValue;
  }
  
  /**
   * Links the actionPerformed event of every button to targetSlot on target, so pressing any
   * button fires the same slot.
   */
  public void linkAction(BComponent target, Slot targetSlot)
  {
    for (int i = 0; i < buttons.length; i++)
      target.linkTo(null, buttons[i], BRadioButton.actionPerformed, targetSlot);
  }
  
  /**
   * Null until selected has run at least once; the field is assigned only in that callback.
   */
  public BEnum getValue() { return enumValue; }

  public void setValue(BEnum newValue)
  {
    // A value that matches no button is silently ignored.
    BRadioButton rb = ( BRadioButton ) getWidget(newValue);
    if (rb != null)
      rb.setSelected(true);
  }

  public BWidget[] getWidgets() { return buttons; }

  public BWidget getWidget(BEnum value)
  {
    for (int i=0; i<buttons.length; ++i)
    {
      // Returns the first button whose command value equals the argument, and null when none
      // match.
      if ((( EnumCommand ) buttons[i].getCommand()).getEnumValue().equals(value))
        return buttons[i];
    }
    return null;
  }

  public void setEnabled(BEnum value, boolean enabled)
  {
    BRadioButton rb = ( BRadioButton ) getWidget(value);
    if (rb != null)
      rb.setEnabled(enabled);
  }

  public boolean isEnabled(BEnum value)
  {
    BRadioButton rb = ( BRadioButton ) getWidget(value);
    // A value with no button reports false.
    return rb != null ? rb.isEnabled() : false;
  }

  public static interface EnumRadioGroupListener
  {
    void enumSelected(BEnum enumValue);
  }

  public void addListener(EnumRadioGroupListener value) { listeners.add(value); }

  public void removeListener(EnumRadioGroupListener value) { listeners.remove(value); }
  
  @Override
  protected void selected(EnumCommand command)
  {
    // Stores the value before notifying, so a listener that calls getValue sees the new selection.
    enumValue = command.getEnumValue();

    for (int i=0; i<listeners.size(); ++i)
      (listeners.get(i)).enumSelected(enumValue);
  }

  private BRadioButton[] buttons;
  private BEnum enumValue;
  private Array<EnumRadioGroupListener> listeners = new Array<EnumRadioGroupListener>(EnumRadioGroupListener.class);
}
