/*
 * Turns a command described in JSON by a web widget's JavaScript into a Workbench Command. The
 * constructor hands the JSON to a nested support object, which copies the label, description,
 * icon, enabled flag and, for toggle commands, the selected state, then pushes these to every
 * widget in the command's registry. Later JSON updates arrive through sync, and invoking the
 * command posts a call to the matching JS command, found by its numeric id. WbJsToggleCommand
 * reuses the same support class and passes itself as the command.
 */
package com.tridium.workbench.web.browser;

import com.tridium.json.JSONObject;

import java.io.IOException;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BCheckBoxMenuItem;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BRadioButtonMenuItem;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;

/**
 * WbJsCommand wraps a JS command and allows it to be used in the Workbench as a regular command.
 *
 */
public final class WbJsCommand
  extends Command
  implements IWbJsCommand
{
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  WbJsCommand(BWebWidget wbWidget, JSONObject cmd)
  {
    // The label passed here is empty; getLabel is overridden to return the label copied from the
    // JSON.
    super(wbWidget, "");
    // The support constructor runs sync, so all state is filled in before the constructor returns.
    support = new WbJsCommandSupport(this, wbWidget, cmd);
  }

  /////////////////////////////////////////////////////////////////
  // Invoke
  /////////////////////////////////////////////////////////////////

  @Override
  public CommandArtifact doInvoke()
    throws Exception
  {
    // The JS call is only queued and null is returned, so the invoker never waits for the script
    // or sees its result.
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

  static final class WbJsCommandSupport
  {
    WbJsCommandSupport(Command cmd, BWebWidget wbWidget, JSONObject jsCmd)
    {
      this.wbWidget = wbWidget;
      // The id is read once here and never changed by sync; findJsCmd uses it to locate the JS
      // command.
      this.id       = jsCmd.getInt("id");
      this.cmd      = cmd;

      // Initialize the command state
      sync(jsCmd);
    }

    CommandArtifact doInvoke()
      throws Exception
    {
      // The command is looked up inside the posted task, when it runs, so it is resolved in the
      // widget's command group at that time.
      BWebBrowser.post(() -> findJsCmd().call("invoke"));

      return null;
    }

    String getLabel()
    {
      return label;
    }

    String getDescription()
    {
      return description;
    }

    BImage getIcon()
    {
      return iconImg;
    }

    int getId()
    {
      return id;
    }

    void sync(JSONObject jsCmd)
    {
      this.label       = jsCmd.getString("displayName");
      this.description = jsCmd.getString("description");

      String iconStr = jsCmd.getString("icon");
      // This is reset first, so an icon string that fails to decode, or that decodes to the
      // default icon, leaves the command with no image.
      iconImg = null;
      try
      {
        BIcon ic = (BIcon)BIcon.DEFAULT.decodeFromString(iconStr);
        if (ic != BIcon.DEFAULT)
          iconImg = BImage.make(ic);
      }
      catch (IOException ignore)
      {
        this.iconImg = null;
      }

      this.cmd.setEnabled(jsCmd.getBoolean("enabled"));

      // Selected is read only when the command is a WbJsToggleCommand and the JSON marks it as a
      // toggle; that class ignores setSelected from widgets, so this is the only way its state
      // changes.
      if ((cmd instanceof WbJsToggleCommand) &&
          (jsCmd.getBoolean("toggle")))
      {
        final WbJsToggleCommand toggleCmd = (WbJsToggleCommand)cmd;
        toggleCmd.setSelectedFromSync(jsCmd.getBoolean("selected"));
      }

      updateWidgets();
    }

    IJs findJsCmd()
    {
      return wbWidget.getJsWidget().call("getCommandGroup").call("findCommand", id);
    }

    private void updateWidgets()
    {
      // Widget updates are queued with invokeLater instead of running on the calling thread; the
      // volatile fields are read when the task runs, so it applies the values current at that
      // time.
      BWidget.invokeLater(() ->
      {
        for (BWidget widget : cmd.getRegistry())
        {
          widget.setEnabled(cmd.isEnabled());

          // Menu items get text, image and accelerator, while other buttons only get the image.
          if (widget instanceof BMenuItem)
          {
            BMenuItem menuItem = (BMenuItem)widget;
            menuItem.setText(label);
            // With no icon, BImage.NULL is set so that an image from an earlier sync is cleared.
            menuItem.setImage(iconImg == null ? BImage.NULL : iconImg);
            menuItem.setAccelerator(accelerator);
          }
          else if (widget instanceof BAbstractButton)
          {
            BAbstractButton button = (BAbstractButton)widget;
            button.setImage(iconImg == null ? BImage.NULL : iconImg);
          }
          // The selected state is copied only to toggle buttons, check box items and radio items.
          if (cmd instanceof ToggleCommand)
          {
            ToggleCommand toggleCmd = (ToggleCommand)cmd;
            if (widget instanceof BToggleButton)
            {
              BToggleButton toggle = ((BToggleButton)widget);
              toggle.setSelected(toggleCmd.isSelected());
            }
            else if (widget instanceof BCheckBoxMenuItem)
            {
              BCheckBoxMenuItem check = ((BCheckBoxMenuItem)widget);
              check.setSelected(toggleCmd.isSelected());
            }
            else if (widget instanceof BRadioButtonMenuItem)
            {
              BRadioButtonMenuItem button = ((BRadioButtonMenuItem)widget);
              button.setSelected(toggleCmd.isSelected());
            }
          }
          // The widget is relaid out so that changed text or image sizes take effect.
          widget.relayout();
        }
      });
    }

    private volatile BWebWidget   wbWidget;
    private volatile int          id;
    private volatile String       description  = "";
    private volatile String       label        = "";
    private volatile BImage       iconImg      = null;
    private volatile BAccelerator accelerator  = BAccelerator.DEFAULT;
    private volatile Command      cmd;
  }

////////////////////////////////////////////////////////////////
// IWbJsCommand
////////////////////////////////////////////////////////////////

  /**
   * Used to match toolbar and menu commands.
   */
  public static final int commandAll = 0xffff;

  /**
   * Used to match toolbar only commands.
   */
  public static final int commandToolBar = 2;

  public static final String commandChangeEvent = "bajaux:changecommand";

  public static final String commandInvokeEvent = "bajaux:invokecommand";

  public static final String commandFailEvent = "bajaux:failcommand";

  private WbJsCommandSupport support;
}
