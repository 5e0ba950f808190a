package javax.baja.workbench.fieldeditor;


import javax.baja.agent.AgentInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbEditor;

/**
 * BWbFieldEditor is an editor for one value, shown in a property
 * sheet, a dialog or a manager's edit dialog.  makeFor picks the field
 * editor of the value's type: the "fieldEditor" facet when the context
 * names one, else the editor that the registry holds as an agent on the
 * nearest type of the value.
 */
public abstract class BWbFieldEditor
  extends BWbEditor
{
  /** Fired when the editor gains or loses the focus. */
  public static final Topic focusEvent = newTopic(0, null);
  /** Fired with the key events of the editor's widgets. */
  public static final Topic keyEvent = newTopic(0, null);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BWbFieldEditor makeFor(BObject value) { return makeFor(value, null); }

  public static BWbFieldEditor makeFor(BObject value, Context cx, BWidget owner) { return makeFor(value, cx); }

  /**
   * Make the field editor for the value and load the value into it.
   */
  public static BWbFieldEditor makeFor(BObject value, Context cx)
  {
    BWbFieldEditor fe = make(value, cx);
    fe.loadValue(value, cx);
    return fe;
  }

  /** A new editor of the value: not loaded yet. */
  public static BWbFieldEditor make(BObject value, Context cx)
  {
    BObject facet = cx == null ? null : cx.getFacet(BFacets.FIELD_EDITOR);
    Class<?> cls = facet == null ? null : editorNamed(facet.toString());
    if (cls == null)
      cls = lookup(value.getClass());
    if (cls == null)
      throw new IllegalStateException("No field editor for " + value.getType());
    try
    {
      return (BWbFieldEditor)cls.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot make field editor " + cls, e);
    }
  }

  /**
   * The field editor class a facet names: a class name, or the "module:Type" of a field editor type
   * the registry holds (the stand-in's module names are guessed from packages, so else the type name
   * decides); null when it names none.
   */
  static Class<?> editorNamed(String name)
  {
    if (name.indexOf(':') < 0)
    {
      try { return Class.forName(name); }
      catch (ClassNotFoundException e) { return null; }
    }
    Class<?> byName = null;
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo()))
    {
      if (t.getTypeSpec().toString().equals(name)) return t.getType().getTypeClass();
      if (byName == null && t.getTypeName().equals(name.substring(name.indexOf(':') + 1))) byName = t.getType().getTypeClass();
    }
    return byName;
  }

  /**
   * The field editor registered for the class, its superclasses or interfaces (nearest first): the
   * first field editor among the agents the registry holds on exactly that type.
   */
  static Class<?> lookup(Class<?> cls)
  {
    for (AgentInfo a : Sys.getRegistry().getAgents(Sys.loadType(cls).getTypeInfo()).list())
      if (a.getAgentType().is(TYPE)) return a.getAgentType().getType().getTypeClass();
    return null;
  }

////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////

  /**
   * Edit the value in a modal dialog; return the saved value, or null
   * if the dialog was cancelled.
   */
  public static BObject dialog(BWidget owner, String title, BObject value, Context cx)
    throws Exception
  {
    BWbFieldEditor fe = makeFor(value, cx);
    if (BDialog.open(owner, title, fe, BDialog.OK_CANCEL) != BDialog.OK) return null;
    return fe.saveValue();
  }

  public static BObject dialog(BWidget owner, String title, BObject value)
    throws Exception
  {
    return dialog(owner, title, value, null);
  }

  /** Show the value as text when the tree is printed. */
  @Override
  public String describe()
  {
    BObject v = getCurrentValue();
    return getType().getTypeName() + (v == null ? "" : " = " + v.toString(getCurrentContext()));
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbFieldEditor.class);
}
