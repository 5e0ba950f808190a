/*
 * Checks two parts of the driver upgrade wizard. A model made with null arguments and then
 * initialized shows BFirstStep as its content. A job log view loaded with a job shows each log
 * entry as a table row.
 */
package com.tridium.driverUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.driverUpgrade.wizard.BFirstStep;
import com.tridium.driverUpgrade.wizard.BJobLogView;
import com.tridium.driverUpgrade.wizard.UpgradeWizardModel;
import com.tridium.ndriver.discover.BNDiscoveryJob;

import javax.baja.job.BJob;
import javax.baja.ui.table.BTable;
import javax.baja.ui.wizard.BWizard;

import org.junit.jupiter.api.Test;

/** The driver upgrade wizard opens on its first step; the job log view shows a job's log as rows. */
class UpgradeWizardTest
{
  @Test
  void wizardOpensOnTheHostStepAndTheJobLogViewListsTheLog() throws Exception
  {
    UpgradeWizardModel model = new UpgradeWizardModel(null, null);
    BWizard wizard = new BWizard(null, model);
    model.init();
    assertTrue(model.getContent() instanceof BFirstStep, String.valueOf(model.getContent()));

    BJob job = new BNDiscoveryJob();
    job.log().message("backing up station");
    job.log().failed("config.bog not found");
    BJobLogView view = new BJobLogView();
    view.loadValue(job);
    BTable table = (BTable)view.getContent();
    // The two log calls give two rows; row 1 is the failed entry, with its text in column index 2.
    assertEquals(2, table.getModel().getRowCount());
    assertEquals("config.bog not found", table.getModel().getValueAt(1, 2));
  }
}
