/*
 * Shows one certificate as a two-column grid of localized field names and their values, optionally
 * framed by extra property rows. Constructors that take a certificate and both set methods store
 * their inputs and call buildCertPane, which builds a fresh grid and installs it as the center.
 * Rows follow a fixed order: before properties, certificate fields, after properties.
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
 * BX509CertificatePane
 */
public class BX509CertificatePane
  extends BEdgePane
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BX509CertificatePane.class);

  /**
   * Constructor
   */
  public BX509CertificatePane() { cert = null; this.before = null; this.after = null; }

  /**
   * Constructor
   */
  public BX509CertificatePane(NX509Certificate cert)
  {
    this.cert = cert;
    this.before = null;
    this.after = null;
    
    // Filled at construction; the no-argument constructor builds nothing, leaving the center empty
    // until set is called.
    buildCertPane();
  }

  /**
   * Constructor.  This allows exceptional properties to be added both above and below
   * the main certificate properties.
   */
  public BX509CertificatePane(NX509Certificate cert, Properties before, Properties after)
  {
    // before and after may be null, in which case those rows are left out.
    this.cert = cert;
    this.before = before;
    this.after = after;
    
    buildCertPane();
  }

  /**
   * Set the certificate to the pane
   */
  public void set(NX509Certificate cert)
  {
    set(cert, null, null);
  }
  
  /**
   * Set the certificate to the pane, with additional exceptional extra properties
   * before and after the cert props.
   */
  public void set(NX509Certificate cert, Properties before, Properties after)
  {
    // All three inputs are replaced together, so a null property set here drops rows shown by an
    // earlier call.
    this.cert = cert;
    this.before = before;
    this.after = after;
    
    // setCenter swaps in the new grid, so rows from the previous certificate do not remain.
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
    // Two columns: each label-then-value pair of grid.add calls fills one row.
    BGridPane grid = new BGridPane(2);
    grid.setStretchColumn(1);
    grid.setColorRows(true);
    StyleUtils.addStyleClass(grid, "scrolled");
    grid.setColumnAlign(BHalign.fill);

    // Call order fixes row order: before rows, certificate fields, after rows.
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
    if (props == null) {return;}
    
    // Keys come in hashtable order, not insertion order.
    Enumeration<Object> keys = props.keys();
    while (keys.hasMoreElements())
    {
      // Every key must be a String, or the cast throws ClassCastException.
      String key = (String)keys.nextElement();
      // Returns null for a non-String value, which the next line skips.
      String value = props.getProperty(key, null);
      
      if (value == null) { continue; }
      
      // The key doubles as a lexicon key for the label; the value is shown verbatim in fixed-width
      // font.
      grid.add(null, createPaddedLabel(lex.getText(key), false));
      grid.add(null, createPaddedLabel(value, true));
    }
  }

  /**
   * Add the cert properties to the grid
   */
  protected void appendCertProperties(BGridPane grid)
  {
    // With no certificate only the extra properties are shown.
    if (cert == null) {return;}

    grid.add(null, createPaddedLabel(lex.getText("cert.field.version"), false));
    // The version number is prefixed with "v", so version 3 reads "v3".
    grid.add(null, createPaddedLabel("v" + cert.getVersion(), true));

    grid.add(null, createPaddedLabel(lex.getText("cert.field.serialNum"), false));
    // Serial number bytes are shown as hex pairs separated by spaces.
    grid.add(null, createPaddedLabel(ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray(), " "), true));

    grid.add(null, createPaddedLabel(lex.getText("cert.field.issuedBy"), false));
    grid.add(null, createPaddedLabel(cert.getIssuer(), true));

    grid.add(null, createPaddedLabel(lex.getText("cert.field.issuerDn"), false));
    grid.add(null, createPaddedLabel(cert.getIssuerDN().toString(), true));

    grid.add(null, createPaddedLabel(lex.getText("cert.field.subject"), false));
    grid.add(null, createPaddedLabel(cert.getSubject(), true));

    grid.add(null, createPaddedLabel(lex.getText("cert.field.subjectDn"), false));
    grid.add(null, createPaddedLabel(cert.getSubjectDN().toString(), true));

    grid.add(null, createPaddedLabel(lex.getText("cert.field.notBefore"), false));
    // Dates show in their toString form.
    grid.add(null, createPaddedLabel(cert.getNotBefore().toString(), true));
    
    grid.add(null, createPaddedLabel(lex.getText("cert.field.notAfter"), false));
    grid.add(null, createPaddedLabel(cert.getNotAfter().toString(), true));

    grid.add(null, createPaddedLabel(lex.getText("cert.field.keyAlgorithm"), false));
    grid.add(null, createPaddedLabel(cert.getKeyAlgorithm(), true));
    
    grid.add(null, createPaddedLabel(lex.getText("cert.field.keySize"), false));
    // Numeric sizes become text by concatenation with an empty string.
    grid.add(null, createPaddedLabel(cert.getKeySize() + "", true));
    
    grid.add(null, createPaddedLabel(lex.getText("cert.field.signatureAlgorithm"), false));
    grid.add(null, createPaddedLabel(cert.getSignatureAlgorithm(), true));
    
    grid.add(null, createPaddedLabel(lex.getText("cert.field.signatureSize"), false));
    grid.add(null, createPaddedLabel(cert.getSignatureSize() + "", true));
    
    grid.add(null, createPaddedLabel(lex.getText("cert.field.basicConstraints"), false));
    grid.add(null, createPaddedLabel(cert.getBasicConstraints(), true));

    grid.add(null, createPaddedLabel(lex.getText("cert.field.keyUsage"), false));
    grid.add(null, createPaddedLabel(cert.getKeyUsage(), true));
    
    grid.add(null, createPaddedLabel(lex.getText("cert.field.extendedKeyUsage"), false));
    grid.add(null, createPaddedLabel(cert.getExtendedKeyUsage(), true));
    
    grid.add(null, createPaddedLabel(lex.getText("cert.field.md5Fingerprint"), false));
    grid.add(null, createPaddedLabel(cert.getMD5Fingerprint(), true));
    
    grid.add(null, createPaddedLabel(lex.getText("cert.field.sha1Fingerprint"), false));
    grid.add(null, createPaddedLabel(cert.getSHA1Fingerprint(), true));

    grid.add(null, createPaddedLabel(lex.getText("cert.field.valid"), false));
    // checkValidity is reduced to localized true or false text.
    grid.add(null, createPaddedLabel( cert.checkValidity() ? lex.getText("cert.field.valid.true") : 
                                                             lex.getText("cert.field.valid.false"), true));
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
      // Values use a fixed-width font so hex strings and fingerprints line up; field names keep
      // the default font.
      label.setFont(Theme.label().getFixedWidthFont(label));
    }

    // Every cell is wrapped with the same padding so labels and values align across rows.
    return new BBorderPane(label, 0, 5, 0, 15);
  }

////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////// 
  static Lexicon lex = Lexicon.make("platCrypto");
  
  /**
   * Shown certificate; null leaves only the extra property rows.
   */
  private NX509Certificate  cert;
  /**
   * Optional extra rows whose keys are lexicon keys and whose values are plain strings.
   */
  private Properties        before;
  private Properties        after;
}
