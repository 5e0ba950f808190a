// Stand-in for the platform tools' user account table (com.tridium.platDaemon.ui.acctmgt.BNativeUserTable,
// a module part not in this tree): lists the daemon's native user accounts (its acctmgt answer),
// with buttons to add a user (name and password asked) and to delete the selected ones.
package com.tridium.platDaemon.ui.acctmgt;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import com.tridium.nre.auth.UserAccount;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.AccountManagementMessage;
import com.tridium.platform.daemon.message.AddUserMessage;
import com.tridium.platform.daemon.message.DeleteUserMessage;
import com.tridium.platform.ui.util.BButtonPane;

public class BNativeUserTable extends BTable
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNativeUserTable.class);

  public BNativeUserTable() { this(false); }

  public BNativeUserTable(boolean editable)
  {
    setModel(model);
    buttons = editable ? new BButtonPane(new Command[] { new AddUser(), new DeleteUsers() }) : new BButtonPane();
  }

  /** Reads the accounts of the session's host. */
  public void loadSession(BDaemonSession session)
  {
    this.session = session;
    names.clear();
    try
    {
      XElem accounts = XParser.make(session.getInputStream(new AccountManagementMessage(), "text/xml")).parse();
      for (XElem group : accounts.elems())
        for (XElem user : group.elems("user")) if (!names.contains(user.get("name"))) names.add(user.get("name"));
    }
    catch (Exception e) { throw new BajaRuntimeException(e); }
    model.updateTable();
  }

  /** The names of the accounts listed. */
  public List<String> getUserNames() { return new ArrayList<>(names); }

  /** Whether new passwords are hashed for a FIPS host. */
  public BCheckBox getFipsCheckBox() { return fips; }

  public BWidget getButtonPane() { return buttons; }

  class AddUser extends Command
  {
    AddUser() { super(BNativeUserTable.this, "Add User"); }
    public CommandArtifact doInvoke() throws Exception
    {
      String name = BDialog.prompt(BNativeUserTable.this, "User name", "", 20);
      if (name == null || name.isEmpty()) return null;
      String password = BDialog.prompt(BNativeUserTable.this, "Password", "", 20);
      if (password == null) return null;
      session.sendMessage(new AddUserMessage(new UserAccount(name, "", password)));
      loadSession(session);
      return null;
    }
  }

  class DeleteUsers extends Command
  {
    DeleteUsers() { super(BNativeUserTable.this, "Delete"); }
    public CommandArtifact doInvoke() throws Exception
    {
      for (int row : getSelection().getRows())
        session.sendMessage(new DeleteUserMessage(new UserAccount(names.get(row), "", null)));
      loadSession(session);
      return null;
    }
  }

  private final class Model extends TableModel
  {
    public int getRowCount() { return names.size(); }
    public int getColumnCount() { return 1; }
    public String getColumnName(int col) { return "User"; }
    public Object getValueAt(int row, int col) { return names.get(row); }
  }

  private final List<String> names = new ArrayList<>();
  private final Model model = new Model();
  private final BCheckBox fips = new BCheckBox("FIPS");
  private final BButtonPane buttons;
  private BDaemonSession session;
}
