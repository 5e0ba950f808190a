package javax.baja.workbench.celleditor;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbEditor;

/**
 * BWbCellEditor is an editor small enough for a table cell.  makeFor
 * gives the cell editor registered on the value's type (a text field of
 * the value's string form when the type has none of its own).
 */
public abstract class BWbCellEditor
  extends BWbEditor
{
  public static BWbCellEditor makeFor(BObject value) { return makeFor(value, null); }

  public static BWbCellEditor makeFor(BObject value, Context cx)
  {
    BWbCellEditor ce = null;
    // the cell editor the registry holds as an agent on the value's type or its nearest supertype
    for (javax.baja.agent.AgentInfo a : Sys.getRegistry().getAgents(value.getType().getTypeInfo()).list())
      if (a.getAgentType().is(TYPE)) { ce = (BWbCellEditor)a.getInstance(); break; }
    if (ce == null) ce = new Default();
    ce.loadValue(value, cx);
    return ce;
  }

  /** Cell editor of any simple: its string encoding in a text field. */
  static class Default extends BTextFieldCE
  {
    protected BObject doSaveValue(BObject value, Context cx) throws Exception
    {
      return ((javax.baja.sys.BSimple)value).decodeFromString(getTextField().getText());
    }

    protected String valueToString(BObject value, Context cx)
    {
      try { return ((javax.baja.sys.BSimple)value).encodeToString(); }
      catch (Exception e) { return value.toString(cx); }
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbCellEditor.class);
}
