/*
 * Shows a vendor license summary as one line of lexicon text built from its generated and expiry
 * dates. Saving returns the loaded value unchanged.
 */
package com.tridium.platform.ui.license;

import com.tridium.platform.license.BVendorLicenseSummary;
import com.tridium.sys.license.LicenseUtil;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BVendorLicenseSummaryFE extends BWbFieldEditor
{

  public BVendorLicenseSummaryFE()
  {
    setContent(text=new BTextField("", 41, false));
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BVendorLicenseSummary summary = (BVendorLicenseSummary)value;

    // Unlike the certificate summary editor, there is no check for a missing timestamp here; both
    // dates are always passed to LicenseUtil.formatDate.
    text.setText(getLexicon().getText("VendorLicenseSummaryFE.text",
                            new Object[] { LicenseUtil.formatDate(summary.getLicenseGenerated()), LicenseUtil.formatDate(summary.getLicenseExpires()) }));
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // The text field is display only; its contents are never parsed back.
    return value;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVendorLicenseSummaryFE.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  protected BTextField text;
}
