/*
 * Displays an old and a new certificate as one two-column grid of label and value rows, marking
 * each compared field whose text differs. Constructors that take certificates and both set methods
 * store their inputs and call buildCertPane, which makes a fresh grid and installs it as the
 * center. Rows follow a fixed order: optional before properties, the compared certificate fields,
 * then optional after properties.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.util.Enumeration;
import java.util.Properties;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * Pane showing the differences between two X509Certificates
 */
public class BX509CertificateChangedPane
  extends BEdgePane
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BX509CertificateChangedPane.class);

  /**
   * Constructor
   */
  public BX509CertificateChangedPane() { cert = null; this.before = null; this.after = null; }

  /**
   * Constructor
   */
  public BX509CertificateChangedPane(NX509Certificate oldCert,  NX509Certificate cert)
  {
    this.oldCert = oldCert;
    this.cert = cert;
    this.before = null;
    this.after = null;

    // The pane is filled at construction; the no-argument constructor builds nothing, so its
    // center stays empty until set is called.
    buildCertPane();
  }

  /**
   * Constructor
   */
  public BX509CertificateChangedPane(NX509Certificate oldCert,  NX509Certificate cert, Properties before,
                                     Properties after)
  {
    this.oldCert = oldCert;
    this.cert = cert;
    this.before = before;
    this.after = after;

    buildCertPane();
  }

  public void set(NX509Certificate oldCert, NX509Certificate cert)
  {
    set(oldCert, cert, null, null);
  }

  public void set(NX509Certificate oldCert, NX509Certificate cert, Properties before, Properties after)
  {
    this.oldCert = oldCert;
    this.cert = cert;
    this.before = before;
    this.after = after;

    // Each rebuild creates a new grid and setCenter replaces the previous one, so repeated calls
    // do not pile up rows.
    buildCertPane();
  }

  
////////////////////////////////////////////////////////////////
// BEdgePane
//////////////////////////////////////////////////////////////// 
  /**
   * Build the certificate info pane
   */
  private void buildCertPane()
  {
    // Two columns: grid.add fills cells left to right, so each label-then-value pair appended
    // below forms one row.
    BGridPane grid = new BGridPane(2);
    grid.setStretchColumn(1);
    grid.setColorRows(true);
    StyleUtils.addStyleClass(grid, "scrolled");
    grid.setColumnAlign(BHalign.fill);

    // Call order here fixes row order: extra before rows, certificate fields, extra after rows.
    appendProperties(grid, before);
    appendCertProperties(grid);
    appendProperties(grid, after);
    
    setCenter(grid);
  }

  /**
   * Add the properties to the grid
   */
  protected void appendProperties(BGridPane grid, Properties props)
  {
    // Null adds no rows; an empty set simply loops zero times.
    if (props == null) {return;}
    
    // Keys come back in hashtable order, not insertion order, so extra rows may appear in any
    // order.
    Enumeration<Object> keys = props.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      // getProperty yields null for a value that is not a String, and such entries are skipped
      // below.
      String value = props.getProperty(key, null);
      
      if (value == null) { continue; }
      
      grid.add(null, createPaddedLabel(lex.getText(key), false));
      grid.add(null, createPaddedLabel(value, true));
    }
  }

  /**
   * Add property values of certs to the grid. If values are different acknowledge that with
   * a '(-)' and '(+)' as well as different styling.
   */
  protected void appendCertProperty(BGridPane grid, String label, String oldCertProp, String newCertProp)
  {
    // Fields are compared as their formatted strings; oldCertProp must be non-null or this throws
    // NullPointerException.
    if (oldCertProp.equals(newCertProp))
    {
      grid.add(null, createPaddedLabel(label, false));
      grid.add(null, createPaddedLabel(newCertProp, true));
    }
    else
    {
      grid.add(null, createPaddedLabel(label, false));
      // A changed field stacks the old value marked "(-) " above the new value marked "(+) " in
      // warning style; for example versions 1 and 3 give "(-) v1" over "(+) v3".
      BEdgePane pane = new BEdgePane();
      pane.setTop(createPaddedLabel("(-) " + oldCertProp, true));
      pane.setBottom(createChangedLabel("(+) " + newCertProp));
      grid.add(null, pane);
    }
  }

  /**
   * Add the cert properties to the grid
   */
  protected void appendCertProperties(BGridPane grid)
  {
    // Both certificates are required; if either is missing no comparison rows are added and only
    // the extra properties show.
    if (cert == null || oldCert == null) {return;}

    appendCertProperty(grid, lex.getText("cert.field.version"), "v"+oldCert.getVersion(),
                       "v"+cert.getVersion());

    // Both serial numbers are rendered as space-separated hex of their bytes so they compare in
    // the same text form.
    appendCertProperty(grid, lex.getText("cert.field.serialNum"),
                       ByteArrayUtil.toHexString(oldCert.getSerialNumber().toByteArray(), " "),
                       ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray(), " "));

    appendCertProperty(grid, lex.getText("cert.field.issuedBy"), oldCert.getIssuer(), cert.getIssuer());

    appendCertProperty(grid, lex.getText("cert.field.issuerDn"), oldCert.getIssuerDN().toString(),
                       cert.getIssuerDN().toString());

    appendCertProperty(grid, lex.getText("cert.field.subject"), oldCert.getSubject(), cert.getSubject());

    appendCertProperty(grid, lex.getText("cert.field.subjectDn"), oldCert.getSubjectDN().toString(),
                       cert.getSubjectDN().toString());

    appendCertProperty(grid, lex.getText("cert.field.notBefore"), oldCert.getNotBefore().toString(),
                       cert.getNotBefore().toString());

    appendCertProperty(grid, lex.getText("cert.field.notAfter"), oldCert.getNotAfter().toString(),
                       cert.getNotAfter().toString());

    appendCertProperty(grid, lex.getText("cert.field.keyAlgorithm"), oldCert.getKeyAlgorithm(), cert.getKeyAlgorithm());

    // Concatenating with an empty string turns the sizes into text so appendCertProperty can
    // compare them.
    appendCertProperty(grid, lex.getText("cert.field.keySize"), oldCert.getKeySize()+"", cert.getKeySize()+"");

    appendCertProperty(grid, lex.getText("cert.field.signatureAlgorithm"), oldCert.getSignatureAlgorithm(),
                       cert.getSignatureAlgorithm());

    appendCertProperty(grid, lex.getText("cert.field.signatureSize"), oldCert.getSignatureSize()+"", cert.getSignatureSize()+"");

    appendCertProperty(grid, lex.getText("cert.field.basicConstraints"), oldCert.getBasicConstraints(), cert.getBasicConstraints());

    appendCertProperty(grid, lex.getText("cert.field.keyUsage"), oldCert.getKeyUsage(), cert.getKeyUsage());

    appendCertProperty(grid, lex.getText("cert.field.extendedKeyUsage"), oldCert.getExtendedKeyUsage(),
                       cert.getExtendedKeyUsage());

    appendCertProperty(grid, lex.getText("cert.field.md5Fingerprint"), oldCert.getMD5Fingerprint(), cert.getMD5Fingerprint());

    appendCertProperty(grid, lex.getText("cert.field.sha1Fingerprint"), oldCert.getSHA1Fingerprint(), cert.getSHA1Fingerprint());

    // Validity is reduced to localized true or false text, so the row is marked changed only when
    // checkValidity differs between the two certificates.
    String oldValid = oldCert.checkValidity() ? lex.getText("cert.field.valid.true") :
                      lex.getText("cert.field.valid.false");
    String newValid = cert.checkValidity() ? lex.getText("cert.field.valid.true") : lex.getText("cert.field.valid.false");
    appendCertProperty(grid, lex.getText("cert.field.valid"), oldValid, newValid);
  }


  /**
   * Helper to create a padded label for displaying the information.  This will mono-space out
   * the text if necessary for formatting.
   *
   * @param text label text
   * @param fixed true if mono-spaced
   */
  private BWidget createPaddedLabel(String text, boolean fixed)
  {
    BLabel label = new BLabel(text, BHalign.left);

    if (fixed)
    {
      // Values use a fixed-width font so hex strings and fingerprints line up.
      label.setFont(Theme.label().getFixedWidthFont(label));
    }

    // createChangedLabel uses the same padding so changed and unchanged value cells align.
    return new BBorderPane(label, 0, 5, 0, 15);
  }

  /**
   * Always fixed-width and styled as a warning; used only for the "(+)" new value of a differing
   * field.
   */
  private BWidget createChangedLabel(String text)
  {
    BLabel label = new BLabel(text, BHalign.left);

    label.setFont(Theme.label().getFixedWidthFont(label));
    StyleUtils.addStyleClass(label, "warning emphasized");

    return new BBorderPane(label, 0, 5, 0, 15);
  }

////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////// 
  static Lexicon lex = Lexicon.make("platCrypto");

  private NX509Certificate  oldCert;
  private NX509Certificate  cert;
  /**
   * Optional extra rows shown above and below the comparison; their keys are lexicon keys.
   */
  private Properties        before;
  private Properties        after;
}
