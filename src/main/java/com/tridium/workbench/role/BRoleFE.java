/*
 * A field editor for a comma-separated string of escaped role ids. Loading splits the string into
 * currentRoles and shows them checked. When a role service is found and the editor is writable, it
 * adds unchecked enabled roles until the list holds ten entries, plus an edit button. If the
 * context carries a "username" facet and that user is not a super user, offered roles are limited
 * to that user's own roles. The edit button opens a dialog listing every allowed role; on
 * acceptance the main checklist is rebuilt from the dialog's checked roles. Saving joins the
 * checked rows back into an escaped, comma-separated string.
 */
package com.tridium.workbench.role;

import com.tridium.workbench.fieldeditors.BDialogFE;
import com.tridium.workbench.util.WbUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.baja.naming.SlotPath;
import javax.baja.role.BIRoleService;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;

public class BRoleFE
    extends BDialogFE
{
  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BRoleFE.class);

  public BRoleFE()
  {
    this.pane = new BFlowPane();
    setContent(pane);
  }

  @Override
  public void doSetReadonly(boolean readonly)
  {
    super.doSetReadonly(readonly);
    // The flag is stored so that checklists and edit buttons created by later loads honour it, not
    // just the current widgets.
    this.readonly = readonly;
    if (roles != null)
      roles.setEnabled(!readonly);
    if (editButton != null)
      editButton.setVisible(!readonly);
    relayout();
  }

  /**
   * Load the role field, using the "username" facet of the provided context
   * to look up the user whose roles limit the selectable roles.
   */
  protected void doLoadValue(BObject v, Context cx)
  {
    if (cx != null && cx.getFacet("username") != null)
    {
      BUserService userService = (BUserService)WbUtil.findService(this, (BUserService.TYPE));
      user = userService != null ? userService.getUser(((BString)cx.getFacet("username")).getString()) : null;
    }

    // Non-string values leave the current view and fields untouched.
    if (!(v instanceof BString)) {
      return;
    }

    String rolesValue = ((BString)v).getString();
    currentRoles = BUser.splitRoles(rolesValue);

    roleService = (BIRoleService)WbUtil.findService(this, (BIRoleService.TYPE));
    // The service is leased (depth 1, 30000 ms) before its enabled role ids are read in setupView.
    if (roleService != null)
      roleService.lease(1, 30000L);

    setupView(currentRoles, roleService);
  }

  protected BObject doSaveValue(BObject v, Context cx)
  {
    return BString.make(delimitSelected(roles));
  }

  private void addCheckList()
  {
    if (roles == null)
    {
      // The checklist is created and linked once; later loads reuse it, and both its actions and
      // mouse releases mark the editor modified.
      roles = new BCheckList();
      roles.setEnabled(!readonly);
      roles.setController(new RoleListController());
      pane.add(null, roles);
      linkTo(roles, BCheckList.actionPerformed, setModified);
    }
    // Each load clears the selection and items, so row indices restart at zero for
    // addCurrentRoles.
    roles.getSelection().deselectAll();
    roles.getModel().removeAllItems();
  }

  private void addEditButton()
  {
    if (editButton == null)
    {
      editButton = getEditButton();
      getEditButton().computePreferredSize();
      pane.add(null, editButton);
    }
  }

  private void setupView(Set<String> currentRoles, BIRoleService roleService)
  {
    addCheckList();
    addCurrentRoles(roles, currentRoles);
    // Extra roles and the edit button are offered only when a role service exists and the editor
    // is writable; otherwise just the loaded roles are shown.
    if (roleService != null && !readonly)
    {
      roleService.lease();
      addEditButton();
      addTopRolesFrom(roles, roleService, currentRoles, user);
    }
    relayout();
  }

  private static void addCurrentRoles(BCheckList roles, Set<String> currentRoles)
  {
    // Because the list was just cleared, the i-th added role sits at row i, so selecting i checks
    // the role just added.
    int i = 0;
    for (String roleId : currentRoles)
    {
      roles.getModel().addItem(roleId);
      roles.getSelection().select(i++);
    }
  }

  private static void addTopRolesFrom(BCheckList roles, BIRoleService roleService, Set<String> currentRoles, BUser user)
  {
    addRolesFrom(roles, roleService, currentRoles, user, DISPLAY_TOP_ROLES);
  }

  private static void addRolesFrom(BCheckList roles, BIRoleService roleService,
                                 Set<String> currentRoles, BUser user, int maxRoles)
  {
    if (roleService == null)
      return;

    Set<String> allowedRoles = null;
    // A null user is fine, in that case show all the roles
    if (user != null && !user.getPermissions(roleService).isSuperUser())
    {
      // loops are carried out on user's roles through cached value.
      user.lease();
      allowedRoles = BUser.splitRoles(user.getRoles());
    }

    int rolesAdded = 0;
    // With DISPLAY_TOP_ROLES and 3 current roles, up to 7 more are added; with 12 current roles
    // the limit is negative and none are added. DISPLAY_ALL_ROLES bypasses the count check in the
    // loop.
    int maxRolesToAdd = maxRoles - currentRoles.size();
    List<String> availableRoles = roleService.getEnabledRoleIds();
    for (Iterator<String> it = availableRoles.iterator() ; it.hasNext() && (maxRoles == DISPLAY_ALL_ROLES || rolesAdded < maxRolesToAdd);)
    {
      // Service ids are unescaped before comparison and display; delimitSelected escapes them
      // again on save.
      String role = SlotPath.unescape(it.next());
      if ((allowedRoles == null || allowedRoles.contains(role)) && !currentRoles.contains(role))
      {
       roles.getModel().addItem(role);
       // Each added role's row is found by value and left unchecked.
       roles.getSelection().deselect(roles.getModel().indexOfItem(role));
       rolesAdded++;
      }
    }
  }

  public void doEditPressed()
  {
    // show modal dialog with roles checklist
    BEdgePane pane = new BEdgePane();
    editDialogRoles = new BCheckList();
    pane.setCenter(editDialogRoles);
    // The dialog starts from the rows checked in the main list, not from currentRoles, so roles
    // unchecked there are offered unchecked in the dialog.
    Set<String> checkedRoles = BUser.splitRoles(delimitSelected(roles));
    addCurrentRoles(editDialogRoles, checkedRoles);
    addRolesFrom(editDialogRoles, roleService, checkedRoles, user, DISPLAY_ALL_ROLES);
    int retVal = BDialog.open(this, lex.get("roleFE.editRoles", "Edit Roles"), pane, 3);
    // Only a result of 1 applies the dialog; any other result leaves the main checklist unchanged.
    if (retVal == 1)
    {
      Set<String> rolesFromEditDialog = BUser.splitRoles(delimitSelected(editDialogRoles));
      // currentRoles is null only if no string value has been loaded yet, and then the dialog
      // result is ignored.
      if (currentRoles != null)
      {
        // Containment in both directions tests set equality: {a,b} against {a} counts as changed,
        // and the same roles in a different order do not.
        boolean rolesChanged = !checkedRoles.containsAll(rolesFromEditDialog) || !rolesFromEditDialog.containsAll(checkedRoles);
        if (rolesChanged)
        {
          currentRoles = rolesFromEditDialog;
          // The main list is rebuilt with only the dialog's checked roles, then topped up again
          // with unchecked ones.
          updateChecklist(editDialogRoles, roles);
          // refresh top roles - previous selections are now in the current checklist
          addTopRolesFrom(roles, roleService, currentRoles, user);
          setModified();
          relayout();
        }
      }
    }
  }

  /**
   * Copies every selected item of source into destination, replacing destination's items, with all
   * copied rows checked.
   */
  private static void updateChecklist(BCheckList source, BCheckList destination)
  {
    ListModel model = destination.getModel();
    model.removeAllItems();
    Object[] selectedItems = source.getSelectedItems();
    int i = 0;
    for (Object role : selectedItems)
    {
      model.addItem(role);
      destination.getSelection().select(i++);
    }
  }

  private class RoleListController extends BCheckList.CheckListController
  {
    @Override
    protected void itemReleased(BMouseEvent event, int index)
    {
      super.itemReleased(event, index);
      BRoleFE.this.setModified();
    }
  }

  /**
   * Joins the checked rows, escaping each, and drops the trailing comma: checked rows "a" and "b"
   * give "a,b", and no checked rows give an empty string.
   */
  private static String delimitSelected(BCheckList roles)
  {
    int[] roleIds = roles.getSelection().getItems();
    ListModel roleList = roles.getModel();
    StringBuilder sb = new StringBuilder();
    boolean hasRole = false;
    for (int i = 0; i < roleIds.length; i++)
    {
      hasRole = true;
      sb.append(SlotPath.escape(roleList.getItem(roleIds[i]).toString())).append(",");
    }
    if (hasRole)
      sb.deleteCharAt(sb.length() - 1);
    return sb.toString();
  }

  static final Lexicon lex = Lexicon.make(BRoleFE.class);

  private BIRoleService roleService = null;
  private Set<String> currentRoles = null;
  private BUser user = null;
  private BFlowPane pane = null;
  private BCheckList roles = null;
  private BWidget editButton = null;
  private BCheckList editDialogRoles = null;
  private boolean readonly = false;

  private static final int DISPLAY_TOP_ROLES = 10;
  /**
   * A negative sentinel that disables the row limit in addRolesFrom.
   */
  private static final int DISPLAY_ALL_ROLES = -1;

}
