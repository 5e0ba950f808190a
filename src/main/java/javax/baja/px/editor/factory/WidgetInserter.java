package javax.baja.px.editor.factory;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

public class WidgetInserter
{
   /**
    * General constructor for setting up a widget inserter
    * @param widgets widgets to inserted into a parent hx container
    * @param auxCommand auxiliary command to execute before inserting widgets into parent hx container
    * @param columnCount column count of widgets to insert
    */
   public WidgetInserter(BWidget[] widgets, Command auxCommand, int columnCount)
   {
      // Zero or negative columns would leave no valid layout, so they are rejected at
      // construction. The convenience constructors always pass 1.
      if(columnCount < 1) { throw new IllegalArgumentException("Column count must be greater than zero."); }
      // The array is stored as given and returned by getWidgets, so changes made by the caller
      // remain visible through it.
      this.widgets    = widgets;
      // May be null, as the single-argument constructor passes, so callers of getAuxillaryCommand
      // must handle a missing command.
      this.auxCommand = auxCommand;
      this.columnCount   = columnCount;
   }

   /**
    *
    * Constructor that sets the column count to 1
    * @param widgets widgets to inserted into a parent hx container
    * @param auxCommand auxiliary command to execute before inserting widgets into parent hx container
    */
   public WidgetInserter(BWidget[] widgets, Command auxCommand) { this(widgets, auxCommand, 1); }

   /**
    * Constructor that sets the aux command to null and colCount = 1;
    * @param widgets widgets to inserted into a parent hx container
    */
   public WidgetInserter(BWidget[] widgets) { this(widgets, null, 1); }

   public BWidget[] getWidgets() { return widgets; }

   public Command getAuxillaryCommand() { return auxCommand; }

   public int getColumnCount() { return columnCount; }

   private BWidget[] widgets;
   private Command auxCommand;
   private int columnCount;
}
