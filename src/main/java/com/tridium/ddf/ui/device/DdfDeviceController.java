/*
 * Controller that hands discovery, command building and command updates to DdfMgrControllerUtil.
 * It lays the action bar out in two rows when there are at least two agent commands.
 */
package com.tridium.ddf.ui.device;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.ui.DdfMgrControllerUtil;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.nre.util.Array;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;

/**
 * DdfDeviceController - controller of DeviceManager plugin view.
 */
public class DdfDeviceController
    extends DeviceController
    implements IDdfFacetConst
{
  public DdfDeviceController(BDeviceManager manager)
  {
    super(manager);
  }


  public CommandArtifact doDiscover(Context cx)
      throws Exception
  {
    return DdfMgrControllerUtil.doDiscover(getManager(), cx);
  }


  protected IMgrCommand[] makeCommands()
  {
    // The cast requires that this controller was built for a BDdfDeviceManager.
    return DdfMgrControllerUtil.makeCommands(super.makeCommands(), (BDdfDeviceManager)getManager());
  }

  public void updateCommands()
  {
    // The utility updates the commands before the base update runs.
    DdfMgrControllerUtil.updateCommands(getManager());
    super.updateCommands();
  }

  /**
   * Example: with commands new, edit, agentA and agentB, the top row holds new and edit and the
   * bordered row below holds agentA and agentB. With zero or one agent command, the base single
   * bar is used.
   */
  public BWidget makeActionBar()
  {
    IMgrCommand [] mgrCommands = getCommands();

    Array<IMgrCommand> firstRow = new Array<IMgrCommand>(IMgrCommand.class);
    Array<IMgrCommand> secondRow = new Array<IMgrCommand>(IMgrCommand.class);
    for (int i=0; i<mgrCommands.length; i++)
    {
      if (mgrCommands[i] instanceof DdfMgrControllerUtil.DdfDeviceMgrAgentCommand)
      {
        secondRow.add(mgrCommands[i]);
      }
      else
      {
        firstRow.add(mgrCommands[i]);
      }
    }
    if (secondRow.size() < 2)
      return super.makeActionBar();

    IMgrCommand [] row1Commands = (IMgrCommand [])firstRow.trim();
    IMgrCommand [] row2Commands = (IMgrCommand [])secondRow.trim();

    BEdgePane pane = new BEdgePane();
    pane.setTop(makeActionPane(row1Commands));
    pane.setCenter(new BBorderPane(makeActionPane(row2Commands)));
    return pane;
  }

}
