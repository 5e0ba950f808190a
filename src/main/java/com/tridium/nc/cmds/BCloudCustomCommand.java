/*
 * Base for commands a user adds under a BCloudCommands component; a subclass supplies only doRun.
 * When started beneath a BCloudCommands inside a BCloudCommandsDeviceExt, the command registers
 * itself with that extension and keeps the extension and its device, and stopped() undoes both.
 * runCommand, called by the extension under the command's name, echoes the command id and refuses
 * when disabled or when the calling user lacks admin invoke permission. Otherwise it presets a
 * success code, runs doRun, turns any exception into a failure code, and audits the call when a
 * user is known. Only one instance of each concrete type may sit under one parent.
 */
package com.tridium.nc.cmds;

import static java.lang.String.format;

import com.tridium.json.JSONObject;
import com.tridium.nc.BCloudDevice;
import com.tridium.sys.Nre;
import com.tridium.util.ComponentTreeCursor;

import java.util.Map;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BIRestrictedComponent;

/**
 * A {@link com.tridium.nc.cmds.BCloudCustomCommand} is a component that can be added under a
 * {@link BCloudCommands} component. Subclasses override
 * {@link BCloudCustomCommand#doRun(JSONObject, Map, Context)} to execute the custom command.
 */
@NiagaraType
@NiagaraProperty(
  name = "enabled",
  type = "boolean",
  defaultValue = "true"
)
public abstract class BCloudCustomCommand
  extends BComponent
  implements ICloudSystemCommand, BIRestrictedComponent
{
  /////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  //region Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   * @see com.tridium.nc.cmds.BCloudCustomCommand#getEnabled
   * @see com.tridium.nc.cmds.BCloudCustomCommand#setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the {@code enabled} property.
   * @see com.tridium.nc.cmds.BCloudCustomCommand#enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see com.tridium.nc.cmds.BCloudCustomCommand#enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  //endregion Property "enabled"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCloudCustomCommand.class);

  //endregion Type

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private String commandName;
  private BCloudCommandsDeviceExt ext;
  private BCloudDevice device;
  private static final Logger log = Logger.getLogger("ncloud.command");

/////////////////////////////////////////////////////////////////
// BIRestrictedComponent
/////////////////////////////////////////////////////////////////

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent,Context cx)
  {
    checkForDuplicates(parent, this);
  }

  /**
   * Walks the values the cursor yields under parent and throws IllegalChildException on any other
   * value whose type equals this one's exactly. Two instances of the same subclass therefore
   * cannot share a parent, while different subclasses can.
   */
  private static void checkForDuplicates(BComponent parent, BIRestrictedComponent child)
  {
    ComponentTreeCursor c = new ComponentTreeCursor(parent, null);
    BValue value;
    while(c.next())
    {
      value = c.get();
      if (value != child)
      {
        if (child.getType().equals(value.getType()))
        {
          throw new IllegalChildException("baja", "DuplicateRestrictedComponent",
                                          new Object[] { parent.getType(), child.getType() });
        }
      }
    }
  }

  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    // Only a BCloudCommands component may hold a custom command.
    return (parent instanceof BCloudCommands);
  }

/////////////////////////////////////////////////////////////////
// Methods from BComponent
/////////////////////////////////////////////////////////////////

  @Override
  public void started()
  {
    // Registration needs the full chain of command, BCloudCommands and BCloudCommandsDeviceExt;
    // anywhere else, ext and device stay null and the command is never dispatched.
    // registerComponent throws when the name is already taken, and in that case ext is not set.
    BComplex parent = getParent();
    if (parent instanceof BCloudCommands)
    {
      parent = parent.getParent();
      if (parent instanceof BCloudCommandsDeviceExt)
      {
        ((BCloudCommandsDeviceExt) parent).registerComponent(this);
        this.ext = ((BCloudCommandsDeviceExt) parent);
        this.device = (BCloudDevice) ext.getDevice();
      }
    }
  }

  @Override
  public void stopped()
  {
    // The null check keeps a command that never registered from touching an extension, and
    // clearing the fields lets a later start register afresh.
    if (this.ext != null)
    {
      this.ext.unregisterComponent(this);
      this.ext = null;
      this.device = null;
    }
  }

/////////////////////////////////////////////////////////////////
// Methods from ICloudSystemCommand
/////////////////////////////////////////////////////////////////

  @Override
  public final void setCommandName(String cmdName)
  {
    // The name is the extension's registry key, so it must be set before started() registers the
    // command.
    this.commandName = cmdName;
  }

  @Override
  public final String getCommandName()
  {
    return this.commandName;
  }

  @Override
  public final void runCommand(JSONObject commandProperties, Map<String, Object> responseProperties, Context cx)
  {
    // The correlation id is read from the map the extension seeded, and is used for logging only.
    String messageId = (String)responseProperties.get(device.getConstant("CORRELATIONID"));
    log.fine(()->format("BCloudCustomCommand %s executing %s", getCommandName(), messageId));

    // command id needed for response
    String commandID = commandProperties.getString(device.getConstant("COMMANDID"));
    responseProperties.put(device.getConstant("COMMANDID"), commandID);

    // A disabled command reports the general error code, as a string, with the not-allowed
    // message, and doRun is not called.
    if (!getEnabled())
    {
      log.info(()->format("Cannot execute command %s, command is disabled %s", getCommandName(), messageId));
      responseProperties.put(device.getConstant("RESPONSE_CODE"), String.valueOf(device.getNumericConstant("CMD_ERR_CODE_GENERAL")));
      responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_SYSTEM_COMMAND_NOT_ALLOWED"));
      log.fine(()->format("BCloudCustomCommand %s complete %s", getCommandName(), messageId));
      return;
    }

    BUser user = null;
    // The permission check and the later audit happen only when the context carries a user; with a
    // null context or no user, the command runs without either.
    if (cx != null)
    {
      if (cx.getUser() != null)
      {
        user = cx.getUser();
        try
        {
          user.check(this, BPermissions.adminInvoke);
        }
        catch (PermissionException e)
        {
          log.info(()->format("Insufficient permissions to execute command %s: %s %s", getCommandName(), e.getMessage(), messageId));
          responseProperties.put(device.getConstant("RESPONSE_CODE"), String.valueOf(device.getNumericConstant("CMD_ERR_CODE_GENERAL")));
          responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("ERR_SYSTEM_COMMAND_NOT_ALLOWED"));
          log.finer(()->format("BCloudCustomCommand %s complete %s", getCommandName(), messageId));
          return;
        }
      }
    }

    // Success values are written first, so doRun need only add results or overwrite them; an
    // exception replaces them with the failure code and the exception's text.
    responseProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_RESP_CODE_OK"));
    responseProperties.put(device.getConstant("ERROR_MESSAGE"), device.getConstant("RESP_OK"));

    try
    {
      doRun(commandProperties, responseProperties, cx);
    }
    catch (Exception ex)
    {
      responseProperties.put(device.getConstant("RESPONSE_CODE"), device.getNumericConstant("CMD_ERR_CODE_FAILURE"));
      responseProperties.put(device.getConstant("ERROR_MESSAGE"), ex.toString());
      log.warning(String.format("BCloudCustomCommand %s failed with %s", messageId, ex));
    }

    // The audit records the slot path and user name whether or not doRun succeeded, provided an
    // auditor is installed.
    if (user != null)
    {
      Auditor auditor = Nre.auditor;
      if (auditor != null)
      {
        auditor.audit(new AuditEvent("Invoked", getSlotPath().getBody(),
                                     "runCommand",
                                     null,
                                     null,
                                     user.getUsername()));
      }
    }
    log.fine(()->format("BCloudCustomCommand %s complete %s", getCommandName(), messageId));
  }

/////////////////////////////////////////////////////////////////
// New methods
/////////////////////////////////////////////////////////////////
  public abstract void doRun(JSONObject commandProperties, Map<String, Object> responseProperties, Context cx)
    throws Exception;
}
