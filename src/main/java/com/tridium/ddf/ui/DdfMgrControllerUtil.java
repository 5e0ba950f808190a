package com.tridium.ddf.ui;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfNetwork;
import com.tridium.ddf.BDdfPointDeviceExt;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.ddf.ui.device.BDdfDeviceManager;
import com.tridium.ddf.ui.device.BIDdfDeviceMgrAgent;
import com.tridium.ddf.ui.device.DdfDeviceManagerLexicon;
import com.tridium.ddf.ui.point.BDdfPointManager;
import com.tridium.ddf.ui.point.BIDdfPointMgrAgent;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.nre.util.Array;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;

/**
 * DdfMgrControllerUtil provides utility methods dealing with the commands of
 * the ddf device and point managers.
 *
 */
public class DdfMgrControllerUtil implements IDdfFacetConst
{
  /**
   * Protected constructor
   */
  protected DdfMgrControllerUtil() {}

  /**
   * Run Discover after looking up the discovery host of the manager.
   *
   * @param mgr the manager in which discovery is run
   * @param cx  the context
   * @throws Exception if discovery fails
   * @return always null
   */
  public static CommandArtifact doDiscover(BAbstractManager mgr, Context cx) throws Exception
  {
    BIDdfDiscoveryHost discoveryHost = DdfMgrUtil.findDiscoveryHost(mgr);

    return doDiscover(mgr, discoveryHost);
  }

  /**
   * Run Discover for a known discovery host.
   *
   * @param mgr the manager in which discovery was run
   * @param discoveryHost    the known discovery host.
   * @throws Exception if discovery fails
   * @return always null
   */
  protected static CommandArtifact doDiscover(BAbstractManager mgr, BIDdfDiscoveryHost discoveryHost) throws Exception
  {
    //Used for the job to attach to
    mgr.getController().learnMode.setSelected(true);

    // Work on a copy of the host's discovery preferences
    BDdfAutoDiscoveryPreferences discoveryJobPrefsDefault = (BDdfAutoDiscoveryPreferences)discoveryHost.getDiscoveryPreferences().newCopy();

    // When the preferences need no job, nothing is submitted and learn mode stays selected.
    if (discoveryJobPrefsDefault.getNeedsJob())
    {
      // With DoNotAskAgain the copied preferences are used as they are; otherwise the user edits
      // the copy in a dialog, and a null result means no job is submitted.
      BDdfAutoDiscoveryPreferences discoveryJobPrefs = discoveryJobPrefsDefault.getDoNotAskAgain() ?
                                                       discoveryJobPrefsDefault :
                                                       (BDdfAutoDiscoveryPreferences)BWbFieldEditor.dialog(mgr,
                                                         DdfDeviceManagerLexicon.discoveryParameters,
                                                         discoveryJobPrefsDefault);

      if (discoveryJobPrefs != null)
      {
        // Submit a discovery job with the chosen preferences.
        mgr.getLearn().setJob(discoveryHost.submitDiscoveryJob(discoveryJobPrefs));
      }
    }

    // Callers get no artifact; the job is attached to the learn pane instead.
    return null;
  }

  /**
   * This makes the set of commands for the controller for the DdfDeviceManager given,
   * from the list of commands such as general manager commands.
   *
   * @param superCommands Commands from the parent context i.e. from the
   *                      BAbstractManager.getController().getCommands().
   * @param mgr           The DdfDeviceManager to get the commands for.
   */
  public final static MgrController.IMgrCommand[] makeCommands(MgrController.IMgrCommand[] superCommands, BDdfDeviceManager mgr)
  {
    // The manager must sit under a Ddf network, since a null network fails on getAgents.
    BDdfNetwork network = DdfMgrUtil.findDdfNetwork(mgr);

    Array<MgrController.IMgrCommand> deviceMgrCmdAgents = new Array<>(MgrController.IMgrCommand.class);

    // Get the list of device manager agents of the Ddf Network
    AgentList ddfDeviceMgrAgentList = network.getAgents().filter(AgentFilter.is(BIDdfDeviceMgrAgent.TYPE));
    AgentInfo ddfDeviceMgrAgents[] = ddfDeviceMgrAgentList.list();
    for (int i = 0 ; i < ddfDeviceMgrAgents.length ; i++)
    {
      BIDdfDeviceMgrAgent ddfDeviceMgrAgent = (BIDdfDeviceMgrAgent)ddfDeviceMgrAgents[i].getInstance();

      deviceMgrCmdAgents.add(DdfDeviceMgrAgentCommand.make(mgr, ddfDeviceMgrAgent));
    }

    // Agent commands follow the super commands in the order the agent list gives them.
    return MgrController.append(superCommands, deviceMgrCmdAgents.trim());
  }

  /**
   * This makes the set of commands for the controller for the DdfPointManager given,
   * from the list of commands such as general manager commands.
   *
   * @param superCommands Commands from the parent context i.e. from the
   *                      BAbstractManager.getController().getCommands().
   * @param mgr           The DdfPointManager to get the commands for.
   */
  public final static MgrController.IMgrCommand[] makeCommands(MgrController.IMgrCommand[] superCommands, BDdfPointManager mgr)
  {
    // Commands from the device's agents come first, then those from the point device ext, all
    // after the super commands.
    Array<MgrController.IMgrCommand> pointMgrCmdAgents = new Array<>(MgrController.IMgrCommand.class);

    // Get the device for our ddf point manager so we can get to its agents.
    BDdfDevice device = DdfMgrUtil.findDdfDevice(mgr);

    // Get the list of Ddf Point Manager Agents for the device and add them.
    AgentList ddfPointMgrAgentListOnDevice = device.getAgents().filter(AgentFilter.is(BIDdfPointMgrAgent.TYPE));
    AgentInfo ddfPointMgrAgentsOnDevice[] = ddfPointMgrAgentListOnDevice.list();
    for (int i = 0 ; i < ddfPointMgrAgentsOnDevice.length ; i++)
    {
      BIDdfPointMgrAgent ddfPointMgrAgent = (BIDdfPointMgrAgent)ddfPointMgrAgentsOnDevice[i].getInstance();
      pointMgrCmdAgents.add(DdfPointMgrAgentCommand.make(mgr, ddfPointMgrAgent));
    }

    // As with the device, a missing point device ext fails on getAgents.
    BDdfPointDeviceExt ptDevExt = DdfMgrUtil.findDdfPointDeviceExt(mgr);

    AgentList ddfPointMgrAgentListOnPtDevExt = ptDevExt.getAgents().filter(AgentFilter.is(BIDdfPointMgrAgent.TYPE));
    AgentInfo ddfPointMgrAgentsOnPtDevExt[] = ddfPointMgrAgentListOnPtDevExt.list();
    for (int i = 0 ; i < ddfPointMgrAgentsOnPtDevExt.length ; i++)
    {
      BIDdfPointMgrAgent ddfPointMgrAgent = (BIDdfPointMgrAgent)ddfPointMgrAgentsOnPtDevExt[i].getInstance();
      pointMgrCmdAgents.add(DdfPointMgrAgentCommand.make(mgr, ddfPointMgrAgent));
    }

    return MgrController.append(superCommands, pointMgrCmdAgents.trim());
  }

  // This will iterate through all of the manager commands and let each agent update the command
  // that it created.  This does NOT add or remove commands from the manager commands.
  public static void updateCommands(BAbstractManager mgr)
  {
    // Each command's own agent updates it, and commands of other types are left untouched. The
    // casts require that device agent commands sit only in a BDdfDeviceManager and point agent
    // commands only in a BDdfPointManager.
    MgrController.IMgrCommand[] mgrCommands = mgr.getController().getCommands();

    for(int i = 0;  i < mgrCommands.length; i++)
    {
      if (mgrCommands[i] instanceof DdfDeviceMgrAgentCommand)
      {
        DdfDeviceMgrAgentCommand ddfDeviceMgrCommand = (DdfDeviceMgrAgentCommand)mgrCommands[i];
        ddfDeviceMgrCommand.agent.update((BDdfDeviceManager)mgr, ddfDeviceMgrCommand);
      }
      else if (mgrCommands[i] instanceof DdfPointMgrAgentCommand)
      {
        DdfPointMgrAgentCommand ddfPointMgrCommand = (DdfPointMgrAgentCommand)mgrCommands[i];
        ddfPointMgrCommand.agent.update((BDdfPointManager)mgr, ddfPointMgrCommand);
      }
    }
  }

  /**
   * Manager command that delegates to a Ddf Device Mgr Agent.
   *
   * It is instantiated by calling DdfDeviceMgrAgentCommand.make(BAbstractManager manager, BIDdfDeviceMgrAgent ddfAgent)
   *
   */
  public static class DdfDeviceMgrAgentCommand extends MgrController.MgrCommand
  {
    /**
     * Label rules: a null ui name gives "??"; a module without a lexicon gives the raw ui name; a
     * lexicon lacking "<uiName>.label" gives lex.getText(uiName); otherwise the lexicon
     * constructor resolves the command from uiName.
     */
    public final static DdfDeviceMgrAgentCommand make(BAbstractManager manager, BIDdfDeviceMgrAgent ddfAgent)
    {
      String uiName = ddfAgent.getUiName();
      // If it is null...at least it won't crash the workbench.
      if (uiName == null)
      {
        return new DdfDeviceMgrAgentCommand(manager, ddfAgent, "??");
      }
      else // Get from the lexicon
      {
        // The lexicon comes from the module declaring the agent's type, not from this module.
        Lexicon lex
          = Sys.loadModule(ddfAgent.getType().getTypeSpec().getModuleName()).getLexicon();

        // There is no lexicon to use so use the ui name, which isn't localized.
        if (lex == null)
        {
          return new DdfDeviceMgrAgentCommand(manager, ddfAgent, uiName);
        }
        else
        {
          String lexLabel = lex.get(uiName + ".label");

          // There isn't a label entry for the agent.  Use the lex.getText which will give a text
          if (lexLabel == null)
            return new DdfDeviceMgrAgentCommand(manager, ddfAgent, lex.getText(uiName));
          else
            return new DdfDeviceMgrAgentCommand(manager, lex, ddfAgent);
        }
      }
    }

    /**
     * Flags are copied from the agent only at construction.
     */
    DdfDeviceMgrAgentCommand(BAbstractManager manager, BIDdfDeviceMgrAgent ddfAgent, String label)
    {
      super(manager, label);

      agent = ddfAgent;
      // Take the flags from the agent
      this.setFlags(ddfAgent.getFlags());
    }

    DdfDeviceMgrAgentCommand(BAbstractManager manager, Lexicon lex, BIDdfDeviceMgrAgent ddfAgent)
    {
      super(manager, lex, ddfAgent.getUiName());

      agent = ddfAgent;
      // Take the flags from the agent
      this.setFlags(agent.getFlags());
    }

    /**
     * The owner is cast without a check, so this command must belong to a BDdfDeviceManager. The
     * network is looked up again on every invoke.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      // We always know that the owner will be a manager
      BDdfDeviceManager ddfDeviceMgr = (BDdfDeviceManager)this.getOwner();

      // Let the agent do the work for the manager and its network.
      CommandArtifact retVal = agent.doInvoke(ddfDeviceMgr, DdfMgrUtil.findDdfNetwork(ddfDeviceMgr));

      // Commands probably need to be updated
      ddfDeviceMgr.getController().updateCommands();
      // The artifact is returned only after all commands were refreshed; if the agent throws, no
      // refresh happens.
      return retVal;
    }

    public BIDdfDeviceMgrAgent getAgent() { return agent; }

    BIDdfDeviceMgrAgent agent;
  }

  /**
   * Manager command that delegates to a Ddf Point Mgr Agent.
   *
   * It is instantiated by calling DdfPointMgrAgentCommand.make(BAbstractManager manager, BIDdfPointMgrAgent ddfAgent)
   *
   */
  public static class DdfPointMgrAgentCommand extends MgrController.MgrCommand
  {
    /**
     * Same label rules as DdfDeviceMgrAgentCommand.make.
     */
    public final static DdfPointMgrAgentCommand make(BAbstractManager manager, BIDdfPointMgrAgent ddfAgent)
    {
      String uiName = ddfAgent.getUiName();
      // If it is null...at least it won't crash the workbench.
      if (uiName == null)
      {
        return new DdfPointMgrAgentCommand(manager, ddfAgent, "??");
      }
      else // Get from the lexicon
      {
        Lexicon lex
          = Sys.loadModule(ddfAgent.getType().getTypeSpec().getModuleName()).getLexicon();

        // There is no lexicon to use so use the ui name, which isn't localized.
        if (lex == null)
        {
          return new DdfPointMgrAgentCommand(manager, ddfAgent, uiName);
        }
        else
        {
          String lexLabel = lex.get(uiName + ".label");

          // There isn't a label entry for the agent.  Use the lex.getText which will give a text
          if (lexLabel == null)
            return new DdfPointMgrAgentCommand(manager, ddfAgent, lex.getText(uiName));
          else
            return new DdfPointMgrAgentCommand(manager, lex, ddfAgent);
        }
      }
    }

    DdfPointMgrAgentCommand(BAbstractManager manager, BIDdfPointMgrAgent ddfAgent, String label)
    {
      super(manager, label);

      agent = ddfAgent;
      // Take the flags from the agent
      this.setFlags(ddfAgent.getFlags());
    }

    DdfPointMgrAgentCommand(BAbstractManager manager, Lexicon lex, BIDdfPointMgrAgent ddfAgent)
    {
      super(manager, lex, ddfAgent.getUiName());

      agent = ddfAgent;
      // Take the flags from the agent
      this.setFlags(ddfAgent.getFlags());
    }

    /**
     * The owner must be a BDdfPointManager; network, device and point device ext are looked up
     * again on every invoke.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      // We always know that the owner will be a manager
      BDdfPointManager ddfPointMgr = (BDdfPointManager)this.getOwner();

      // Let the agent do the work for the manager, its network, device and point device ext.
      CommandArtifact retVal = agent.doInvoke(
        ddfPointMgr, DdfMgrUtil.findDdfNetwork(ddfPointMgr), DdfMgrUtil.findDdfDevice(ddfPointMgr), DdfMgrUtil.findDdfPointDeviceExt(ddfPointMgr));

      // Commands probably need to be updated
      ddfPointMgr.getController().updateCommands();
      return retVal;
    }

    /**
     * Read by updateCommands to find the agent that updates this command.
     */
    BIDdfPointMgrAgent agent;
  }
}
