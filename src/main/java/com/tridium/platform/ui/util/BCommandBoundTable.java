/*
 * A table whose selection is a CommandBindings.TableSelection built from the controller's
 * CommandBindings. Every command method reaches those bindings through getCBTSelection and
 * delegates to them. The setController and setSelection overrides ignore any object that is not of
 * the CommandBindings kind, which keeps the cast in getCBTSelection from failing for values passed
 * through them.
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;

/**
 * BCommandBoundTable
 * 
 * Makes a table that is bound to a command bar 
 * (or any command menu)
 *
 */

public class BCommandBoundTable 
  extends BTable
{
  public BCommandBoundTable(TableModel pModel, CommandBindings.TableController pController)
  {
    super(pModel, pController);
    // The selection is made from the controller's bindings; getCommandBindings later reads them
    // back through this selection, not through the controller.
    setSelection( new CommandBindings.TableSelection( pController.getCommandBindings() ) );
  }

  public BCommandBoundTable(TableModel pModel)
  {
    // A new controller is created here, so each table built this way starts with its own bindings.
    this(pModel, new CommandBindings.TableController());
  }

  public BCommandBoundTable()
  {
    this(new DefaultTableModel(), new CommandBindings.TableController());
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

  public CommandBindings.TableSelection getCBTSelection()
  {
    return (CommandBindings.TableSelection)getSelection();
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  public void setController(TableController pController)
  {
    // Controllers of any other kind, and null, are dropped without an error.
    if (pController instanceof CommandBindings.TableController)
      super.setController(pController);
  }

  public void setSelection(TableSelection pSelection)
  {
    // Other selection kinds, and null, are ignored, so the current selection keeps its
    // CommandBindings type.
    if (pSelection instanceof CommandBindings.TableSelection)
      super.setSelection(pSelection);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandBoundTable.class);
}
