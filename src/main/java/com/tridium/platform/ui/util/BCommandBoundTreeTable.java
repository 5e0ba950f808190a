/*
 * A tree table that mirrors BCommandBoundTable: its selection is a
 * CommandBindings.TreeTableSelection built from the controller's bindings. Each command method
 * delegates to those bindings, reached through getCBTSelection. A model is required, because the
 * no-argument constructor refuses to build.
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableModel;

/**
 * BCommandBoundTreeTable
 * 
 * Table that contains Commands that are bound to a command bar 
 * (or any command menu)
 *
 */

public class BCommandBoundTreeTable
  extends BTreeTable
{
  
  public BCommandBoundTreeTable()
  {
    // A table without a model and controller cannot be constructed; use one of the model
    // constructors.
    throw new UnsupportedOperationException();
  }

  public BCommandBoundTreeTable(TreeTableModel pModel, CommandBindings.TreeTableController pController)
  {
    super(pModel, pController);
    // Built from the controller's bindings; getCommandBindings later reads them back through this
    // selection.
    setSelection( new CommandBindings.TreeTableSelection( pController.getCommandBindings() ) );
  }

  public BCommandBoundTreeTable(TreeTableModel pModel)
  {
    // A fresh controller is created, so each table made this way has its own bindings.
    this(pModel, new CommandBindings.TreeTableController());
  }

  
  public void setDoubleClickCommand(Command command)
  {
    getCommandBindings().setDoubleClickCommand(command);
  }
    
  public void addCommand(Command pCommand, BCommandEnablePolicy pPolicy)
  {
    getCommandBindings().addCommand(pCommand, pPolicy);
  }

  public void setCommandSupport(CommandBindings.Support pValue)
  {
    getCommandBindings().setSupport(pValue);
  }

  public CommandBindings.Support getCommandSupport()
  {
    return getCommandBindings().getSupport();
  }

  public Command[] getCommands()
  {
    return getCommandBindings().getCommands();
  }
    
  public void setCommandEnabledStates()
  {
    // Delegates to the selection, which holds the bindings whose commands are updated.
    getCBTSelection().setCommandEnabledStates();
  }

  public CommandBindings getCommandBindings()
  {
    return getCBTSelection().getCommandBindings();
  }

  public CommandBindings.TreeTableSelection getCBTSelection()
  {
    return (CommandBindings.TreeTableSelection)getSelection();
  }

  public void setController(CommandBindings.TreeTableController pController)
  {
    // Accepts only the CommandBindings controller type; a null argument is not passed on to the
    // superclass.
    if (pController instanceof CommandBindings.TreeTableController)
      super.setController(pController);
  }

  public void setSelection(CommandBindings.TreeTableSelection pSelection)
  {
    // Accepts only the CommandBindings selection type; a null argument is not passed on to the
    // superclass.
    if (pSelection instanceof CommandBindings.TreeTableSelection)
      super.setSelection(pSelection);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandBoundTreeTable.class);

}
