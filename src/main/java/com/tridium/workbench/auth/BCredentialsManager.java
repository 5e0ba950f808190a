/*
 * Shows the keys of two credential lists, saved credentials and remembered users, as sorted
 * multi-select lists, each with a Remove button. Each button is linked to an action whose handler
 * removes the selected keys from its list and then calls reload. reload clears and refills both
 * widgets from the lists, so the widgets only mirror the lists and never hold state of their own.
 */
package com.tridium.workbench.auth;

import java.util.Arrays;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

/**
 * The content of the Manage Credentials dialog: the realms with saved credentials and
 * the realms with a remembered user, each with a button to forget the ones
 * selected. It edits copies of the lists; AuthUtil.manageCredentials keeps them on OK.
 */
public class BCredentialsManager
  extends BEdgePane
{
  /**
   * Invoked by the Remove buttons through the links made in the constructor; the handlers are
   * doRemoveCredentials and doRemoveUsers.
   */
  public static final Action removeCredentials = newAction(0, null);
  public void removeCredentials() { invoke(removeCredentials, null, null); }
  public static final Action removeUsers = newAction(0, null);
  public void removeUsers() { invoke(removeUsers, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCredentialsManager.class);

  /**
   * The type system's constructor: no owner, and two lists built with a null file.
   */
  public BCredentialsManager() { this(null, new CredentialsList((java.io.File)null), new CredentialsList((java.io.File)null)); }

  public BCredentialsManager(BWidget owner, CredentialsList credentials, CredentialsList users)
  {
    this.credentials = credentials;
    this.users = users;
    UiLexicon lex = UiLexicon.bajaui();
    // Multiple selection lets one press of Remove forget several realms at once.
    credentialsList.setMultipleSelection(true);
    usersList.setMultipleSelection(true);
    BButton removeCred = new BButton(lex.get("auth.removeCredentials", "Remove"));
    BButton removeUser = new BButton(lex.get("auth.removeUsers", "Remove"));
    linkTo(null, removeCred, BButton.actionPerformed, removeCredentials);
    linkTo(null, removeUser, BButton.actionPerformed, removeUsers);

    BGridPane grid = new BGridPane(1);
    grid.add(null, new BLabel(lex.get("auth.savedCredentials", "Saved credentials")));
    grid.add(null, credentialsList);
    grid.add(null, removeCred);
    grid.add(null, new BLabel(lex.get("auth.savedUsers", "Remembered users")));
    grid.add(null, usersList);
    grid.add(null, removeUser);
    setCenter(grid);
    // The lists are filled only once the widgets exist; without this call the dialog would open
    // empty.
    reload();
  }

  public void doRemoveCredentials() { remove(credentialsList, credentials); }

  public void doRemoveUsers() { remove(usersList, users); }

  /**
   * The items are the keys that fill added, so String.valueOf gives back the exact key to remove.
   * The refill then drops the removed rows and clears the selection.
   */
  private void remove(BList list, CredentialsList from)
  {
    for (Object realm : list.getSelectedItems()) from.remove(String.valueOf(realm));
    reload();
  }

  private void reload()
  {
    fill(credentialsList, credentials);
    fill(usersList, users);
  }

  private static void fill(BList list, CredentialsList from)
  {
    // Clearing first keeps repeated reloads from adding duplicate rows.
    list.removeAllItems();
    String[] keys = from.keys();
    // Sorting the keys puts "b", "a" on screen as a, b.
    Arrays.sort(keys);
    for (String k : keys) list.addItem(k);
  }

  /**
   * These are the lists the buttons change; the widgets below only show their keys.
   */
  private final CredentialsList credentials;
  private final CredentialsList users;
  private final BList credentialsList = new BList();
  private final BList usersList = new BList();
}
