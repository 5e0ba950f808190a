/*
 * Manager view that lists outgoing and incoming email accounts in one table. The Model limits rows
 * to BEmailAccount types and offers the two account kinds as new types. Most columns map straight
 * to one account property. EmailProtocol and EmailAuth show one column for both kinds: transport
 * or store for protocol, and the useAuthentication flag or a fixed TRUE for authentication.
 * Editing runs through each column's toEditor, which builds an editor from the first selected row,
 * and then fromEditor, which writes the saved value back to the selected rows.
 */
package com.tridium.email.ui;

import com.tridium.workbench.fieldeditors.BStringFE;
import com.tridium.workbench.fieldeditors.BStringMgrColFE;

import javax.baja.email.BEmailAccount;
import javax.baja.email.BIncomingAccount;
import javax.baja.email.BOutgoingAccount;
import javax.baja.email.BStore;
import javax.baja.email.BTransport;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BEmailAccountManager
    extends BAbstractManager
{

///////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAccountManager.class);

///////////////////////////////////////////////////////
// Model
///////////////////////////////////////////////////////

  protected MgrModel makeModel()
  {
    return new Model(this);
  }

  /**
   * Table model bound to this manager; it takes its fixed columns from the outer cols array.
   */
  class Model extends MgrModel
  {
    Model(BAbstractManager mgr)
    {
      super(mgr);
    }

    protected String makeTableTitle()
    {
      // The table title is the manager type's display name, looked up with no context.
      return BEmailAccountManager.TYPE.getDisplayName(null);
    }

    protected MgrColumn[] makeColumns()
    {
      // Columns for mixins of BEmailAccount are added after the fixed columns in cols.
      return appendMixInColumns(cols, BEmailAccount.TYPE);
    }

    public int getSubscribeDepth() { return 2; }
    /**
     * Only components of BEmailAccount type become rows.
     */
    public Type[] getIncludeTypes() { return new Type[] { BEmailAccount.TYPE }; }

    /**
     * The new-type choices are outgoing and then incoming accounts.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      return MgrTypeInfo.makeArray(new TypeInfo[] {
        BOutgoingAccount.TYPE.getTypeInfo(),
        BIncomingAccount.TYPE.getTypeInfo(),
      });
    }
  }

////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("email");

  MgrColumn colName = new MgrColumn.Name(1);
  /**
   * Column headers use each slot's default display name with a null context.
   */
  MgrColumn colEnabled = new MgrColumn.Prop(BEmailAccount.enabled.getDefaultDisplayName(null),  BEmailAccount.enabled,  3);

  /**
   * Both custom columns take their header from an outgoing-account slot, though they also show
   * values for incoming rows.
   */
  MgrColumn colProtocol = new EmailProtocol(BOutgoingAccount.transport.getDefaultDisplayName(null), 1);
  MgrColumn colAuth     = new EmailAuth(    BOutgoingAccount.useAuthentication.getDefaultDisplayName(null), 1);

  MgrColumn colHostName = new MgrColumn.Prop(BEmailAccount.hostname.getDefaultDisplayName(null), BEmailAccount.hostname, 1);
  MgrColumn colPort     = new MgrColumn.Prop(BEmailAccount.port.getDefaultDisplayName(null),     BEmailAccount.port,     3);

  MgrColumn colAccount  = new MgrColumn.Prop(BEmailAccount.account.getDefaultDisplayName(null),  BEmailAccount.account,  1);
  MgrColumn colPassword = new MgrColumn.Prop(BEmailAccount.password.getDefaultDisplayName(null), BEmailAccount.password, 3);

  MgrColumn colPollrate = new MgrColumn.Prop(BEmailAccount.pollrate.getDefaultDisplayName(null), BEmailAccount.pollrate,  1);
  MgrColumn colStatus   = new MgrColumn.Prop(BEmailAccount.status.getDefaultDisplayName(null),   BEmailAccount.status,    4);
  MgrColumn colSsl      = new MgrColumn.Prop(BEmailAccount.useSsl.getDefaultDisplayName(null),   BEmailAccount.useSsl,    3);

  /**
   * The order of this array is the order of the table columns.
   */
  protected MgrColumn[] cols =
  {
    colName, colEnabled,
    colProtocol, colHostName, colPort, colAuth, colAccount, colPassword,
    colPollrate, colStatus, colSsl,
  };

  /**
   * For outgoing accounts the column shows the transport, and for incoming accounts the store; any
   * other row gives null.
   */
  private class EmailProtocol
      extends MgrColumn
  {
    protected EmailProtocol(String displayName, int flags)
    {
      super(displayName, flags);
    }

    public Object get(Object row)
    {
      if ((BEmailAccount)row instanceof BOutgoingAccount)
      {
        return ((BOutgoingAccount)row).getTransport();
      }
      if ((BEmailAccount)row instanceof BIncomingAccount)
      {
        return ((BIncomingAccount)row).getStore();
      }
      return null;
    }

    /**
     * Returns newCopy() of the transport or store, so the edit row holds that value and not the
     * account's own instance until save runs.
     */
    public BValue load(MgrEditRow row)
    {
      if ((BEmailAccount)row.getTarget() instanceof BOutgoingAccount)
      {
        return ((BOutgoingAccount)row.getTarget()).getTransport().newCopy();
      }
      if ((BEmailAccount)row.getTarget() instanceof BIncomingAccount)
      {
        return ((BIncomingAccount)row.getTarget()).getStore().newCopy();
      }
      return null;
    }

    /**
     * The value is cast to BTransport or BStore depending on the kind of target; targets of any
     * other kind are left unchanged.
     */
    public void save(MgrEditRow row, BValue value, Context cx)
    {
      if ((BEmailAccount)row.getTarget() instanceof BOutgoingAccount)
      {
        ((BOutgoingAccount)row.getTarget()).setTransport((BTransport)value);
      }
      else if ((BEmailAccount)row.getTarget() instanceof BIncomingAccount)
      {
        ((BIncomingAccount)row.getTarget()).setStore((BStore)value);
      }
    }

    /**
     * Checks every selected row; transport and store values can't share one editor, so a mixed
     * selection gets no editor.
     */
    public BWbEditor toEditor(MgrEditRow[] rows , int colIndex , BWbEditor currentEditor)
      throws Exception
    {
      boolean outgoing = false;
      boolean incoming = false;
      for (int i = 0; i < rows.length; ++i)
      {
        if (rows[i].getTarget() instanceof BOutgoingAccount) outgoing = true;
        if (rows[i].getTarget() instanceof BIncomingAccount) incoming = true;
      }
      // Can not reliably edit this property
      if ( outgoing && incoming ) return null;

      // The first row's cell seeds the editor; fromEditor later writes the edited value to every
      // selected row.
      BValue val = rows[0].getCell(colIndex);
      Context cx = rows[0].getManager().getCurrentContext();
      BWbFieldEditor e = BWbFieldEditor.makeFor(val, cx);

      // Plain string editors are swapped for BStringMgrColFE tied to this column index.
      if (e instanceof BStringFE)
        e = new BStringMgrColFE(colIndex);
      // If the current editor has the same class, it is reused instead of the new one, and then
      // reloaded with the value.
      if (currentEditor != null && currentEditor.getClass() == e.getClass()) e = (BWbFieldEditor)currentEditor;

      e.loadValue(val, cx);
      return e;
    }

    /**
     * One saved value is copied into every selected row; toEditor has already refused selections
     * that mix the two kinds.
     */
    public void fromEditor( MgrEditRow[] rows, int colIndex, BWbEditor editor )
            throws Exception
    {
      BValue val = (BValue)editor.saveValue();
      for (int i = 0; i < rows.length; ++i)
        rows[i].setCell(colIndex, val);
    }
  }

  /**
   * Outgoing accounts show and edit their useAuthentication flag, and incoming accounts always
   * show TRUE.
   */
  private class EmailAuth
      extends MgrColumn
  {
    protected EmailAuth(String displayName, int flags)
    {
      super(displayName, flags);
    }

    public Object get(Object row)
    {
      if ((BEmailAccount)row instanceof BOutgoingAccount)
      {
        return BBoolean.make(((BOutgoingAccount)row).getUseAuthentication());
      }
      if ((BEmailAccount)row instanceof BIncomingAccount)
      {
        return BBoolean.TRUE;
      }
      return null;
    }

    public BValue load(MgrEditRow row)
    {
      if ((BEmailAccount)row.getTarget() instanceof BOutgoingAccount)
      {
        return BBoolean.make(((BOutgoingAccount)row.getTarget()).getUseAuthentication());
      }
      if ((BEmailAccount)row.getTarget() instanceof BIncomingAccount)
      {
        return BBoolean.TRUE;
      }
      return null;
    }

    /**
     * Only outgoing targets are written, so the TRUE shown for incoming accounts is never stored.
     */
    public void save(MgrEditRow row, BValue value, Context cx)
    {
      if ((BEmailAccount)row.getTarget() instanceof BOutgoingAccount)
      {
        ((BOutgoingAccount)row.getTarget()).setUseAuthentication(((BBoolean)value).getBoolean());
      }
    }

    /**
     * One outgoing row is enough to make the column editable, so a mixed selection is allowed
     * here. The editor is still seeded from rows[0], which may be an incoming row showing TRUE.
     */
    public BWbEditor toEditor(MgrEditRow[] rows , int colIndex , BWbEditor currentEditor)
      throws Exception
    {
      boolean editable = false;
      for (int i = 0; i < rows.length; ++i)
      {
        if (rows[i].getTarget() instanceof BOutgoingAccount)
        {
          editable = true;
          break;
        }
      }
      if ( !editable ) return null;

      BValue val = rows[0].getCell(colIndex);
      Context cx = rows[0].getManager().getCurrentContext();
      BWbFieldEditor e = BWbFieldEditor.makeFor(val, cx);
      if (e instanceof BStringFE)
        e = new BStringMgrColFE(colIndex);
      if (currentEditor != null && currentEditor.getClass() == e.getClass()) e = (BWbFieldEditor)currentEditor;
      e.loadValue(val, cx);
      return e;
    }

    /**
     * Incoming rows are skipped, so only outgoing rows take the edited value.
     */
    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor )
            throws Exception
    {
      BValue val = (BValue)editor.saveValue();
      for (int i = 0; i < rows.length; ++i)
      {
        if (rows[i].getTarget() instanceof BOutgoingAccount)
        {
          rows[i].setCell(colIndex, val);
        }
      }
    }
}

}
