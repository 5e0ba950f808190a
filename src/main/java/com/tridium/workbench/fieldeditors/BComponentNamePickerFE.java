package com.tridium.workbench.fieldeditors;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BComponentNamePickerFE edits the name of a component picked from those below a service: a text
 * field whose drop down lists the names of the components subclasses list; the name typed or
 * picked is saved as a string.
 */
public abstract class BComponentNamePickerFE
  extends BWbFieldEditor
{
  protected BComponentNamePickerFE()
  {
    add("picker", picker);
    linkTo("lk0", picker, BTextDropDown.valueModified, setModified);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentNamePickerFE.class);

  /** The components whose names are offered. */
  public abstract BComponent[] list() throws Exception;

  /** The name to save for what is entered or picked: the text. */
  public String saveName() { return picker.getText(); }

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    picker.setText(value.toString(cx));
    picker.getList().removeAllItems();
    // A list that fails (no service to list from) leaves the drop down empty.
    try { for (BComponent c : list()) picker.getList().addItem(c.getName()); }
    catch (Exception e) { }
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    return BString.make(saveName());
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    picker.setEnabled(!readonly);
  }

  /** The service of the type in the local station, or null when there is none. */
  protected BComponent loadService(Type type)
  {
    if (Sys.getStation() == null) return null;
    return Sys.getService(type);
  }

  /** The components of the class below the local station's service of the type (none without one). */
  protected <T extends BComponent> BComponent[] loadFromService(Type serviceType, Class<T> cls)
  {
    List<BComponent> list = new ArrayList<>();
    BValue service = loadService(serviceType);
    if (service instanceof BComponent) collect((BComponent)service, cls, list);
    return list.toArray(new BComponent[0]);
  }

  private static void collect(BComponent c, Class<?> cls, List<BComponent> list)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (cls.isInstance(kid)) list.add(kid);
      collect(kid, cls, list);
    }
  }

  private final BTextDropDown picker = new BTextDropDown(true);
}
