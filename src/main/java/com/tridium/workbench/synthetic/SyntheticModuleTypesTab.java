/*
 * Builds a workbench editor for the type elements under a synthetic module's XML "types" element,
 * with a one-column table of types on the left and a tabbed editor (Details, Slots, Enum, Agents
 * On) on the right. The table model, the selection and both commands all read and change the
 * shared root XElem in place, so loadValue must supply a root that has a "types" element before
 * any row is read. Selecting a row pushes that type element into the four sub-tabs and shows
 * either the Slots or the Enum tab. Add and Remove edit the XML, refresh the table and mark the
 * owning plugin modified.
 */
package com.tridium.workbench.synthetic;

import com.tridium.ui.BOptionDialog;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BLayout;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.workbench.BWbPlugin;
import javax.baja.xml.XElem;

public class SyntheticModuleTypesTab
{
   /**
    * Forwards to the owning plugin so that edits made in the sub-tabs mark the whole module as
    * changed.
    */
   public void setModified()
   {
      parent.setModified();
   }

   /**
    * Builds the layout only; the tabbed pane is created here but is shown only once loadValue
    * finds a type or a row is added or selected.
    */
   public SyntheticModuleTypesTab(BWbPlugin parent)
   {
      this.parent = parent;
      BBorderPane borderPane = new BBorderPane();
      borderPane.setPadding(BInsets.make(10, 10, 10, 10));

      splitPane = new BSplitPane(BOrientation.horizontal, 30);
      borderPane.setContent(splitPane);

      BEdgePane edgePane = new BEdgePane();
      splitPane.setWidget1(edgePane);

      table = new BTable(new Model());
      table.setLayout(BLayout.FILL);
      table.setController(new Controller());
      table.setSelection(new Selection());

      edgePane.setCenter(table);
      BBorderPane buttonBorder = new BBorderPane();
      buttonBorder.setPadding(BInsets.make(10, 0, 0, 0));
      edgePane.setBottom(buttonBorder);

      BGridPane buttonGrid = new BGridPane(2);
      buttonGrid.setColumnGap(10);
      // The button fields are kept so that the table's popup menu can reuse the same Add and
      // Remove commands.
      buttonGrid.add(null, addButton = BButton.make(new AddCommand(parent)));
      buttonGrid.add(null, removeButton = BButton.make(new RemoveCommand(parent)));
      buttonBorder.setContent(buttonGrid);

      tabbedPane = new BTabbedPane();
      splitPane.setWidget2(new BNullWidget());

      tabbedPane.addPane(new BLabelPane(new BLabel("Details"),
         (detailsFE = new SyntheticModuleTypesDetailsTab(parent)).getContent()));
      // The Slots and Enum label panes are kept in fields because only one of the two is visible
      // at a time, chosen from the selected type's supertype.
      tabbedPane.addPane(slotLabelPane = new BLabelPane(new BLabel("Slots"),
         (slotsFE = new SyntheticModuleTypesSlotsTab(parent)).getContent()));
      tabbedPane.addPane(enumLabelPane = new BLabelPane(new BLabel("Enum"),
         (enumFE = new SyntheticModuleTypesEnumTab(parent)).getContent()));
      tabbedPane.addPane(new BLabelPane(new BLabel("Agents On"),
         (agentsOnFE = new SyntheticModuleTypesAgentsTab(parent)).getContent()));

      content = borderPane;
   }

   private class RemoveCommand extends Command
   {
      public RemoveCommand(BWidget parent)
      {
         super(parent, "Remove");
      }

      public BImage getIcon()
      {
         return BImage.make(BIcon.std("delete.png"));
      }

      public boolean isEnabled()
      {
         // Enabled whenever any row exists, even with no selection; doInvoke returns early in that
         // case.
         return table.getModel().getRowCount() > 0;
      }

      public CommandArtifact doInvoke() throws Exception
      {
         int selected = table.getSelection().getRow();
         if (selected == -1 || table.getModel().getRowCount() == 0)
            return null;
         String prompt = "Remove type " + root.elem("types").elems()[selected].get("name") + "?";
         // Only a result of 1 removes the type; any other answer leaves the XML unchanged.
         int result = BOptionDialog.confirm(getShell(), getLabel(), prompt, 3);
         if (result == 1)
         {
            root.elem("types").removeContent(selected);
            table.getModel().updateTable();
            ((BWbPlugin)getOwner()).setModified();
         }

         // The selection is refreshed even after a cancelled prompt. After removing row 2 of 3,
         // two rows remain and 2 is not below 2, so row 1 is selected; removing the only row
         // clears the right side instead.
         if (selected != -1)
         {
            if (selected < table.getModel().getRowCount())
            {
               table.getSelection().select(selected);
            }
            else if (table.getModel().getRowCount() > 0)
            {
               table.getSelection().select(table.getModel().getRowCount() - 1);
            }
            else
            {
               splitPane.setWidget2(new BNullWidget());
            }
         }
         splitPane.relayout();

         return null;
      }
   }

   private class AddCommand extends Command
   {
      public AddCommand(BWidget parent)
      {
         super(parent, "Add");
      }

      public BImage getIcon()
      {
         return BImage.make(BIcon.std("add.png"));
      }

      public CommandArtifact doInvoke() throws Exception
      {
         String typeName = BOptionDialog.prompt(getShell(), getLabel(), "", 3);
         if (typeName != null && typeName.length() > 0)
         {
            XElem typeElem = root.elem("types");
            if (typeElem != null)
            {
               // Names are compared ignoring case, so "pump" is rejected when "Pump" exists, and
               // the thrown BajaException stops the add before the XML is touched.
               XElem[] types = typeElem.elems("type");
               for (int i = 0; i < types.length; i++)
               {
                  if (typeName.equalsIgnoreCase(types[i].get("name")))
                  {
                     throw new BajaException("Duplicate type name.");

                  }
               }
            }

            // For the name "Pump" in module "demo", the generated class attribute is
            // "synth.demo.BPump".
            typeName = TextUtil.capitalize(typeName);
            XElem newType = new XElem("type");
            newType.addAttr("name", typeName);
            newType.addAttr("class", "synth." + moduleName + ".B" + typeName);
            // Each new type starts as a BComponent subclass with an empty slots element, so the
            // Slots tab has an element to edit.
            newType.addAttr("extends", "javax.baja.sys.BComponent");

            newType.addContent(new XElem("slots"));

            root.elem("types").addContent(newType);
            table.getModel().updateTable();

            ((BWbPlugin)getOwner()).setModified();

            splitPane.setWidget2(tabbedPane);

            // The new element was appended, so the last row is the new type, and selecting it
            // loads it into the sub-tabs.
            table.getSelection().select(table.getModel().getRowCount() - 1);
         }
         return null;
      }
   }

   /**
    * Load the tab from the module XML.
    *
    * @param  root  The root XML element for the synthetic module.
    * @param  cx    The Context
   */
   public void loadValue(XElem root, String moduleName, Context cx)
   {
      // Every later table and selection call reads this root, and the code dereferences its
      // "types" element without a null check.
      this.root = root;
      this.moduleName = moduleName;
      XElem[] typesXml = root.elem("types").elems("type");
      // The first type is selected so that the sub-tabs open with content rather than blank.
      if (typesXml.length > 0)
      {
         splitPane.setWidget2(tabbedPane);
         table.getSelection().select(0);
      }
      else
      {
         splitPane.setWidget2(new BNullWidget());
      }
   }

   /**
    * Save the details tab values.
    */
   public void saveValue(Context cx)
   {
      // Only the Details tab is saved here; the other sub-tabs are not saved by this method.
      detailsFE.saveValue(cx);
      if (table.getModel().getRowCount() > 0)
      {
         XElem typesElem = root.elem("types");
         // Creates the "types" element if it is absent so that later lookups of it find an
         // element.
         if (typesElem == null)
            root.addContent(typesElem = new XElem("types"));
         if (table.getSelection().getRow() != -1 && 
             table.getSelection().getRow() < typesElem.elems("type").length)
         {
            XElem elem = typesElem.elems("type")[table.getSelection().getRow()];
         }
      }
   }

   /**
    * @return content
    */
   public BWidget getContent()
   {
      return content;
   }

///////////////////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////////////////

   private class Selection extends TableSelection
   {
      /**
       * Every select overload collapses to a single row (the lead or first row) and loads that
       * row's type element into the sub-tabs.
       */
      public void select(int row)
      {
         select(row, true);
      }

      public void select(int row, boolean clear)
      {
         super.select(row, true);
         // Row numbers map directly to the order of type elements because the model is unsortable.
         select(root.elem("types").elems("type")[row]);
      }

      public void select(int anchor, int lead, boolean clear)
      {
         super.select(lead, lead, true);
         select(root.elem("types").elems("type")[lead]);
      }

      public void select(int[] rows)
      {
         super.select(rows[0], true);
         select(root.elem("types").elems("type")[rows[0]]);
      }

      /**
       * Deselection is ignored, so a clicked row stays selected and the sub-tabs keep showing it.
       */
      public void deselect(int row)
      {
      }

      public void deselectAll()
      {
      }

      public void select(XElem elem)
      {
         tabbedPane.setEnabled(!isEmpty());
         detailsFE.loadValue(elem, root, null);
         slotsFE.loadValue(elem, root, null);
         agentsOnFE.loadValue(elem, root, null);
         enumFE.loadValue(elem, null);

         splitPane.setWidget2(tabbedPane);
         content.relayout();

         try
         {
            // The supertype is resolved by loading the class named in "extends"; a class that
            // cannot be loaded falls back to the Slots tab. In each branch the other pane is made
            // visible and selected before this pane is hidden, so the tabbed pane is never left
            // with a hidden tab selected.
            if (Sys.getType(Class.forName(elem.get("extends"))).is(BFrozenEnum.TYPE))
            {
               enumLabelPane.setVisible(true);
               if (tabbedPane.getSelectedLabelPane() == slotLabelPane)
               {
                  tabbedPane.selectLabelPane(enumLabelPane);
               }
               slotLabelPane.setVisible(false);
            }
            else
            {
               slotLabelPane.setVisible(true);
               if (tabbedPane.getSelectedLabelPane() == enumLabelPane)
               {
                  tabbedPane.selectLabelPane(slotLabelPane);
               }
               enumLabelPane.setVisible(false);
            }
         }
         catch (ClassNotFoundException e)
         {
            slotLabelPane.setVisible(true);
            if (tabbedPane.getSelectedLabelPane() == enumLabelPane)
            {
               tabbedPane.selectLabelPane(slotLabelPane);
            }
            enumLabelPane.setVisible(false);
         }
      }
   }

   private class Controller extends TableController
   {
      /**
       * Add is always offered; Remove is offered only when the click landed on at least one row.
       */
      protected BMenu makePopup(TableSubject subject)
      {
         BMenu menu = new BMenu();
         menu.add("add", addButton.getCommand());
         if (subject.getRows().length > 0)
            menu.add("remove", removeButton.getCommand());
         return menu;
      }
      public int getTextSearchColumn() { return 0; }
   }

   /**
    * The model caches nothing, so after each XML change a call to updateTable is enough to refresh
    * the rows.
    */
   private class Model extends TableModel
   {
      public int getRowCount()
      {
         return root.elem("types").elems("type").length;
      }

      public int getColumnCount()
      {
         return 1;
      }

      public String getColumnName(int col)
      {
         if (col == 0)
            return "Type";
         return "???";
      }

      public Object getSubject(int row)
      {
         return root.elem("types").elems("type")[row];
      }

      public Object getValueAt(int row, int col)
      {
         XElem dep = root.elem("types").elems("type")[row];
         switch (col)
         {
            case 0 :
               return dep.get("name");
         }
         return "???";
      }

      public BImage getRowIcon(int row)
      {
         XElem typeElem = root.elem("types").elems("type")[row];
         // Types marked abstract="true" get a diamond icon; all other types get a square.
         if (typeElem.getb("abstract", false))
            return BImage.make(BIcon.std("shapes/diamondGray.png"));
         return BImage.make(BIcon.std("shapes/squareGray.png"));
      }

      /**
       * Sorting is disabled because Selection and RemoveCommand use table row numbers as indexes
       * into the XML child order.
       */
      public boolean isColumnSortable(int col)
      {
         return false;
      }
   }

   /**
    * Chooses between the Slots and Enum tabs from the value currently in the Details tab's
    * supertype editor rather than from the stored XML. A supertype change therefore switches tabs
    * before the value is saved. With no selected row nothing changes, and any exception falls back
    * to showing Slots.
    */
   public void updateTabs()
   {
      int selected = table.getSelection().getRow();
      if (selected == -1)
      {
         return;
      }

      try
      {
         if (detailsFE.superTypeFE.saveValue().equals(BFrozenEnum.TYPE.getTypeSpec()))
         {
            enumLabelPane.setVisible(true);
            if (tabbedPane.getSelectedLabelPane() == slotLabelPane)
            {
               tabbedPane.selectLabelPane(enumLabelPane);
            }
            slotLabelPane.setVisible(false);
         }
         else
         {
            slotLabelPane.setVisible(true);
            if (tabbedPane.getSelectedLabelPane() == enumLabelPane)
            {
               tabbedPane.selectLabelPane(slotLabelPane);
            }
            enumLabelPane.setVisible(false);
         }
      }
      catch(Exception e)
      {
         slotLabelPane.setVisible(true);
         if (tabbedPane.getSelectedLabelPane() == enumLabelPane)
         {
            tabbedPane.selectLabelPane(slotLabelPane);
         }
         enumLabelPane.setVisible(false);
      }
   }


   ////////////////////////////////////////////////////////////////
   // Attributes
   ////////////////////////////////////////////////////////////////
   SyntheticModuleTypesAgentsTab agentsOnFE;
   /**
    * The sub-tab editors have package access; updateTabs reads the supertype editor inside the
    * details tab.
    */
   SyntheticModuleTypesDetailsTab detailsFE;
   SyntheticModuleTypesSlotsTab slotsFE;
   SyntheticModuleTypesEnumTab enumFE;
   BSplitPane splitPane;
   BLabelPane slotLabelPane;
   BLabelPane enumLabelPane;
   BTabbedPane tabbedPane;
   BAbstractButton removeButton;
   BAbstractButton addButton;

   private String moduleName;
   private BWbPlugin parent;
   private BTable table;
   private BWidget content;
   /**
    * The shared module XML that the model, the selection and both commands read and change in
    * place.
    */
   private XElem root;
}
