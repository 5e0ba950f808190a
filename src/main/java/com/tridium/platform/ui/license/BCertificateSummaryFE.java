/*
 * Shows a certificate summary as one line of lexicon text in a text field, and hands the value
 * back unchanged on save. On load it shows a placeholder message when the generated timestamp is
 * Long.MIN_VALUE; otherwise it fills the lexicon pattern with the formatted generated and expiry
 * dates.
 */
package com.tridium.platform.ui.license;

import com.tridium.platform.license.BCertificateSummary;
import com.tridium.sys.license.LicenseUtil;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BCertificateSummaryFE extends BWbFieldEditor
{

  public BCertificateSummaryFE()
  {
    setContent(text=new BTextField("", 41, false));
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BCertificateSummary summary = (BCertificateSummary)value;

    // Long.MIN_VALUE in the generated field marks a summary with no certificate, so the null
    // lexicon text is shown and the expiry date is never read.
    if (summary.getCertificateGenerated()==Long.MIN_VALUE)
      text.setText(getLexicon().getText("CertificateSummaryFE.text.null"));
    else
      text.setText(getLexicon().getText("CertificateSummaryFE.text",
                              new Object[] { LicenseUtil.formatDate(summary.getCertificateGenerated()), LicenseUtil.formatDate(summary.getCertificateExpires()) }));
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // Nothing typed into the field is parsed; the loaded value is returned as is.
    return value;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateSummaryFE.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  protected BTextField text;
}
