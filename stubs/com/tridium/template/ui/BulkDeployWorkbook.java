// Stand-in for the template module's bulk deploy workbook (com.tridium.template.ui): the Excel
// workbook that names the templates to deploy and their configuration, one worksheet a template.
// The stand-in reads no Excel files (the template module's workbook reader is not rebuilt):
// load refuses with that reason.
package com.tridium.template.ui;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BulkDeployWorkbook
  implements AutoCloseable
{
  public static BulkDeployWorkbook load(File file, String password) throws IOException
  {
    throw new IOException("cannot read the workbook " + file.getName() + ": this program reads no Excel workbooks");
  }

  public boolean isEncrypted() { return false; }
  public boolean wrongPassword() { return false; }
  public boolean hasPrivateData() { return false; }
  public boolean usesOldExcelFormat() { return false; }
  public List<BulkDeployUtil.DeployedWorksheet> getWorksheets() { return List.of(); }

  public void close() {}
}
