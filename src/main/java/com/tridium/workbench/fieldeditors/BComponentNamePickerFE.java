package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BComponentNamePickerFE edits the name of a component picked from those below a service;
 * subclasses list the candidates and map the chosen item back to the saved name.
 */
public abstract class BComponentNamePickerFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentNamePickerFE.class);

  /** The name to save for what is entered or picked. */
  public abstract String saveName();

  /** The service of the type in the local station, or null when there is none. */
  protected BValue loadService(Type type)
  {
    if (Sys.getStation() == null) return null;
    return (BValue)Sys.getService(type);
  }
}
