/*
 * Builds a workbench tab that shows a synthetic module's dependency entries from an XML document
 * and lets the user change one entry's version. The constructor lays out a table and one edit
 * button. The table's inner model, controller and selection read the root element that loadValue
 * stores, and the selection enables the button only while rows are selected. updateDependencies
 * scans the "types" element for extended classes and property type specs, removes dependency
 * entries that are no longer needed and adds missing ones through addDependency. loadValue must
 * run before updateDependencies or the edit command, because both read root.
 */
package com.tridium.workbench.synthetic;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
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

public class SyntheticModuleDependenciesTab
{
  public SyntheticModuleDependenciesTab(BWbPlugin parent)
  {
    this.parent = parent;

    BBorderPane borderPane = new BBorderPane();
    borderPane.setPadding(BInsets.make(10.0D, 10.0D, 10.0D, 10.0D));

    BEdgePane edgePane = new BEdgePane();
    // Model, Controller and Selection are inner classes, so they read this instance's root and
    // editButton fields when called rather than copying them here.
    table = new BTable(new Model());
    table.setController(new Controller());
    table.setSelection(new Selection());
    edgePane.setCenter(table);


    BBorderPane buttonBorder = new BBorderPane();
    buttonBorder.setPadding(BInsets.make(10.0D, 0.0D, 0.0D, 0.0D));
    edgePane.setBottom(buttonBorder);

    BGridPane buttonGrid = new BGridPane(4);
    buttonGrid.setColumnGap(20.0D);


    // The field is assigned inline because Selection enables this button and Controller invokes
    // its command; the command's owner is the plugin, not this tab.
    buttonGrid.add(null, editButton = BButton.make(new EditCommand(parent)));

    buttonBorder.setContent(buttonGrid);

    borderPane.setContent(edgePane);
    content = borderPane;
  }

  public void loadValue(XElem root, Context cx)
  {
    this.root = root;

    // Only the reference is kept; updateDependencies and EditCommand change this same XElem in
    // place.
    table.sizeColumnsToFit();
  }

  /**
   * Nothing is written here, because other methods already apply edits directly to root.
   */
  public void saveValue(Context cx)
  {
  }

  public BWidget getContent() {
    return content;
  }

  public void updateDependencies()
  {
    int j;
    // Without a "types" element the method returns at once, and the dependency list and table stay
    // untouched.
    if (root.elem("types") == null) return;

    XElem[] types = root.elem("types").elems("type");
    ArrayList dependsOn = new ArrayList();
    TypeInfo[] regTypes = Sys.getRegistry().getTypes();

    // The baja module's rt part is always a candidate, so an existing entry with that name is
    // never removed here.
    dependsOn.add(Sys.getBajaModule().getModuleInfo(RuntimeProfile.rt));

    for (int i = 0; i < types.length; i++)
    {
      String extendsClass = types[i].get("extends");
      // Linear search over every registered type; only the first type whose class name equals the
      // "extends" value adds its module, and no match adds nothing.
      for (TypeInfo ti : regTypes) {
        if (ti.getTypeClassName().equals(extendsClass)) {
          dependsOn.add(Sys.getRegistry().getModule(ti.getModuleName(), ti.getRuntimeProfile()));
          break;
        }
      }

      if (types[i].elem("slots") != null)
      {
        XElem[] properties = types[i].elem("slots").elems("property");
        for (j = 0; j < properties.length; j++)
        {
          try {
            // A property with no "type" attribute falls back to the encoded BTypeSpec.NULL; an
            // IOException skips that property silently.
            BTypeSpec spec = BTypeSpec.make(properties[j].get("type", BTypeSpec.NULL.encodeToString()));
            // dependsOn may hold the same module several times, which addDependency tolerates
            // because it skips names already listed.
            dependsOn.add(Sys.getRegistry().getModule(spec.getModuleName(), spec.getResolvedType().getRuntimeProfile()));
          } catch (IOException e) {
          }
        }
      }
    }
    // The list is re-read on each pass, and after a removal j is decremented so the entry that
    // shifts into slot j is still checked. For example, with [a, b, c] where b is unused, b is
    // removed at j=1 and c, now at index 1, is checked next.
    for (j = 0; j < root.elem("dependencies").elems("dependency").length; j++)
    {
      boolean delete = true;
      for (int k = 0; k < dependsOn.size(); k++) {
        if (((ModuleInfo)dependsOn.get(k)).getModulePartName().equals(root.elem("dependencies").elems("dependency")[j].get("name"))) delete = false;
      }
      if (delete) root.elem("dependencies").removeContent(j--);
    }
    for (int i = 0; i < dependsOn.size(); i++)
    {
      ModuleInfo modelInfo = (ModuleInfo)dependsOn.get(i);

      // Skips the module whose part name equals the root's own name, so the module never lists
      // itself.
      if (!modelInfo.getModulePartName().equals(root.get("name"))) {
        addDependency(modelInfo);
      }
    }
    table.getModel().updateTable(true);
    table.repaint();
  }

  private void addDependency(ModuleInfo info) {
    // Duplicates are detected by name only; an entry without a name attribute compares as an empty
    // string.
    XElem[] dependencies = root.elem("dependencies").elems("dependency");

    for (int j = 0; j < dependencies.length; j++) {
      if (dependencies[j].get("name", "").equals(info.getModulePartName())) return;
    }

    XElem slotElem = new XElem("dependency");
    slotElem.addAttr("name", info.getModulePartName());
    slotElem.addAttr("vendor", info.getVendor());
    slotElem.addAttr("vendorVersion", info.getVendorVersion().toString());

    root.elem("dependencies").addContent(slotElem);
  }

  private BTable table;
  private BAbstractButton editButton;
  private BWbPlugin parent;
  private XElem root;
  private BWidget content;

  private class Model extends TableModel
  {
    /**
     * Any exception, such as no root loaded yet, yields an empty table instead of an error.
     */
    public int getRowCount() { try
      {
        return root.elem("dependencies").elems("dependency").length; } catch (Exception e) {
      }
      return 0;
    }

    public int getColumnCount()
    {
      return 3;
    }

    public String getColumnName(int col)
    {
      if (col == 0) return "Module";
      if (col == 1) return "Vendor";
      if (col == 2) return "Version";

      return "???";
    }

    /**
     * The row subject is the dependency XElem itself, so popup and edit code see live document
     * nodes.
     */
    public Object getSubject(int row) {
      return root.elem("dependencies").elems("dependency")[row]; }

    public Object getValueAt(int row, int col)
    {
      XElem dep = root.elem("dependencies").elems("dependency")[row];

      switch (col)
      {
      case 0:
        return dep.get("name");
      case 1:
        return dep.get("vendor");
      case 2:
        return dep.get("vendorVersion");
      }
      return "???";
    }

    public BImage getRowIcon(int row)
    {
      return BImage.make(BIcon.std("module.png"));
    }

    public boolean isColumnSortable(int col) {
      return false;
    }
  }

  private class Controller extends TableController {
    public int getTextSearchColumn() { return 0; }

    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      // Selects the clicked row (toggle mode) and then runs the same command as the edit button;
      // any failure is shown in an error dialog.
      getTable().getSelection().select(row, true);
      try
      {
        editButton.getCommand().doInvoke();
      } catch (Exception e) {
        BDialog.error(getTable(), "Edit Dependency", e.toString());
      }
    }
    protected BMenu makePopup(TableSubject subject) {
      BMenu menu = new BMenu();
      // Edit is offered only when the popup subject covers at least one row.
      if (subject.getRows().length > 0) menu.add("edit", editButton.getCommand());
      return menu;
    }
  }

  private class Selection extends TableSelection
  {
    private void updateButtons()
    {
      boolean isEmpty = isEmpty();
      // true ^ isEmpty is the same as !isEmpty, so the button is enabled whenever any row is
      // selected.
      editButton.setEnabled(true ^ isEmpty);
    }

    /**
     * Every selection mutator calls super first and then refreshes the button, so the enabled
     * state follows the selection that has just been updated.
     */
    public void deselect(int row) {
      super.deselect(row);
      updateButtons();
    }

    public void deselectAll() {
      super.deselectAll();
      updateButtons();
    }

    public void select(int row, boolean isToggle) {
      super.select(row, isToggle);
      updateButtons();
    }

    public void select(int start, int end, boolean isToggle) {
      super.select(start, end, isToggle);
      updateButtons();
    }

    public void select(int anchor, int lead) {
      super.select(anchor, lead);
      updateButtons();
    }

    public void select(int row) {
      super.select(row);
      updateButtons();
    }

    public void select(int[] rows) {
      super.select(rows);
      updateButtons();
    }

    public void selectAll() {
      super.selectAll();
      updateButtons();
    }
  }

  private class EditCommand extends Command
  {
    public EditCommand(BWidget owner)
    {
      super(owner, "Edit Version");
    }

   
    public BImage getIcon()
    {
      return BImage.make(BIcon.std("edit.png"));
    }

    public CommandArtifact doInvoke() throws Exception
    {
      // The selected row index is used as a child index into the dependencies element.
      XElem dependency = root.elem("dependencies").elem(table.getSelection().getRow());
      BGridPane gridPane = new BGridPane(2);
      gridPane.setHalign(BHalign.left);

      BTextField version = new BTextField("", 25);
      version.setText(dependency.get("vendorVersion"));

      gridPane.add(null, new BLabel("Version"));
      gridPane.add(null, version);

      int buttons = 3;
      // A dialog result of 2 leaves the entry unchanged and returns.
      if (BDialog.open(getOwner(), "Edit Dependency", gridPane, buttons, null) == 2) return null;

      // The vendor is refreshed from the registry's module for this dependency name, and the
      // version text is stored as typed.
      dependency.setAttr("vendor", Sys.getRegistry().moduleForDependency(dependency.get("name")).getVendor());
      dependency.setAttr("vendorVersion", version.getText());

      table.getModel().updateTable();
      // Flags the owning plugin as modified, since the edit went straight into the shared
      // document.
      parent.setModified();

      return null;
    }
  }
}
