/*
 * Shows a system-definition provider's station hierarchy as a tree, with command buttons and a
 * services text area beneath it. Each load opens a provider session. The tree's roots are the
 * local station's supervisors followed by the local station, and each node fetches its subordinate
 * stations from that session the first time its children are asked for. The view registers itself
 * with the network's workers so that run() repaints the tree and refreshes the selected station's
 * service list; activating a tree item does the same refresh through the updateDetails action.
 * Worker registration is dropped on save, deactivation and stop, and the session is closed on
 * deactivation and stop.
 */
package com.tridium.nd.ui.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.sysdef.BProviderStation;
import com.tridium.nd.sysdef.ProviderSession;
import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BICredentials;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.commands.InvokeActionCommand;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.view.BWbView;

/**
 * BSysDefNetwork is a view which shows the station hierarchy of the
 * system definition provider as a tree, along with the services
 * of the selected station.
 */
public class BSysDefNetwork
  extends BWbView
  implements Runnable
{                       

  /**
   * Action with no flags and no argument; by the Niagara "do" convention, invoking it runs
   * doUpdateDetails.
   */
  public final static Action updateDetails = newAction(0, null);

  public void updateDetails()
  {
    // Goes through the action framework, so a direct call and the tree's actionPerformed link both
    // end in doUpdateDetails.
    invoke(updateDetails, null, null);
  }  
  
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>Type</code> property.
   */

  @Override
  public Type getType()                   
  { 
    return TYPE; 
  }
  
  public final static Type TYPE = Sys.loadType(BSysDefNetwork.class);

////////////////////////////////////////////////////////////////
// Viewport
////////////////////////////////////////////////////////////////

  public BSysDefNetwork()
  {
    // Single selection, because every command and updateServices read only the one selected node.
    tree.setMultipleSelection(false);
    tree.setController(new Controller());
    // Gives the tree an empty model until loadTree installs a filled one during doLoadValue.
    tree.setModel(model = new Model());
    // Activating a tree node fires updateDetails, which refreshes the services text for that node.
    linkTo(tree, BTree.actionPerformed, updateDetails);

  }    
  
  /**
   * Load the view's value.
   * @param value the value to load
   * @param context the load context
   */

  @Override
  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {                          
    super.doLoadValue(value, context);
    
    // The loaded value must be a BNiagaraNetwork; any other value fails this cast.
    network = (BNiagaraNetwork)value;
    // A provider session is opened on each load, closing the previous one; the last is closed in
    // deactivated() and stopped(), which is why those both null-check it.
    if (sysdef != null) sysdef.close();
    // The session must exist before loadTree, which asks it for the local station and its
    // supervisors.
    sysdef = network.getSysDefProvider().createSession("SysDefNetwork", context);

    BEdgePane view = new BEdgePane();

    loadTree();
    view.setCenter(new BBorderPane(tree, BBorder.inset, BInsets.DEFAULT));

    // With four columns, Connect, Start, Target and Find fill the first row and Engage/Disengage
    // wraps to a second.
    BGridPane temp = new BGridPane(4);
    startStation = new BTextField("Start");
    targetStation = new BTextField("Target");
    temp.add(null, new BButton(new ConnectCommand()));
    temp.add(null, startStation);
    temp.add(null, targetStation);
    temp.add(null, new BButton(new FindCommand()));
    temp.add(null, new BButton(new EngageTestCommand()));
    BEdgePane bottom = new BEdgePane();
    bottom.setTop(temp);
    
    // Five rows by eighty columns, not editable; updateServices rewrites its whole text each time.
    stationServices = new BTextEditorPane("", 5, 80, false);
    bottom.setBottom(stationServices);
    view.setBottom(bottom);

    setContent(view);
    // From here run() is called repeatedly by the network's workers until one of doSaveValue,
    // deactivated or stopped unregisters the view.
    network.getWorkers().register(this, 1000);
  }
  
  /**
   * Prints to standard output every route the provider reports between two stations.
   */
  class FindCommand
    extends Command
  {
    
    public FindCommand()
    {
      super(BSysDefNetwork.this, "Find");
    }
    
    public CommandArtifact doInvoke()
      throws Exception
    {
      // An empty Start field falls back to the last root, which loadTree always makes the local
      // station; with two supervisors the roots are [sup0, sup1, local], so index 2 is used.
      String start = (startStation.getText().length() == 0 ? ((Node)model.getRoot(model.getRootCount()-1)).station : startStation.getText());
      // The Target text is passed as typed, even when empty; each returned route is an array of
      // station names.
      String[][] routes = sysdef.getRoutes(start, targetStation.getText());
      
      System.out.println("Routes from: " + start + " to " + targetStation.getText());
      // Each route is printed on its own line, for example "Route 0: a,b,c".
      for (int i=0; i<routes.length; i++)
      {
        System.out.println("  Route " + i + ": " + TextUtil.join(routes[i], ','));
      }
        
      return null;
    }
    
  }
  
  /**
   * Opens the selected station in the Workbench, connecting its fox session first when needed.
   */
  class ConnectCommand
    extends Command
  {

    public ConnectCommand()
    {
      super(BSysDefNetwork.this, "Connect");
    }
    
    public CommandArtifact doInvoke()
      throws Exception
    {
      // getNode is null when nothing is selected, and then the command does nothing.
      Node selected = (Node)tree.getSelection().getNode();
      if (selected != null)
      {
        // The node holds only a station name, so the provider maps it to a station and then to
        // that station's fox session.
        BFoxSession sourceSession = sysdef.getFoxSession(sysdef.getStation(selected.station));
        
        BOrd ord = sourceSession.getNavOrd();
        
        BNiagaraWbShell shell = (BNiagaraWbShell)getWbShell();
        // In an applet or Web Start shell, or when already connected, no resolve is tried and
        // control goes straight to the hyperlink.
        if (!shell.isAppletOrWebStart() && !sourceSession.isConnected())
        {
          try
          {
            BISession session = network.getSession();
            // The new connection uses an exact copy of the network session's credentials rather
            // than the network session's own instance.
            BICredentials credentials = (BICredentials)((BComplex)((BFoxSession)session).getCredentials()).newCopy(true);
        
            shell.resolve(ord, credentials);
          }
          catch(Throwable e)
          {
            // Unwraps the resolve failure so the dialog shows the underlying cause.
            if (e instanceof UnresolvedException)
            {
              e = e.getCause();
            }
        
            String msg = lex.getText("mgr.connect.cannotConnect", new Object[] { selected.station, ord });
            BDialog.error(BSysDefNetwork.this, BDialog.TITLE_ERROR, msg, e);
        
            return null;
          }
    
          // A resolve that returns without connecting is treated as an illegal state rather than
          // being ignored.
          if (!sourceSession.isConnected())
          {
            throw new IllegalStateException();
          }
        }

        // Navigates to the root slot of the remote station by appending "station:|slot:/" to the
        // session's nav ord.
        if (sourceSession != null) shell.hyperlink(new HyperlinkInfo(BOrd.make(ord, "station:|slot:/")));
      }

      return null;
    }
    
  }
  
  /**
   * Invokes the given action on the localStation component of the remote station's NiagaraNetwork,
   * reached through the selected station's fox session.
   */
  class LocalStationCommand
    extends Command
  {
    
    Action action;
    Node selection;
    
    public LocalStationCommand(TreeNode selection, Action action)
    {
      // The command is labelled with the action's default display name.
      super(BSysDefNetwork.this, action.getDefaultDisplayName(null));
      this.action = action;
      this.selection = (Node)selection;
    }
    
    public CommandArtifact doInvoke()
      throws Exception
    {
      BFoxSession sourceSession = sysdef.getFoxSession(sysdef.getStation(selection.station));
      BFoxClientConnection.Interest interest = null; // interest used to create artificial client
      
      BOrd ord = sourceSession.getNavOrd();
      
      BNiagaraWbShell shell = (BNiagaraWbShell)getWbShell();
      // Unlike ConnectCommand, this always resolves a disconnected session, and in an applet or
      // Web Start shell it first turns off the brand compatibility check.
      if (!sourceSession.isConnected())
      {
        try
        {
          if (shell.isAppletOrWebStart()) sourceSession.getConnection().setCheckBrandCompatibility(false);
          BISession session = network.getSession();
          BICredentials credentials = (BICredentials)((BComplex)((BFoxSession)session).getCredentials()).newCopy(true);
          
          shell.resolve(ord, credentials);
        }
        catch(Throwable e)
        {
          if (e instanceof UnresolvedException)
          {
            e = e.getCause();
          }
        
          String msg = lex.getText("mgr.connect.cannotConnect", new Object[] { selection.station, ord });
          BDialog.error(BSysDefNetwork.this, BDialog.TITLE_ERROR, msg, e);
        
          return null;
        }
    
        if (!sourceSession.isConnected())
        {
          throw new IllegalStateException();
        }
        
        // Fox clients are dynamic and cleaned up only when station 
        // that is being serviced has no flow to use
        // So, to prevent station from cleaning up our service session, create
        // an Interest that we use to engage against the station
        StringBuffer sb = new StringBuffer();
        // The interest name joins the action name, station name and current time, for example
        // SysDefAction_<action>_<station>_<time>, so separate invocations get separate names.
        sb.append("SysDefAction_").append(action.getName()).append("_");
        sb.append(selection.station).append("_");
        sb.append(BAbsTime.now().encodeToString());
        // An interest is only engaged when this command made the connection; for an already
        // connected session it stays null and nothing is disengaged later.
        interest = new BFoxClientConnection.StringInterest(sb.toString());
        ((BFoxClientConnection)sourceSession.getConnection()).engageNoRetry(interest);
      }
      
      try
      {
        // Looks up the remote station's NiagaraNetwork through the source session, not this view's
        // own network.
        BOrd networkOrd = BOrd.make("service:niagaraDriver:NiagaraNetwork");
        BNiagaraNetwork network = (BNiagaraNetwork)networkOrd.get(sourceSession);
        BOrd compOrd = BOrd.make(network.getSlotPathOrd(), "slot:localStation");
        BComponent comp = (BComponent)compOrd.get(network);
        // Leases the component so its slots are loaded before the action is invoked on it.
        comp.lease();
        InvokeActionCommand cmd = new InvokeActionCommand(BSysDefNetwork.this, comp, action);
        // The result of invoking the action becomes this command's artifact.
        return cmd.doInvoke();
      }
      finally
      {
        // Runs whether the action succeeds or throws, so the station can clean up the client once
        // the action is done.
        if (interest != null)
        {
          ((BFoxClientConnection)sourceSession.getConnection()).disengage(interest);
        }
      }
    }
    
  }

  /**
   * Engages and immediately disengages the selected station under the name "test", printing
   * whether it reported itself engaged in between.
   */
  class EngageTestCommand
    extends Command
  {
    
    public EngageTestCommand()
    {
      super(BSysDefNetwork.this, "Engage/Disengage");
    }
    
    public CommandArtifact doInvoke()
      throws Exception
    {
      Node selected = (Node)tree.getSelection().getNode();
      if (selected != null)
      {
        BINiagaraStation nStation = sysdef.getStation(selected.station);
        nStation.engageNoRetry("test");
        System.out.println(nStation.getStationName() + " engaged " + nStation.isEngaged("test"));
        nStation.disengage("test");
      }

      return null;
    }
    
  }

  /**
   * Called to save this view.
   * @param value the value to save into
   * @param cx save context
   * @return the save value or null if nothing was saved.
   * @throws javax.baja.workbench.CannotSaveException if the view inner value refuses to save 
   * (tell the user why in the exception message).
   * @throws Exception if some other unexpected error occurs
   */
  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    // Saving stops the periodic run() calls but leaves the provider session open.
    if (network != null) network.getWorkers().unregister(this);
    return super.doSaveValue(value, cx);
  }

  /**
   * This is called as soon as we are deactivated (removed from
   * being in the console).  Override to handle any cleanup.
   * Be sure to call super.deactivated().
   */
  @Override
  public void deactivated()
  {
    // Closes the session opened by the latest doLoadValue; stopped() does the same, so either path
    // releases it.
    if (sysdef != null)
    {
      sysdef.close();
    }
    
    if (network != null) network.getWorkers().unregister(this);
    super.deactivated();
  }
  
  /**
   * This is called as soon as we are stopped (removed from
   * being shown in the frame).  Note, this is only called for
   * views which have a persistent value.  Also see deactivated().
   */
  @Override
  public void stopped()
    throws Exception
  {
    if (sysdef != null)
    {
      sysdef.close();
    }

    // Unregisters again here because stopped can occur without a preceding deactivated.
    if (network != null) network.getWorkers().unregister(this);
    super.stopped();
  }

////////////////////////////////////////////////////////////////
//  Busy
////////////////////////////////////////////////////////////////

  public void run()
  {
    // Each worker call repaints the tree and rebuilds the services text for the current selection.
    tree.repaint();
    updateServices();
  }

  void updateServices()
  {
    // The selected node's station name is looked up in the provider to get its service type specs.
    Node selected = (Node)tree.getSelection().getNode();
    StringBuffer sb = new StringBuffer();
    if (selected != null)
    {
      BProviderStation ps = (BProviderStation)sysdef.getStation(selected.station);
      // The trimmed array is sorted so the services appear in a stable order.
      Object[] serviceTypes = ps.getServiceTypes().trim();
      SortUtil.sort(serviceTypes);
      // A null array is treated as empty.
      int len = serviceTypes != null ? serviceTypes.length : 0;
      for (int i=0; i<len; i++)
      {
        sb.append(((BTypeSpec)serviceTypes[i]).getTypeName()).append("; ");
        // A break follows indices 4, 8, 12 and so on, so the first line holds five entries and
        // each later line four.
        if (i > 0 && (i % 4) == 0) sb.append("\n");
      }
    }  
    // With no selection the text is set empty, clearing any earlier list.
    stationServices.setText(sb.toString());
  }
  
  private void loadTree()
  {
    // A fresh model drops every node's cached subordinates, so the hierarchy is queried again on
    // each load.
    tree.setModel(model = new Model());
    BProviderStation local = (BProviderStation)sysdef.getLocalStation();
    BINiagaraStation[] supervisors = sysdef.getSupervisors(local);
    for(int i = 0; i < supervisors.length; i++)
    {
      // Supervisors become SupervisorNodes, which report no children.
      model.addRoot(new SupervisorNode(model, null, (BProviderStation)supervisors[i]));
    }   
    
    // The local station is always the last root; FindCommand depends on this for its default
    // start.
    model.addRoot(localNode = new Node(model, null, local.getStationName()));
  }

  public void doUpdateDetails()
  {
    // Prints the selection to standard output and refreshes the services text for it.
    Node selected = (Node)tree.getSelection().getNode();
    if (selected == null)
      System.out.println("None selected.");
    else
    {
      System.out.println("Selected: " + selected.station);
      updateServices();
    }
  }
  
//////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////

  class Model
    extends TreeModel
  {
    
    /**
     * Roots are kept in insertion order: supervisors first, then the local station.
     */
    public TreeNode getRoot(int index) 
    {
      return (TreeNode)roots.get(index); 
    }
    
    public int getRootCount() 
    { 
      return roots.size(); 
    }
    
    public void addRoot(Node root)
    {
      roots.add(root);
    }

    /**
     * Only addRoot fills this list, and loadTree is its only caller.
     */
    Array<Node> roots = new Array(Node.class);

  }

  /**
   * Tree node for one station name; its children are built on first use from the provider's
   * subordinates of that station.
   */
  class Node
    extends TreeNode
  {

    public Node(TreeModel model, TreeNode parent, String station)
    {
      super(model, parent);
      this.station = station;
      // A null array means "not loaded yet" and triggers load on the first child query.
      subordinates = null;
    }

    @Override
    public TreeNode getChild(int index)
    {
      // Children are loaded at the first query, so expanding a node is what contacts the provider.
      load();
      return subordinates[index];
    }
    
    @Override
    public int getChildCount()
    {
      load();
      return subordinates.length;
    }

    @Override
    public BImage getIcon()
    {
      return BImage.make(BIcon.std("device.png"));
    }

    @Override
    public String getText()
    {
      return station;
    }

    @Override
    public boolean hasChildren()
    {
      // Always true, so every node shows an expander until load finds it has no subordinates.
      return true;
    }

    protected void load()
    {
      // Loads once per node; later calls reuse the array even if the hierarchy has changed since.
      if (subordinates == null)
      {
        System.out.println("Load: " + station);
        // The subordinate lookup goes through the station name, and each child is created with
        // this node as its parent.
        BINiagaraStation[] subs = sysdef.getSubordinates(sysdef.getStation(station));
        subordinates = new TreeNode[subs.length];
        for(int i = 0; i < subs.length; i++)
        {
          subordinates[i] = new Node(getModel(), this, subs[i].getStationName());
        }   
      }
    }

    String station;
    TreeNode[] subordinates;
  
  }

  /**
   * Node for a supervisor of the local station; it is shown as a leaf so the tree does not expand
   * upward into the supervisor's other subordinates.
   */
  class SupervisorNode
    extends Node
  {

    public SupervisorNode(TreeModel model, TreeNode parent, BProviderStation station)
    {
      super(model, parent, station.getStationName());
    }

    @Override
    public boolean hasChildren()
    {
      // Reporting no children hides the expander for supervisor roots.
      return false;
    }

  }

  class Controller
    extends TreeController
  {

    @Override
    protected BMenu makePopup(TreeSubject s)
    {
      // The base popup may be null, so an empty menu is created; Connect is added in either case.
      BMenu menu = super.makePopup(s);
      if (menu == null) 
      {
        menu = new BMenu();
      }
      menu.add(null, new ConnectCommand());
      return menu;
    }
  }

////////////////////////////////////////////////////////////////
//  Debug
////////////////////////////////////////////////////////////////
  
  static Lexicon lex = Lexicon.make(BSysDefNetwork.class);
  
  /**
   * Set by doLoadValue; null until the first load, so the cleanup methods check it.
   */
  private BNiagaraNetwork network = null;
  /**
   * Replaced and closed on each load, and closed again by deactivated or stopped.
   */
  private ProviderSession sysdef = null;
                  
  /**
   * Created at field initialization so the constructor can configure it before any value is
   * loaded.
   */
  BTree tree = new BTree();
  Model model;
  Node localNode;
  BTextField startStation;
  BTextField targetStation;
  BTextEditorPane stationServices;
  
}
