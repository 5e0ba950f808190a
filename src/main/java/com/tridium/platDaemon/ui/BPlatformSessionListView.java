/*
 * Shows daemon sessions in a navigation table and adds a toolbar drop-down for jumping to another
 * platform. doLoadValue creates the drop-down and its model and preselects the current session's
 * remote address. getViewToolBar then places the drop-down, links its value changes to the
 * handleDaemonDropDownModified action and creates the task handler, so it must run after
 * doLoadValue and before taskStarted. Choosing a platform in the drop-down reopens this same view
 * on that platform's session, and the table lists only session children whose view the shell's
 * profile permits.
 */
package com.tridium.platDaemon.ui;

import com.tridium.platform.BSessionNavNode;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.workbench.nav.BNavContainerView;
import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BToolBar;
import javax.baja.ui.table.BTable;
import javax.baja.workbench.BWbProfile;

/**
 * BPlatformSessionListView is a session list view that adds a DropDown
 * for navigating directly to a different platform from within the view.
 */
public class BPlatformSessionListView extends BNavContainerView
{

/*-
class BPlatformSessionListView
  extends BNavContainerView
{
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platDaemon.ui.BPlatformSessionListView(1889100901)1.0$ @*/

////////////////////////////////////////////////////////////////
// Action "handleDaemonDropDownModified"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>handleDaemonDropDownModified</code> action.
   * @see com.tridium.platDaemon.ui.BPlatformSessionListView#handleDaemonDropDownModified()
   */
  public static final Action handleDaemonDropDownModified = newAction(4, null);

  /**
   * Invoke the <code>handleDaemonDropDownModified</code> action.
   * @see com.tridium.platDaemon.ui.BPlatformSessionListView#handleDaemonDropDownModified
   */
  public void handleDaemonDropDownModified() { invoke(handleDaemonDropDownModified, null, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformSessionListView.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  DaemonNavListModel daemonDropDownModel;
  BListDropDown daemonDropDown;
  DaemonSessionTaskHandler sessionTaskHandler;
  
  protected final void doLoadValue(BObject node, Context cx)
    throws Exception
  {
    super.doLoadValue(node,cx);
  
    daemonDropDownModel = new DaemonNavListModel();
    daemonDropDown = new BListDropDown();
    // The list is given the nav model in place of its default one, so its indexes line up with
    // DaemonNavListModel.getSession.
    daemonDropDown.getList().setModel(daemonDropDownModel);  // modify the list's default model
    BDaemonSession session;
    if (node instanceof BDaemonSession)
    {
      session = (BDaemonSession)node;
    }
    else if (node instanceof BSessionNavNode)
    {
      session = (BDaemonSession)((BSessionNavNode)node).getNavSession();
    }
    else
    {
      session = (BDaemonSession)((BSessionNavNode)node).getNavSession();
    }
    
    // Preselects the entry for the loaded session's remote address, so the drop-down opens on the
    // platform being viewed.
    daemonDropDown.setSelectedItem(session.getRemoteAddressString());
  }
  
  public void taskStarted(DaemonSessionTask task)
  {
    // Delegates to the handler that getViewToolBar creates, so that method must already have run.
    sessionTaskHandler.taskStarted(task);
  }
  
  public BToolBar getViewToolBar()
  {
    BToolBar toolBar = new BToolBar();
  
    toolBar.add(null, daemonDropDown);  // add the platform selection drop down
    // The link named daemonDropDownModified sends each valueModified event from the drop-down to
    // the action, which runs doHandleDaemonDropDownModified.
    linkTo("daemonDropDownModified", daemonDropDown, BDropDown.valueModified, handleDaemonDropDownModified);
    sessionTaskHandler = new DaemonSessionTaskHandler(this);
    return toolBar;
  }

////////////////////////////////////////////////////////////////
// Handlers
////////////////////////////////////////////////////////////////

  public void doHandleDaemonDropDownModified()
  {
    // The selected index is read back through the same model, so it maps to the session shown at
    // that position.
    BDaemonSession newSession = daemonDropDownModel.getSession(daemonDropDown.getSelectedIndex());
    // The ViewQuery carries this view's type, so the shell opens the session list view again on
    // the newly chosen platform.
    getWbShell().hyperlink(BOrd.make(newSession.getAbsoluteOrd(), new ViewQuery(getType().toString())));
  }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

  /**
   * Creates the table for the container that contains all of the session rows.
   */
  protected BTable makeNavTable(BINavNode container)
  {
    BINavNode[] kids       = container.getNavChildren();
    BWbProfile  profile    = ((BNiagaraWbShell) getShell()).getProfile();

    Array rowsArray = new Array(BNavContainerView.Row.class);

    for (int i = 0; i < kids.length; i++)
    {
      // Only list sessions whose view is allowed by the current profile.
      if (!(kids[i] instanceof BSessionNavNode))
      {
        continue;
      }

      BSessionNavNode node = (BSessionNavNode) kids[i];

      // The session's view type is passed to the profile as agent info; under
      // BPlatManagementProfile a row is kept only if that type is in its allowedViews list.
      if (!profile.hasView((BObject) node.getNavSession(), node.getViewType().getTypeInfo().getAgentInfo()))
      {
        continue;
      }

      rowsArray.add(new Row(kids[i]));
    }

    // The filtered rows replace the inherited rows field, which the Model and Controller built
    // below are handed along with this view.
    rows = (Row[]) rowsArray.trim();

    return new BTable(new Model(this),
      new Controller(this));
  }
}
