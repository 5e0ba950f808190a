/*
 * Edits a permissions map as one row holding a super-user check box, a text summary and an edit
 * button. Loading a value takes the maximum grantable permissions from the user named by the
 * context's "username" facet. The edit button opens a permission grid limited by that maximum, and
 * the check box swaps in the super-user or default map. Both paths mark the editor modified and
 * refresh the row, and saving returns the held map.
 */
package com.tridium.workbench.user;

import com.tridium.workbench.fieldeditors.BDialogFE;
import com.tridium.workbench.util.WbUtil;

import javax.baja.role.BIRoleService;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;

public class BPermissionsMapFE
  extends BDialogFE
{
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsMapFE.class);

  /**
   * Default constructor.
   */
  @SuppressWarnings("all")
  public BPermissionsMapFE()
  {
    // Three columns put the check box, text and button on a single row.
    BGridPane pane = new BGridPane(3);
    pane.add(null, this.superUser);
    pane.add(null, this.field);
    pane.add(null, getEditButton());
    getEditButton().computePreferredSize();
    BConstrainedPane constraint = new BConstrainedPane(pane);
    // The minimum height follows the button, so the row keeps its height when updateDisplay hides
    // the button.
    constraint.setMinHeight(getEditButton().getPreferredHeight());
    setContent(constraint);
  }

  @SuppressWarnings("all")
  public void doSetReadonly(boolean readonly)
  {
    super.doSetReadonly(readonly);
    // Super-user can only be granted when the editor is writable and the maximum itself includes
    // super-user.
    superUser.setEnabled(!readonly && max.isSuperUser());
    updateDisplay();
  }

  @SuppressWarnings("all")
  protected void doLoadValue(BObject v, Context cx)
  {
    // when the context names a user, the maximum assignable permissions are that user's
    try
    {
      BString username = cx != null ? (BString) cx.getFacet("username") : null;
      if (username != null)
      {
        BUserService us = (BUserService) WbUtil.findService(this, BUserService.TYPE);
        if (us != null)
        {
          BUser user = us.getUser(username.toString());
          if (user != null)
          {
            BIRoleService rs = (BIRoleService) WbUtil.findService(this, BIRoleService.TYPE);
            if (rs != null)
            {
              // Leases the role service and the user before reading the user's permissions through
              // the role service.
              rs.lease(1, 30 * 1000);
              user.lease();
              max = user.getPermissions(rs);
            }
          }
        }
      }
    }
    catch (Exception e)
    { /* ignore */
    }
    // v must be a permissions map; a null v fails at the next line.
    map = (BPermissionsMap) v;
    superUser.setSelected(map.isSuperUser());
    field.setText(map.toString(cx));
    superUser.setEnabled((!isReadonly()) && max.isSuperUser());
  }

  @SuppressWarnings("all")
  protected BObject doSaveValue(BObject v, Context cx)
  {
    // The incoming value is ignored; the map built by the dialog or the toggle is returned.
    return map;
  }

  @SuppressWarnings("all")
  public void doEditPressed()
  {
    BPermissionsMap result = BPermissionGrid.open(getWbShell(), map, max);
    // A null result leaves the map and the modified state unchanged.
    if (result != null)
    {
      map = result;
      setModified();
      updateDisplay();
    }
  }

  @SuppressWarnings("all")
  void updateDisplay()
  {
    // The button is hidden for a super-user map or a read-only editor.
    getEditButton().setVisible(!isReadonly() && !superUser.isSelected());
    if (map != null) field.setText(map.toString());
    relayout();
  }

  class SuperUserToggle
    extends ToggleCommand
  {
    SuperUserToggle(BWidget owner)
    {
      super(owner, lex.getText("superUser"));
    }

    @SuppressWarnings("all")
    public void setSelected(boolean sel)
    {
      super.setSelected(sel);
      // Clearing the box replaces any grid edits with DEFAULT rather than restoring the earlier
      // map.
      if (sel)
      {
        map = BPermissionsMap.SUPER_USER;
      }
      else
      {
        map = BPermissionsMap.DEFAULT;
      }
      BPermissionsMapFE.this.setModified();
      BPermissionsMapFE.this.updateDisplay();
    }
  }

  static final Lexicon lex = Lexicon.make(BPermissionsMapFE.class);
  BCheckBox superUser = new BCheckBox(new SuperUserToggle(this));
  boolean isSuperUserProfile;
  BTextField field = new BTextField("", 40, false);
  BPermissionsMap map;
  /**
   * Stays SUPER_USER unless a named user's permissions are loaded.
   */
  BPermissionsMap max = BPermissionsMap.SUPER_USER;
//@formatter:on
}
