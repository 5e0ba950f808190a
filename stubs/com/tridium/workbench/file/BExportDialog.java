// Stand-in for the workbench's export dialog (com.tridium.workbench.file.BExportDialog): asks for an
// exporter and a file for what the ord resolves to, then exports it. The stand-in workbench shows no
// dialogs, so the user's choice is never made: nothing is exported, as when the dialog is cancelled.
package com.tridium.workbench.file;

import javax.baja.naming.BOrd;
import javax.baja.ui.BWidget;

public class BExportDialog
{
  /** Opens the export dialog for the target of the ord (with its views as exporters too, if asked). */
  public static void invoke(BWidget owner, BOrd ord, boolean withViews) throws Exception {}
}
