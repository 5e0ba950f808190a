/*
 * A workbench manager over a BRoleService that lists its BRole children in a table with a name
 * column, a permissions column and the BRole mix-in columns. Inner Model, Controller and Edit
 * classes are supplied through the factory methods. Model makes BRole the only included and
 * creatable type and subscribes three levels deep. The permissions column shows each map as
 * category=permissions pairs. When a role that already has a parent changes, it asks the user to
 * confirm with the old and new permissions before saving.
 */
package com.tridium.workbench.role;

import com.tridium.workbench.category.Category;
import com.tridium.workbench.fieldeditors.BStringFE;
import com.tridium.workbench.fieldeditors.BStringMgrColFE;

import javax.baja.naming.SlotPath;
import javax.baja.role.BIRole;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTagDictionary;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BRoleManager
  extends BAbstractManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleManager.class);

  public BRoleManager()
  {
    super();
  }

  public void doLoadValue(BObject value, Context cx)
  {
    // The value must be a BRoleService; it is stored before the superclass load runs.
    service = (BRoleService)value;
    super.doLoadValue(value, cx);
  }

  protected MgrTagDictionary makeTagDictionary() { return null; }

  protected MgrModel makeModel() { return new Model(this); }

  class Model
    extends MgrModel
  {
    Model(BRoleManager mgr)
    {
      super(mgr);
    }

    protected BMgrTable makeTable() { return new BRoleMgrTable(this); }

    protected String makeTableTitle()
    {
      return BRoleManager.TYPE.getDisplayName(null);
    }

    protected MgrColumn[] makeColumns()
    {
      // BRole's mix-in columns are appended after the name and permissions columns in cols.
      return appendMixInColumns(BRoleManager.this.cols, BRole.TYPE);
    }

    public int getSubscribeDepth() { return 3; }

    public Type[] getIncludeTypes() { return new Type[] { BRole.TYPE }; }

    public MgrTypeInfo[] getNewTypes()
    {
      return new MgrTypeInfo[] { MgrTypeInfo.make(new BRole()) };
    }

    public BComponent newInstance(MgrTypeInfo type)
    {
      return new BRole();
    }
  }

  protected MgrController makeController() { return new Controller(this); }

  class Controller
    extends MgrController
  {
    Controller(BRoleManager mgr)
    {
      super(mgr);
    }

    public MgrEdit makeEdit(String label) { return new Edit(getManager(), label); }
  }

  class Edit
    extends MgrEdit
  {
    Edit(BAbstractManager mgr, String label)
    {
      super(mgr, label);
    }

    public void validate(MgrEditRow row)
      throws Exception
    {
      // Row validation is delegated to the manager's own validate method.
      BRoleManager.this.validate(row);
    }

    public boolean isReadonly(MgrEditRow[] selectedRows, MgrColumn col)
    {
      // Every column stays editable for any selection of rows.
      return false;
    }
  }

  void validate(MgrEditRow row)
    throws Exception
  {
  }

////////////////////////////////////////////////////////////////
// MgrColumns
////////////////////////////////////////////////////////////////

  static class UserProp
    extends MgrColumn.Prop
  {
    public UserProp(Property prop, int flags)
    {
      super(prop, flags);
    }

    public Property getProperty() { return prop; }
  }

  class RoleNameColumn
      extends MgrColumn.Name
  {
    public Object get(Object target)
    {
      // Only the exact names "Admin" and "Guest" are mapped to lowercase BString values; every
      // other name is returned as the plain String.
      String s = (String)super.get(target);
      if (s.equals("Admin"))
        return BString.make("admin");
      if (s.equals("Guest"))
        return BString.make("guest");
      return s;
    }
  }

  class PermissionsColumn
    extends UserProp
  {
    PermissionsColumn(int flags)
    {
      super(BRole.permissions, flags);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      BValue val = rows[0].getCell(colIndex);
      BFacets facets;

      // A single row edited through a single property uses that slot's facets on the target;
      // otherwise the last property's declared facets apply.
      if (rows.length == 1 && props.length == 1)
        facets = rows[0].getTarget().getSlotFacets(props[0]);
      else
        facets = props[props.length - 1].getFacets();

      Context cx = rows[0].getManager().getCurrentContext();
      // Non-null facets are layered onto the manager's context so the chosen field editor sees
      // them.
      if (!facets.isNull())
        cx = new BasicContext(cx, facets);

      Object o = BWbFieldEditor.makeFor(val, cx);
      // A plain string editor is swapped for BStringMgrColFE bound to this column index.
      if (o instanceof BStringFE)
        o = new BStringMgrColFE(colIndex);

      // An existing editor of the same class is reused and only reloaded, rather than replaced.
      if (currentEditor != null && o.getClass() == currentEditor.getClass())
        o = (BWbFieldEditor)currentEditor;

      ((BWbFieldEditor)o).loadValue(val, cx);
      return (BWbEditor)o;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent target = row.getTarget();

      BValue old = target.get(prop);
      // Values equivalent to the current one are not written, and no confirmation is shown.
      if (old.equivalent(value))
        return;

      // Only targets that already have a parent prompt for confirmation; any dialog result other
      // than 4 cancels the save.
      if (target.getParent() != null)
      {
        BIRole role = (BIRole)target;
        BPermissionsMap oldPm = (BPermissionsMap)old;
        BPermissionsMap newPm = (BPermissionsMap)value;
        if (BDialog.confirm(getManager().getShell(),
          BRoleManager.lex.getText("roleManager.suConfirmTitle"),
          getLexPerms(role, oldPm, newPm, cx)) != 4)
          return;
      }

      // A copy is stored, so the target and the edited value do not share one instance.
      target.set(prop, value.newCopy(), cx);
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      return getPermissionDisplayString((BPermissionsMap)value, cx);
    }

    private String getLexPerms(BIRole role, BPermissionsMap oldPerms, BPermissionsMap newPerms, Context cx)
    {
      return BRoleManager.lex.getText("roleManager.suConfirmText",
        new Object[]
        {
          SlotPath.unescape(role.getRoleIdentifier()),
          getPermissionDisplayString(oldPerms, cx),
          getPermissionDisplayString(newPerms, cx)
        });
    }

    private String getPermissionDisplayString(BPermissionsMap map, Context cx)
    {
      // A super-user map is shown as a single label, not as per-category entries.
      if (map.isSuperUser())
        return BRoleManager.lex.getText("superUser");

      // Categories are loaded sized to the map, so each index below map.size() has a matching
      // category entry.
      Category[] categories = Category.load(BRoleManager.this.getWbShell(), map.size()).categories;
      StringBuffer s = new StringBuffer();
      // Index 0 is skipped; null or zero-mask entries are left out, and the rest are joined by ";
      // " as <category display>=<encoded permissions>.
      for (int i = 1; i < map.size(); i++)
      {
        BPermissions p = map.getPermissions(i);
        if (p == null || p.getMask() == 0)
          continue;

        if (s.length() > 0)
          s.append("; ");
        s.append(categories[i].display).append('=').append(p.encodeToString());
      }

      // A map with no listed permissions displays the lexicon's "no permissions" text, not an
      // empty string.
      if (s.length() == 0)
        return NO_PERMISSIONS;
      else
        return s.toString();
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  static final Lexicon lex = Lexicon.make(BRoleManager.class);
  private static final String NO_PERMISSIONS = lex.getText("roleManager.noPermissions");

  MgrColumn colName = new RoleNameColumn();
  MgrColumn colPermissions = new PermissionsColumn(1);
  /**
   * The order of cols sets the order of the leading table columns: name first, then permissions.
   */
  protected MgrColumn[] cols = { colName, colPermissions };

  BRoleService service;
}
