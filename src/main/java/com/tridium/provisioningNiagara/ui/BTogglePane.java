package com.tridium.provisioningNiagara.ui;

import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;

/**
 *  BTogglePane is a pane wrapper that supports enabling/disabling the viewing and editing 
 *  of the panes content.
 *
 */
@NiagaraType
public class BTogglePane extends BBorderPane
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTogglePane.class);

  /**
   * Constructor
   */
  public BTogglePane(String label)
  {
    this(label, null);
  }

  /**
   *  Constructor
   * @param label a String
   * @param content a BWidget to wrap in a pane that can be enabled or disabled from visibility or editing.
   */
  public BTogglePane(String label, BWidget content)
  {
    controlButton = new BRadioButton(label);
    outerPane = new BGridPane(1);
    outerPane.setHalign(BHalign.left);
    outerPane.setColumnAlign(BHalign.fill);
    outerPane.add(null, controlButton);
    if (content != null)
    {
      outerPane.add(null, content);
      // With content, selecting the radio button enables or disables the wrapped widgets; without
      // content it is a plain toggle.
      controlButton.setCommand(new EnablePaneCommand(this, content), false, false);
    }
    else
    {
      controlButton.setCommand(new ToggleCommand(this, null), false, false);
    }
    setBorder(BBorder.solid);
    setPadding(BInsets.make(4, 4, 4, 4));
    setContent(outerPane);
  }

  /**
   * Set th pane to be selected
   * @param selected boolean
   */
  public void setSelected(boolean selected)
  {
    ((ToggleCommand)controlButton.getCommand()).setSelected(selected);
  }

  /**
   * gets the state of the pane
   * @return boolean true = enabled, false = disabled.
   */
  public boolean getSelected()
  {
    return ((ToggleCommand) controlButton.getCommand()).isSelected();
  }

  /** 
   * Set a command group so only one toggle button is active in the group
   * @param commandGroup a ToggleCommandGroup
   */
  public void setCommandGroup(ToggleCommandGroup<ToggleCommand> commandGroup)
  {
    commandGroup.add((ToggleCommand)controlButton.getCommand());
    // Joining a group leaves this pane deselected, so the caller picks which pane starts selected.
    setSelected(false);
  }

 /////////////////////////////////////////////////////////////////
 // Utility classes
 /////////////////////////////////////////////////////////////////
  private static class EnablePaneCommand extends ToggleCommand
  {
    private EnablePaneCommand(BWidget owner, BWidget controlledPane)
    {
      super(owner, "");
      this.controlledPane = controlledPane;
    }

    @Override
    public void setSelected(boolean selected)
    {
      super.setSelected(selected);
      // The base state is set first, and the children's enabled state then follows the selection.
      setChildrenEnabled(controlledPane, selected);
    }

    private static void setChildrenEnabled(BWidget parent, boolean enabled)
    {
      BWidget[] children = parent.getChildWidgets();
      for (BWidget child : children)
      {
        if (enabled)
        {
          // On enabling, only widgets marked as enabled before are turned back on, so widgets that
          // were already disabled stay disabled.
          Property prop = child.getProperty(ENABLED_PROPERTY);
          if (prop != null)
          {
            child.remove(ENABLED_PROPERTY);
            child.setEnabled(true);
          }
        }
        else
        {
          if (child.getEnabled())
          {
            // The hidden, transient marker records that this widget was enabled before the pane
            // was disabled.
            child.add(ENABLED_PROPERTY, BBoolean.make(true), Flags.HIDDEN | Flags.TRANSIENT);
            child.setEnabled(false);
          }
        }
        // Recursion continues from each child, so the loop handles every nested level in turn.
        setChildrenEnabled(child, enabled);
      }
    }

    private final BWidget controlledPane;
  }

  private final BRadioButton controlButton;
  private final BGridPane outerPane;
  private static final String ENABLED_PROPERTY = "previouslyEnabled";
}
