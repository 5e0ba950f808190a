package com.tridium.workbench.web.browser;

import com.tridium.json.JSONObject;

import javax.baja.gx.BImage;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;

/**
 * WbJsToggleCommand wraps a JS toggle command and allows it to be used in the Workbench as a regular command.
 *
 */
public final class WbJsToggleCommand
  extends ToggleCommand
  implements IWbJsCommand
{
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  WbJsToggleCommand(BWebWidget wbWidget, JSONObject cmd)
  {
    super(wbWidget, "");
    support = new WbJsCommand.WbJsCommandSupport(this, wbWidget, cmd);
  }

  /////////////////////////////////////////////////////////////////
  // Invoke
  /////////////////////////////////////////////////////////////////

  @Override
  public CommandArtifact doInvoke()
    throws Exception
  {
    return support.doInvoke();
  }

  /////////////////////////////////////////////////////////////////
  // Access
  /////////////////////////////////////////////////////////////////

  @Override
  public String getLabel()
  {
    return support.getLabel();
  }

  public String getDescription()
  {
    return support.getDescription();
  }

  @Override
  public BImage getIcon()
  {
    return support.getIcon();
  }

  /**
   * Clicks on bound widgets call this; ignoring it keeps the JS command as the only source of the
   * selected state, which arrives through sync.
   */
  @Override
  public void setSelected(boolean selected)
  {
    // don't update selected state from widget since we sync it from the JS
  }

  /**
   * The only path that changes the selected state, used by the shared sync when the JS data has
   * "toggle" set.
   */
  void setSelectedFromSync(boolean selected)
  {
    super.setSelected(selected);
  }

  @Override
  public int getId()
  {
    return support.getId();
  }

  /////////////////////////////////////////////////////////////////
  // Sync
  /////////////////////////////////////////////////////////////////

  @Override
  public void sync(JSONObject cmdData)
  {
    support.sync(cmdData);
  }

  private WbJsCommand.WbJsCommandSupport support;
}
