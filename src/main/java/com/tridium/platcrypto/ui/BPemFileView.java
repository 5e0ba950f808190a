/*
 * Shows the contents of a PEM file as read-only text in a workbench view. doLoadValue layers an
 * InputStreamReader, a FriendlyPemReader and a Bouncy Castle PEMParser over the file's stream and
 * reads objects one at a time. It turns each certificate, certification request, key, key pair,
 * encrypted key pair or encrypted PKCS#8 key into text in one buffer. Encrypted entries get their
 * password from PrivateKeyPasswordFinder. The buffer then goes into the editor of the pane that
 * the constructor set as the view's content, and saving passes straight to the superclass.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.util.BPemFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.view.BWbView;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * BPemFileView is the workbench extension which enables the 
 * viewing of a PEM file in a user-friendly manner.  The contents
 * of the file are parsed and displayed.
 */
public class BPemFileView 
  extends BWbView
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPemFileView.class);

  /**
   * The pane field is initialized before this body runs, so it already exists here, and editor is
   * that same pane's editor.
   */
  public BPemFileView() {
    setContent(pane);
  }

  
  /** Build the standard header box. */
  protected BWidget buildHeader()
  {
    // The logo and title come from the static platCrypto lexicon, which all instances share.
    return new BWizardHeader(logo, lex.getText("pem.file.viewer.title"));
  }


  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    // The superclass load runs first, before any parsing.
    super.doLoadValue(value, context);
    
    // All object text and error messages collect here and reach the editor in one call at the end.
    StringBuffer buf = new StringBuffer();
    BPemFile file = (BPemFile)value;
    
    InputStream is = file.getInputStream();
    InputStreamReader isr = new InputStreamReader(is);
    FriendlyPemReader fpr = new FriendlyPemReader(isr);
    PEMParser pr = new PEMParser(fpr);
    
    // read objects until the end of the file, giving up after 50 parse errors
    int count = 0;
    // The loop stops on a null read or after 50 caught exceptions, and successful reads are not
    // counted. A file of 200 valid objects is read in full, while a file whose every read fails
    // ends after 50 error lines.
    while (count < 50)
    {
      try
      {
        // A null result means the parser found no further object, which ends the loop normally.
        Object obj = pr.readObject();
        if (obj == null)
          break;
        if (obj instanceof X509Certificate)
        {
          // Certificates come in two forms: a JCA X509Certificate is wrapped in NX509Certificate,
          // while a Bouncy Castle holder is converted to JCA with a converter that has no provider
          // set.
          NX509Certificate cert = NX509Certificate.make((X509Certificate)obj);
          buf.append(cert.toString());
        }
        else if (obj instanceof X509CertificateHolder)
        {
          X509Certificate cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)obj);
          buf.append(cert.toString());
        }
        else if (obj instanceof PKCS10CertificationRequest)
        {
          // The request is re-encoded and parsed back into JCA form so that
          // NPKCS10CertificationRequest can wrap it.
          JcaPKCS10CertificationRequest jcacsr = new JcaPKCS10CertificationRequest(((PKCS10CertificationRequest)obj).getEncoded());
          NPKCS10CertificationRequest csr = NPKCS10CertificationRequest.make(jcacsr);
          buf.append(csr.toString());
        }
        else if (obj instanceof Key)
        {
          buf.append(NKey.toString((Key)obj));
        }
        else if (obj instanceof KeyPair)
        {
          KeyPair pair = (KeyPair)obj;
          // The private key is printed before the public key, and the PEM branches below keep the
          // same order.
          buf.append(NKey.toString(pair.getPrivate()));
          buf.append(NKey.toString(pair.getPublic()));
        }
        else if (obj instanceof PEMKeyPair)
        {
          PEMKeyPair pair = (PEMKeyPair)obj;
          // Key conversion uses the crypto provider from SecurityInitializer, not a default
          // provider.
          JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider());
          buf.append(NKey.toString(converter.getPrivateKey(pair.getPrivateKeyInfo())));
          buf.append(NKey.toString(converter.getPublicKey(pair.getPublicKeyInfo())));
        }
        else if (obj instanceof PEMEncryptedKeyPair)
        {
          JcePEMDecryptorProviderBuilder builder = new JcePEMDecryptorProviderBuilder().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider());
          // A new PrivateKeyPasswordFinder is asked for each encrypted object, so two encrypted
          // keys in one file lead to two separate requests.
          PEMDecryptorProvider decryptor = builder.build(new PrivateKeyPasswordFinder(this).getPassword());
          JcaPEMKeyConverter converter    = new JcaPEMKeyConverter().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider());
          // If decryption throws, for example with a wrong password, the catch below records it
          // and reading moves on to the next object.
          PEMKeyPair pair = ((PEMEncryptedKeyPair)obj).decryptKeyPair(decryptor);
          buf.append(NKey.toString(converter.getPrivateKey(pair.getPrivateKeyInfo())));
          buf.append(NKey.toString(converter.getPublicKey(pair.getPublicKeyInfo())));
        }
        else if (obj instanceof PKCS8EncryptedPrivateKeyInfo)
        {
          // Encrypted PKCS#8 keys hold only a private key, so only one key is appended, unlike the
          // key-pair branches.
          InputDecryptorProvider pkcs8Prov = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider()).build(new PrivateKeyPasswordFinder(this).getPassword());
          JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider());
          PrivateKey privateKey = converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo)obj).decryptPrivateKeyInfo(pkcs8Prov));    
          buf.append(NKey.toString(privateKey));
        }
        else
        {
          // Unknown objects are still shown, by class name and toString, instead of being skipped.
          buf.append("unrecognized object: " + obj.getClass().getName()+ "\n");
          buf.append(obj.toString());
        }
        // A newline after each object keeps consecutive entries visibly apart.
        buf.append("\n");
      }
      catch (Exception e)
      {
        // Each failure counts toward the limit of 50, and its message goes into the text in place
        // of the object.
        count++;
        buf.append("error parsing object: " + e.getLocalizedMessage()).append("\n");
      }
    }
    
    // Errors on close are ignored because all the text has already been collected.
    try
    {
      if (pr != null)
        pr.close();
    }
    catch (Exception ex)
    {
    }
    
    editor.setEditable(false);
    editor.setText(buf.toString());
  }


  /**
   * The view makes no changes, so saving hands the value back through the superclass unchanged.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    return super.doSaveValue(value, cx); 
  }

  public BTextEditorPane pane = new BTextEditorPane("", 80, 40, true);
  public BTextEditor editor = pane.getEditor();

  protected static Lexicon lex = Lexicon.make("platCrypto");
  /**
   * lex.get falls back to the given module icon path if the lexicon has no entry for the key.
   */
  protected static BImage logo = BImage.make(lex.get("cert.x32.icon", "module://crypto/icons/x32/cert.png"));

}
