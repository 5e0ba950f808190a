package com.tridium.nc.cmds;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The folder of a commands extension that holds its custom commands. A custom command that has
 * not named itself is called by the name of its type.
 */
@NiagaraType
public class BCloudCommands
  extends BComponent
{
  @Override
  public void started() throws Exception
  {
    super.started();
    for (BCloudCustomCommand command : getChildren(BCloudCustomCommand.class))
    {
      nameCommand(command);
    }
  }

  @Override
  public void childParented(Property property, BValue newChild, Context context)
  {
    super.childParented(property, newChild, context);
    if (newChild instanceof BCloudCustomCommand)
    {
      nameCommand((BCloudCustomCommand) newChild);
    }
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child instanceof BCloudCustomCommand;
  }

  // A command is named before it starts, since it registers under its name when it starts.
  private static void nameCommand(BCloudCustomCommand command)
  {
    if (command.getCommandName() == null)
    {
      command.setCommandName(command.getType().getTypeName());
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudCommands.class);
}
