/*
 * Provides the table of local key-store entries in a certificate manager view, with commands to
 * view, generate, request signing for, delete, import, export and reset certificates. Each command
 * reads the selected row from certModel(), works on the key store handed to the constructor, and
 * for generation passes the request to the crypto manager mgr. Generation runs asynchronously:
 * submitted requests are stored in certGenRequests by request id and checkCertMonitorThread is
 * called so the inherited monitor can follow them to completion. Import and export move
 * certificates and private keys between the key store and PEM data, asking for a key password when
 * the stored key cannot be read without one.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.CoreKeyStore;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonTimeUtil;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.workbench.util.BPasswordPromptDialog;

import java.io.OutputStreamWriter;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.xml.XElem;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * Table of local certificates and keys; it takes its model, dialogs, lexicon, crypto manager and
 * generation tracking from BCertsTable and adds the commands that change the key store.
 */
public class BLocalCertsTable
        extends BCertsTable
{
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BLocalCertsTable.class);

    /**
     * Direct reference to the key store given to the constructor; the commands read and write
     * entries through it, while ExportCommand also asks the inherited trustStore for chains and
     * key-entry status.
     */
    private ICoreKeyStore keyStore;

    /**
     * Always throws, so a working table can only be built with a crypto manager and a key store.
     */
    public BLocalCertsTable() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Both arguments go to the superclass, and keyStore is also kept here so the inner command
     * classes can reach it without a cast.
     */
    public BLocalCertsTable(ICoreCryptoManager kc, ICoreKeyStore keyStore) throws Exception
    {
        super(kc, keyStore);
        this.keyStore = keyStore;
    }

    /**
     * Enable policies decide when each command is active: view, CSR and export need exactly one
     * selected row, delete needs at least one, and new, import and reset are always active. View
     * is also the double-click action, and setCommandEnabledStates runs last so the starting
     * states match the current selection.
     */
    protected void initCommands()
    {
        getCommandBindings().setSupport(this);
        ViewCommand view = new ViewCommand();
        addCommand(view, BCommandEnablePolicy.singleSelection);
        setDoubleClickCommand(view);
        addCommand(new NewCommand(), BCommandEnablePolicy.always);
        addCommand(new CsrCommand(), BCommandEnablePolicy.singleSelection);
        addCommand(new DeleteCommand(), BCommandEnablePolicy.anySelection);
        addCommand(new LocalImportCommand(), BCommandEnablePolicy.always);
        addCommand(new ExportCommand(), BCommandEnablePolicy.singleSelection);
        addCommand(new ResetCommand(), BCommandEnablePolicy.always);
        setCommandEnabledStates();
    }

    /**
     * Import variant that stores a parsed certificate chain, with or without a private key, as a
     * key entry in the local key store.
     */
    protected class LocalImportCommand
            extends ImportCommand
    {
        protected LocalImportCommand()
        {
            /* do nothing */
        }

        /**
         * The chain is stored under an alias the user confirms: the alias already holding the leaf
         * certificate if one exists, otherwise defAlias. CA and code-signing certificates are
         * stored with a key password from a dialog; other certificates are stored with a null
         * password. When no key came with the import, the key already stored under the chosen
         * alias is used, so a certificate is never stored without a key.
         */
        protected void importCertData(Array<X509Certificate> certs, PrivateKey pkey, String defAlias)
                throws Exception
        {
            // Stays null until an import dialog returns a value; a null from
            // BCertImportDialog.prompt means the user cancelled, and the method returns without
            // changing the store.
            String alias = null;

            // get the new certificate

            X509Certificate[] chain = certs.trim();
            // An empty array means the import data held no certificate, so the user is warned and
            // nothing is stored.
            if (chain.length <= 0)
            {
                BDialog.warning(getOwner(),
                        lex.get("cert.import.certificate.missing.title"),
                        lex.get("cert.import.certificate.missing.msg"));
                return;
            }

            // Only the first chain element is wrapped; it drives the dialogs, the CA check and the
            // public-key comparison, while the whole chain is what gets stored.
            NX509Certificate ncert = NX509Certificate.make(chain[0]);

            // use existing alias if possible

            String existingAlias = keyStore.findCertificate(certs.get(0));
            // A non-null result means the same certificate already sits in the store, so the
            // dialog is opened with that alias and a true flag instead of the suggested default.
            if (existingAlias != null)
            {
                // certificate already exists with this alias
                alias = BCertImportDialog.prompt(getOwner(),
                        ncert,
                        existingAlias,
                        keyStore,
                        true);
                if (alias == null) { return; }

                // check for CA
                if (CertUtils.isCACertificate(ncert.getCertificate()) ||
                        CertUtils.isCodeSigningCertificate(ncert.getCertificate()))
                {
                    // ok, do CA processing
                    BPassword password = BPrivateKeyPasswordDialog.open(getOwner());
                    // A null password means the password dialog was cancelled; nothing is written.
                    if (password == null)
                    {
                        return;
                    }

                    // With no key in the import data, the key already stored under this alias is
                    // loaded with the entered password; a null result aborts with a warning
                    // instead of saving the chain without its key.
                    if (pkey == null)
                    {
                        PrivilegedAction<String> pwGetAction = password::getValue;
                        // The password text is read through doPrivileged and turned into a char
                        // array, the form getKey and setKeyEntry take.
                        char[] keyPassword = AccessController.doPrivileged(pwGetAction).toCharArray();
                        pkey = (PrivateKey) keyStore.getKey(alias, keyPassword);
                        if (pkey == null)
                        {
                            BDialog.warning(getOwner(),
                                    lex.get("cert.import.privatekey.missing.title"),
                                    lex.get("cert.import.privatekey.missing.msg"));
                            return;
                        }
                    }

                    // CoreKeyStore offers a five-argument setKeyEntry with an extra false flag;
                    // other ICoreKeyStore implementations get the four-argument form. Both store
                    // the same alias, key, password and full chain.
                    if (keyStore instanceof CoreKeyStore)
                    {
                        PrivilegedAction<String> pwGetAction = password::getValue;
                        char[] keyPassword = AccessController.doPrivileged(pwGetAction).toCharArray();
                        ((CoreKeyStore)keyStore).setKeyEntry(alias, pkey, keyPassword, chain, false);
                    }
                    else
                    {
                        PrivilegedAction<String> pwGetAction = password::getValue;
                        char[] keyPassword = AccessController.doPrivileged(pwGetAction).toCharArray();
                        keyStore.setKeyEntry(alias, pkey, keyPassword, chain);
                    }
                }
                else
                {
                    // old logic

                    if (pkey == null)
                    {
                        // we have a certificate, but no matching key yet - look for one
                        pkey = (PrivateKey) keyStore.getKey(alias, null);
                        // Non-CA certificates look up their key with a null password; a missing
                        // key aborts with the same warning as the CA path.
                        if (pkey == null)
                        {
                            BDialog.warning(getOwner(),
                                    lex.get("cert.import.privatekey.missing.title"),
                                    lex.get("cert.import.privatekey.missing.msg"));
                            return;
                        }
                    }
                    // Same split between the CoreKeyStore call and the interface call, here with a
                    // null key password.
                    if (keyStore instanceof CoreKeyStore)
                    {
                        ((CoreKeyStore)keyStore).setKeyEntry(alias, pkey, null, chain, false);
                    }
                    else
                    {
                        keyStore.setKeyEntry(alias, pkey, null, chain);
                    }
                }
            }

            else
            {
                // certificate does not exist yet - prompt for alias
                alias = BCertImportDialog.prompt(getOwner(),
                        ncert,
                        defAlias,
                        keyStore,
                        false);
                // Cancelling the alias dialog ends the import without any change.
                if (alias == null) { return; }
                // An alias made only of whitespace, such as "  ", trims to length 0 and is refused
                // with a warning.
                if (alias.trim().length() <= 0)
                {
                    BDialog.warning(getOwner(),
                            lex.get("cert.import.alias.missing.title"),
                            lex.get("cert.import.alias.missing.msg"));
                    return;
                }

                // check for an existing cert with a different public key
                X509Certificate tcert = keyStore.getCertificate(alias);
                // An alias that already holds a certificate only takes a certificate with the same
                // public key. For example, a renewed certificate for the same key pair passes,
                // while one issued for a new key pair is refused before any password is asked.
                if (tcert != null && !tcert.getPublicKey().equals(ncert.getPublicKey()))
                {
                    BDialog.warning(getOwner(),
                            lex.get("cert.import.privatekey.mismatch.title"),
                            lex.get("cert.import.privatekey.mismatch.msg"));
                    return;
                }

                // check for CA
                if (CertUtils.isCACertificate(ncert.getCertificate()) ||
                        CertUtils.isCodeSigningCertificate(ncert.getCertificate()))
                {
                    // ok, do CA processing
                    BPassword password = BPrivateKeyPasswordDialog.open(getOwner());
                    // Cancelling the password dialog stops the import before the store is touched.
                    if (password == null)
                    {
                        return;
                    }

                    // When no key was imported, the existing key under the new alias is loaded
                    // with the entered password, and a null result aborts with a warning.
                    if (pkey == null)
                    {
                        PrivilegedAction<String> pwGetAction = password::getValue;
                        char[] keyPassword = AccessController.doPrivileged(pwGetAction).toCharArray();
                        pkey = (PrivateKey) keyStore.getKey(alias, keyPassword);
                        if (pkey == null)
                        {
                            BDialog.warning(getOwner(),
                                    lex.get("cert.import.privatekey.missing.title"),
                                    lex.get("cert.import.privatekey.missing.msg"));
                            return;
                        }
                    }

                    // Same store split as the existing-alias branch, using the password from the
                    // dialog.
                    if (keyStore instanceof CoreKeyStore)
                    {
                        PrivilegedAction<String> pwGetAction = password::getValue;
                        char[] keyPassword = AccessController.doPrivileged(pwGetAction).toCharArray();
                        ((CoreKeyStore) keyStore).setKeyEntry(alias, pkey, keyPassword, chain, false);
                    }
                    else
                    {
                        PrivilegedAction<String> pwGetAction = password::getValue;
                        char[] keyPassword = AccessController.doPrivileged(pwGetAction).toCharArray();
                        keyStore.setKeyEntry(alias, pkey, keyPassword, chain);
                    }
                }
                else
                {
                    // old logic
                    if (pkey == null)
                    {
                        // we have a certificate, but no matching key yet - look for one

                        try { pkey = (PrivateKey) keyStore.getKey(alias, null); } catch (Exception e) { /* ignore */ }
                        // Here a getKey failure is swallowed, so it ends in the same missing-key
                        // warning as a null result rather than in the caller's error handling.
                        if (pkey == null)
                        {
                            BDialog.warning(getOwner(),
                                    lex.get("cert.import.privatekey.missing.title"),
                                    lex.get("cert.import.privatekey.missing.msg"));
                            return;
                        }
                    }
                    // The key and chain are stored under the new alias with a null key password.
                    if (keyStore instanceof CoreKeyStore)
                    {
                        ((CoreKeyStore)keyStore).setKeyEntry(alias, pkey, null, chain, false);
                    }
                    else
                    {
                        keyStore.setKeyEntry(alias, pkey, null, chain);
                    }
                }
            }
        }
    }

    /**
     * Command that starts generation of a self-signed certificate chosen in a dialog.
     */
    protected class NewCommand
            extends Command
    {

        public NewCommand()
        {
            super(BLocalCertsTable.this, lex, "cert.button.new");
        }

        public CommandArtifact doInvoke()
        {
            // When the manager reports that it cannot generate, the user only sees a warning;
            // either way the command returns null and leaves no artifact.
            if (!mgr.canGenerateCertificate())
            {
                // cannot generate cert if sec mgr is running
                BDialog.open(getParentWidget(),
                        lex.getText("station.running.dialog.title"),
                        lex.getText("station.running.dialog.message"),
                        1, BDialog.WARNING_ICON, (String) null);
            }
            else
            {
                certGenRequest(getOwner());
            }
            return null;
        }
    }

    /**
     * BSelfSignedDialog returns null when the user cancels. Otherwise the request is filed under
     * its id and the monitor is checked, so the finished certificate is handled later; the info
     * dialog only confirms that the request was submitted.
     */
    private void certGenRequest(BWidget owner)
    {
        CertGenRequest gen = BSelfSignedDialog.show(owner, mgr, keyStore);
        if (gen != null)
        {
            certGenRequests.put(gen.getRequestId(), gen);
            // Called after the put so the monitor finds the new request when it checks
            // certGenRequests.
            checkCertMonitorThread();
            BDialog.info(owner, lex.get("cert.generate.notify.msg"));
        }
    }

    /**
     * Command that creates a PKCS#10 certificate signing request for the selected entry's key and
     * saves it as a PEM file.
     */
    protected class CsrCommand
            extends Command
    {
        public CsrCommand()
        { super(BLocalCertsTable.this, lex, "cert.button.csr"); }

        /**
         * First the user confirms the request for the selected certificate. The key is then probed
         * with a null password, and a password is asked only if that probe fails with
         * UnrecoverableKeyException. The manager builds the CSR from the alias and password, and
         * the result is written as PEM to a file the user picks.
         */
        public CommandArtifact doInvoke()
        {
            try
            {
                // The enable policy for this command makes sure exactly one row is selected.
                int row = certModel().getSelection().getRow();

                // A false result means the user declined the request dialog, so nothing is
                // generated.
                if (!BCertRequestDialog.request(getOwner(), certModel().cert(row).getCertificate(0)))
                {
                    return null;
                }

                String alias = certModel().cert(row).getAlias();
                // Stays null when the key can be read without a password, and generateCSR then
                // receives null.
                String pass = null;
                try
                {
                    // Only probes whether the key needs a password. UnrecoverableKeyException
                    // leads to the prompt; any other exception skips to the outer catch and is
                    // reported through CommandUtil.error.
                    PrivateKey key = (PrivateKey)keyStore.getKey(alias, null);
                }
                catch (UnrecoverableKeyException k)
                {
                    BPassword response = BPasswordPromptDialog.open(getOwner(), lex.getText("cert.pkey.dialog.title"), lex.getText("cert.pkey.dialog.info"));
                    // A cancelled password prompt ends the command without generating a CSR.
                    if (response == null)
                    {
                        return null;
                    }
                    PrivilegedAction<String> pkeyGetAction = response::getValue;
                    pass = AccessController.doPrivileged(pkeyGetAction);
                }

                // The manager signs the request with the stored key, so a null result is treated
                // as a quiet failure and the command returns.
                NPKCS10CertificationRequest csr = mgr.generateCSR(alias, pass);

                if (csr == null)
                    return null;

                BFileChooser fileChooser = BFileChooser.makeSave(getOwner());
                fileChooser.addFilter(new ExtFileFilter(lex.getText("csr.extension.info"), "csr"));
                fileChooser.setTitle(lex.getText("csr.filechooser.dialog.title"));
                // The suggested file name follows the alias, for example "server" gives
                // "server.csr".
                String suggestName = alias + ".csr";
                fileChooser.setDefaultFileName(suggestName);
                fileChooser.setCurrentDirectory(BOrd.make("file:/" + getCertsDirectoryPath()));
                BOrd ord = fileChooser.show();

                if (ord != null)
                {
                    BIFile file = (BIFile)ord.get();
                    // try-with-resources closes the PEM writer and the file stream even when
                    // writing fails.
                    try (JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(file.getOutputStream())))
                    {
                        // The encoded request is wrapped as a Bouncy Castle
                        // JcaPKCS10CertificationRequest so the PEM writer emits a certificate
                        // request block.
                        JcaPKCS10CertificationRequest pemRequest = new JcaPKCS10CertificationRequest(csr.getRequest().getEncoded());
                        writer.writeObject(pemRequest);
                    }
                    BLabel label = new BLabel(lex.getText("csr.generate.complete"));
                    BConstrainedPane content = new BConstrainedPane(label);
                    // A minimum width keeps the short completion label readable in the info
                    // dialog.
                    content.setMinWidth(200.0);
                    BDialog.info(getOwner(), lex.getText("csr.extension.info"), content);
                }
            }
            catch (Exception e)
            {
                // Any failure along the way, including file errors, is shown through
                // CommandUtil.error, and the command returns null.
                CommandUtil.error(this, e);
            }
            return null;
        }
    }

    /**
     * Command that writes the selected entry's certificate chain and, on request, its private key
     * to a PEM file, with the key plain or encrypted.
     */
    protected class ExportCommand
            extends Command
    {
        public ExportCommand()
        { super(BLocalCertsTable.this, lex, "cert.button.export"); }

        /**
         * The inner try holds the export work: its failures get a specific error dialog, the
         * finally closes the writer, and the success message appears only when the inner try ends
         * normally. The outer catch reports anything thrown outside it, such as by the close.
         */
        public CommandArtifact doInvoke()
        {
            try
            {
                int row = (int)getSelection().getRow();
                // Declared outside the inner try so the finally can close a writer that was opened
                // before a failure.
                JcaPEMWriter writer = null;
                try
                {
                    String alias = certModel().cert(row).getAlias();
                    X509Certificate cert = certModel().cert(row).getCertificate(0).getCertificate();
                    NX509Certificate ncert = NX509Certificate.make(cert);
                    // The chain comes from trustStore and may be null; in that case only the leaf
                    // certificate is written.
                    X509Certificate[] certChain = trustStore.getCertificateChain(alias);
                    PrivateKey pkey = null;
                    // Tells the export dialog what it can offer: 0 means no key entry, 1 means the
                    // key loaded without a password, and 2 means the key needs a password.
                    int pkeyMode = 0;
                    if (trustStore.isKeyEntry(alias))
                    {
                        try
                        {
                            // private key readable without a password
                            pkey = (PrivateKey)keyStore.getKey(alias, null);
                            // Set only when getKey returned without throwing; any exception counts
                            // as a key that needs a password.
                            pkeyMode = 1;
                        }
                        catch (Exception k)
                        {
                            // private key needs a password
                            pkeyMode = 2;
                        }
                    }

                    BExportResponse exportParams = BCertExportDialog.show(
                            getOwner(),
                            ncert,
                            pkeyMode);
                    if (exportParams == null)
                    {
                        return null;
                    }
                    // A key that is still missing is loaded only when the user asked to export it,
                    // using the password typed in the export dialog. Any failure counts as a wrong
                    // password and stops before a file is chosen.
                    if (pkey == null && exportParams.getExportPrivateKey())
                    {
                        try
                        {
                            PrivilegedAction<String> pwGetAction = exportParams.getPrivateKeyPassword()::getValue;
                            pkey = (PrivateKey)keyStore.getKey(
                                    alias,
                                    AccessController.doPrivileged(pwGetAction).toCharArray());
                        }
                        catch (Exception e)
                        {
                            BDialog.error(
                                    getOwner(),
                                    lex.getText("cert.invalid.password.title"),
                                    lex.getText("cert.invalid.password.msg")
                            );
                            return null;
                        }
                    }

                    BFileChooser fileChooser = BFileChooser.makeSave(getOwner());
                    String fileName = alias + ".pem";
                    // Opens the chooser in the certs directory, with the alias plus ".pem" as the
                    // default name, for example "server.pem".
                    fileChooser.setCurrentDirectory(BOrd.make("file:/" + certsDirectoryPath));
                    fileChooser.setDefaultFileName(fileName);
                    fileChooser.setTitle(lex.getText("cert.export.dialog.title"));
                    fileChooser.addFilter(new ExtFileFilter(lex.getText("cert.extension.info"), "pem"));

                    BOrd ord = fileChooser.show();
                    // A null ord means the save dialog was cancelled; the finally still runs, but
                    // no writer exists yet.
                    if (ord == null)
                    {
                        // cancelled
                        return null;
                    }
                    BIFile file = (BIFile)ord.get();
                    // Output goes straight into the chosen file. The key block comes first and the
                    // certificates follow, so a file holding both lists the key before the chain.
                    writer = new JcaPEMWriter(new OutputStreamWriter(file.getOutputStream()));
                    if (exportParams.getExportPrivateKey())
                    {
                        if (exportParams.getEncryptPrivateKey())
                        {
                            BPassword password;
                            // The reuse flag picks the password used to unlock the stored key;
                            // otherwise the separate password entered for the saved file encrypts
                            // it.
                            if (exportParams.getReusePassword())
                            {
                                password = exportParams.getPrivateKeyPassword();
                            }
                            else
                            {
                                password = exportParams.getPrivateKeySavedPassword();
                            }
                            // The key is written as encrypted PKCS#8, sealed by a password-based
                            // AES-256-CBC encryptor built on the provider from
                            // SecurityInitializer.
                            PKCS8EncryptedPrivateKeyInfoBuilder encPkBuilder = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(pkey);
                            PrivilegedAction<String> pwGetAction = password::getValue;
                            writer.writeObject(encPkBuilder.build(
                                    new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                                            .setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider())
                                            .build(AccessController.doPrivileged(pwGetAction).toCharArray())));
                        }
                        else
                        {
                            // Without encryption the private key is written as a plain PEM key
                            // block.
                            writer.writeObject(pkey);
                        }
                    }
                    if (exportParams.getExportCert())
                    {
                        // A null chain writes just the selected certificate; otherwise each chain
                        // element is written in the order the store returns them.
                        if (certChain == null)
                        {
                            writer.writeObject(cert);
                        }
                        else
                        {
                            for (X509Certificate certElement : certChain)
                            {
                                writer.writeObject(certElement);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Export failures get their own error dialog and return null, so the success
                    // message is skipped.
                    BDialog.error(
                            getOwner(),
                            lex.getText("cert.export.error.title"),
                            lex.getText("cert.export.error.msg"),
                            e);
                    e.printStackTrace();
                    return null;
                }
                finally
                {
                    if (writer != null)
                    {
                        // Closing the PEM writer flushes its buffered text into the file; it runs
                        // on success, on failure and when the key-password dialog was cancelled
                        // after the writer existed.
                        writer.close();
                    }
                }
                // Reached only after the inner try finished writing; the cancel paths inside it
                // have already returned.
                BDialog.message(
                        getOwner(),
                        lex.getText("cert.export.success.title"),
                        lex.getText("cert.export.success.msg")
                );
            }
            catch (Exception e)
            {
                CommandUtil.error(this, e);
            }
            return null;
        }
    }

    /**
     * Command that empties the local key store and asks for a new self-signed certificate under a
     * fixed alias.
     */
    protected class ResetCommand
            extends Command
    {
        public ResetCommand()
        { super(BLocalCertsTable.this, lex, "cert.button.reset"); }

        /**
         * The reset is refused while the manager cannot generate. Otherwise it asks for
         * confirmation, deletes every alias, saves and reloads the table, then derives a one-year
         * validity from the host's clock where it can, falling back to the local clock. The new
         * request is filed in certGenRequests together with whether the host daemon is expected to
         * restart.
         */
        public CommandArtifact doInvoke()
        {
            if (!mgr.canGenerateCertificate())
            {
                // cannot reset sec dir if sec mgr is running
                BDialog.open(getParentWidget(),
                        lex.getText("station.running.dialog.title"),
                        lex.getText("station.running.reset.dialog.message"),
                        1, BDialog.WARNING_ICON, (String) null);
                return null;
            }

            try
            {
                // Prompt user for reset confirmation
                boolean restartDaemon = false;
                // Default confirmation text; it is replaced with the daemon-restart text when the
                // host has TLS enabled.
                String dialogLexTag = "cert.reset.dialog.info";

                // If the mgr is a BPlatCryptoManager, the host daemon's TLS setting
                // can be used to discern whether the daemon will need to restart on cert reset.
                // If it is to be restarted, we should change the reset-dialog messaging to
                // indicate to the user that the daemon (managed by the cryptoManager) will temporarily
                // be offline as a result of resetting the TLS certificates.
                if (mgr instanceof BPlatCryptoManager)
                {
                    // The local mgr shadows the field so the daemon session can be reached through
                    // the BPlatCryptoManager type.
                    BPlatCryptoManager mgr = (BPlatCryptoManager) BLocalCertsTable.this.mgr;
                    BDaemonSession daemonSession = mgr.getDaemonSession();

                    // With TLS enabled on the host, restartDaemon becomes true, which changes the
                    // confirmation text and is later stored in the generation request.
                    restartDaemon = daemonSession.getHostProperties().getSslSettings().getSslEnabled();

                    if (restartDaemon)
                    {
                        dialogLexTag = "cert.reset.dialog.daemonRestart.info";
                    }
                }

                // Present dialog to allow user to opt out of reset (yes/no buttons).
                int result = BDialog.open(
                        BLocalCertsTable.this,
                        lex.getText("cert.reset.dialog.title"),
                        lex.getText(dialogLexTag),
                        12,
                        BImage.make("module://icons/x32/warning.png"));
                // Only a dialog result of 4 goes on; any other result, including closing the
                // dialog, returns before any entry is deleted.
                if (4 != result)
                {
                    // User opted out of reset.
                    return null;
                }

                // Delete all aliases
                Enumeration<String> aliases = keyStore.aliases();
                // The enumeration is copied into a list so deleteEntries gets every alias in a
                // single array call.
                ArrayList<String> aliasList = new ArrayList<>();
                while (aliases.hasMoreElements())
                {
                    aliasList.add(aliases.nextElement());
                }
                keyStore.deleteEntries(aliasList.toArray(new String[aliasList.size()]));
                // Saving makes the deletion persistent, and reloading the model shows the
                // now-empty store before the new certificate arrives.
                keyStore.save();
                certModel().load();
                // Holds the local current time unless a remote branch below resets it; the
                // fallback builds its validity from it.
                Calendar cal = Calendar.getInstance();
                Date start = null;
                Date end = null;
                try
                {
                    // Use the remote host's current time as the start of a one year validity period.
                    if (mgr instanceof BPlatCryptoManager)
                    {
                        BPlatCryptoManager mgr = (BPlatCryptoManager)BLocalCertsTable.this.mgr;
                        BDaemonSession daemonSession = mgr.getDaemonSession();


                        // The daemon's time element carries a millis attribute in epoch
                        // milliseconds. When it is present, the validity starts at that instant
                        // and ends the same calendar day one year later.
                        XElem time = DaemonTimeUtil.getCurrentTimeElem(daemonSession);
                        if (time != null)
                        {
                            String millis = time.get("millis", null);
                            // A missing millis attribute leaves start null, so the local-time
                            // fallback is used.
                            if (millis != null)
                            {
                                Date now = new Date(Long.valueOf(millis));
                                cal.setTime(now);
                                start = cal.getTime();
                                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                                end = cal.getTime();
                            }
                        }

                        // The cert reset may cause the host daemon to restart in order
                        // for the cert's change to take effect, so read the TLS setting again.
                        restartDaemon = daemonSession.getHostProperties().getSslSettings().getSslEnabled();
                    }
                    else if (mgr instanceof ChannelCryptoManager)
                    {
                        // For a Fox channel, the system platform service is loaded and polled so
                        // getSystemTime returns a fresh host time before it sets the validity
                        // start.
                        ChannelCryptoManager mgr = (ChannelCryptoManager)BLocalCertsTable.this.mgr;
                        BFoxSession foxSession = mgr.getFoxSession();
                        BSystemPlatformService systemPlatformService = (BSystemPlatformService) foxSession.getService(BSystemPlatformService.TYPE);
                        systemPlatformService.loadSlots();
                        systemPlatformService.poll();
                        cal.setTime(new Date(systemPlatformService.getSystemTime().getMillis()));
                        start = cal.getTime();
                        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                        end = cal.getTime();
                    }
                }

                // If the remote time cannot be read, fall back to the local time below.
                catch (Exception e)
                {
                    // Both dates are cleared together, so a failure partway through a remote
                    // branch never leaves a start without a matching end.
                    start = null;
                    end = null;
                }
                // A null start means no remote time was applied, so the validity is taken from cal
                // here, also spanning one calendar year.
                if (start == null)
                {
                    // use default validity of 1 year for new certificates
                    start = cal.getTime();
                    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                    end = cal.getTime();
                }

                // alias for the regenerated default certificate
                String alias = "tridium";

                //note: not concerned with alternative names for this case
                NCertificateParameters params = new NCertificateParameters(
                        alias,
                        "CN=Niagara4,O=Tridium,C=US",
                        "CN=Niagara4,O=Tridium,C=US",
                        start,
                        end,
                        2048,
                        KeyPurpose.SERVER_CERT,
                        null,
                        null,
                        null);

                // The manager returns a request id for tracking; -1 signals that submission
                // failed.
                int requestId = mgr.generateSelfSignedCert(params);

                if (requestId != -1)
                {
                    // The restart flag travels with the request so the monitor knows whether the
                    // daemon is expected to restart when generation completes.
                    CertGenRequest req = new CertGenRequest(requestId, alias, restartDaemon);
                    certGenRequests.put(requestId, req);
                    checkCertMonitorThread();
                    log.fine("cert generation submitted for '" + alias + "'");
                    BDialog.info(getOwner(), lex.get("cert.generate.notify.msg"));
                }
                else
                {
                    log.severe( "cert generation failed for '" + alias + "'" );
                    // A failed submission is logged and shown as a notification with the failed
                    // icon, with the alias inserted into the message text.
                    BLocalCertsTable.this.notify(lex.get("cert.generate.title"), failedIcon, lex.get("cert.generate.failed"),
                            lex.getText("cert.generate.failed.msg", new Object[]{alias}));
                }
            }
            catch (Exception e)
            {
                // Errors from deleting, saving, reloading or submitting are shown through
                // CommandUtil.error; by then the deletion may already have been saved.
                CommandUtil.error(this, e);
            }

            return null;
        }
    }
}
