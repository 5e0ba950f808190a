/*
 * Keeps an ordered list of commands, each paired with an enable policy, plus an optional
 * double-click command, and offers nested list, table and tree-table controllers and selections
 * that connect this list to widgets. After every select or deselect, each selection class counts
 * the selected items. It then recomputes every command's enabled state from its policy ordinal and
 * passes the result through the Support hook. The controllers send double-clicks to doubleClick
 * and popups to commandPopup. A controller and a selection only work together when built with the
 * same CommandBindings, because each no-argument constructor creates its own instance.
 */
package com.tridium.platform.ui.util;

import javax.baja.nre.util.Array;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;

public class CommandBindings
{
  public void addCommand(Command command, BCommandEnablePolicy policy)
  {
    // Appends the pair, so insertion order becomes the index that getCommand, getPolicy and the
    // selection loops use, keeping each command aligned with its policy.
    commands.add(new CommandPolicy(command, policy));
    // Sets the initial state directly on the command rather than through Support: only policy
    // always starts enabled, and every other command stays disabled until a selection class
    // recomputes it.
    command.setEnabled(policy == BCommandEnablePolicy.always);
  }

  /**
   * Null, the initial value, makes doubleClick do nothing; this command is not put in the list, so
   * it appears in popups only if it is also passed to addCommand.
   */
  public void setDoubleClickCommand(Command command) { doubleClickCommand = command; }

  /**
   * Replaces the hook that the selection classes call to apply each computed enabled state.
   */
  public void setSupport(Support value) { support = value; }
  
  public Support getSupport() { return support; }

//////////////////////////////////////////////////////////////////
// Walking
//////////////////////////////////////////////////////////////////  

  public int getCommandCount()
  {
    return commands.size();
  }

  //
  // Return all Commands.
  //
  public Command[] getCommands()
  {
    // Builds a new array on each call, in insertion order, so entry i matches getPolicy(i).
    Command[] result = new Command[getCommandCount()];
    for (int i = 0; i < result.length; ++i)
      result[i] = getCommand(i);
    return result;
  }
  
  //
  // Get the Command at the specified index.
  //
  public Command getCommand(int idx)
  {
    CommandPolicy cp = (CommandPolicy)commands.get(idx);
    return cp.command;
  }
  
  //
  // Get the BCommandEnablePolicy at the specified index.
  //
  public BCommandEnablePolicy getPolicy(int idx)
  {
    CommandPolicy cp = (CommandPolicy)commands.get(idx);
    return cp.policy;
  }

//////////////////////////////////////////////////////////////////
// Implementation
//////////////////////////////////////////////////////////////////  

  /**
   * Invoke the double-click command, if one is set and enabled.
   */
  public void doubleClick()
  {
    // A disabled command is skipped, so the selection-driven enabled state also controls
    // double-click.
    if ((doubleClickCommand != null) && doubleClickCommand.isEnabled())
      doubleClickCommand.invoke();
  }

  /**
   * Add the enabled commands as menu items.
   */
  public void addMenuCommands(BMenu menu)
  {
    // Only commands enabled at the moment of the call are appended, in insertion order; disabled
    // ones are left out rather than shown greyed.
    Command[] commands = getCommands();
    for (Command command : commands)
      if (command.isEnabled())
        menu.add(null, new BActionMenuItem(command), null);
  }
  
  /**
   * Builds a fresh menu of the commands enabled right now and opens it on owner at (x, y); when
   * none is enabled the menu is never opened, so no empty popup appears.
   */
  public void commandPopup(BWidget owner, double x, double y)
  {
    BMenu menu = new BMenu();
    boolean openMenu = false;
    Command[] commands = getCommands();
    for (Command command : commands)
      if (command.isEnabled())
      {
        menu.add(null, new BActionMenuItem(command), null);
        // Marks that at least one item was added, which is the only condition for opening the
        // menu.
        openMenu = true;
      }

    if (openMenu)
      menu.open(owner, x, y);
  }

  /**
   * The default hook is a method reference that calls Command.setEnabled(command, enabled)
   * directly.
   */
  private Support support = Command::setEnabled;

  /**
   * Package-visible list of command and policy pairs in insertion order; getCommand and getPolicy
   * read it by index.
   */
  Array<CommandPolicy> commands = new Array<CommandPolicy>(CommandPolicy.class);
  
  Command doubleClickCommand = null;

  /**
   * The selection classes apply every computed enabled state through this single method, so a
   * replacement can change how a state reaches the command.
   */
  public static interface Support
  {
    public void setBoundCommandEnabled(Command command, boolean bEnabled);
  }

  //
  // Pairs a Command with its BCommandEnablePolicy.
  //
  private class CommandPolicy
  {
    public CommandPolicy(Command pCommand,
                         BCommandEnablePolicy pPolicy)
    {
      command = pCommand;
      policy = pPolicy;
    }

    public Command command;
    public BCommandEnablePolicy policy;
  }

  /**
   * A ListController that supports a CommandBindings by binding double-click to the
   * double-click command, and in popup adding all the enabled commands as menu items.
   */
  public static class ListController extends javax.baja.ui.list.ListController
  {
    private CommandBindings bindings;
    
    /**
     * Keeps the caller's instance; share it with the list's selection so that double-click and
     * popups see the enabled states that the selection computes.
     */
    public ListController(CommandBindings bindings)
    {
      this.bindings = bindings;      
    }
    
    protected void itemDoubleClicked(BMouseEvent event, int index)
    {
      bindings.doubleClick();
    }
    
    protected void itemPopup(BMouseEvent event, int index)
    {
      // Item and background popups behave the same: the clicked index is ignored, and the menu
      // lists every enabled command at the event position on the list.
      bindings.commandPopup(getList(), event.getX(), event.getY());
    }
    
    protected void backgroundPopup(BMouseEvent event)
    {
      bindings.commandPopup(getList(), event.getX(), event.getY());
    }
  }

  /**
   * List selection model that recomputes the bound commands' enabled states after each selection
   * change.
   */
  public static class ListSelection extends javax.baja.ui.list.ListSelection
  {
    public ListSelection()
    {
      // Creates its own bindings, so commands added here are not seen by a controller built with a
      // different instance.
      this.bindings = new CommandBindings();
    }

    public ListSelection(CommandBindings pBindings)
    {
      this.bindings = pBindings;
    }

    public CommandBindings getCommandBindings()
    {
      return bindings;
    }

    /**
     * Counts selected items with getItems and applies each policy by ordinal: 0 enables on no
     * selection, 1 and 2 on exactly one or two, 3 on more than one, 4 on at least one, 5 always,
     * and any other ordinal disables. For example, with three items selected, ordinals 3, 4 and 5
     * enable and 0, 1 and 2 disable.
     */
    public void setCommandEnabledStates()
    {
      int numItems = getItems().length;

      Command[] commands = bindings.getCommands();

      for (int i = 0; i < commands.length; ++i)
      {
        // Dispatches on the ordinal number rather than the enum constant, so the case numbers are
        // tied to the policy ordinals.
        switch(bindings.getPolicy(i).getOrdinal())
        {
          case 0:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numItems == 0);
          break;

          case 1:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numItems == 1);
          break;

          case 2:
              bindings.getSupport().setBoundCommandEnabled(commands[i], numItems == 2);
          break;

          case 3:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numItems > 1);
          break;

          case 4:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numItems > 0);
          break;

          case 5:
              bindings.getSupport().setBoundCommandEnabled(commands[i], true);
          break;

          default:
              bindings.getSupport().setBoundCommandEnabled(commands[i], false);
          break;
        }
      }
    }

    @Override
    public void select(int index, boolean clear)
    {
      // The superclass updates the selection first, so the recount below sees the new state; every
      // override here follows the same order.
      super.select(index, clear);

      setCommandEnabledStates();
    }

    @Override
    public void select(int anchor, int lead, boolean clear)
    {
      super.select(anchor, lead, clear);

      setCommandEnabledStates();
    }
  
    @Override
    public void select(int[] indices)
    {
      super.select(indices);

      setCommandEnabledStates();
    }

    @Override
    public void deselect(int index)
    {
      super.deselect(index);

      setCommandEnabledStates();
    }

    @Override
    public void deselectAll()
    {
      super.deselectAll();

      setCommandEnabledStates();
    }

    private CommandBindings bindings;
  }

  /**
   * Table counterpart of ListSelection; the per-command switch sits in the overridable setEnabled,
   * so a subclass can change how one command's state is derived.
   */
  public static class TableSelection extends javax.baja.ui.table.TableSelection
  {
    public TableSelection() { this.bindings = new CommandBindings(); }

    public TableSelection(CommandBindings pBindings) { this.bindings = pBindings; }

    @Override
    public void select(int row, boolean clear)
    {
      super.select(row, clear);

      setCommandEnabledStates();
    }

    @Override
    public void select(int anchor, int lead, boolean clear)
    {
      super.select(anchor, lead, clear);

      setCommandEnabledStates();
    }

    @Override
    public void select(int[] rows)
    {
      super.select(rows);

      setCommandEnabledStates();
    }

    @Override
    public void deselect(int row)
    {
      super.deselect(row);

      setCommandEnabledStates();
    }

    @Override
    public void deselectAll()
    {
      super.deselectAll();

      setCommandEnabledStates();
    }

    public CommandBindings getCommandBindings() { return bindings; }
    
    public void setCommandEnabledStates()
    {
      int[] rows = getRows();
      
      // A null row array counts as zero selected rows, which enables ordinal 0 commands.
      int numRows = rows != null ? rows.length : 0;
      
      Command[] commands = bindings.getCommands();
      
      for (int i = 0; i < commands.length; ++i)
      {
        setEnabled(commands[i], numRows, bindings.getPolicy(i));
      }
    }
    
    /**
     * Same ordinal mapping as ListSelection, driven by the row count: numRows 2, for example,
     * enables ordinals 2, 3, 4 and 5 and disables 0 and 1.
     */
    protected void setEnabled(Command command, int numRows, BCommandEnablePolicy policy)
    {
      switch(policy.getOrdinal())
      {
        case 0:
          bindings.getSupport().setBoundCommandEnabled(command, numRows == 0);
        break;

        case 1:
          bindings.getSupport().setBoundCommandEnabled(command, numRows == 1);
        break;

        case 2:
            bindings.getSupport().setBoundCommandEnabled(command, numRows == 2);
        break;

        case 3:
          bindings.getSupport().setBoundCommandEnabled(command, numRows > 1);
        break;

        case 4:
          bindings.getSupport().setBoundCommandEnabled(command, numRows > 0);
        break;

        case 5:
            bindings.getSupport().setBoundCommandEnabled(command, true);
        break;

        default:
            bindings.getSupport().setBoundCommandEnabled(command, false);
        break;
      }
    }

    private CommandBindings bindings;
  }
  
  /**
   * Sends table double-clicks and popups to its bindings; the row and column of the event are
   * ignored.
   */
  public static class TableController extends javax.baja.ui.table.TableController
  {
    public TableController()
    {
      this.bindings = new CommandBindings();
    }
    
    public TableController(CommandBindings pBindings)
    {
      this.bindings = pBindings;      
    }
    
    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      bindings.doubleClick();
    }

    public CommandBindings getCommandBindings() { return bindings; }
    
    protected void cellPopup(BMouseEvent event, int row, int column)
    {
      commandPopup(event.getX(), event.getY());
    }
    
    protected void backgroundPopup(BMouseEvent event)
    {
      commandPopup(event.getX(), event.getY());
    }
    
    /**
     * Single overridable point for both popup kinds; opens the bound commands' menu on getTable()
     * at the given point.
     */
    protected void commandPopup(double x, double y)
    {
      bindings.commandPopup(getTable(), x, y);
    }

    private CommandBindings bindings;
  }
  
  /**
   * Tree-table counterpart of the list selection, counting rows with getRows().length and using
   * the same ordinal mapping.
   */
  public static class TreeTableSelection extends javax.baja.ui.treetable.TreeTableSelection
  {
    public TreeTableSelection()
    {
      this.bindings = new CommandBindings();
    }
    
    public TreeTableSelection(CommandBindings pBindings)
    {
      this.bindings = pBindings;
    }
    
    @Override
    public void select(int row, boolean clear)
    {
      super.select(row, clear);
      
      setCommandEnabledStates();
    }
    
    @Override
    public void select(int anchor, int lead, boolean clear)
    {
      super.select(anchor, lead, clear);

      setCommandEnabledStates();
    }
  
    @Override
    public void select(int[] rows)
    {
      super.select(rows);

      setCommandEnabledStates();
    }

    @Override
    public void deselect(int row)
    {
      super.deselect(row);

      setCommandEnabledStates();
    }

    @Override
    public void deselectAll()
    {
      super.deselectAll();

      setCommandEnabledStates();
    }

    public CommandBindings getCommandBindings() { return bindings; }
    
    public void setCommandEnabledStates()
    {
      int[] rows = getRows();
      
      int numRows = rows.length;
      
      Command[] commands = bindings.getCommands();
      
      for (int i = 0; i < commands.length; ++i)
      {
        switch(bindings.getPolicy(i).getOrdinal())
        {
          case 0:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numRows == 0);
          break;
          
          case 1:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numRows == 1);
          break;
          
          case 2:
              bindings.getSupport().setBoundCommandEnabled(commands[i], numRows == 2);
          break;
          
          case 3:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numRows > 1);
          break;
          
          case 4:
            bindings.getSupport().setBoundCommandEnabled(commands[i], numRows > 0);
          break;
          
          case 5:
              bindings.getSupport().setBoundCommandEnabled(commands[i], true);
          break;
          
          default:
              bindings.getSupport().setBoundCommandEnabled(commands[i], false);
          break;
        }
      }
    }

    private CommandBindings bindings;
  }
  
  /**
   * Same routing as TableController, applied to tree tables.
   */
  public static class TreeTableController extends javax.baja.ui.treetable.TreeTableController
  {
    public TreeTableController()
    {
      this.bindings = new CommandBindings();
    }
    
    public TreeTableController(CommandBindings pBindings)
    {
      this.bindings = pBindings;      
    }
    
    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      bindings.doubleClick();
    }

    public CommandBindings getCommandBindings() { return bindings; }
    
    protected void cellPopup(BMouseEvent event, int row, int column)
    {
      commandPopup(event.getX(), event.getY());
    }
    
    protected void backgroundPopup(BMouseEvent event)
    {
      commandPopup(event.getX(), event.getY());
    }
    
    protected void commandPopup(double x, double y)
    {
      bindings.commandPopup(getTable(), x, y);
    }
    
    private CommandBindings bindings;
  }
}
