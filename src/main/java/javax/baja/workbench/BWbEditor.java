package javax.baja.workbench;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWbEditor is a plugin which loads a value, lets the user edit it,
 * and saves it back.  Subclasses implement doLoadValue, doSaveValue
 * and doSetReadonly.
 */
public abstract class BWbEditor
  extends BWbPlugin
{
////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  public final void loadValue(BObject value) { loadValue(value, null); }

  /**
   * Load the value into the editor; this clears the modified state.
   */
  public final void loadValue(BObject value, Context cx)
  {
    this.value = value;
    this.context = cx;
    this.loadError = null;
    setLoading(true);
    try
    {
      doLoadValue(value, cx);
    }
    catch (RuntimeException e) { loadError = e; throw e; }
    catch (Exception e) { loadError = e; throw new RuntimeException(e); }
    finally
    {
      setLoading(false);
    }
    clearModified();
    if (readonlyPending) { readonlyPending = false; doSetReadonly(readonly); }
  }

  protected void doLoadValue(BObject value, Context cx) throws Exception {}

////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////

  /** Save the editor's state and return the result. */
  public final BObject saveValue() throws Exception { return saveValue(value, context); }

  public final BObject saveValue(Context cx) throws Exception { return saveValue(value, cx); }

  /**
   * Save into the given value; the result becomes the current value
   * and the modified state is cleared.
   */
  public final BObject saveValue(BObject value, Context cx) throws Exception
  {
    BObject result = doSaveValue(value, cx);
    this.value = result;
    clearModified();
    return result;
  }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception { return value; }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  public BObject getCurrentValue() { return value; }

  /** The error the last load of a value met (loadValue also throws it), or null. */
  public Throwable getLoadError() { return loadError; }
  public Context getCurrentContext() { return context; }

  /** The session of the current value, or null. */
  public javax.baja.naming.BISession getCurrentValueSession()
  {
    return value instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)value).getSession() : null;
  }

  /** The component space of the current value, or null. */
  public javax.baja.space.BComponentSpace getCurrentValueSpace()
  {
    return value instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)value).getComponentSpace() : null;
  }

  public final boolean isReadonly() { return readonly; }

  public final void setReadonly(boolean readonly)
  {
    this.readonly = readonly;
    // set while a value loads, it takes effect once the load is done
    if (isLoading()) readonlyPending = true; else doSetReadonly(readonly);
  }

  protected void doSetReadonly(boolean readonly) {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbEditor.class);

  private BObject value;
  private Context context;
  private boolean readonly, readonlyPending;
  private Throwable loadError;
}
