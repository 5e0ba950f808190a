/*
 * Presents the "entries" child of an XML element as an editable two-column table of enum ordinals
 * and tags inside a workbench plugin. loadValue hands in the XElem, and the table Model reads it
 * live on every query rather than caching rows. Add, Edit and Remove commands, reachable from the
 * button row and from the right-click popup built by Controller, change that element directly,
 * then refresh the table and flag the parent plugin as modified. The Selection subclass keeps the
 * Edit and Remove buttons enabled only while a row is selected.
 */
package com.tridium.workbench.synthetic;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.workbench.BWbPlugin;
import javax.baja.xml.XElem;

public class SyntheticModuleTypesEnumTab
{

   /**
    * Builds the widget tree once: a padded border pane holding an edge pane, with the table in the
    * centre and a three-column button grid along the bottom. The parent plugin is kept for
    * setModified calls and is also passed as the owner of each command.
    */
   public SyntheticModuleTypesEnumTab( BWbPlugin parent )
   {
      // setup parent for use later
      this.parent = parent;

      // setup border pane
      final BBorderPane borderPane = new BBorderPane();
      borderPane.setPadding( BInsets.make( 10, 10, 10, 10 ) );

      // setup edge pane
      final BEdgePane edgePane = new BEdgePane();
      borderPane.setContent( edgePane );

      // setup table
      table = new BTable( new Model() );
      // Controller and Selection are installed here because the commands cast getSelection() to
      // Selection and the popup reads the button fields.
      table.setController( new Controller() );
      table.setSelection( new Selection() );
      edgePane.setCenter( table );

      // setup border pane for grid pane
      final BBorderPane buttonBorder = new BBorderPane();
      buttonBorder.setPadding( BInsets.make( 10, 0, 0, 0 ) );
      edgePane.setBottom( buttonBorder );

      // setup grid pane
      final BGridPane buttonGrid = new BGridPane( 3 );
      buttonGrid.setColumnGap( 20 );
      // The button fields are assigned inside these add calls, and Controller.makePopup later
      // reuses their commands, so the popup depends on these assignments having run.
      buttonGrid.add( null, addButton = BButton.make( new AddCommand( parent ) ) );
      buttonGrid.add( null, editButton = BButton.make( new EditCommand( parent ) ) );
      buttonGrid.add( null, removeButton = BButton.make( new RemoveCommand( parent ) ) );
      buttonBorder.setContent( buttonGrid );

      // content is border pane
      content = borderPane;
   }

   /**
    * Swaps in a new XML element to edit. When an element was already loaded, saveValue runs on the
    * old one before the reference is replaced.
    */
   public void loadValue( XElem root, Context cx )
   {
      if( this.root != null )
         saveValue( cx );
      this.root = root;
      // The table is refreshed before deselectAll, so the cleared selection disables Edit and
      // Remove through Selection.deselectAll for the new rows.
      table.getModel().updateTable();
      table.getSelection().deselectAll();
      table.sizeColumnsToFit();
   }

   public void saveValue( Context cx )
   {
   }

   public BWidget getContent()
   {
      return content;
   }

   ////////////////////////////////////////////////////////////////
   // AddCommand
   ////////////////////////////////////////////////////////////////

   private class AddCommand extends Command
   {
      public AddCommand( BWidget owner )
      {
         super( owner, "Add" );
      }

      public BImage getIcon()
      {
         return BImage.make( BIcon.std( "add.png" ) );
      }

      public CommandArtifact doInvoke() throws Exception
      {
         // build dialog
         final BGridPane gridPane = new BGridPane( 2 );
         gridPane.setHalign( BHalign.left );
         gridPane.add( null, new BLabel( "Ordinal" ) );
         final BTextField ordinal;
         gridPane.add( null, ordinal = new BTextField( "", 5 ) );
         gridPane.add( null, new BLabel( "Tag" ) );
         final BTextField tag;
         gridPane.add( null, tag = new BTextField( "", 36 ) );
         final int buttons = 3;
         // Only a result of 2 is treated as cancellation; any other result goes on to add the
         // entry.
         final int buttonId = BDialog.open( getOwner(), "Add Enum Value", gridPane, buttons, null );

         // return if user cancelled
         if( buttonId == 2 ) return null;

         // add entry
         XElem entries = root.elem( "entries" );
         // The entries container is created on the first add, so an element loaded without one
         // still accepts values.
         if( entries == null )
         {
            entries = new XElem( "entries" );
            root.addContent( entries );
         }
         // Both text fields are stored as typed, with no parsing of the ordinal; for example
         // ordinal "3" and tag "high" append <entry name="high" ordinal="3"/>.
         final XElem entry = new XElem( "entry" );
         entry.addAttr( "name", tag.getText() );
         entry.addAttr( "ordinal", ordinal.getText() );
         entries.addContent( entry );

         // update table
         table.getModel().updateTable();
         // Adding a row does not change the selection, so updateButtons is called explicitly to
         // refresh the button state.
         table.sizeColumnsToFit();
         ( (Selection)table.getSelection() ).updateButtons();

         // modified
         parent.setModified();

         // no artifact to return
         return null;
      }
   }

   ////////////////////////////////////////////////////////////////
   // EditCommand
   ////////////////////////////////////////////////////////////////

   private class EditCommand extends Command
   {
      public EditCommand( BWidget owner )
      {
         super( owner, "Edit" );
      }

      public BImage getIcon()
      {
         return BImage.make( BIcon.std( "edit.png" ) );
      }

      /**
       * Edits the entry at the selected row in place. The row index is applied to the "entry"
       * children of "entries", so row 0 maps to the first entry element; the Edit button is
       * enabled only while the selection is non-empty.
       */
      public CommandArtifact doInvoke() throws Exception
      {
         // extract current value
         final XElem entry = root.elem( "entries" ).elems( "entry" )[ table.getSelection().getRow() ];

         // build dialog
         final BGridPane gridPane = new BGridPane( 2 );
         gridPane.setHalign( BHalign.left );
         gridPane.add( null, new BLabel( "Ordinal" ) );
         final BTextField ordinal;
         gridPane.add( null, ordinal = new BTextField( entry.get( "ordinal" ), 5 ) );
         gridPane.add( null, new BLabel( "Tag" ) );
         final BTextField tag;
         gridPane.add( null, tag = new BTextField( entry.get( "name" ), 36 ) );
         final int buttons = 3;
         // Same dialog as Add, but the fields start with the entry's current ordinal and name
         // attributes.
         final int buttonId = BDialog.open( getOwner(), "Edit Enum Value", gridPane, buttons, null );

         // return if user cancelled
         if( buttonId == 2 ) return null;

         // update entry
         XElem entries = root.elem( "entries" );
         if( entries == null )
         {
            entries = new XElem( "entries" );
            root.addContent( entries );
         }
         // setAttr overwrites the attributes on the same XElem, so the entry keeps its position in
         // the list and in the table.
         entry.setAttr( "name", tag.getText() );
         entry.setAttr( "ordinal", ordinal.getText() );

         // update table
         table.getModel().updateTable();
         table.sizeColumnsToFit();
         ( (Selection)table.getSelection() ).updateButtons();

         // modified
         parent.setModified();

         // no artifact to return
         return null;
      }
   }

   ////////////////////////////////////////////////////////////////
   // RemoveCommand
   ////////////////////////////////////////////////////////////////

   private class RemoveCommand extends Command
   {
      public RemoveCommand( BWidget owner )
      {
         super( owner, "Remove" );
      }

      public BImage getIcon()
      {
         return BImage.make( BIcon.std( "delete.png" ) );
      }

      /**
       * Removes the entry element at the selected row from "entries" without a confirmation
       * dialog, then refreshes the table and buttons. Unlike Add and Edit, it does not resize the
       * columns.
       */
      public CommandArtifact doInvoke() throws Exception
      {
         // remove entry
         root.elem( "entries" ).removeContent( root.elem( "entries" ).elems( "entry" )[ table.getSelection().getRow() ] );

         // update table
         table.getModel().updateTable();
         ( (Selection)table.getSelection() ).updateButtons();

         // modified
         parent.setModified();

         // no artifact to return
         return null;
      }
   }

   ////////////////////////////////////////////////////////////////
   // Selection
   ////////////////////////////////////////////////////////////////

   private class Selection extends TableSelection
   {
      /**
       * Edit and Remove both act on a selected row, so they are enabled exactly when the selection
       * is non-empty. Each selection-changing override below delegates to the superclass first and
       * then calls this method.
       */
      private void updateButtons()
      {
         final boolean isEmpty = isEmpty();
         editButton.setEnabled( !isEmpty );
         removeButton.setEnabled( !isEmpty );
      }

      public void deselect( int row )
      {
         super.deselect( row );
         updateButtons();
      }

      public void deselectAll()
      {
         super.deselectAll();
         updateButtons();
      }

      public void select( int row, boolean clear )
      {
         super.select( row, clear );
         updateButtons();
      }

      public void select( int anchor, int lead, boolean clear )
      {
         super.select( anchor, lead, clear );
         updateButtons();
      }

      public void select( int anchor, int lead )
      {
         super.select( anchor, lead );
         updateButtons();
      }

      public void select( int row )
      {
         super.select( row );
         updateButtons();
      }

      public void select( int[] rows )
      {
         super.select( rows );
         updateButtons();
      }

      public void selectAll()
      {
         super.selectAll();
         updateButtons();
      }
   }

   ////////////////////////////////////////////////////////////////
   // Model
   ////////////////////////////////////////////////////////////////

   private class Model extends TableModel
   {
      /**
       * Rows are counted from the live XML on each call: 0 when there is no "entries" child,
       * otherwise the number of its child elements. This is why updateTable only has to re-query
       * the model.
       */
      public int getRowCount()
      {
         return root.elem( "entries" ) == null ? 0 : root.elem( "entries" ).elems().length;
      }

      public int getColumnCount()
      {
         return 2;
      }

      /**
       * Column 0 shows the ordinal attribute and column 1 the name attribute, matching getValueAt.
       */
      public String getColumnName( int col )
      {
         if( col == 0 )
            return "Ordinal";
         else if( col == 1 )
            return "Name";
         else
            return "???";
      }

      /**
       * The subject of a row is the XElem itself, taken from the same child position as the row
       * index.
       */
      public Object getSubject( int row )
      {
         return root.elem( "entries" ).elems()[ row ];
      }

      /**
       * Row n reads the nth child of "entries". For example, <entry name="high" ordinal="3"/> at
       * row 0 yields "3" in column 0 and "high" in column 1.
       */
      public Object getValueAt( int row, int col )
      {
         final XElem slot = root.elem( "entries" ).elems()[ row ];
         if( col == 0 )
            return slot.get( "ordinal" );
         else if( col == 1 )
            return slot.get( "name" );
         else
            return "???";
      }

      /**
       * Sorting is disabled, which keeps table row numbers equal to XML child positions. The
       * commands rely on this to find the entry for the selected row.
       */
      public boolean isColumnSortable( int col )
      {
         return false;
      }
   }

   ////////////////////////////////////////////////////////////////
   // Controller
   ////////////////////////////////////////////////////////////////

   private class Controller extends TableController
   {
      /**
       * Add is always offered; Edit and Remove appear only when the popup subject covers at least
       * one row. The menu reuses the same command objects as the buttons.
       */
      protected BMenu makePopup( TableSubject subject )
      {
         final BMenu menu = new BMenu();
         menu.add( "add", addButton.getCommand() );
         if( subject.getRows().length > 0 )
         {
            menu.add( "edit", editButton.getCommand() );
            menu.add( "remove", removeButton.getCommand() );
         }
         return menu;
      }
   }

   ////////////////////////////////////////////////////////////////
   // Fields
   ////////////////////////////////////////////////////////////////

   private BAbstractButton addButton;
   private BAbstractButton editButton;
   private BAbstractButton removeButton;
   private BTable table;
   private BWidget content;
   /**
    * The XML element being edited. It is null until the first loadValue, and Model and the
    * commands read it directly.
    */
   private XElem root;
   /**
    * Plugin marked modified after every add, edit or remove, and owner of the three commands.
    */
   private BWbPlugin parent;
}
