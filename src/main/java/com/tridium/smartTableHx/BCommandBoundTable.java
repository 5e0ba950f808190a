/*
 * A table widget whose commands live in a CommandBindings object reached through the table's
 * selection. Each constructor pairs a CommandBindings.TableController with a
 * CommandBindings.TableSelection built on that controller's bindings, and the command methods
 * delegate to those bindings. setController and setSelection ignore arguments of any other type,
 * and the cast in getCBTSelection relies on that.
 */
package com.tridium.smartTableHx;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;

public class BCommandBoundTable
  extends BTable
{
  public BCommandBoundTable(TableModel pModel, CommandBindings.TableController pController)
  {
    super(pModel, pController);
    // The selection wraps the same bindings object the controller returns, so getCommandBindings
    // and the controller see one set of commands.
    setSelection(new CommandBindings.TableSelection(pController.getCommandBindings()));
  }

  public BCommandBoundTable(TableModel pModel)
  {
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

  public void addCommand(Command command, BCommandEnablePolicy policy)
  {
    getCommandBindings().addCommand(command, policy);
  }

  public void setCommandSupport(CommandBindings.Support value)
  {
    getCommandBindings().setSupport(value);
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
    getCBTSelection().setCommandEnabledStates();
  }

  public CommandBindings getCommandBindings()
  {
    // Bindings are read from the installed selection, not from the controller.
    return getCBTSelection().getCommandBindings();
  }

  public CommandBindings.TableSelection getCBTSelection()
  {
    return (CommandBindings.TableSelection) getSelection();
  }

  public void setController(TableController controller)
  {
    // A controller of any other type is dropped without notice, and the current one stays in
    // place.
    if (controller instanceof CommandBindings.TableController)
    {
      super.setController((CommandBindings.TableController) controller);
    }
  }

  public void setSelection(TableSelection selection)
  {
    if (selection instanceof CommandBindings.TableSelection)
    {
      super.setSelection((CommandBindings.TableSelection) selection);
    }
  }

//Class
   public Type getType(){return TYPE;}
   public static final Type TYPE = Sys.loadType(BCommandBoundTable.class);
}
