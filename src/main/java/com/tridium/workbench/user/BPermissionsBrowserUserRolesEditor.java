/*
 * A workbench plugin that shows one tab with a permission grid for each role the user holds,
 * together with a label showing the user's combined effective permissions. Instances come only
 * from Builder, which checks its inputs, calls the private constructor and then initContent.
 * addRolePanes creates a grid for each matching role and links edits in enabled roles to
 * updateUserPermissions. doUpdateUserPermissions ORs the grids of enabled roles into one map and
 * shows it in the label. getRolePermissionsMaps reads back the current value of every grid,
 * including the grids of disabled roles.
 */
package com.tridium.workbench.user;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.category.Category;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.role.BRole;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.Action;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.table.BTable;
import javax.baja.user.BUser;
import javax.baja.util.LexiconModule;
import javax.baja.workbench.BWbPlugin;

@NiagaraType
@NiagaraAction(
  name = "updateUserPermissions",
  flags = 4
)
public final class BPermissionsBrowserUserRolesEditor
  extends BWbPlugin
{

////////////////////////////////////////////////////////////////
// Action "updateUserPermissions"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code updateUserPermissions} action.
   * @see #updateUserPermissions()
   */
  public static final Action updateUserPermissions = newAction(4, null);
  
  /**
   * Invoke the {@code updateUserPermissions} action.
   * @see #updateUserPermissions
   */
  public void updateUserPermissions() { invoke(updateUserPermissions, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsBrowserUserRolesEditor.class);

//@formatter:off
  @SuppressWarnings("all")
  public BPermissionsBrowserUserRolesEditor() {throw new IllegalStateException("fw use only");}

  /**
   * roles and rolePermissions are parallel arrays: rolePermissions[i] is the map for roles[i].
   */
  private BPermissionsBrowserUserRolesEditor(BUser user, Category[] categories, BPermissionsMap
    viewUserPermissions, BRole[] roles, BPermissionsMap[] rolePermissions, Context context)
  {
    this.user = user;
    this.categories = categories;
    this.viewUserPermissions = viewUserPermissions;
    this.roles = roles;
    this.rolePermissions = rolePermissions;
    this.context = context;
  }

  /**
   * The label must exist before doUpdateUserPermissions runs, because that method writes into it.
   * The grids must be in roleGridMap before that call too, or the first result would be empty.
   */
  private void initContent()
  {
    BLabel userPermissionsTitle = new BLabel(LEXICON_MODULE.getText("permissions.effectivePermissions", context),
      Theme.widget().getBoldText());
    userPermissionsTitle.setHalign(BHalign.left);
    userPermissionsLabel = new BLabel();
    userPermissionsLabel.setHalign(BHalign.left);
    // The bottom inset equals the scroll bar's fixed width, which leaves room under the text for a
    // horizontal scroll bar.
    BInsets padding = BInsets.make(3, 0, Theme.scrollBar().getFixedWidth(), 0);
    BScrollPane scrollPane = new BScrollPane(new BBorderPane(userPermissionsLabel, padding));
    scrollPane.setVpolicy(BScrollBarPolicy.never);
    scrollPane.setViewportBackground(Theme.widget().getControlBackground());
    scrollPane.setBorderPolicy(BScrollBarPolicy.never);
    BEdgePane userPermissionsEdgePane = new BEdgePane();
    userPermissionsEdgePane.setTop(userPermissionsTitle);
    userPermissionsEdgePane.setCenter(scrollPane);
    BBorderPane borderPane = new BBorderPane(userPermissionsEdgePane);
    BTabbedPane tabbedPane = new BTabbedPane();
    tabbedPane.setPaintFullBorder(false);
    addRolePanes(tabbedPane);
    doUpdateUserPermissions();
    BEdgePane mainEdgePane = new BEdgePane();
    mainEdgePane.setTop(borderPane);
    mainEdgePane.setCenter(tabbedPane);
    setContent(mainEdgePane);
  }

  private void updateUserPermissionsLabel(BPermissionsMap userPermissions)
  {
    // The default (empty) map is shown as the lexicon's no-permissions text rather than as its
    // string form.
    userPermissionsLabel.setText(userPermissions.equals(BPermissionsMap.DEFAULT) ?
      LEXICON_MODULE.getText("roleManager.noPermissions", context) :
      userPermissions.toString());
  }

  private void addRolePanes(BTabbedPane tabbedPane)
  {
    // Roles are matched to the user by comparing each role's name with the user's role ids. Roles
    // the user does not hold get no tab.
    Set<String> userRoleNames = user.getRoleIds();
    for (int i = 0; i < roles.length; ++i)
    {
      if (userRoleNames.contains(roles[i].getName()))
      {
        BPermissionGrid grid = new BPermissionGrid(categories, rolePermissions[i], viewUserPermissions);
        roleGridMap.put(roles[i], grid);
        BLabelPane labelPane = new BLabelPane(new BLabel(roles[i].getDisplayName(context)), grid);
        // A disabled role still gets a tab, shown disabled. Its grid is not linked, so edits there
        // never trigger a recomputation.
        if (roles[i].getEnabled())
        {
          linkTo(grid.table, BTable.tableModified, updateUserPermissions);
        }
        else
        {
          labelPane.setEnabled(false);
        }
        tabbedPane.addPane(labelPane);
      }
    }
  }

  /**
   * Starts from DEFAULT and ORs in each enabled role's grid in tab order. The loop stops at the
   * first grid that is super user, and the result is then SUPER_USER. For example, with one
   * enabled role granting only read, the result is read. With no enabled roles, the label shows
   * the no-permissions text.
   */
  public void doUpdateUserPermissions()
  {
    BPermissionsMap userPermissions = BPermissionsMap.DEFAULT;
    for (Map.Entry<BRole, BPermissionGrid> entry : roleGridMap.entrySet())
    {
      BRole role = entry.getKey();
      if (!role.getEnabled())
      {
        continue;
      }
      BPermissionsMap rolePermissions = entry.getValue().save();
      if (rolePermissions.isSuperUser())
      {
        userPermissions = BPermissionsMap.SUPER_USER;
        break;
      }
      userPermissions = userPermissions.or(rolePermissions);
    }
    updateUserPermissionsLabel(userPermissions);
  }

  /**
   * Covers every role in roleGridMap, enabled or not. The HashMap result does not keep the tab
   * order.
   */
  public Map<BRole, BPermissionsMap> getRolePermissionsMaps()
  {
    Map<BRole, BPermissionsMap> result = new HashMap<>();
    for (Map.Entry<BRole, BPermissionGrid> entry : roleGridMap.entrySet())
    {
      result.put(entry.getKey(), entry.getValue().save());
    }
    return result;
  }


  private static final LexiconModule LEXICON_MODULE = LexiconModule.make(
    BPermissionsBrowserUserRolesEditor.TYPE);

  private final BUser user;
  private final Category[] categories;
  private final BPermissionsMap viewUserPermissions;
  private final BRole[] roles;
  private final BPermissionsMap[] rolePermissions;
  private final Context context;
  private BLabel userPermissionsLabel;
  /**
   * The LinkedHashMap makes iteration follow tab order, which also sets the order in which
   * doUpdateUserPermissions meets a super-user grid.
   */
  private final Map<BRole, BPermissionGrid> roleGridMap = new LinkedHashMap<>();

  /**
   * Collects the editor's inputs. All five setters must be called before makeEditor. The context
   * passed to makeEditor is not null-checked.
   */
  public static class Builder
  {
    public Builder forUser(BUser user)
    {
      this.user = user;
      return this;
    }

    public Builder withCategories(Category[] categories)
    {
      this.categories = categories;
      return this;
    }

    public Builder withViewUserPermissions(BPermissionsMap viewUserPermissions)
    {
      this.viewUserPermissions = viewUserPermissions;
      return this;
    }

    public Builder forRoles(BRole[] roles)
    {
      this.roles = roles;
      return this;
    }

    public Builder forRolePermissions(BPermissionsMap[] rolePermissions)
    {
      this.rolePermissions = rolePermissions;
      return this;
    }

    public BPermissionsBrowserUserRolesEditor makeEditor(Context context)
    {
      // A missing input throws NullPointerException carrying the name of that field.
      Objects.requireNonNull(user, "user");
      Objects.requireNonNull(categories, "categories");
      Objects.requireNonNull(viewUserPermissions, "viewUserPermissions");
      Objects.requireNonNull(roles, "roles");
      Objects.requireNonNull(rolePermissions, "rolePermissions");

      BPermissionsBrowserUserRolesEditor editor =
        new BPermissionsBrowserUserRolesEditor(user, categories, viewUserPermissions, roles, rolePermissions, context);
      // Builds the widget tree after every field has been assigned.
      editor.initContent();
      return editor;
    }

    private BUser user;
    private Category[] categories;
    private BPermissionsMap viewUserPermissions;
    private BRole[] roles;
    private BPermissionsMap[] rolePermissions;
  }
//@formatter:on
}
