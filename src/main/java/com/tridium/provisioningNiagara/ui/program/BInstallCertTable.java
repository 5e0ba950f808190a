package com.tridium.provisioningNiagara.ui.program;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.platcrypto.ui.BCertsTable;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BInstallCertTable extends BCertsTable
{
/*tools - the purpose is to get the selected certAlias from BCertsTable*/
  
  /*+ ------------------------------------------------------------ + */
  /*+                           BTYPE                              + */
  /*+ ------------------------------------------------------------ + */

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCertTable.class);

  BInstallCertTable(ICoreCryptoManager mgr, ICoreTrustStore trustStore) throws Exception 
  { 
    super(mgr, trustStore);
  }
    
  /**
   * Left empty so this table adds none of the BCertsTable commands and serves only for picking a
   * certificate.
   */
  protected void initCommands() {}


  /** Make preferredSize bigger so table is visible */
  public void computePreferredSize()
  {
    super.computePreferredSize();
    // Keeps the width the superclass computed plus a 10 pixel margin, and fixes the height at 250
    // whatever the row count.
    setPreferredSize(getPreferredWidth() + 10, 250);
  }
  /** Return the alias of the selected CoreCert */
  public String getSelectedAlias()
  {
    int [] selectedRows = getSelection().getRows();
    
    // An empty selection returns null, so a caller can see that no certificate was picked.
    if (selectedRows.length > 0)
    {
      // Only the first selected row counts; the dialog turns off multiple selection, so there is
      // at most one.
      return  certModel().cert(selectedRows[0]).getAlias();
    } 
    else
    {
      return null;
    }
  }
  
}
