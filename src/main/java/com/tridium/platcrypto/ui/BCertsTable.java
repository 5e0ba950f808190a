/*
 * Shows the certificates of a trust store in a table, with commands to import, delete and view
 * entries, and a background thread that tracks certificate generation jobs. CertModel.load reads
 * every store entry into a CertificateRow and refreshes the table at once. It then starts an
 * AsyncLoader thread that fills in the key size and key algorithm of each row. A DynamicTableModel
 * wraps the CertModel and shows a subset of its eleven columns. Subclasses supply the commands and
 * decide how imported data is stored. CertGenMonitor polls the crypto manager for each pending
 * request in certGenRequests, notifies the user and reloads the model when a job ends.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.nre.security.CryptoProvider;
import com.tridium.nre.security.PasswordStrength;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.RestartWebServerMessage;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.NHyperlinkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.net.NotConnectedException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.util.BNotifyPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PasswordException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * Subclasses must implement initCommands and, through their ImportCommand subclass,
 * importCertData. Implementing CommandBindings.Support lets setBoundCommandEnabled override the
 * enabled state of bound commands while the table is read-only.
 */
public abstract class BCertsTable extends BCommandBoundTable implements CommandBindings.Support
//////////////////////////////////////////////////////////////////////////
// Identity
//////////////////////////////////////////////////////////////////////////
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertsTable.class);

//////////////////////////////////////////////////////////////////////////
// CertsTable
//////////////////////////////////////////////////////////////////////////

  public static final int COL_ALIAS       = 0;
  /**
   * These indices are shared by getColumnName and getValueAt, and getColumnCount returns 11 to
   * match them, so adding a column means changing all three together.
   */
  public static final int COL_ISSUER      = 1;
  public static final int COL_SUBJECT     = 2;
  public static final int COL_NOT_BEFORE  = 3;
  public static final int COL_NOT_AFTER   = 4;
  public static final int COL_KEY_ALG     = 5;
  public static final int COL_KEY_SIZE    = 6;
  public static final int COL_SIG_ALG     = 7;
  public static final int COL_SIG_SIZE    = 8;
  public static final int COL_VALID       = 9;
  public static final int COL_SELF_SIGNED = 10;

  /**
   * Always throws, so a usable table is only made through the constructors that take a crypto
   * manager and a trust store.
   */
  public BCertsTable() throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Constructor.
   */
  public BCertsTable(ICoreCryptoManager mgr, ICoreTrustStore trustStore) throws Exception
  {
    // The index array picks which root-model columns start out visible: alias, subject, not-after,
    // key algorithm, key size and valid. The other columns stay reachable through the dynamic
    // model.
    super(new DynamicTableModel(new CertModel(trustStore), new int[] { 0, 2, 4, 5, 6, 9 }));
    this.mgr        = mgr;
    this.trustStore = trustStore;
    // initCommands runs only after mgr and trustStore are assigned, so subclass commands can use
    // them. initCertDirectory then recomputes the shared static import path and throws
    // BajaRuntimeException if the directory can't be created.
    initCommands();
    initCertDirectory();
  }

  /**
   * Same as the other constructor, but lets a subclass pass its own CertModel, for example one
   * with a different row icon or load behaviour.
   */
  public BCertsTable(ICoreCryptoManager mgr, ICoreTrustStore trustStore, CertModel model) throws Exception
  {
    super(new DynamicTableModel(model, new int[] { 0, 2, 4, 5, 6, 9 }));
    this.mgr        = mgr;
    this.trustStore = trustStore;
    initCommands();
    initCertDirectory();
  }

  /**
   * Delegates to the root CertModel, which refreshes the rows and starts a fresh background key
   * loader.
   */
  public void load() throws Exception
  {
    certModel().load();
  }

  /**
   * Initializes the cert directory path for importing.
   */
  private static void initCertDirectory()
  {
    File certificateHome = Sys.getNiagaraUserHome();

    // check if running in applet mode and if so, adjust user home
    if (certificateHome.getPath().contains("n4applet"))
    {
      certificateHome = certificateHome.getParentFile().getParentFile();
    }

    // use a certManagement subdirectory of the user home
    certificateHome = new File(certificateHome, "certManagement");
    if (!certificateHome.exists())
    {
      // A directory that already exists is reused as is; the exception is thrown only when mkdirs
      // reports that it created nothing.
      if (!certificateHome.mkdirs())
      {
        log.severe("CertsTable failed to create certificate directory");
        throw new BajaRuntimeException("CertsTable failed to create certificate directory");
      }
    }

    // name the variable for the proper path to open
    certsDirectoryPath = certificateHome.toString().replace("\\", "/");
  }

  /**
   * Lazily computes the path when no table has been constructed yet, so static callers get the
   * same value a constructor would set.
   */
  protected static String getCertsDirectoryPath()
  {
    if (certsDirectoryPath == null)
    {
      initCertDirectory();
    }
    return certsDirectoryPath;
  }

  protected abstract void initCommands();

  /**
   * getModel returns the DynamicTableModel wrapper; its root model is the CertModel that holds the
   * rows, so sorting and loading go through the root.
   */
  protected CertModel certModel()
  {
    DynamicTableModel model = (DynamicTableModel) getModel();
    return (CertModel) model.getRootModel();
  }

//////////////////////////////////////////////////////////////////////////
// CertModel
//////////////////////////////////////////////////////////////////////////

  protected static class CertModel extends TableModel
  {
    /**
     * Holds the trust store whose entries load enumerates, which is separate from the outer crypto
     * manager.
     */
    public CertModel(ICoreTrustStore mgr)
    {
      this.mgr = mgr;
    }

    /**
     * Rows in a BTrustCertsTable always get the high icon. Elsewhere a self-signed first
     * certificate gives the medium icon and any other certificate the high icon. An exception
     * while reading the certificate is printed and shows the low icon instead of failing the
     * paint.
     */
    @Override
    public BImage getRowIcon(int row)
    {
      // the trust table always shows the high security icon
      if (getTable() instanceof BTrustCertsTable)
      {
        return securityHigh;
      }

      try
      {
        return cert(row).getCertificate(0).isSelfSigned() ? securityMedium : securityHigh;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return securityLow;
      }
    }

    /**
     * Each call builds a new row array in enumeration order and shows it at once, with empty key
     * columns. It then starts a new loader thread, so repeated loads each run their own loader.
     */
    public void load() throws Exception
    {
      Enumeration<NX509CertificateEntry> e = mgr.getCertificates();
      certs = new Array<>(CertificateRow.class);
      while (e.hasMoreElements())
      {
        certs.add(new CertificateRow(e.nextElement()));
      }

      updateTable(true);

      new Thread(new AsyncLoader(), "AsyncCertificateLoader").start();
    }

  /**
   * Determines key sizes and key algorithms in the background.
   */
  private class AsyncLoader implements Runnable
  {

    public void run()
    {
      CertificateRow[] snapshot;
      // The trimmed copy is taken under the model's monitor, the same lock sortByColumn holds, so
      // the loader walks a stable list. The rows in it are the same objects the table shows, so
      // its setters update the visible cells.
      synchronized (CertModel.this) { snapshot = certs.trim(); }
      for (CertificateRow row : snapshot)
      {
        // Key size and algorithm are read from the first certificate of the chain. The table is
        // refreshed after every row so the columns fill in one by one rather than all at the end.
        row.setKeySize(row.getCertificate().getCertificate(0).getKeySize() + "");
        row.setKeyAlg(row.getCertificate().getCertificate(0).getKeyAlgorithm());
        updateTable();
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// TableModel
//////////////////////////////////////////////////////////////////////////

    public int getColumnCount() { return 11; }

    /**
     * Texts come from lexicon keys; an index outside 0 to 10 throws IndexOutOfBoundsException,
     * just as getValueAt does.
     */
    public String getColumnName(int col)
    {
      switch (col)
      {
        case COL_ALIAS:
          return lex.getText("cert.field.alias");
        case COL_ISSUER:
          return lex.getText("cert.field.issuedBy");
        case COL_SUBJECT:
          return lex.getText("cert.field.subject");
        case COL_NOT_BEFORE:
          return lex.getText("cert.field.notBefore");
        case COL_NOT_AFTER:
          return lex.getText("cert.field.notAfter");
        case COL_KEY_ALG:
          return lex.getText("cert.field.keyAlgorithm");
        case COL_KEY_SIZE:
          return lex.getText("cert.field.keySize");
          case COL_SIG_ALG:
          return lex.getText("cert.field.signatureAlgorithm");
        case COL_SIG_SIZE:
          return lex.getText("cert.field.signatureSize");
        case COL_VALID:
          return lex.getText("cert.field.valid");
        case COL_SELF_SIGNED:
          return lex.getText("cert.field.selfSigned");
        default:
          throw new IndexOutOfBoundsException();
      }
    }

    public boolean isColumnSortable(int col)
    {
      return true;
    }

    /**
     * getColumnValues supplies the keys for the column. The keys and a trimmed copy of the rows
     * are passed together to SortUtil.sort. certs is then cleared and refilled from the copy, so
     * the same Array instance keeps the new order.
     */
    public synchronized void sortByColumn(int col, boolean ascending)
    {
      Object[] keys          = getColumnValues(col);
      CertificateRow[] certs = this.certs.trim();
      SortUtil.sort(keys, certs, ascending);
      this.certs.clear();
      this.certs.addAll(certs);
    }

    /**
     * Before the first load certs is null, so the table reports zero rows instead of throwing.
     */
    public int getRowCount() { return (certs != null ? certs.size() : 0); }

    /**
     * The row index refers to the current, possibly sorted, order of certs, so callers must
     * resolve it before anything reloads or re-sorts the model.
     */
    public NX509CertificateEntry cert(int row) { return certs.get(row).getCertificate(); }

    /**
     * Most columns read the first certificate of the entry's chain on every call. Key algorithm
     * and size come from the row fields, which are empty strings until AsyncLoader fills them.
     * Valid and self-signed are shown as lexicon true/false text, and signature size as a string.
     */
    public Object getValueAt(int row, int col)
    {
      switch (col) {
        case COL_ALIAS: return cert(row).getAlias();
        case COL_ISSUER: return cert(row).getCertificate(0).getIssuer();
        case COL_SUBJECT: return cert(row).getCertificate(0).getSubject();
        case COL_NOT_BEFORE: return cert(row).getCertificate(0).getNotBefore();
        case COL_NOT_AFTER: return cert(row).getCertificate(0).getNotAfter();
        case COL_KEY_ALG: return certs.get(row).getKeyAlg();
        case COL_KEY_SIZE: return certs.get(row).getKeySize();
        case COL_SIG_ALG: return cert(row).getCertificate(0).getSignatureAlgorithm();
        case COL_SIG_SIZE: return (cert(row).getCertificate(0).getSignatureSize() + "");
        case COL_VALID: return (cert(row).getCertificate(0).checkValidity()) ? lex.getText("cert.field.valid.true") : lex.getText("cert.field.valid.false");
        case COL_SELF_SIGNED: return (cert(row).getCertificate(0).isSelfSigned()) ? lex.getText("cert.field.valid.true") : lex.getText("cert.field.valid.false");
        default: throw new IndexOutOfBoundsException();
      }
    }

//////////////////////////////////////////////////////////////////////////
// private
//////////////////////////////////////////////////////////////////////////

    protected Array<CertificateRow> certs;
    /**
     * Trust store enumerated by load; the outer table keeps its own reference for saving and
     * deleting.
     */
    protected ICoreTrustStore mgr;
  }

//////////////////////////////////////////////////////////////////////////
// CertificateRow
//////////////////////////////////////////////////////////////////////////

  protected static class CertificateRow
  {
    /**
     * Pairs a store entry with key size and algorithm strings that are worked out later, off the
     * UI thread.
     */
    public CertificateRow(NX509CertificateEntry certificate)
    {
      this.certificate = certificate;
    }

    public void setCertificate(NX509CertificateEntry certificate)
    {
      this.certificate = certificate;
    }

    public void setKeySize(String keySize)
    {
      this.keySize = keySize;
    }

    public void setKeyAlg(String keyAlg)
    {
      this.keyAlg = keyAlg;
    }

    public NX509CertificateEntry getCertificate()
    {
      return certificate;
    }

    public String getKeyAlg()
    {
      return keyAlg;
    }

    public String getKeySize()
    {
      return keySize;
    }

    private NX509CertificateEntry certificate;

    // filled in by the background loader
    private String keySize = "";
    /**
     * Starts empty, like keySize, so the cell shows blank text rather than null before the loader
     * reaches this row.
     */
    private String keyAlg = "";
  }

//////////////////////////////////////////////////////////////////////////
// ImportCommand
//////////////////////////////////////////////////////////////////////////

  protected abstract class ImportCommand extends Command
  {
    /**
     * The label and other command properties come from the cert.button.import lexicon key.
     */
    public ImportCommand() { super(BCertsTable.this, lex, "cert.button.import"); }

    /**
     * Opens a chooser filtered to pem, p12, crt, cer and cert files, starting in the certificate
     * directory. Cancelling returns null with no change. The file's objects are parsed into a list
     * of certificates and at most one private key. The file name without its extension becomes the
     * default alias. Then importCertData stores the data, the trust store is saved and the model
     * is reloaded.
     */
    @Override
    public CommandArtifact doInvoke()
    {
      try
      {
        BFileChooser chooser = BFileChooser.makeOpen(getOwner());
        chooser.setTitle(lex.getText("cert.import.chooser.title"));
        chooser.addFilter(new ExtFileFilter(lex.getText("cert.extension.info"), "pem,p12,crt,cer,cert"));
        // certsDirectoryPath already uses forward slashes, so joining it with "file:/" gives a
        // file ord.
        chooser.setCurrentDirectory(BOrd.make("file:/" + certsDirectoryPath));
        BOrd ord = chooser.show();
        if (ord == null) return null;

        BIFile importFile = (BIFile) ord.get();
        if (importFile != null)
        {
          Array<X509Certificate> certs = new Array<>(X509Certificate.class);
          PrivateKey pkey              = null;
          // The PEMParser reads through FriendlyPemReader and the stream reader. Closing the
          // parser in the finally block releases this whole chain, including on early returns.
          InputStreamReader isr        = new InputStreamReader(importFile.getInputStream());
          FriendlyPemReader fpr        = new FriendlyPemReader(isr);
          PEMParser pr                 = new PEMParser(fpr);

          try
          {
            Object obj;
            // readObject returns null at the end of the file. An object of any type not handled
            // below raises IOException and aborts the whole import. Nothing is stored in that
            // case, because importCertData only runs after the loop finishes.
            while ((obj = pr.readObject()) != null)
            {
              if (obj instanceof X509Certificate)
              {
                certs.add((X509Certificate) obj);
              }
              else if (obj instanceof X509CertificateHolder)
              {
                // Converts the parser's certificate holder to a JCA X509Certificate, so certs
                // holds a single type whatever form the file used.
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) obj);
                certs.add(cert);
              }
              else if (obj instanceof PrivateKey)
              {
                // Each key form counts toward the same limit of one private key per file. A second
                // key of any form throws IOException before anything is imported.
                if (pkey == null)
                  pkey = (PrivateKey) obj;
                else
                  throw new IOException("can't import multiple private keys from one file");
              }
              else if (obj instanceof KeyPair)
              {
                if (pkey == null)
                  pkey = ((KeyPair) obj).getPrivate();
                else
                  throw new IOException("can't import multiple private keys from one file");
              }
              else if (obj instanceof PEMKeyPair)
              {
                if (pkey == null)
                {
                  // An unencrypted PEM key pair is converted to a JCA private key with the
                  // configured crypto provider; its public half is not used.
                  pkey = new JcaPEMKeyConverter().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider())
                          .getPrivateKey(((PEMKeyPair) obj).getPrivateKeyInfo());
                }
                else
                  throw new IOException("can't import multiple private keys from one file");
              }
              else if (obj instanceof PEMEncryptedKeyPair)
              {
                if (pkey == null)
                {
                  JcePEMDecryptorProviderBuilder builder = new JcePEMDecryptorProviderBuilder().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider());
                  // Asks the user for a password through PrivateKeyPasswordFinder before
                  // decrypting. A wrong password surfaces as PasswordException, caught below, or
                  // as EncryptionException, caught by the outer handler. Both show the
                  // bad-password dialog.
                  PEMDecryptorProvider decryptor         = builder.build(new PrivateKeyPasswordFinder(getOwner()).getPassword());
                  JcaPEMKeyConverter converter           = new JcaPEMKeyConverter().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider());
                  pkey = converter.getPrivateKey(((PEMEncryptedKeyPair) obj).decryptKeyPair(decryptor).getPrivateKeyInfo());
                }
                else
                {
                  throw new IOException("can't import multiple private keys from one file");
                }
              }
              else if (obj instanceof PKCS8EncryptedPrivateKeyInfo)
              {
                // Like the other key forms, an encrypted PKCS8 key is rejected if a key was already read.
                if (pkey != null)
                  throw new IOException("can't import multiple private keys from one file");
                // An encrypted PKCS#8 key also prompts for a password and is decrypted with a
                // password-based decryptor from the configured provider.
                InputDecryptorProvider pkcs8Prov = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider())
                        .build(new PrivateKeyPasswordFinder(getOwner()).getPassword());
                JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider());
                pkey = converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) obj).decryptPrivateKeyInfo(pkcs8Prov));
              }
              else
              {
                throw new IOException("unsupported object type: " + obj.getClass().getName());
              }
            }
          }
          catch (AssertionError e)
          {
            // private key password may be bad
            if (CryptoProvider.CryptoError.FIPS_PASSWORD_LENGTH == SecurityInitializer.getInstance().getCryptoProvider().parseThrowable(e))
            {
              // When the provider classifies the AssertionError as FIPS_PASSWORD_LENGTH, the
              // dialog names PasswordStrength.MINIMUM_ALLOWED_LENGTH and the import stops without
              // saving. Any other AssertionError is rethrown.
              BDialog.error(getOwner(), lex.getText("cert.import.privatekey.badFipsPassword",
                new Object[] { Integer.valueOf(PasswordStrength.MINIMUM_ALLOWED_LENGTH) }));
              return null;
            }
            else
            {
              // was assertion error, but not the right one, do not squish it.
              throw e;
            }
          }
          catch (PasswordException pe)
          {
            // private key password is bad
            BDialog.error(getOwner(), lex.get("cert.import.privatekey.badpassword"));
            // Returns before importCertData, save and reload, so a bad password leaves the store
            // unchanged.
            return null;
          }
          finally
          {
            try
            {
              // Errors from close are ignored so they can't hide the result or exception of the
              // parsing above.
              pr.close();
            }
            catch (Exception e)
            {
              ;
            }
          }

          // use default file name as alias
          String defAlias = importFile.getFileName();
          // Removes the extension and its dot. For "server.pem" the name has 10 characters and the
          // extension 3, so substring(0, 10 - 3 - 1) gives "server".
          defAlias = defAlias.substring(0, defAlias.length() - importFile.getExtension().length() - 1);
          // The subclass decides how certs and pkey are stored under defAlias. The save persists
          // the change and load redisplays the rows.
          importCertData(certs, pkey, defAlias);
          trustStore.save();
          certModel().load();
        }
      }
      catch (EncryptionException ee)
      {
        // private key password is bad
        BDialog.error(getOwner(), lex.get("cert.import.privatekey.badpassword"));
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }

      return null;
    }

    /**
     * Receives every certificate in file order and the single private key, or null when the file
     * held none.
     */
    protected abstract void importCertData(Array<X509Certificate> certs, PrivateKey pkey, String defAlias) throws Exception;
  }

//////////////////////////////////////////////////////////////////////////
// DeleteCommand
//////////////////////////////////////////////////////////////////////////

  protected class DeleteCommand extends Command
  {
    /**
     * Constructor.
     */
    public DeleteCommand() { super(BCertsTable.this, lex, "cert.button.delete"); }

    /**
     * Do invoke.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        // Confirm dialog
        if (BDialog.YES == BDialog.confirm(
          BCertsTable.this,
          lex.getText("cert.delete.dialog.title"),
          lex.getText("cert.delete.dialog.info"),
          BDialog.YES | BDialog.NO))
        {
          // Aliases are collected from the selected row indices before anything is deleted, since
          // the indices refer to the current order. All entries go to the store in one
          // deleteEntries call, then the store is saved and reloaded. With no selection an empty
          // array is passed.
          int[] rows        = getSelection().getRows();
          String[] aliases  = new String[rows.length];

          for (int i = 0; i < rows.length; i++)
          {
            aliases[i] = certModel().cert(rows[i]).getAlias();
            log.fine("request to delete alias " + aliases[i]);
          }

          trustStore.deleteEntries(aliases);
          trustStore.save();
          certModel().load();
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }

      return null;
    }
  }

//////////////////////////////////////////////////////////////////////////
// ViewCommand
//////////////////////////////////////////////////////////////////////////

  protected class ViewCommand extends Command
  {
    /**
     * The label and other command properties come from the cert.button.view lexicon key.
     */
    public ViewCommand() { super(BCertsTable.this, lex, "cert.button.view"); }

    @Override
    public CommandArtifact doInvoke()
    {
      try
      {
        // Opens the entry dialog for the model's selected row; any failure goes to
        // CommandUtil.error instead of escaping the command.
        int row = certModel().getSelection().getRow();
        BCertEntryViewDialog.show(BCertsTable.this, certModel().cert(row));
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

//////////////////////////////////////////////////////////////////////////
// CommandsSupport
//////////////////////////////////////////////////////////////////////////


  public boolean isReadonly() { return readonly; }

  /**
   * Reapplies the enabled state of every command at once, so a change to read-only takes effect
   * without waiting for a selection change.
   */
  public void setReadonly(boolean value)
  {
    readonly = value;
    setCommandEnabledStates();
  }

  /**
   * When read-only, ImportCommand and DeleteCommand, including subclasses through instanceof, are
   * forced off whatever the binding says. View and other commands always follow the binding state.
   */
  public void setBoundCommandEnabled(Command command, boolean bindingBasedState)
  {
    if (readonly && (command instanceof ImportCommand || command instanceof DeleteCommand))
    {
      command.setEnabled(false);
    }
    else
    {
      command.setEnabled(bindingBasedState);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Async Certificate Tracking
//////////////////////////////////////////////////////////////////////////

  protected synchronized void checkCertMonitorThread()
  {
    // Starts a new monitor only when none exists or the last one has ended, and is synchronized so
    // two callers can't both start one. The monitor stops as soon as the request map is empty, so
    // requests must be added to certGenRequests before calling this.
    if (this.certGenMonitor == null || !this.certGenMonitor.isAlive())
    {
      this.certGenMonitor = new CertGenMonitor();
      this.certGenMonitor.start();
    }
  }

//////////////////////////////////////////////////////////////////////////
// Notify
//////////////////////////////////////////////////////////////////////////

  protected void notify(String title, BImage statusIcon, String status, String msg)
  {
    // Builds a three-line popup: a bold title with the job icon, the status with its own icon, and
    // the message in the theme's shadow colour.
    BLabel nameLbl = new BLabel(jobIcon, title);
    nameLbl.setFont(Theme.widget().getBoldText());

    BLabel statusLbl = new BLabel(statusIcon, status);
    BLabel msgLbl    = new BLabel(msg);
    msgLbl.setForeground(Theme.widget().getControlShadow());
    BGridPane grid = new BGridPane(1);

    grid.add(null, nameLbl);
    grid.add(null, statusLbl);
    grid.add(null, msgLbl);

    BNotifyPane pane = new BNotifyPane();
    pane.setCenter(grid);
    pane.open();
  }

//////////////////////////////////////////////////////////////////////////
// Inner Class
//////////////////////////////////////////////////////////////////////////

  protected class CertGenMonitor extends Thread
  {

    public CertGenMonitor()
    {
      // The thread name identifies the monitor in thread dumps and logs.
      super("tCertGenMonitor");
    }

    /**
     * Each pass asks mgr for the status of every pending request. A status of -1 is a failure and
     * 2 a success; any other value leaves the request pending for the next pass. The loop ends
     * when the map is empty. Otherwise it may refresh the model and then sleeps SLEEP_TIME between
     * passes.
     */
    public void run()
    {
      while (certGenRequests != null && !certGenRequests.isEmpty())
      {
        // iterate over a copy since finished requests are removed from the map
        for (CertGenRequest request : new ArrayList<>(certGenRequests.values()))
        {
          try
          {
            // Looping over a copy of the values lets finished requests be removed from the map
            // during the pass.
            int status = mgr.getCertGenerationStatus(request.requestId);

            // The logged job duration is the difference of two Clock.ticks values, taken at
            // submission and here.
            if (status == -1)
            {
              request.completed = Clock.ticks();
              certGenRequests.remove(request.requestId);

              log.severe("cert generation failed for '" + request.getAlias() + "', job duration = " + (request.completed - request.submitted));
              BCertsTable.this.notify(lex.get("cert.generate.title"), failedIcon, lex.get("cert.generate.failed"),
                     lex.getText("cert.generate.failed.msg", new Object[] { request.getAlias() })
              );
            }
            else if (status == 2)
            {
              certGenRequests.remove(request.requestId); // remove before the UI has a chance to refresh

              request.completed = Clock.ticks();

              log.fine("cert generation succeeded for '" + request.getAlias() + "', job duration = " + (request.completed - request.submitted));
              BCertsTable.this.notify(lex.get("cert.generate.title"), successIcon, lex.get("cert.generate.success"),
                     lex.getText("cert.generate.success.msg",
                                 new Object[] { request.getAlias() }
                     ));

              // attempt to restart web server to apply certificate change
              if (request.restartServerOnSuccess)
              {
                // A web server restart is only tried through a BPlatCryptoManager, which has a
                // daemon session. A remote daemon older than version 4.6 only logs that the
                // restart was ignored.
                if (mgr instanceof BPlatCryptoManager)
                {
                  BPlatCryptoManager cryptoManager = (BPlatCryptoManager) mgr;
                  BDaemonSession session           = cryptoManager.getDaemonSession();
                  Version remoteVersion            = new Version(session.getHostProperties().getDaemonVersion());
                  if (remoteVersion.compareTo(new Version("4.6")) >= 0)
                  {
                    // send async restart request
                    log.fine("cert generation requests server restart, attempting web server restart");
                    // enterBusy and exitBusy are paired through the finally block, so the shell
                    // leaves busy state even if sending, sleeping or reconnecting throws.
                    BWidgetShell shell = getShell();
                    try
                    {
                      if (shell != null)
                      {
                        shell.enterBusy();
                      }
                      session.sendMessage(new RestartWebServerMessage(false));

                      // give server time to restart
                      try
                      {
                        // A fixed pause of 3.5 seconds lets the web server go down and come back
                        // before the reconnect. An interrupt during the pause is ignored.
                        Thread.sleep(3500);
                      }
                      catch (Exception ee)
                      {
                        ;
                      }

                      // reconnect
                      log.fine("reconnecting to session");
                      session.reconnect(null, null);
                      log.fine("session reconnected");

                      // refresh current view (jump back to plat manager between web server restart)
                      if (shell != null && shell instanceof BWbShell)
                      {
                        BWbShell wbShell = (BWbShell) shell;
                        // Builds an ord from the session's normalized absolute ord and a view
                        // query for BCertManagerView. Hyperlinking to it in replace mode, with the
                        // session's credentials, reopens the certificate view on the new
                        // connection.
                        BOrd hyperlinkOrd = BOrd.make(
                          session.getAbsoluteOrd().normalize(),
                          new ViewQuery(BCertManagerView.TYPE.toString())
                        );
                        wbShell.hyperlink(
                          new NHyperlinkInfo(
                            hyperlinkOrd,
                            BHyperlinkMode.replace,
                            true,
                            session.getCredentials()
                          )
                        );

                        // in case shell is not normalized ord
                        if (shell instanceof BNiagaraWbShell)
                        {
                          BNiagaraWbShell nwbShell = (BNiagaraWbShell) shell;
                          // The tree is synced only when the shell has an active ord target.
                          if (nwbShell.getActiveOrdTarget() != null)
                          {
                            nwbShell.syncTree();
                          }
                        }
                      }
                    }
                    finally
                    {
                      if (shell != null)
                      {
                        shell.exitBusy();
                      }
                    }
                  }
                  else
                  {
                    log.fine("cert generation requests restart but remote daemon version can not restart webserver, ignoring restart request");
                  }

                  // Reloads even when the restart was skipped, so the new certificate appears in
                  // either case.
                  certModel().load();
                }
                else
                {
                  // reload the certmodel
                  certModel().load();
                }
              }
              else
              {
                certModel().load();
              }
            }
          }
          catch (NotConnectedException nce)
          {
            // A lost connection makes every pending request unpollable, so the map is cleared and
            // the pass ends. The empty map then stops the thread. Other exceptions below are only
            // logged, and the request is retried on the next pass.
            log.log(Level.SEVERE, "NotConnectedException occurred while monitoring certificate status", nce);
            certGenRequests.clear();
            break;
          }
          catch (BDaemonSession.DaemonConnectException dce)
          {
            log.log(Level.SEVERE, "DaemonConnectException occurred while monitoring certificate status", dce);
            certGenRequests.clear();
            break;
          }
          catch (Exception e)
          {
            log.log(Level.SEVERE, "Exception occurred while monitoring certificate status", e);
          }
        }

        if (certGenRequests.isEmpty())
        {
          break;
        }
        else
        {
          long now = Clock.ticks();
          // Gives long jobs a periodic refresh: with SLEEP_TIME at 2500 and REFRESH_PATIENCE at
          // 60000, the model reloads about once every 24 sleeps, plus polling time. A refresh
          // failure is logged and does not stop monitoring.
          if (now - lastRefresh > REFRESH_PATIENCE)
          {
            log.fine("detected long running cert generation, refreshing certificate model");
            try
            {
              certModel().load();
            }
            catch (Exception e)
            {
              log.log(Level.WARNING, "unexpected error occurred while refreshing certificate model during status monitor", e);
            }
            lastRefresh = now;
          }
          try
          {
            Thread.sleep(SLEEP_TIME);
          }
          catch (Exception e)
          {
            ;
          }
        }
      }
    }

    /**
     * Set when the monitor is created, so the first forced refresh comes one REFRESH_PATIENCE
     * after the thread starts.
     */
    private long lastRefresh = Clock.ticks();
    private static final long SLEEP_TIME = 2500;
    private static final long REFRESH_PATIENCE = 60000;
  }

  /**
   * Tracks one generation job: the ID that mgr reports status for, the alias used in messages, the
   * submission ticks taken at construction, the completion ticks set by the monitor, and whether
   * to restart the web server on success.
   */
  public static class CertGenRequest
  {
    public CertGenRequest(int requestId, String alias, boolean restartServerOnSuccess)
    {
      this.requestId = requestId;
      this.alias = alias;
      this.submitted = Clock.ticks();
      this.restartServerOnSuccess = restartServerOnSuccess;
    }

    public int getRequestId()
    {
      return requestId;
    }

    public String getAlias()
    {
      return alias;
    }

    private int requestId;
    private String alias;
    private long submitted;
    private long completed;
    private boolean restartServerOnSuccess;
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  protected HashMap<Integer, CertGenRequest> certGenRequests = new HashMap<>();
  /**
   * The current monitor thread, or null until checkCertMonitorThread first starts one; it is
   * replaced once the previous thread has ended.
   */
  protected CertGenMonitor certGenMonitor = null;

  protected static Logger log = Logger.getLogger("crypto");
  /**
   * All command labels, column names, dialog and notification texts come from this lexicon.
   */
  public static final Lexicon lex = Lexicon.make("platCrypto");
  /**
   * PEM file filter.
   */
  public static final ExtFileFilter PEM_FILTER = new ExtFileFilter("", "pem,crt,cer");

  /**
   * Cert manager path
   */
  protected static String certsDirectoryPath = null;

  /**
   * icons
   */
  static final BImage securityHigh    = BImage.make(lex.get("security.high.x16.icon", "module://icons/x16/security-high.png"));
  /**
   * These icon ords can be overridden by lexicon keys and otherwise fall back to the given module
   * icons; getRowIcon picks among the three security icons.
   */
  static final BImage securityMedium  = BImage.make(lex.get("security.medium.x16.icon", "module://icons/x16/security-medium.png"));
  static final BImage securityLow     = BImage.make(lex.get("security.low.x16.icon", "module://icons/x16/security-low.png"));
  static final BImage jobIcon         = BImage.make("module://icons/x16/doc.png");
  static final BImage successIcon     = BImage.make("module://icons/x16/job/success.png");
  static final BImage failedIcon      = BImage.make("module://icons/x16/job/failed.png");
  static final BImage unknownIcon     = BImage.make("module://icons/x16/job/unknown.png");

  /**
   * The crypto manager used by the monitor to poll generation status and, when it is a
   * BPlatCryptoManager, to reach the daemon session.
   */
  protected ICoreCryptoManager mgr = null;
  /**
   * Store changed by import and delete, and saved by them before the model reloads.
   */
  protected ICoreTrustStore trustStore = null;
  /**
   * When true, setBoundCommandEnabled keeps import and delete disabled.
   */
  protected boolean readonly = false;
}
