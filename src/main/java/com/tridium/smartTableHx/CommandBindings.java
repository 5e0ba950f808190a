package com.tridium.smartTableHx;

import java.util.ArrayList;
import java.util.List;

import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;

/**
 * CommandBindings is the controller and selection model to provide
 * command bindings with standard list and table widgets.  This class
 * currently provides the command bar menu and double-click support.
 * Derived list and table selection classes will automatically update
 * the enabled state of the bound commands.
 *
 */
public class CommandBindings
{
///////////////////////////////////////////////////////////////////////////////
// Controller
///////////////////////////////////////////////////////////////////////////////
  /**
   * Add a command to the command controller with its enabling
   * policy.  The command must be provided specification of how
   * the command enabled state is determined.
   * @param command the command that is associated to the list or table.
   * @param policy the policy the table will use to update the commands enabled state.
   */
  public void addCommand(Command command, BCommandEnablePolicy policy)
  {
    // Commands are kept in insertion order, and the index used by getCommand and getPolicy is this
    // order, so the selection models pair each command with its own policy by position.
    commands.add(new CommandPolicy(command, policy));
    // Only the always policy starts enabled; every other policy starts disabled until a selection
    // model recomputes the states, so a command added after selection changes stays disabled until
    // the next change.
    command.setEnabled(policy == BCommandEnablePolicy.always);
  }

  /**
   * The double click will invoke the commands {@link Command#invoke invoke} method, if
   * the command is enabled. Typically a double click on a rows being displayed by a table
   * will invoke some edit command.  For those derived table classes that implement an action
   * handler for that command, the action handler will be invoked. <b>Note:</b> that the first
   * button click of a double click "<i>Selects</i>" the first row and the second "<i>releases double
   * click</i>" of the double click calls this method, which might invoke an edit command.
   * @param command the command to invoke when the user double clicks.
   */
  public void setDoubleClickCommand(Command command)
  {
    // Passing null turns double-click into a no-op, because doubleClick checks for null before
    // invoking.
    doubleClickCommand = command;
  }

  /**
   * Bindings need to know how to inform the associated table
   * widget when a command is enabled so that the table may
   * perform special updates.  It is up to the associating table's
   * constructor which can do this by providing a <code>new Support()</code>.
   * Another option is for the table to also implement CommandBindings.Support
   * and provide itself as this support.
   */
  public void setSupport(Support value)
  {
    // Passing null makes every later enable-state computation throw, since the selection models
    // call getSupport() without a null check.
    support = value;                             
  }

  /**
   * Returns the support class which this binding will call when enabling
   * or disabling the associated command.
   */
  public Support getSupport()
  {
    return support;
  }

  /**
   * @return The total of command this command controller manages.
   */
  public int getCommandCount()
  {
    return commands.size();
  }

  /**
   * @return All the commands this controller is managing.
   */
  public Command[] getCommands()
  {
    // This builds a new array on each call, so callers may change it without touching the managed
    // list; the Command objects themselves are shared.
    Command[] result = new Command[getCommandCount()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = getCommand(i);
    }
    return result;
  }

  /**
   * @param idx the index of the command in the controls array of managed commands.
   * @return the requested command.
   */
  public Command getCommand(int idx)
  {
    CommandPolicy cp = commands.get(idx);
    return cp.command;
  }

  /**
   * @param idx the index of the command in the controls array of managed commands.
   * @return the specified commands policy.
   */
  public BCommandEnablePolicy getPolicy(int idx)
  {
    CommandPolicy cp = commands.get(idx);
    return cp.policy;
  }

  /**
   * This method executes the command bound to the list or table
   * widget when it is double clicked by the user.
   */
  public void doubleClick()
  {
    // A disabled command is never invoked, so the enabling policy also controls whether
    // double-click does anything.
    if (doubleClickCommand != null && doubleClickCommand.isEnabled())
      doubleClickCommand.invoke();
  }

  /**
   * Add the enabled commands to the given menu.
   */
  public void addMenuCommands(BMenu menu)
  {
    // This local array shadows the field of the same name; only the snapshot is read here.
    Command[] commands = getCommands();
    for (int i = 0; i < commands.length; i++)
    {
      if (commands[i].isEnabled())
      {
        menu.add(null, new BActionMenuItem(commands[i]), null);
      }
    }
  }

  /**
   * Opens a command popup at the given x,y position.
   */
  public void commandPopup(BWidget owner, double x, double y)
  {
    // A fresh menu is built on each popup so that it shows only the commands that are enabled at
    // that moment.
    BMenu menu = new BMenu();
    boolean openMenu = false;

    Command[] commands = getCommands();
    for (int i = 0; i < commands.length; i++)
    {
      if (commands[i].isEnabled())
      {
        menu.add(null, new BActionMenuItem(commands[i]), null);
        openMenu = true;
      }
    }

    // When no command is enabled, no menu is opened at all, rather than an empty popup.
    if (openMenu)
    {
      menu.open(owner, x, y);
    }
  }

/////////////////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////////////////

  /**
   * Support to notify table when a command is enabled/disabled.
   */
  private Support support = new Support()
  {
    // The default support only sets the flag on the command; a table that needs extra updates
    // replaces it through setSupport.
    public void setBoundCommandEnabled(Command command, boolean bindingBasedState)
    {
      command.setEnabled(bindingBasedState);
    }
  };

  /**
   * Associated commands.
   */
  List<CommandPolicy> commands = new ArrayList<CommandPolicy>();

  /**
   * command to be executed if the list is double clicked.
   */
  Command doubleClickCommand = null;

/////////////////////////////////////////////////////////////////////////
// CommandPolicy
/////////////////////////////////////////////////////////////////////////

  /**
   * CommandPolicy is an internal class that associates the command
   * the enabledPolicy.
   */
  private class CommandPolicy
  {
    /**
     * The pair is fixed at construction; a command's policy can only change by adding another
     * entry.
     */
    public CommandPolicy(Command pCommand, BCommandEnablePolicy pPolicy)
    {
      command = pCommand;
      policy  = pPolicy;
    }

    public Command command;
    public BCommandEnablePolicy policy;
  }

/////////////////////////////////////////////////////////////////////////////
// ListController
/////////////////////////////////////////////////////////////////////////////

  /**
   * ListController is a supporting class which supports the
   * double-click and popup actions for user interaction with
   * list based widgets.
   */
  public static class ListController
    extends javax.baja.ui.list.ListController 
  {
////////////////////////////////////////////////////////////////
// Construction and Initialization
////////////////////////////////////////////////////////////////

    /**
     * ListController constructor.
     * @param bindings the CommandBindings events are forwarded to,
     * which decides what to do.
     */
    public ListController(CommandBindings bindings)
    {
      this.bindings = bindings;
    }

////////////////////////////////////////////////////////////////
// ListController
////////////////////////////////////////////////////////////////

    /**
     * When an item is double clicked call the corresponding
     * binding double click callback.
     */
    protected void itemDoubleClicked(BMouseEvent event, int index)
    {
      bindings.doubleClick();
    }

    /**
     * User popped up a popup on an item.
     */
    protected void itemPopup(BMouseEvent event, int index)
    {
      // The menu is anchored to the list widget at the mouse position, and the item index is not
      // used, so every item shows the same set of commands.
      bindings.commandPopup(getList(), event.getX(), event.getY());
    }

    /**
     * User popped up a popup on the background (non-item).
     */
    protected void backgroundPopup(BMouseEvent event)
    {
      // A background popup offers the same commands as an item popup, and those commands are still
      // filtered by the current selection count.
      bindings.commandPopup(getList(), event.getX(), event.getY());
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private CommandBindings bindings;

  } // end ListController

/////////////////////////////////////////////////////////////////////////////
// ListSelection
/////////////////////////////////////////////////////////////////////////////

  /**
   * ListSelection is an implementation of a list widget
   * selection model, which is able to keep the enabled
   * state map the ListSelection states.
   */
  public static class ListSelection
    extends javax.baja.ui.list.ListSelection 
  {
    public ListSelection()
    {
      // The no-argument form creates its own bindings with no commands, so nothing is enabled
      // until commands are added through getCommandBindings.
      bindings = new CommandBindings();
    }

    public ListSelection(CommandBindings pBindings)
    {
      bindings = pBindings;
    }

    /**
     * Get the command bindings associated to the selected items.
     */
    public CommandBindings getCommandBindings()
    {
      return bindings;
    }

    /**
     * Compute the command enable state given the command,
     * the policy, and the selection.
     */
    public void setCommandEnabledStates()
    {
      // The enabled states follow only the count of selected items, not which items are selected.
      int numItems = getItems().length;

      // compute enabled state from the policy ordinal and announce it to the support
      Command[] commands = bindings.getCommands();
      for (int i = 0; i < commands.length; i++)
      {
        // The policy ordinal is mapped to a selection-count test: 0 means none, 1 means exactly
        // one, 2 means exactly two, 3 means more than one, 4 means at least one, and 5 means
        // always. For example, with 3 items selected only ordinals 3, 4 and 5 are enabled. Any
        // other ordinal disables the command.
        switch(bindings.getPolicy(i).getOrdinal())
        {
          case 0:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numItems==0);
            break;
          case 1:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numItems==1);
            break;
          case 2:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numItems==2);
            break;
          case 3:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numItems>1);
            break;
          case 4:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numItems>0);
            break;
          case 5:
            bindings.getSupport().setBoundCommandEnabled(commands[i], true);
            break;
          default:
            bindings.getSupport().setBoundCommandEnabled(commands[i], false);
        }
      }
    }

    /**
     * Select an item by its index and store the results
     * in the selection list.
     */
    public void select(int index, boolean clear)
    {
      // The superclass updates the selection first, so the recount below sees the new selection;
      // the same order holds in every override that follows.
      super.select(index, clear);
      setCommandEnabledStates();
    }

    /**
     * Select an array of items by index and store the
     * results in the selection list.
     */
    public void select(int anchor, int lead, boolean clear)
    {
      super.select(anchor, lead, clear);
      setCommandEnabledStates();
    }

    /**
     * Select the specific set of items and store the
     * results in the selection list.
     */
    public void select(int[] indices)
    {
      super.select(indices);
      setCommandEnabledStates();
    }

    /**
     * Deselect the item specified by this index and store the
     * results in the selection list.
     */
    public void deselect(int index)
    {
      super.deselect(index);
      setCommandEnabledStates();
    }

    /**
     * Clear the entire selection.
     */
    public void deselectAll()
    {
      super.deselectAll();
      setCommandEnabledStates();
    }

    private CommandBindings bindings;
  } // end ListSelection

/////////////////////////////////////////////////////////////////////////////
// TableSelection
/////////////////////////////////////////////////////////////////////////////

  /**
   * TableSelection is an implementation of a table widget
   * selection model, which is able to keep the enabled
   * state map the TableSelection states.
   */
  public static class TableSelection
    extends javax.baja.ui.table.TableSelection 
  {
    public TableSelection()
    {
      bindings = new CommandBindings();
    }

    public TableSelection(CommandBindings pBindings)
    {
      bindings = pBindings;
    }

    /**
     * Select an item by its index and store the results
     * in the selection list.
     */
    public void select(int row, boolean clear)
    {
      super.select(row, clear);
      setCommandEnabledStates();
    }

    /**
     * Select an array of items by index and store the
     * results in the selection list.
     */
    public void select(int anchor, int lead, boolean clear)
    {
      super.select(anchor, lead, clear);
      setCommandEnabledStates();
    }

    /**
     * Select the specific set of items and store the
     * results in the selection list.
     */
    public void select(int[] indices)
    {
      super.select(indices);
      setCommandEnabledStates();
    }

    /**
     * Deselect the item specified by this index and store the
     * results in the selection list.
     */
    public void deselect(int row)
    {
      super.deselect(row);
      setCommandEnabledStates();
    }

    /**
     * Clear the entire selection.
     */
    public void deselectAll()
    {
      super.deselectAll();
      setCommandEnabledStates();
    }

    /**
     * Get the command bindings associated to the selected items.
     */
    public CommandBindings getCommandBindings()
    {
      return bindings;
    }

    /**
     * Compute the command enable state given the command,
     * the policy, and the selection.
     */
    public void setCommandEnabledStates()
    {
      // A null array from getRows is treated as an empty selection, so commands with ordinal 0
      // become enabled.
      int numRows = 0;
      int[] rows = getRows();
      if (rows != null)
        numRows = rows.length;

      // compute enabled state and announce the fact to be the support
      Command[] commands = bindings.getCommands();
      for (int i = 0; i < commands.length; i++)
      {
        setEnabled(commands[i], numRows, bindings.getPolicy(i));
      }
    }

    /**
     * This is protected so that a subclass can change the mapping from count to enabled state for
     * each command. It uses the same ordinal mapping as the list selection.
     */
    protected void setEnabled(Command command, int numRows, BCommandEnablePolicy policy)
    {
      switch(policy.getOrdinal())
      {
        case 0:
          bindings.getSupport().setBoundCommandEnabled(command, numRows==0);
          break;
        case 1:
          bindings.getSupport().setBoundCommandEnabled(command, numRows==1);
          break;
        case 2:
          bindings.getSupport().setBoundCommandEnabled(command, numRows==2);
          break;
        case 3:
          bindings.getSupport().setBoundCommandEnabled(command, numRows>1);
          break;
        case 4:
          bindings.getSupport().setBoundCommandEnabled(command, numRows>0);
          break;
        case 5:
          bindings.getSupport().setBoundCommandEnabled(command, true);
          break;
        default:
          bindings.getSupport().setBoundCommandEnabled(command, false);
      }
    }

    private CommandBindings bindings;

  } // end TableSelection

/////////////////////////////////////////////////////////////////////////////
// TableController
/////////////////////////////////////////////////////////////////////////////

  /**
   * TableController is a supporting class which connects the
   * double-click and popup actions for user interaction with
   * table based widgets.
   */
  public static class TableController
    extends javax.baja.ui.table.TableController 
  {
////////////////////////////////////////////////////////////////
// Construction and Initialization
////////////////////////////////////////////////////////////////

    /**
     * TableController constructor with its own command bindings.
     */
    public TableController()
    {
      bindings = new CommandBindings();
    }

    /**
     * TableController constructor.
     * @param pBindings the CommandBindings events are forwarded to,
     * which decides what to do.
     */
    public TableController(CommandBindings pBindings)
    {
      bindings = pBindings;
    }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

    /**
     * Handle a double click of a cell by forwarding the
     * double click to the command bindings.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      bindings.doubleClick();
    }

    /**
     * Return the command bindings associated to this table controller.
     * @return the command bindings associated to this table controller.
     */
    public CommandBindings getCommandBindings()
    {
      return bindings;
    }

////////////////////////////////////////////////////////////////
// TableController
////////////////////////////////////////////////////////////////

    /**
     * User popped up a popup on an item.
     * @param event The BMouseEvent associated to this popped up cell.
     */
    protected void cellPopup(BMouseEvent event, int row, int column)
    {
      // Cell popups and background popups both go through commandPopup, so a subclass can override
      // that one method to change both.
      commandPopup(event.getX(), event.getY());
    }

    /**
     * User popped up a popup on the background (non-item).
     * @param event The BMouseEvent associated to a non-cell background popup.
     */
    protected void backgroundPopup(BMouseEvent event)
    {
      commandPopup(event.getX(), event.getY());
    }

    protected void commandPopup(double x, double y)
    {
      bindings.commandPopup(getTable(), x, y);
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    // Command bindings -- single table controller is associated to a table widget.
    private CommandBindings bindings;

  } // end TableController

/////////////////////////////////////////////////////////////////////////////
// TreeTableSelection
/////////////////////////////////////////////////////////////////////////////

  public static class TreeTableSelection
    extends javax.baja.ui.treetable.TreeTableSelection 
  {
    public TreeTableSelection()
    {
      bindings = new CommandBindings();
    }

    public TreeTableSelection(CommandBindings pBindings)
    {
      bindings = pBindings;
    }

    /**
     * Select an item by its index and store the results
     * in the selection list.
     */
    public void select(int row, boolean clear)
    {
      super.select(row, clear);
      setCommandEnabledStates();
    }

    /**
     * Select an array of items by index and store the
     * results in the selection list.
     */
    public void select(int anchor, int lead, boolean clear)
    {
      super.select(anchor, lead, clear);
      setCommandEnabledStates();
    }

    /**
     * Select the specific set of items and store the
     * results in the selection list.
     */
    public void select(int[] indices)
    {
      super.select(indices);
      setCommandEnabledStates();
    }

    /**
     * Deselect the item specified by this index and store the
     * results in the selection list.
     */
    public void deselect(int row)
    {
      super.deselect(row);
      setCommandEnabledStates();
    }

    /**
     * Clear the entire selection.
     */
    public void deselectAll()
    {
      super.deselectAll();
      setCommandEnabledStates();
    }

    public CommandBindings getCommandBindings()
    {
      return bindings;
    }

    public void setCommandEnabledStates()
    {
      // Unlike TableSelection, a null result from getRows is not guarded here.
      int numRows = getRows().length;

      // compute enabled state from the policy ordinal and announce it to the support
      Command[] commands = bindings.getCommands();
      for (int i = 0; i < commands.length; i++)
      {
        // This uses the same ordinal-to-count mapping as ListSelection and TableSelection; any
        // change must be made in all three places.
        switch(bindings.getPolicy(i).getOrdinal())
        {
          case 0:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numRows==0);
            break;
          case 1:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numRows==1);
            break;
          case 2:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numRows==2);
            break;
          case 3:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numRows>1);
            break;
          case 4:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numRows>0);
            break;
          case 5:
            bindings.getSupport().setBoundCommandEnabled(commands[i], true);
            break;
          default:
            bindings.getSupport().setBoundCommandEnabled(commands[i], false);
        }
      }
    }

    private CommandBindings bindings; 
  } // end TreeTableSelection

/////////////////////////////////////////////////////////////////////////////
// TreeTableController
/////////////////////////////////////////////////////////////////////////////

  /**
   * TreeTableController is a supporting class which connects the
   * double-click and popup actions for user interaction with
   * tree table based widgets.
   */
  public static class TreeTableController
    extends javax.baja.ui.treetable.TreeTableController
  {
////////////////////////////////////////////////////////////////
// Construction and Initialization
////////////////////////////////////////////////////////////////

    /**
     * TreeTableController constructor with its own command bindings.
     */
    public TreeTableController()
    {
      bindings = new CommandBindings();
    }

    /**
     * TreeTableController constructor.
     * @param pBindings the CommandBindings events are forwarded to,
     * which decides what to do.
     */
    public TreeTableController(CommandBindings pBindings)
    {
      bindings = pBindings;
    }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

    /**
     * Handle a double click of a cell by forwarding the
     * double click to the command bindings.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      bindings.doubleClick();
    }

    /**
     * Return the command bindings associated to this table controller.
     * @return the command bindings associated to this table controller.
     */
    public CommandBindings getCommandBindings()
    {
      return bindings;
    }

////////////////////////////////////////////////////////////////
// TableController
////////////////////////////////////////////////////////////////

    /**
     * User popped up a popup on an item.
     * @param event The BMouseEvent associated to this popped up cell.
     */
    protected void cellPopup(BMouseEvent event, int row, int column)
    {
      commandPopup(event.getX(), event.getY());
    }

    /**
     * User popped up a popup on the background (non-item).
     * @param event The BMouseEvent associated to a non-cell background popup.
     */
    protected void backgroundPopup(BMouseEvent event)
    {
      commandPopup(event.getX(), event.getY());
    }

    protected void commandPopup(double x, double y)
    {
      // The popup is anchored to the tree table widget.
      bindings.commandPopup(getTable(), x, y);
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    // Command bindings -- single table controller is associated to a table widget.
    private CommandBindings bindings;

  } // end TreeTableController

/////////////////////////////////////////////////////////////////////////////
// Support
/////////////////////////////////////////////////////////////////////////////

  /**
   * Commander support provides the minimal interface for the commander
   * to update its state automatically.
   */
  public interface Support
  {
    /**
     * This is called once per bound command on every selection change, with the state computed
     * from the policy; the implementation must apply it itself, because nothing else sets the
     * command's enabled flag.
     */
    public void setBoundCommandEnabled(Command command, boolean enabled);
  }
}
