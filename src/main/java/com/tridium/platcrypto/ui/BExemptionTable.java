/*
 * Displays the host certificate exemptions held in an exemption store as a sortable table, and
 * lets the user view, approve, unapprove or delete them. The constructor wraps an ExemptionModel
 * around the store in a DynamicTableModel. load() copies the store's enumeration into the model's
 * array and clears the selection. The approve, unapprove and delete commands write to the store,
 * save it and then reload the model, so the rows match the store after each of those changes.
 * Which commands are enabled is decided in setBoundCommandEnabled from the read-only flag, the
 * selection and the approval state of each selected row.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;

import java.util.Enumeration;
import java.util.logging.Logger;

import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

/**
 * BExemptionTable is exemption cert table
 *
 */
public class BExemptionTable
  extends BCommandBoundTable
  implements CommandBindings.Support
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platcrypto.ui.BExemptionTable(2979906276)1.0$ @*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionTable.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
   /**
   * Default constructor (not supported).
   */
  public BExemptionTable()
    throws UnsupportedOperationException
  {
    // The table cannot work without a store, so it can only be built through the two-argument
    // constructor.
    throw new UnsupportedOperationException();
  }

  /**
   * Create a table with data from the provided exemption store.
   */
  public BExemptionTable(ICoreCryptoManager mgr, ICoreExemptionStore store)
    throws Exception
  {
    // The root model reads the store argument, the same store the commands write to. Only seven
    // of the twelve model columns are shown initially, in this order.
    super(new DynamicTableModel(new ExemptionModel(store), new int[] { COL_HOST, COL_SUBJECT, COL_STATUS, COL_CREATED, COL_ISSUER, COL_NOT_BEFORE, COL_NOT_AFTER }));
    // The commands read this field only when invoked, so it is set after super and before the
    // commands are created.
    this.store = store;
    // No rows are loaded here: getRowCount returns 0 until load() is called.
    initCommands();
  }

  /**
   * Load the table.
   */
  public void load()
    throws Exception
  {
    exemptModel().load();
  }

  /**
   * Initialize the commands for the table.
   */
  protected void initCommands()
  {
    // Registering this object as the binding support routes each bound command's enable decision
    // through setBoundCommandEnabled.
    getCommandBindings().setSupport(this);
    ViewCommand view = new ViewCommand();
    // View needs exactly one selected row, because it reads a single row. Double-clicking a row
    // runs the same command.
    addCommand(view, BCommandEnablePolicy.singleSelection);
    setDoubleClickCommand(view);
    addCommand(new ApproveCommand(), BCommandEnablePolicy.anySelection);
    addCommand(new UnapproveCommand(), BCommandEnablePolicy.anySelection);
    addCommand(new DeleteCommand(), BCommandEnablePolicy.anySelection);
  }

  /**
   * ExemptionModel cast against the table model.
   */
  protected ExemptionModel exemptModel()
  {
    // Both casts rely on the model built in the constructor: a DynamicTableModel whose root is an
    // ExemptionModel.
    DynamicTableModel model = (DynamicTableModel)getModel();
    return (ExemptionModel)model.getRootModel();
  }

  /**
   * Is this table read-only?
   */
  public boolean isReadonly()
  {
    return readonly;
  }

  /**
   * Set whether this table is read-only.
   */
  public void setReadonly(boolean value)
  {
    readonly = value;
    // Recomputes the command states right away, so the new flag applies without waiting for a
    // selection change.
    setCommandEnabledStates();
  }

  /**
   * CommandBindings.Support interface method
   */
  @Override
  public void setBoundCommandEnabled(Command command, boolean bindingBasedState)
  {
    // In read-only mode the three commands that change the store are always disabled. View still
    // follows its selection policy.
    if (readonly && (
          command instanceof ApproveCommand ||
          command instanceof UnapproveCommand ||
          command instanceof DeleteCommand))
    {
      command.setEnabled(false);
    }
    else
    {
      CommandBindings.TableSelection table = (CommandBindings.TableSelection)getSelection();
      int[] selectedRows = table.getRows();

      // Approve is enabled unless all selected rows are approved,
      // unapprove only if all selected rows are approved
      if (((selectedRows.length > 0) && (command instanceof ApprovalCommand)))
      {
        ApprovalCommand ac = (ApprovalCommand)command;
        DynamicTableModel model = (DynamicTableModel)getModel();
        ExemptionModel em = (ExemptionModel)model.getRootModel();
        // Starts as true and is ANDed with each selected row's flag, so it stays true only when
        // every selected row is approved.
        boolean approve = true;
        for (int selectedRow : selectedRows)
        {
          // Selected indices are used directly as indices into the root model's array.
          NHostExemption exemption = em.exemptions.get(selectedRow);
          approve &= exemption.getApproved();
        }

        // Example: if the selected rows are approved and unapproved, approve is false. Approve is
        // then enabled (true != false) and Unapprove is disabled (false != false is false). If all
        // selected rows are approved, the result is the reverse.
        command.setEnabled(ac.isApproved() != approve);
      }
      else
      {
        // View and Delete, and any command when nothing is selected, keep the state computed by
        // the binding policy.
        command.setEnabled(bindingBasedState);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Exempt Table Model
////////////////////////////////////////////////////////////////

  /**
   * Table model for host exemptions.
   */
  static class ExemptionModel
    extends TableModel
  {
    /**
     * Constructor.
     */
    public ExemptionModel(ICoreExemptionStore mgr)
    {
      // The exemption array stays null until load(), so the model shows no rows before that.
      this.mgr = mgr;
    }

    /**
     * Get the icon for a row.
     */
    public BImage getRowIcon(int row)
    {
      // Unapproved rows get the low icon. Approved rows that have a pending change or are
      // transient get the medium icon. All other rows get the high icon.
      if (!exemption(row).getApproved())
        return securityLow;
      if ((exemption(row).getChanged() != null) || exemption(row).isTransient())
        return securityMedium;
      return securityHigh;
    }

    /**
     * Load the model.
     */
    public void load()
      throws Exception
    {
      Enumeration<NHostExemption> e = mgr.exemptions();
      // A fresh array replaces the previous one on each load, so exemptions removed from the store
      // drop out of the table.
      exemptions = new Array<>(NHostExemption.class);
      while (e.hasMoreElements())
      {
        exemptions.add(e.nextElement());
      }
      updateTable(true);
      // Clearing the selection keeps old row indices from pointing at different exemptions after
      // the reload.
      getSelection().deselectAll();
    }

    /**
     * Get number of columns.
     */
    public int getColumnCount()
    {
      // Must stay equal to the number of COL_ constants (0 to 11), which both switch statements
      // cover.
      return 12;
    }

    /**
     * Column names.
     */
    public String getColumnName(int col)
    {
      switch (col)
      {
        case COL_HOST: return lex.getText("exempt.field.host");
        case COL_SUBJECT: return lex.getText("cert.field.subject");
        case COL_STATUS: return lex.getText("exempt.field.approved");
        case COL_CREATED: return lex.getText("exempt.field.created");
        case COL_ISSUER: return lex.getText("cert.field.issuedBy");
        case COL_NOT_BEFORE: return lex.getText("cert.field.notBefore");
        case COL_NOT_AFTER: return lex.getText("cert.field.notAfter");
        case COL_KEY_ALG: return lex.getText("cert.field.keyAlgorithm");
        case COL_KEY_SIZE: return lex.getText("cert.field.keySize");
        case COL_SIG_ALG: return lex.getText("cert.field.signatureAlgorithm");
        case COL_SIG_SIZE: return lex.getText("cert.field.signatureSize");
        case COL_VALID: return lex.getText("cert.field.valid");
      }
      // Any column outside 0 to 11 falls through to this exception.
      throw new IndexOutOfBoundsException();
    }

    /**
     * Sorting.
     */
    public boolean isColumnSortable(int col)
    {
      return true;
    }

    /**
     * Sort based on a column.
     */
    public void sortByColumn(int col, boolean ascending)
    {
      // The keys are taken column by column in the current row order. SortUtil.sort then reorders
      // the keys and the exemption array together, and the list is rebuilt in the new order.
      Object[] keys = getColumnValues(col);
      NHostExemption[] certs = (NHostExemption[])exemptions.trim();
      SortUtil.sort(keys, certs, ascending);
      exemptions.clear();
      exemptions.addAll(certs);
      updateTable(false);
    }

    /**
     * Row count.
     */
    public int getRowCount()
    {
      // Returns 0 before the first load instead of failing on the null array.
      return exemptions != null ? exemptions.size() : 0;
    }

    /**
     * Get the exemption at a row.
     */
    public NHostExemption exemption(int row)
    {
      return exemptions.get(row);
    }

    /**
     * Get value at row/column combination.
     */
    public Object getValueAt(int row, int col)
    {
      switch (col)
      {
        case COL_HOST: return exemption(row).getHost();
        case COL_SUBJECT: return exemption(row).getCertificate().getSubject();
        case COL_STATUS:
          // Status has three values: approved and transient, approved, or not approved.
          if (exemption(row).getApproved())
          {
            if (exemption(row).isTransient())
            {
              return lex.getText("exempt.field.approved.transient");
            }
            else
            {
              return lex.getText("exempt.field.approved.true");
            }
          }
          else
          {
            return lex.getText("exempt.field.approved.false");
          }
        case COL_ISSUER: return exemption(row).getCertificate().getIssuer();
        case COL_CREATED: return exemption(row).getCreated();
        case COL_NOT_BEFORE: return exemption(row).getCertificate().getNotBefore();
        case COL_NOT_AFTER: return exemption(row).getCertificate().getNotAfter();
        case COL_KEY_ALG: return exemption(row).getCertificate().getKeyAlgorithm();
        // Key and signature sizes are returned as text, not as numbers.
        case COL_KEY_SIZE: return exemption(row).getCertificate().getKeySize() + "";
        case COL_SIG_ALG: return exemption(row).getCertificate().getSignatureAlgorithm();
        case COL_SIG_SIZE: return exemption(row).getCertificate().getSignatureSize() + "";
        // Validity is checked again each time the cell value is requested.
        case COL_VALID: return exemption(row).getCertificate().checkValidity() ? lex.getText("cert.field.valid.true") : lex.getText("cert.field.valid.false");
      }
      throw new IndexOutOfBoundsException();
    }

    /** Exemptions. */
    private Array<NHostExemption> exemptions = null;

    /** Exemption store. */
    private ICoreExemptionStore mgr = null;
  }
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   * View command.
   */
  protected class ViewCommand
    extends Command
  {
    /**
     * Constructor.
     */
    public ViewCommand()
    {
      super(BExemptionTable.this, lex, "exemption.button.view");
    }

    /**
     * Invoke command.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        // ViewCommand is bound to single selection, so reading one row here is enough.
        int row = exemptModel().getSelection().getRow();
        NHostExemption exemption = exemptModel().exemption(row);
        if (exemption.getChanged() != null)
        {
          // An exemption with a pending change opens the change dialog instead of the plain view.
          // Only when that dialog returns true is the change approved, written and saved. The
          // table model is not reloaded afterwards.
          if (BExemptionChangedDialog.show(BExemptionTable.this, exemption))
          {
            exemption.approveChanged();
            store.setExemption(exemption);
            store.save();
          }
        }
        else
        {
          BExemptionViewDialog.show(BExemptionTable.this, exemption);
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

  /**
   * Approve command.
   */
  protected class ApproveCommand
    extends ApprovalCommand
  {
    /**
     * Constructor.
     */
    public ApproveCommand()
    {
      super(BExemptionTable.this, lex, "exemption.button.approve");
    }

    @Override
    public String getTitle()
    {
      // Returns a lexicon key, not display text. doInvoke looks the key up.
      return "exempt.approve.dialog.title";
    }

    @Override
    public String getInfo()
    {
      return "exempt.approve.dialog.info";
    }

    @Override
    public boolean isApproved()
    {
      // This is the target approval state. setBoundCommandEnabled also uses it to decide when the
      // command is enabled.
      return true;
    }
  }

  /**
   * Unapprove command.
   */
  protected class UnapproveCommand
    extends ApprovalCommand
  {
    /**
     * Constructor.
     */
    public UnapproveCommand()
    {
      super(BExemptionTable.this, lex, "exemption.button.unapprove");
    }

    public String getTitle()
    {
      return "exempt.unapprove.dialog.title";
    }

    public String getInfo()
    {
      return "exempt.unapprove.dialog.info";
    }

    public boolean isApproved()
    {
      // Unapprove targets the unapproved state, so it is enabled only when every selected row is
      // approved.
      return false;
    }
  }
  /**
   * Approve/unapprove command.
   */
  protected abstract class ApprovalCommand
    extends Command
  {
    /**
     * Constructor.
     */
    public ApprovalCommand(BWidget owner, Lexicon lexicon, String keyBase)
    {
      super(owner, lexicon, keyBase);
    }

    /**
     * Title property name.
     */
    public abstract String getTitle();

    /**
     * Info property name.
     */
    public abstract String getInfo();

    /**
     * Approval flag.
     */
    public abstract boolean isApproved();

    /**
     * Invoke command.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        // Changes are applied only when confirm returns 4. Any other answer leaves the store
        // untouched.
        if (4 == BDialog.confirm(BExemptionTable.this, lex.getText(getTitle()), lex.getText(getInfo()), 12))
        {
          boolean madeChanges = false;
          // The rows are read before the reload at the end, because load() clears the selection.
          int[] rows = getSelection().getRows();
          for (int row : rows)
          {
            NHostExemption exemption = exemptModel().exemption(row);
            boolean approved = isApproved();
            // Only rows whose state differs from the target are written. The store is saved only
            // if at least one row changed.
            if (approved != exemption.getApproved())
            {
              exemption.setApproved(approved);
              store.setExemption(exemption);
              madeChanges = true;
            }
          }
          if (madeChanges)
          {
            store.save();
          }
          // Reloads even when nothing changed, which refreshes the rows and clears the selection.
          exemptModel().load();
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }
  /**
   * Delete command.
   */
  protected class DeleteCommand
    extends Command
  {
    /**
     * Constructor.
     */
    public DeleteCommand()
    {
      super(BExemptionTable.this, lex, "exemption.button.delete");
    }

    /**
     * Invoke command.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        if (4 == BDialog.confirm(BExemptionTable.this, lex.getText("exempt.delete.dialog.title"), lex.getText("exempt.delete.dialog.info"), 12))
        {
          int[] rows = getSelection().getRows();
          for (int row : rows)
          {
            String host = exemptModel().exemption(row).getHost();
            // Exemptions are deleted by host name, and the store is saved once after the whole
            // loop.
            store.deleteExemption(host);
          }
          store.save();
          exemptModel().load();
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  protected static Logger log = Logger.getLogger("crypto");
  /**
   * This lexicon supplies the column names, command labels, dialog texts and icon paths.
   */
  public static final Lexicon lex = Lexicon.make("platCrypto");

  /** Icons. */
  static final BImage securityHigh = BImage.make(lex.get("security.high.x16.icon", "module://icons/x16/security-high.png"));
  /**
   * A lexicon entry can override each icon path. The module path is used as the default.
   */
  static final BImage securityMedium = BImage.make(lex.get("security.medium.x16.icon", "module://icons/x16/security-medium.png"));
  static final BImage securityLow = BImage.make(lex.get("security.low.x16.icon", "module://icons/x16/security-low.png"));

  /**
   * Stays null until the two-argument constructor sets it. The commands write to this store.
   */
  protected ICoreExemptionStore store = null;
  /**
   * Defaults to false. It changes only through setReadonly, which also refreshes the command
   * states.
   */
  protected boolean readonly = false;

  /**
   * Column indices of the root model. The dynamic model's initial column list in the constructor
   * refers to these values.
   */
  public static final int COL_HOST = 0;
  public static final int COL_SUBJECT = 1;
  public static final int COL_STATUS = 2;
  public static final int COL_CREATED = 3;
  public static final int COL_ISSUER = 4;
  public static final int COL_NOT_BEFORE = 5;
  public static final int COL_NOT_AFTER = 6;
  public static final int COL_KEY_ALG = 7;
  public static final int COL_KEY_SIZE = 8;
  public static final int COL_SIG_ALG = 9;
  public static final int COL_SIG_SIZE = 10;
  public static final int COL_VALID = 11;
}
