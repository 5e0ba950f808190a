package javax.baja.hx;


import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxFieldEditor is the hx field editor base, one of the project's own classes of the hx package,
 * written from its callers: the hx view that edits one value.  makeFor picks the hx field editor
 * that the registry holds as an agent on the nearest type of the value.
 */
public abstract class BHxFieldEditor
  extends BHxView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFieldEditor.class);

  /** Facets asking for the browser-side (bajaux) editor where there is one. */
  public static final BFacets PREFER_BAJAUX = BFacets.make("preferBajaux", BBoolean.TRUE);

  /** The editor of the value; throws an IllegalStateException when no editor is registered. */
  public static BHxFieldEditor makeFor(BObject value, Context cx)
  {
    Class<?> c = lookup(value.getClass());
    if (c == null) throw new IllegalStateException("No hx field editor for " + value.getType());
    try
    {
      try { return (BHxFieldEditor)c.getField("INSTANCE").get(null); }
      catch (NoSuchFieldException e)
      {
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return (BHxFieldEditor)k.newInstance();
      }
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot make hx field editor " + c, e);
    }
  }

  /** The editor of the value for a browser-side (bajaux) host; the same pick here. */
  public static BHxFieldEditor makeForUx(BObject value, Context cx) { return makeFor(value, cx); }

  /** Write the value as read-only text; editors write their own fields. */
  public void write(HxOp op)
    throws Exception
  {
    op.getHtmlWriter().safe(op.get() == null ? "" : op.get().toString(op));
  }

    /** Save the op's posted value: a target that cannot be written keeps its value. */
  public BObject fwSave(HxOp op)
    throws Exception
  {
    if (!op.canWrite()) return op.get();
    return save(op);
  }

  /** The hx field editor the registry holds as an agent on the class, its superclasses or interfaces (nearest first). */
  static Class<?> lookup(Class<?> cls)
  {
    for (javax.baja.agent.AgentInfo a : Sys.getRegistry().getAgents(Sys.loadType(cls).getTypeInfo()).list())
      if (a.getAgentType().is(TYPE)) return a.getAgentType().getType().getTypeClass();
    return null;
  }
}
