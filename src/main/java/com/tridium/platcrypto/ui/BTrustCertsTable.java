/*
 * Shows the certificates of a trust store in a table and lets the user view, export, import,
 * approve and delete them. When built with a second, untrusted store, a TrustCertModel lists that
 * store's entries after the trusted ones and marks them with a low-security icon, and Approve
 * copies selected untrusted entries into the trust store. Each command that changes a store saves
 * the stores and then calls certModel().load(), so the rows are rebuilt from the stores after
 * every change. Delete, Import and Approve are added only when the trust store reports that it is
 * not read-only.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PasswordException;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class BTrustCertsTable
    extends BCertsTable
{  
  /**
   * Always throws once the superclass constructor has run, so a usable table needs a crypto
   * manager and a trust store.
   */
  public BTrustCertsTable() throws UnsupportedOperationException
  {
    super();
    throw new UnsupportedOperationException();
  }
    
  public BTrustCertsTable(ICoreCryptoManager mgr, ICoreTrustStore trustStore)
    throws Exception
  {
    // Uses the superclass's model and leaves untrustedStore null, which keeps Approve disabled and
    // limits Delete to the trust store.
    super(mgr, trustStore);
  }

  public BTrustCertsTable(ICoreCryptoManager mgr, 
                          ICoreTrustStore trustStore, ICoreTrustStore untrustedStore)
    throws Exception
  {
    // untrustedStore is set only here, together with a TrustCertModel, which is what lets
    // setBoundCommandEnabled cast the model whenever untrustedStore is non-null.
    super(mgr, trustStore, new TrustCertModel(trustStore, untrustedStore));
    this.untrustedStore = untrustedStore;
  }   
      
  protected void initCommands()
  {
    getCommandBindings().setSupport(this);  
    
    ViewCommand view = new ViewCommand();
    addCommand(view, BCommandEnablePolicy.singleSelection);
    // Double-clicking a row runs the same command as the View button.
    setDoubleClickCommand(view);
    
    // If the read-only check throws, the exception is swallowed and the editing commands are
    // skipped, while View and Export are still added.
    try            
    {
      if (!trustStore.isReadOnly())
      {    
        addCommand(new DeleteCommand(), BCommandEnablePolicy.anySelection);
        addCommand(new TrustImportCommand(), BCommandEnablePolicy.always);
        addCommand(new ApproveCommand(), BCommandEnablePolicy.anySelection);
      }
    }
    catch (Exception e)
    {
    }
    addCommand(new ExportCommand(), BCommandEnablePolicy.singleSelection);
  }   
  
  public void setBoundCommandEnabled(Command command, boolean bindingBasedState)
  { 
    // Only ApproveCommand with a non-empty selection gets its own rule; every other case,
    // including Approve with nothing selected, takes bindingBasedState as given.
    int[] selectedRows = getSelection().getRows(); 
    
    if (command instanceof ApproveCommand && selectedRows.length > 0)
    {
      if (untrustedStore == null)
      {
        command.setEnabled(false);
      }
      else
      {
        // Approve stays enabled only if every selected row came from the untrusted store;
        // selecting trusted row 0 together with an untrusted row disables it. contains finds them
        // because load puts the same CertificateRow objects into both certs and untrustedCerts.
        for (int selectedRow : selectedRows)
        {
          if (!((TrustCertModel) certModel()).untrustedCerts.contains(certModel().certs.get(selectedRow)))
          {
            command.setEnabled(false);
            return;
          }
        }
        command.setEnabled(true);
      }
    }
    else
    {
      command.setEnabled(bindingBasedState);  
    }
  }
      
  /**
   * Null unless the three-argument constructor was used.
   */
  protected ICoreTrustStore untrustedStore;

  protected class ExportCommand
    extends Command
  {
    public ExportCommand()
    {
      super(BTrustCertsTable.this, lex, "cert.button.export");
    }
                       
    public CommandArtifact doInvoke()
    {
      try
      {
        // Export is registered with the single-selection policy, so one row is read.
        int row = getSelection().getRow();

        JcaPEMWriter pem = null;
        try
        {
          String alias = certModel().cert(row).getAlias();
          X509Certificate cert = certModel().cert(row).getCertificate(0).getCertificate();
          NX509Certificate ncert = NX509Certificate.make(cert);
          // The chain is looked up in the trust store by the row's alias; when it is null, only
          // the row's first certificate is written.
          X509Certificate[] chain = trustStore.getCertificateChain(alias);
          
          int keyMode = 0;
          
          BExportResponse response = BCertExportDialog.show(getOwner(), ncert, keyMode);
          
          // A null response ends the command before any file is chosen.
          if (response == null)
            return null;
          
          BFileChooser chooser = BFileChooser.makeSave(getOwner());
          // Suggests the alias as the file name, e.g. alias "root" gives "root.pem".
          String fileName = alias + ".pem";
          chooser.setCurrentDirectory(BOrd.make("file:/" + certsDirectoryPath));
          chooser.setDefaultFileName(fileName);
          chooser.setTitle(lex.getText("cert.export.dialog.title"));
          
          chooser.addFilter(new ExtFileFilter(lex.getText("cert.extension.info"), "pem"));
  
          BOrd ord = chooser.show();
          if (ord == null)
          {
            return null;
          }
          
          BIFile target = (BIFile)ord.get();
          pem = new JcaPEMWriter(new OutputStreamWriter(target.getOutputStream()));
          
          if (response.getExportCert())
          {
            if (chain == null)
            {
              pem.writeObject(cert);
            }       
            else
            {   
              // Writes each chain entry as its own PEM block, in the order the trust store returns
              // them.
              for (X509Certificate chainEntry : chain)
              { 
                pem.writeObject(chainEntry);
              }
            }
          }                 
        }
        catch (Exception e)
        {
          // Failures in the dialogs, lookup or writing are reported here and return early, so the
          // success message below appears only when this block completes; the finally still closes
          // the writer.
          BDialog.error(getOwner(), lex.getText("cert.export.error.title"), 
              lex.getText("cert.export.error.msg"), e);
          e.printStackTrace();
          return null;
        }
        finally
        {
          if (pem != null)
            pem.close();
        }
        BDialog.message(getOwner(), lex.getText("cert.export.success.title"), 
                                    lex.getText("cert.export.success.msg"));
      }
      catch (Exception e)
      {
        // Reached by failures outside the inner block, such as reading the selection or closing
        // the writer in the finally.
        CommandUtil.error(this, e);
      }       
      return null;
    }
  }
   
  /**
   * Table model listing trust-store entries first and untrusted-store entries after them,
   * remembering which rows came from the untrusted store.
   */
  protected static class TrustCertModel
    extends CertModel
  { 
    public TrustCertModel(ICoreTrustStore mgr, ICoreTrustStore untrusted)
    {
      super(mgr);
      this.untrusted = untrusted;
    }
    
    ICoreTrustStore untrusted;
    /**
     * Created by load; getRowIcon and the Approve enable check read it, so load must run before
     * either is used.
     */
    List<CertificateRow> untrustedCerts;
    
    public BImage getRowIcon(int row)
    {
      if (untrustedCerts.contains(certs.get(row)))
      {
        return securityLow;
      }
      else 
      {
        return securityHigh;
      }
    }
    
    public void load() throws Exception
    {
      Enumeration<NX509CertificateEntry> e = mgr.getCertificates();
      certs = new Array<CertificateRow>(CertificateRow.class);
      untrustedCerts = new ArrayList<CertificateRow>();
      
      while (e.hasMoreElements())
      {
        // Trusted entries fill the first rows: with 3 trusted and 2 untrusted entries, rows 0 to 2
        // are trusted and rows 3 and 4 untrusted.
        certs.add(new CertificateRow(e.nextElement()));
      }
      
      // Without an untrusted store the list stays empty, so every row shows the high-security
      // icon.
      if (untrusted != null)
      {
        e = untrusted.getCertificates();
        
        while (e.hasMoreElements())
        {
          CertificateRow row = new CertificateRow(e.nextElement());
          certs.add(row);
          untrustedCerts.add(row);
        }
      }            
      updateTable(true);
    }
  }

  protected class TrustImportCommand
    extends ImportCommand
  {
    protected TrustImportCommand()
    {
      super();
    }

    protected void importCertData(Array<X509Certificate> certs, PrivateKey pkey, String defaultAlias)
      throws Exception
    {
      List<NX509Certificate> certificatesToAdd = new ArrayList<NX509Certificate>();
      // Zero certificates adds nothing; one is taken directly; more than one goes to a chooser
      // dialog that returns the subset to add.
      if (certs.size() > 1)
      {
        certificatesToAdd = BCertImportChooserDialog.prompt(getOwner(), certs);
      }
      else if (certs.size() == 1)
      {
        certificatesToAdd.add(NX509Certificate.make(certs.first()));
      }     
      
      for (NX509Certificate certificate : certificatesToAdd)
      {
        // Reuses the alias under which the trust store already holds this certificate, else
        // proposes the subject; the user may change it in the dialog, and a null answer skips this
        // certificate.
        String alias = trustStore.findCertificate(certificate.getCertificate());
        if (alias == null)
        {
          alias = certificate.getSubject();
        }
        alias = BCertImportDialog.prompt(getOwner(), certificate, alias, trustStore, false);
        if (alias != null)
        {
          trustStore.setCertificateEntry(alias, certificate.getCertificate());
        }
      }
    }          
    public CommandArtifact doInvoke()
    {
      try
      {
        BFileChooser chooser = BFileChooser.makeOpen(getOwner());
        chooser.setTitle(lex.getText("cert.import.chooser.title"));
        
        chooser.addFilter(new ExtFileFilter(lex.getText("cert.extension.info"), "pem,p12,crt,cer,cert"));
  
        chooser.setCurrentDirectory(BOrd.make("file:/" + BCertsTable.getCertsDirectoryPath()));
    
        BOrd ord = chooser.show();
        if (ord == null)
        {
          return null;
        }
        
        BIFile importFile = (BIFile)ord.get();
        if (importFile != null)
        {           
          Array<X509Certificate> certs = new Array<X509Certificate>(X509Certificate.class);
          InputStreamReader isr = new InputStreamReader(importFile.getInputStream());

          FriendlyPemReader fpr = new FriendlyPemReader(isr);
          // Each readObject result is handled in turn until it returns null at end of input.
          PEMParser pr = new PEMParser(fpr);
          try
          {
            Object obj;
            do
            {
              try
              {
                obj = pr.readObject();
                if (obj == null)
                {
                  //end of file reached. 
                }
                else if (obj instanceof X509Certificate)
                {
                  certs.add((X509Certificate)obj);
                }
                else if (obj instanceof X509CertificateHolder)
                {
                  X509Certificate cert = 
                      new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)obj);
                  certs.add(cert);
                }
                else if (obj instanceof PEMKeyPair || obj instanceof PEMEncryptedKeyPair || 
                         obj instanceof PKCS8EncryptedPrivateKeyInfo)
                {
                  //private keys must be ignored, so this is a no-op
                }
                else
                {
                  // Any other object aborts the import before importCertData runs, so no
                  // certificate from the file is stored and CommandUtil.error reports it.
                  throw new IOException("unsupported object type: " + obj.getClass().getName());
                }
              }
              catch (PasswordException pe)
              {
                //password exception can occur here if we are importing a certificate as
                //trusted but it is associated with a user identity..
                log.fine("skipping private key during trust store import");
                // A non-null placeholder keeps the loop reading past the skipped key; a null here
                // would stop reading and lose any certificates that follow.
                obj = new Object();
              }
            }
            while (obj != null);
          }
          finally
          {
            try
            {
              // Close failures are ignored so they cannot replace an exception from the parsing
              // loop.
              pr.close();
            }
            catch (Exception e)
            {
            }
          }
          String defAlias = importFile.getFileName();
          // Drops the extension and its dot: "root.pem" with extension "pem" keeps 8 - 3 - 1 = 4
          // characters, "root".
          defAlias = defAlias.substring(0, defAlias.length() - importFile.getExtension().length() - 1);
          
          importCertData(certs, null, defAlias);
          // Saves once after all chosen certificates are set, then reloads the table so the new
          // entries appear.
          trustStore.save();
          certModel().load();
        }
      }
      catch (EncryptionException ee)
      {
        // A wrong key password gets its own message instead of the generic error report.
        BDialog.error(getOwner(), lex.get("cert.import.privatekey.badpassword")); 
        return null;
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }       
      return null;
    }
  }
  
  @Override
  public Type getType() 
  { 
    return TYPE;  
  }
  
  public static final Type TYPE = Sys.loadType(BTrustCertsTable.class);
                    
  protected class ApproveCommand
    extends Command
  {
    public ApproveCommand()
    {
      super(BTrustCertsTable.this, lex, "exemption.button.approve");
    }
    public String getTitle()
    {
      return "exempt.approve.dialog.title";
    }
    public String getInfo()
    {
      return "exempt.approve.dialog.info";
    }
    public CommandArtifact doInvoke()
    {     
      int[] rows = getSelection().getRows();
      try
      {
        for (int i = 0; i < rows.length; ++i)
        {                       
          // Imports every certificate of each selected row, offering the row's alias as the
          // fallback name.
          importCertData(certModel().cert(rows[i]).getCertificates(), certModel().cert(rows[i]).getAlias());
        }
        // An exception on any row skips both saves and the reload; CommandUtil.error reports it.
        trustStore.save();
        if (untrustedStore != null)
          untrustedStore.save();
        certModel().load();
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
    
    protected void importCertData(X509Certificate[] certs, String defaultAlias)
      throws Exception
    {
      for (X509Certificate cert : certs)
      {
        // The first certificate that is not self-signed ends the whole approval with an
        // IOException.
        if (!NX509Certificate.isSelfSigned(cert))
        {
          throw new IOException("certificate in the trust store must be root certificates");
        }
        
        // Keeps the trust store's existing alias for this certificate if it has one, else uses the
        // row's alias; the dialog may change it or return null to skip the certificate.
        String alias = trustStore.findCertificate(cert);
        
        if (alias == null)
        {
          alias = defaultAlias;
        }
      
        NX509Certificate ncert = NX509Certificate.make(cert);

        alias = BCertImportDialog.prompt(getOwner(), ncert, alias, trustStore, false);
  
        if (alias != null)
        {
          trustStore.setCertificateEntry(alias, cert);
        }
      }
    }
  }
    
  protected class DeleteCommand extends Command
  {
    public DeleteCommand()
    {
      super(BTrustCertsTable.this, lex, "cert.button.delete");
    }
           
    public CommandArtifact doInvoke()
    {
      try
      {
        // 12 shows yes/no buttons, 4 is the "yes" answer
        if (4 != BDialog.confirm(BTrustCertsTable.this, lex.getText("cert.delete.dialog.title"), 
                                 lex.getText("cert.delete.dialog.info"), 12))
        {
          return null;
        }
        
        // Row indices are read once and stay valid through the loop, because the model is reloaded
        // only after all deletions.
        int[] rows = getSelection().getRows();
        
        NX509CertificateEntry[] certs = new NX509CertificateEntry[rows.length];
        
        for (int i = 0; i < rows.length; ++i)
        {                       
          NX509CertificateEntry entry = certModel().cert(rows[i]);
          String alias = entry.getAlias();
          // Only the entry's first certificate is used to look up its alias in each store.
          X509Certificate cert = entry.getCertificate(0).getCertificate();

          log.fine("request to delete alias " + alias);
          
          //alias may now be different if the certificate has aliases in both the trusted and untrusted stores.
          if (alias.equals(trustStore.getCertificateAlias(cert)))
          {
            // Deletes from a store only when that store holds this certificate under the row's
            // alias, so the same certificate filed under another alias is kept.
            trustStore.deleteEntry(entry.getAlias());
          }
          if (untrustedStore != null && alias.equals(untrustedStore.getCertificateAlias(cert)))
          {
            untrustedStore.deleteEntry(alias);
          }
        }
        // Saves after all rows are processed; an exception on any row skips the saves and the
        // reload.
        trustStore.save();
        if (untrustedStore != null)
          untrustedStore.save();
        certModel().load();
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }      
}
