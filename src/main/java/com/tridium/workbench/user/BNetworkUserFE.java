package com.tridium.workbench.user;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * A field editor class which determines if a BNiagaraNetworkUser
 * is or is not subordinate to any BNiagaraUserDevice.
 */
public final class BNetworkUserFE
  extends BWbFieldEditor
{

  public BNetworkUserFE()
  {
    // The inner editor is made for a boolean; its modified and action events are passed on to this
    // editor.
    setContent(fe = BWbFieldEditor.makeFor(BBoolean.TRUE));
    linkTo(fe, BWbPlugin.setModified, setModified);
    linkTo(fe, BWbPlugin.actionPerformed, actionPerformed);
  }

  @Override
  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    fe.loadValue(value, context);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    BBoolean networkUser = (BBoolean)fe.saveValue(value, cx);
    // Clearing the flag, or saving with no shell, needs no subordinate check.
    if (!networkUser.getBoolean())
      return networkUser;
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell == null)
      return networkUser;
    // The cached query result is static and shared by all instances, so it is guarded by the class
    // lock.
    synchronized (BNetworkUserFE.class)
    {
      // Check if active ord has changed, or if the last query time is too stale
      boolean requery = false;
      // The cache is keyed on the shell's active ord and reused while younger than the stale time.
      if (!shell.getActiveOrd().equals(lastActiveOrd))
      {
        requery = true;
        lastActiveOrd = shell.getActiveOrd();
      }
      else
      {
        // The query is too stale to re-use
        requery = lastQueryTime.isBefore(BAbsTime.now().subtract(lastQueryStaleTime));
      }

      // Is there a chance a new query will return something different
      if (requery)
      {
        BITable<?> coll = null;
        try
        {
          // The query runs relative to the active ord; any failure to resolve it counts as no
          // subordinate.
          BOrd ord = BOrd.make(lastActiveOrd, bqlOrd).normalize();
          coll = (BITable<?>)ord.get();
        }
        catch (Exception err)
        {
        }

        // If the BQL returns any results, then this must be a subordinate
        // BNiagaraNetworkUser, since this isn't an export result.
        if (coll != null)
        {
          try (TableCursor<?> cursor = coll.cursor())
          {
            if (cursor.next())
              lastIsUserSubordinateRes = true;
            else
              lastIsUserSubordinateRes = false;
          }
        }
        else
          lastIsUserSubordinateRes = false;

      }
      // Stamped on every save, so repeated saves keep reusing a cached result without requerying.
      lastQueryTime = BAbsTime.now();

      // If there's a subordinate, mark the editor modified and throw a LocalizableException
      if (lastIsUserSubordinateRes)
      {
        // The editor stays modified after the refused save, so the value is not treated as saved.
        this.fe.doSetModified();
        throw new LocalizableException(lex, "networkUserFE.unableToCreateNetworkUsers");
      }
    }

    return networkUser;
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    fe.setReadonly(readonly);
  }

  /**
   * A cached query result is reused for up to 20 seconds.
   */
  private static final BRelTime lastQueryStaleTime = BRelTime.makeSeconds(20);
  private static BAbsTime lastQueryTime = BAbsTime.NULL;
  private static boolean lastIsUserSubordinateRes = false;
  private static BOrd lastActiveOrd = BOrd.NULL;
  private BWbFieldEditor fe;

  private static final Lexicon lex = Lexicon.make(BNetworkUserFE.class);
  private static final BOrd bqlOrd = BOrd.make("service:niagaraDriver:NiagaraNetwork|bql:select slotPathOrd from niagaraDriver:NiagaraUserDeviceExt stop where !status.isDisabled and syncInEnabled=true and syncOutEnabled=false");

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNetworkUserFE.class);
}
