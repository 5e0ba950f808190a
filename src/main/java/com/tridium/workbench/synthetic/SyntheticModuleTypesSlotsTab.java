/*
 * Provides a Workbench tab that lists and edits the slot elements stored under a "slots" child of
 * an XML tree, shown in a seven-column table. loadValue hands in the XML root, and the table model
 * reads every cell straight from that tree. The Add, Edit and Remove commands change the tree in
 * place, call setModified so the parent plugin records the change, and then refresh the table.
 * Each slot element carries name, type, flags, facets and value attributes; the value is stored as
 * a BIEncodable string when the value supports it and as a value document otherwise, and reading
 * chooses the decoder by the slot's resolved type.
 */
package com.tridium.workbench.synthetic;

import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.fieldeditors.BTypeSpecFE;
import com.tridium.workbench.util.BFlagConfig;

import java.io.IOException;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.io.BIEncodable;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.xml.XElem;

public class SyntheticModuleTypesSlotsTab
{
  /**
   * Builds the widget tree once: a padded border pane around an edge pane whose center is the
   * table and whose bottom holds the command buttons. getContent returns that outer pane. The
   * buttons are kept in fields because the selection and the commands enable or disable them
   * later.
   */
  public SyntheticModuleTypesSlotsTab(BWbPlugin parent)
  {
    this.parent = parent;

    BBorderPane borderPane = new BBorderPane();
    borderPane.setPadding(BInsets.make(10, 10, 10, 10));

    BEdgePane edgePane = new BEdgePane();
    borderPane.setContent(edgePane);

    // The model, controller and selection are inner classes that read root and the button fields
    // at use time; root stays null until loadValue runs.
    table = new BTable(new Model());
    table.setController(new Controller());
    table.setSelection(new Selection());
    edgePane.setCenter(table);

    BBorderPane buttonBorder = new BBorderPane();
    buttonBorder.setPadding(BInsets.make(10, 0, 0, 0));
    edgePane.setBottom(buttonBorder);

    BGridPane buttonGrid = new BGridPane(3);
    buttonGrid.setColumnGap(20);
    // Each button is assigned inside its add call so the Remove command below and the Selection
    // class can reach editButton and removeButton.
    buttonGrid.add(null, addButton = BButton.make(new AddCommand(parent)));
    buttonGrid.add(null, editButton = BButton.make(new EditCommand(parent)));
    buttonGrid.add(null, removeButton = BButton.make(new Command(parent, "Remove")
    {
      public BImage getIcon() { return BImage.make(BIcon.std("delete.png")); }
      public CommandArtifact doInvoke() throws Exception
      {
        // Only the first selected row is acted on, and an empty selection ends the command without
        // a prompt.
        int[] selected = table.getSelection().getRows();
        if (selected.length==0) return null;

        // The prompt names the slot by its stored, escaped name attribute.
        String prompt = "Remove slot '"+root.elem("slots").elems()[selected[0]].get("name")+"'?";
        int result = BOptionDialog.confirm(getShell(), getLabel(), prompt, 3);
        // Only a confirmation result of 1 removes the element; any other answer leaves the tree
        // untouched, but the button state below is still refreshed.
        if (result == 1)
        {
          root.elem("slots").removeContent(selected[0]);
          setModified();
          table.getModel().updateTable(false);
        }
        // The buttons follow the row count here rather than the selection, so removing the last
        // slot disables both.
        editButton.setEnabled(table.getModel().getRowCount() > 0);
        removeButton.setEnabled(table.getModel().getRowCount() > 0);
        return null;
      }
    }));
    buttonBorder.setContent(buttonGrid);

    content = borderPane;
  }

  /**
   * Forwards to the parent plugin so the change is tracked there; every command calls this after
   * it changes the XML.
   */
  public void setModified()
  {
    parent.setModified();
  }

  public void loadValue(XElem root, XElem mybuilderxml, Context cx)
  {
    // saveValue runs for the previously loaded tree only; on the first load root is still null and
    // nothing is saved.
    if(this.root!=null) saveValue(cx);
    this.root = root;
    this.moduleXml = mybuilderxml;

    table.getModel().updateTable();
    // deselectAll is the Selection override, so it also disables Edit and Remove until a row is
    // chosen.
    table.getSelection().deselectAll();
    table.sizeColumnsToFit();
  }

  public void saveValue(Context cx)
  {
  }

  public BWidget getContent()
  {
    return content;
  }

  private BTable table;
  private BWidget content;

  /**
   * The element whose slots child holds the slot elements; every model method and command reads
   * through it.
   */
  private XElem root;
  private XElem moduleXml;

  private BWbPlugin parent;

  private BAbstractButton editButton;
  private BAbstractButton removeButton;
  private BAbstractButton addButton;

  /**
   * Reads every cell directly from the property elements under slots and caches nothing, so a
   * refresh shows the XML as it stands at that moment.
   */
  private class Model
    extends TableModel
  {
    /**
     * Column order must stay the same in getColumnName and getValueAt, and the controller's text
     * search relies on column 2 being Name.
     */
    public int   	getColumnCount() { return 7; }
    public String	getColumnName(int col)
    {
      if (col == 0) return "Slot";
      if (col == 1) return "#";
      if (col == 2) return "Name";
      if (col == 3) return "Flags";
      if (col == 4) return "Type";
      if (col == 5) return "Facets";
      if (col == 6) return "Default";
      return "???";
    }
    public boolean   	isColumnSortable(int col) { return false; }
    /**
     * The subject for a row is the XML element itself, at the same index getValueAt uses.
     */
    public Object    	getSubject(int row) { return root.elem("slots").elems("property")[row]; }

    public int	getRowCount()
    {
      // A tree without a slots element yields zero rows instead of failing.
      return root.elem("slots") == null ? 0 : root.elem("slots").elems("property").length;
    }

    public Object	getValueAt(int row, int col)
    {
      XElem slot = root.elem("slots").elems("property")[row];
      if (col == 0) 
      {
        if(slot.name().equals("property"))
          return "Property";
        if(slot.name().equals("action"))
          return "Action";
        if(slot.name().equals("topic"))
          return "Topic";
      }
      // Column 1 is the row index, e.g. the third slot shows 2.
      if (col == 1) return Integer.toString(row);
      if (col == 2) return slot.get("name");
      // A missing flags attribute counts as 0, and the integer is rendered through
      // Flags.encodeToString.
      if (col == 3) return Flags.encodeToString(slot.geti("flags", 0));
      if (col == 4) 
      {

        if(slot.name().equals("property"))
          return slot.get("type");
        if(slot.name().equals("action"))
        {
          // Actions show the return type followed by the argument type in parentheses, each
          // defaulting to void, e.g. "void (void)" when neither attribute is present.
          return slot.get("return", "void")+" ("+slot.get("type", "void")+")";
        }
        if(slot.name().equals("topic"))
          return slot.get("type");
      }
      if (col == 5)
      {
        try
        {
          // Facets are stored as their string encoding and decoded back for display; a decode
          // failure prints the stack trace and shows "?".
          return BFacets.DEFAULT.decodeFromString(slot.get("facets")).toString();
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          return "?";
        }
      }
      if (col == 6) 
      {
        if(slot.name().equals("property"))
        {
          // An empty value attribute is shown as "empty" instead of being decoded.
          if(slot.get("value").length() == 0) return "empty";
          // The decoder follows the slot's resolved type, mirroring how Add and Edit encode:
          // BIEncodable types decode through a fresh instance of the type, and all others go
          // through ValueDocDecoder. Any exception during decoding shows "?".
          Type type = BTypeSpec.make(slot.get("type")).getResolvedType();
          try
          {
            if(type.is(BIEncodable.TYPE))
              return ((BIEncodable)type.getInstance()).decodeFromString(slot.get("value")).toString(null);
            else
              return ValueDocDecoder.unmarshal(slot.get("value")).toString(null);
          }
          catch(Exception e)
          {
            return "?";
          }
        }
        else
          return "?";
      }

      return "???";
    }

    /**
     * The icon depends on the element name, with a question-mark icon for any other name.
     */
    public BImage	getRowIcon(int row)
    {
      XElem slot = root.elem("slots").elems("property")[row];
      if(slot.name().equals("property"))
        return BImage.make(BIcon.std("shapes/circleBlue.png"));
      if(slot.name().equals("action"))
        return BImage.make(BIcon.std("action.png"));
      if(slot.name().equals("topic"))
        return BImage.make(BIcon.std("topic.png"));
      else
        return BImage.make(BIcon.std("questionMark.png"));
    }
  }

  /**
   * Supplies the popup menu, double-click editing and the text-search column.
   */
  private class Controller
    extends TableController
  {
    protected BMenu makePopup(TableSubject subject)
    {
      BMenu menu = new BMenu();
      menu.add("add", addButton.getCommand());
      // Add is always offered; Edit and Remove are added only when the subject has rows.
      if (subject.getRows().length > 0)
      {
        menu.add("edit",    editButton.getCommand());
        menu.add("remove",  removeButton.getCommand());
      }

      return menu;
    }

    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      // Selecting first makes the clicked row the one EditCommand reads through
      // getSelection().getRow().
      getTable().getSelection().select(row, true);

      try
      {
        // Errors from the edit are reported here so a double-click never escapes the table handler.
        editButton.getCommand().doInvoke();
      }
      catch (Exception e)
      {
        BDialog.error(getTable(), "Edit", "Unable to edit slot.", e);
      }
    }

    public int getTextSearchColumn()
    {
      // Index 2 is the Name column in Model.
      return 2;
    }
  }

  // Restricts the table to a single selected row and keeps the buttons in step.
  private class Selection
    extends TableSelection
  {
    public void select(int row)
    {
      super.select(row);
      updateButtons();
    }

    public void select(int row, boolean prbl)
    {
      super.select(row, prbl);
      updateButtons();
    }

    /**
     * When several rows are requested, only the first one is selected.
     */
    public void select(int[] rows)
    {
      super.select(rows[0]);
      updateButtons();
    }

    /**
     * A range collapses to its first row, e.g. select(2, 5) selects just row 2.
     */
    public void select(int min, int val)
    {
      super.select(min, min);
      updateButtons();
    }

    /**
     * Same collapse as the two-argument form, keeping the extra flag.
     */
    public void select(int min, int max, boolean prbl)
    {
      super.select(min, min, prbl);
      updateButtons();
    }

    /**
     * Leaves the current selection as it is and only refreshes the buttons.
     */
    public void selectAll()
    {
      updateButtons();
    }

    public void deselect(int row)
    {
      super.deselect(row);
      updateButtons();
    }
    
    public void deselectAll()
    {
      super.deselectAll();
      updateButtons();
    }

    /**
     * Edit and Remove are enabled exactly when some row is selected; every selection change above
     * ends here.
     */
    private void updateButtons()
    {
      boolean isEmpty = isEmpty();
      editButton.setEnabled(!isEmpty);
      removeButton.setEnabled(!isEmpty);
    }
  }

  /**
   * Shows a dialog for a new slot's name, type, default value, flags and facets, and appends a
   * property element to the XML.
   */
  private class AddCommand
    extends Command
  {
    public AddCommand(BWidget owner)
    {
      super(owner, "Add");
    }

    /**
     * Kept between invocations so the dialog reopens with the previous name and type; the first
     * dialog starts empty with baja:Component.
     */
    String lastName = "";
    BTypeSpec lastType = BTypeSpec.make("baja:Component");

    public BImage getIcon()
    {
      return BImage.make(BIcon.std("add.png"));
    }

    public CommandArtifact doInvoke() throws Exception
    {
      BTextField nameEditor = new BTextField(lastName, 25);
      BGridPane nameInner = new BGridPane(1);
      nameInner.setHalign(BHalign.left);
      nameInner.add(null, nameEditor);
      BBorderPane namePane = new BBorderPane(nameInner, "Name");

      BTypeSpecFE typeEditor = new BTypeSpecFE();
      typeEditor.loadValue(lastType, BFacets.make("showInterface", BBoolean.FALSE, "targetType", BString.make("baja:Value")));
      BGridPane typeInner = new BGridPane();
      typeInner.setHalign(BHalign.left);
      typeInner.add(null, typeEditor);
      BBorderPane typePane = new BBorderPane(typeInner, "Type");

      BFlagConfig flagEditor = new BFlagConfig(null, null);
      BGridPane flagInner = new BGridPane();
      flagInner.setHalign(BHalign.left);
      flagInner.add(null, flagEditor);

      // The facets editor class is loaded by name from the wbutil module and driven by reflection:
      // built with a (BFacets, boolean) constructor here, and read back through its save method
      // after the dialog closes.
      Class cls = Sys.loadClass("wbutil", "com.tridium.workbench.fieldeditors.facets.BFacetsEditor");
      BWidget facetsEditor = (BWidget) cls.getConstructor(new Class[]{BFacets.class, Boolean.TYPE}).newInstance(new Object[]{BFacets.DEFAULT, Boolean.FALSE});
      BGridPane facetsInner = new BGridPane();
      facetsInner.setHalign(BHalign.left);
      facetsInner.setValign(BValign.top);
      facetsInner.add(null, facetsEditor);

      // The default value starts as an instance of the initially shown type, and linkTo makes the
      // default editor react to the type editor's pluginModified event through
      // BFrozenSlotDefaultValueFE.update.
      BObject defaultValue = ((BTypeSpec)typeEditor.saveValue()).getInstance();
      BWbFieldEditor fieldEditor = new BFrozenSlotDefaultValueFE();
      fieldEditor.loadValue(defaultValue);
      fieldEditor.linkTo(typeEditor, BTypeSpecFE.pluginModified , BFrozenSlotDefaultValueFE.update);
      BGridPane defaultInner = new BGridPane();
      defaultInner.setHalign(BHalign.left);
      defaultInner.setValign(BValign.top);
      defaultInner.add(null, fieldEditor);

      BTabbedPane tabbedPane = new BTabbedPane();
      tabbedPane.addPane("Default Value", defaultInner);
      tabbedPane.addPane("Flags", flagInner);
      tabbedPane.addPane("Facets", facetsInner);

      BGridPane pane = new BGridPane(1);
      pane.setColumnAlign(BHalign.fill);
      pane.add(null, namePane);
      pane.add(null, typePane);
      pane.add(null, tabbedPane);

      String title = getLabel(); 
      int buttons = 3; 
      // A dialog result of 2 ends the command with nothing stored.
      if (BDialog.open(getOwner(), title, pane, buttons, null) == 2) return null;

      // The raw text is remembered before validation, so even a rejected name is offered again
      // next time; only the SlotPath-escaped form is stored.
      lastName = nameEditor.getText();
      String name = SlotPath.escape(nameEditor.getText());

      BTypeSpec typeSpec = (BTypeSpec) typeEditor.saveValue();
      lastType = typeSpec;
      int flags = flagEditor.save();
      BFacets facets = (BFacets)cls.getMethod("save").invoke(facetsEditor);

      // The empty-name check comes after the editors are read, so lastType is already updated when
      // this error appears.
      if (name == null || name.length() == 0)
      {
        BDialog.error(getOwner(), "Invalid Slot", "Invalid slot name.", (Exception) null);
        return null;
      }

      String valueEnc;
      BValue value = (BValue) fieldEditor.saveValue();
      // Encoding mirrors Model.getValueAt: BIEncodable values become their string encoding, and
      // anything else becomes a value document.
      if(value instanceof BIEncodable)
        valueEnc = ((BIEncodable)value).encodeToString();
      else
        valueEnc = ValueDocEncoder.marshal(value);

      // The slots element is created on the first add, which is why getRowCount accepts its
      // absence.
      XElem slots = root.elem("slots");
      if (slots == null)
      {
        root.addContent(slots = new XElem("slots"));
      }
    
      XElem[] properties = slots.elems("property");
      // Names are compared case-insensitively in their escaped form, so adding "temp" beside an
      // existing "Temp" is refused.
      for (int i = 0; i < properties.length; ++i)
      {
        if (name.equalsIgnoreCase( (String) properties[i].get("name")) )
        {
          BDialog.error(parent, "Duplicate slot", "A slot already exists with that name.");
          return null;
        }
      }
      // All five attributes are written, so later reads of type, facets and value find a string.
      XElem slotElem = new XElem("property");
      slotElem.addAttr("name", name);
      slotElem.addAttr("type", typeSpec.encodeToString());
      slotElem.addAttr("flags", Integer.toString(flags));
      slotElem.addAttr("facets", facets.encodeToString());
      slotElem.addAttr("value", valueEnc);
      slots.addContent(slotElem);
      setModified();

      // After the append, the buttons are enabled from the row count, which is now at least one.
      table.getModel().updateTable(true);
      editButton.setEnabled(table.getModel().getRowCount() > 0);
      removeButton.setEnabled(table.getModel().getRowCount() > 0);

      return null;
    }
  }

  /**
   * Opens the same dialog as AddCommand, filled from the selected slot element, and writes the
   * results back into that element's attributes.
   */
  private class EditCommand
    extends Command
  {
    public EditCommand(BWidget owner)
    {
      super(owner, "Edit");
    }

    public BImage getIcon()
    {
      return BImage.make(BIcon.std("edit.png"));
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // The element is located by the selected row index, so a row must be selected before this
      // runs.
      XElem slotXml = root.elem("slots").elems()[table.getSelection().getRow()];

      // The stored name is unescaped for editing and escaped again when saved.
      BTextField nameEditor = new BTextField(SlotPath.unescape(slotXml.get("name")), 25);
      BGridPane nameInner = new BGridPane(1);
      nameInner.setHalign(BHalign.left);
      nameInner.add(null, nameEditor);
      BBorderPane namePane = new BBorderPane(nameInner, "Name");

      BTypeSpecFE typeEditor = new BTypeSpecFE();
      BTypeSpec typeSpec = BTypeSpec.make(slotXml.get("type"));
      typeEditor.loadValue(typeSpec, BFacets.make("showInterface", BBoolean.FALSE, "targetType", BString.make("baja:Value")));
      BGridPane typeInner = new BGridPane();
      typeInner.setHalign(BHalign.left);
      typeInner.add(null, typeEditor);
      BBorderPane typePane = new BBorderPane(typeInner, "Type");

      BFlagConfig flagEditor = new BFlagConfig(null, null);
      flagEditor.load(slotXml.geti("flags", 0));
      BGridPane flagInner = new BGridPane();
      flagInner.setHalign(BHalign.left);
      flagInner.add(null, flagEditor);

      Class cls = Sys.loadClass("wbutil", "com.tridium.workbench.fieldeditors.facets.BFacetsEditor");
      // A missing facets attribute is decoded from an empty string.
      BFacets facets = (BFacets)BFacets.DEFAULT.decodeFromString(slotXml.get("facets", ""));
      BWidget facetsEditor = (BWidget) cls.getConstructor(new Class[]{BFacets.class, Boolean.TYPE}).newInstance(new Object[]{facets, Boolean.FALSE});
      BGridPane facetsInner = new BGridPane();
      facetsInner.setHalign(BHalign.left);
      facetsInner.setValign(BValign.top);
      facetsInner.add(null, facetsEditor);

      BObject defaultValue = typeSpec.getResolvedType().getInstance();
      BWbFieldEditor fieldEditor = new BFrozenSlotDefaultValueFE();
      // The default editor starts from a fresh instance of the type when the stored value is
      // empty; otherwise it uses the stored value, decoded by the same
      // BIEncodable-or-value-document rule as the table.
      if(slotXml.get("value").length() == 0)
      {
        fieldEditor.loadValue(defaultValue);
      }
      else
      {
        if(typeSpec.getResolvedType().is(BIEncodable.TYPE)) 
          fieldEditor.loadValue(((BIEncodable)typeSpec.getResolvedType().getInstance()).decodeFromString(slotXml.get("value")));
        else
        {
          BObject value = ValueDocDecoder.unmarshal(slotXml.get("value"));
          fieldEditor.loadValue(value);
        }
      }
      fieldEditor.linkTo(typeEditor, BTypeSpecFE.pluginModified , BFrozenSlotDefaultValueFE.update);

      BGridPane defaultInner = new BGridPane();
      defaultInner.setHalign(BHalign.left);
      defaultInner.setValign(BValign.top);
      defaultInner.add(null, fieldEditor);

      BTabbedPane tabbedPane = new BTabbedPane();
      tabbedPane.addPane("Default Value", defaultInner);
      tabbedPane.addPane("Flags", flagInner);
      tabbedPane.addPane("Facets", facetsInner);

      BGridPane pane = new BGridPane(1);
      pane.setColumnAlign(BHalign.fill);
      pane.add(null, namePane);
      pane.add(null, typePane);
      pane.add(null, tabbedPane);

      String title = getLabel(); 
      int buttons = 3; 
      // A dialog result of 2 leaves the element unchanged.
      if (BDialog.open(getOwner(), title, pane, buttons, null) == 2) return null;

      String name = SlotPath.escape(nameEditor.getText());
      typeSpec = (BTypeSpec) typeEditor.saveValue();

      int flags = flagEditor.save();
      facets = (BFacets)cls.getMethod("save").invoke(facetsEditor);

      String valueEnc;
      BValue value = (BValue) fieldEditor.saveValue();
      if(value instanceof BIEncodable)
        valueEnc = ((BIEncodable)value).encodeToString();
      else
        valueEnc = ValueDocEncoder.marshal(value);

      // The attributes are overwritten on the same element object, so the slot keeps its position
      // in the slots list.
      slotXml.setAttr("name", name);
      slotXml.setAttr("type", typeSpec.encodeToString());
      slotXml.setAttr("flags", Integer.toString(flags));
      slotXml.setAttr("facets", facets.encodeToString());
      slotXml.setAttr("value", valueEnc);
      setModified();

      // The model rereads the tree on refresh, so the edited row shows the new values.
      table.getModel().updateTable(false);

      return null;
    }
  }
}
