/*
 * Lists and edits the agent entries of a synthetic type's XML element in a two-column table with
 * Add, Edit and Remove commands. loadValue binds the type element and the module element it
 * belongs to. The Model reads agent rows straight from the type element on every call, so each
 * command edits the XML and then asks the model to update the table. Commands pick their target by
 * the selected row index, which matches the order of the agent child elements because no column
 * can be sorted. The Selection enables Edit and Remove only while a row is selected, and every
 * change calls the plugin's setModified.
 */
package com.tridium.workbench.synthetic;

import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.fieldeditors.BPermissionsEditor;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BLayout;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbPlugin;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

public class SyntheticModuleTypesAgentsTab
{
  /**
   * Builds a padded pane with the table filling the center and a three-column button row below it.
   * The buttons are kept in fields so the Controller's popup menu and the Selection can reach
   * their commands.
   */
  public SyntheticModuleTypesAgentsTab(BWbPlugin parent)
  {
    this.parent = parent;

    BBorderPane borderPane = new BBorderPane();
    borderPane.setPadding(BInsets.make(10, 10, 10, 10));

    BEdgePane edgePane = new BEdgePane();
    borderPane.setContent(edgePane);
    
    // The custom Controller and Selection are installed here; Selection overrides select and
    // deselect so the button state follows the selection.
    table = new BTable(new Model());
    table.setLayout(BLayout.FILL);
    table.setController(new Controller());
    table.setSelection(new Selection());
    
    edgePane.setCenter(table);

    BBorderPane buttonBorder = new BBorderPane();
    buttonBorder.setPadding(BInsets.make(10, 0, 0, 0));
    edgePane.setBottom(buttonBorder);

    BGridPane buttonGrid = new BGridPane(3);
    buttonGrid.setColumnGap(20);
    buttonGrid.add(null, addButton = BButton.make(new AddCommand(parent)));
    buttonGrid.add(null, editButton = BButton.make(new EditCommand(parent)));
    buttonGrid.add(null, removeButton = BButton.make(new RemoveCommand(parent)));
    buttonBorder.setContent(buttonGrid);

    content = borderPane;
  }

  /**
   * If a type was loaded before, saveValue runs first so that switching types goes through it.
   * Deselecting all after the refresh also disables Edit and Remove through the Selection
   * override.
   */
  public void loadValue(XElem typeXml, XElem rootXml, Context cx)
  {
    if (root != null) {
      saveValue(cx);
    }

    this.root = typeXml;
    this.rootXml = rootXml;
    
    table.getModel().updateTable();
    table.getSelection().deselectAll();
    table.sizeColumnsToFit();
  }
  
  public void saveValue(Context cx)
  {
  }

  private class AddCommand extends Command
  {
    public AddCommand(BWidget owner)
    {
      super(owner, "Add");
    }
    
    public BImage getIcon()
    {
      return BImage.make(BIcon.std("add.png"));
    }
    
    /**
     * Shows a dialog with a type-spec editor, starting at BComponent's spec, and a permissions
     * editor. On confirmation it appends an agent element to the type element, holding an on child
     * whose type attribute is the chosen spec.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BGridPane gridPane = new BGridPane(1);
      gridPane.setHalign(BHalign.left);

      BSyntheticTypeSpecFE typeSpecFE = new BSyntheticTypeSpecFE();
      typeSpecFE.setModuleXml(rootXml);
      typeSpecFE.loadValue(BComponent.TYPE.getTypeSpec());
      
      root.dump();
      rootXml.dump();
      
      // The filter hides the type being edited within its own module, so a type cannot be made an
      // agent on itself. Types whose module name differs from the module element's name always
      // pass, and both names compare ignoring case.
      typeSpecFE.setFilter(
        new BSyntheticTypeSpecFE.Filter()
        {
          public boolean accept(String module, String type)
          {
            if (!rootXml.get("name").equalsIgnoreCase(module))
              return true;
            
            return !root.get("name").equalsIgnoreCase(type);
          }
        });
      
      gridPane.add(null, new BBorderPane(typeSpecFE, new BLabel("Agent On")));
      
      BPermissionsEditor permissionsFE = new BPermissionsEditor();
      gridPane.add(null, new BBorderPane(permissionsFE, new BLabel("Permissions")));

      String title = getLabel();
      int buttons = 3;
      // A dialog result of 2 returns before any XML is built, leaving the type element unchanged.
      if (BDialog.open(getOwner(), title, gridPane, buttons, null) == 2)
        return null;

      XElem agentElem = new XElem("agent");
      XElem agentOnElem = new XElem("on");
      agentElem.addContent(agentOnElem);
      agentOnElem.addAttr("type", typeSpecFE.saveValue().toString());

      BPermissions permissions = (BPermissions)permissionsFE.saveValue();
      // requiredPermissions is written only when the editor returns a value; otherwise the
      // Permission column shows an empty string.
      if (permissions != null) {
        agentElem.addAttr("requiredPermissions", permissionsFE.saveValue().toString());
      }
      
      root.addContent(agentElem);
      
      // An agent needs the type to declare the BIAgent interface. The interfaces container is
      // created if absent, and the entry is added only if no existing entry names that class, so
      // repeated adds keep a single entry.
      XElem interfaceContainer = root.elem("interfaces");
      if (interfaceContainer == null)
        root.addContent(interfaceContainer = new XElem("interfaces"));
      
      XElem[] interfaces = interfaceContainer.elems("interface");
      boolean isBIAgent = false;
      for (int i = 0; i < interfaces.length; i++) {
        if (interfaces[i].get("class").equals("javax.baja.agent.BIAgent")) {
          isBIAgent = true;
        }
      }
      
      if (!isBIAgent) {
        XElem agentInterface = new XElem("interface");
        agentInterface.setAttr("class", "javax.baja.agent.BIAgent");
        interfaceContainer.addContent(agentInterface);
      }
      
      // The table is refreshed from the XML and the buttons re-evaluated, since the selection
      // itself did not change.
      table.getModel().updateTable();
      table.sizeColumnsToFit();
      ((Selection)table.getSelection()).updateButtons();

      parent.setModified();

      return null;
    }
  }
  
  private class EditCommand extends Command
  {
    public EditCommand(BWidget owner)
    {
      super(owner, "Edit");
    }
    
    public BImage getIcon()
    {
      return BImage.make(BIcon.std("edit.png"));
    }
    
    /**
     * Edits the agent at the selected row in place. The row index goes straight into the agent
     * elements, which works because the model's rows follow their document order.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      XElem agentElem = root.elems("agent")[table.getSelection().getRow()];
      
      BGridPane gridPane = new BGridPane(1);
      gridPane.setHalign(BHalign.left);

      BSyntheticTypeSpecFE typeSpecFE = new BSyntheticTypeSpecFE();
      typeSpecFE.setModuleXml(rootXml);
      typeSpecFE.loadValue(BTypeSpec.make(agentElem.elem("on").get("type")));
      
      gridPane.add(null, new BBorderPane(typeSpecFE, new BLabel("Agent On")));
      
      BPermissionsEditor permissionsFE = new BPermissionsEditor();
      BPermissions permissions;
      // If reading requiredPermissions raises XException, the editor starts from
      // BPermissions.DEFAULT instead.
      try {
        permissions = BPermissions.make(agentElem.get("requiredPermissions"));
      }
      catch (XException xe) {
        permissions = BPermissions.DEFAULT;
      }
      permissionsFE.loadValue(permissions);

      gridPane.add(null, new BBorderPane(permissionsFE, new BLabel("Permissions")));

      String title = getLabel();
      int buttons = 3;
      if (BDialog.open(getOwner(), title, gridPane, buttons, null) == 2)
        return null;

      // Only the type attribute of the existing on element and the permissions attribute change;
      // the interfaces entry that Add created is left as it is.
      agentElem.elem("on").setAttr("type", typeSpecFE.saveValue().toString());

      permissions = (BPermissions)permissionsFE.saveValue();
      // As in Add, a null editor value leaves any earlier requiredPermissions attribute unchanged.
      if (permissions != null) {
        agentElem.setAttr("requiredPermissions", permissionsFE.saveValue().toString());
      }

      table.getModel().updateTable();
      table.sizeColumnsToFit();

      parent.setModified();

      return null;
    }
  }
  
  private class RemoveCommand extends Command
  {
    public RemoveCommand(BWidget owner)
    {
      super(owner, "Remove");
    }
    
    public BImage getIcon()
    {
      return BImage.make(BIcon.std("delete.png"));
    }
    
    /**
     * Asks for confirmation, naming the agent's type, and goes on only when the confirm dialog
     * returns 1.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      String prompt =
        "Remove as agent on type "+
        root.elems("agent")[table.getSelection().getRow()].elem("on").get("type") + "?";

      int result = BOptionDialog.confirm(getShell(), getLabel(), prompt, 3);
      if (result != 1)
        return null;

      // The element is looked up again by the selected row rather than reused from the prompt.
      root.removeContent(root.elems("agent")[table.getSelection().getRow()]);

      // remove agent interface junk.
      
      if (table.getModel().getRowCount() == 0) {
        // The model counts the live XML, so a count of zero already reflects this removal. Once
        // the last agent is gone, each BIAgent interface entry is removed, and so is the
        // interfaces container if that leaves it empty, undoing what Add created. While agents
        // remain, the interface stays.
        XElem interfaceContainer = root.elem("interfaces");
        if (interfaceContainer != null) {
          XElem[] interfaces = interfaceContainer.elems("interface");
          for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].get("class").equals("javax.baja.agent.BIAgent")) {
              interfaceContainer.removeContent(interfaces[i]);
            }
          }
          
          if (interfaceContainer.contentSize() == 0) {
            root.removeContent(interfaceContainer);
          }
        }
      }
      
      table.getModel().updateTable();
      ((Selection)table.getSelection()).updateButtons();

      parent.setModified();

      return null;
    }
  }

  public BWidget getContent()
  {
    return content;
  }

  private BWidget content;
  private BTable table;
  /**
   * The type element being edited. It is null until the first loadValue, which is how loadValue
   * decides whether to save first.
   */
  private XElem root;
  /**
   * The module element containing the type. Its name attribute drives the Add filter, and the
   * element itself is passed to each type-spec editor.
   */
  private XElem rootXml;
  private BWbPlugin parent;
  private BAbstractButton removeButton;
  private BAbstractButton addButton;
  private BAbstractButton editButton;
  
  private class Controller extends TableController
  {
    /**
     * Column 0, the Type column, is used for text search.
     */
    public int getTextSearchColumn()
    {
      return 0;
    }
    
    /**
     * Selects only the clicked row and then runs the Edit command directly, so the dialog targets
     * that row. Any exception is shown in an error dialog titled Edit.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      getTable().getSelection().select(row, true);
      try {
        editButton.getCommand().doInvoke();
      }
      catch(Exception e) {
        BDialog.error(getTable(), "Edit", e.toString());
      }
    }
    
    /**
     * The popup always offers Add, and offers Edit and Remove only when the subject has rows.
     */
    protected BMenu makePopup(TableSubject subject) {
      BMenu menu = new BMenu();
      
      menu.add("add", addButton.getCommand());
      
      if (subject.getRows().length > 0) 
      {
        menu.add("edit", editButton.getCommand());
        menu.add("remove", removeButton.getCommand());
      }
      
      return menu;
    }
  }
  
  // Selection
  ///////////////////////////////////////////////////////////////////////////

  private class Selection extends TableSelection
  {
    /**
     * Edit and Remove are enabled exactly when some row is selected.
     */
    private void updateButtons()
    {
      boolean isEmpty = isEmpty();
      editButton.setEnabled(!isEmpty);
      removeButton.setEnabled(!isEmpty);
    }

    //////////////////////////////////////////////////////////////////////////
    // Additions to be sure all New selections are updating
    //////////////////////////////////////////////////////////////////////////

    public void deselect(int row)
    {
      // Each override calls the base method first, so updateButtons sees the new selection.
      super.deselect(row);
      updateButtons();
    }

    public void deselectAll()
    {
      super.deselectAll();
      updateButtons();
    }

    public void select(int row, boolean clear)
    {
      super.select(row, clear);
      updateButtons();
    }

    public void select(int anchor, int lead, boolean clear)
    {
      super.select(anchor, lead, clear);
      updateButtons();
    }

    public void select(int anchor, int lead)
    {
      super.select(anchor, lead);
      updateButtons();
    }

    public void select(int row)
    {
      super.select(row);
      updateButtons();
    }

    public void select(int[] rows)
    {
      super.select(rows);
      updateButtons();
    }

    public void selectAll()
    {
      super.selectAll();
      updateButtons();
    }
  }

  /**
   * Reads everything from the type element on each call and caches nothing, so updateTable only
   * needs calling after the XML changes.
   */
  private class Model extends TableModel
  {
    public int getRowCount()
    {
      // elem returns null when there is no agent child, which gives zero rows.
      if (root.elem("agent") != null) {
        return  root.elems("agent").length;
      }
      else {
        return 0;
      }
    }

    public int getColumnCount()
    {
      return 2;
    }

    public String getColumnName(int col)
    {
      if (col == 0) return "Type";
      else if (col == 1) return "Permission";
      else return "???";
    }
    
    public Object getSubject(int row)
    {
      return root.elems("agent")[row];
    }

    public Object getValueAt(int row, int col)
    {
      XElem agent = root.elems("agent")[row];
      XElem agentOn = agent.elem("on");
      
      // Column 1 falls back to an empty string when the agent has no requiredPermissions
      // attribute.
      if (col == 0) return agentOn.get("type");
      else if (col == 1) return agent.get("requiredPermissions", "");
      else return "???";
    }
    
    public boolean isColumnSortable(int col)
    {
      // Sorting stays off because the commands map the selected row straight to the index of an
      // agent element.
      return false;
    }
  }
}
