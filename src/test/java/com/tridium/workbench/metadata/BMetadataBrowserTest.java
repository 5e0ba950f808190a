package com.tridium.workbench.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.job.BJob;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

/** The metadata browser's add job puts a metadata property on every selected row, which then shows as a column. */
class BMetadataBrowserTest
{
  @Test
  void addJobTagsTheSelectedRows() throws Exception
  {
    BFolder folder = new BFolder();
    Sys.getStation().add("metadataTest", folder);
    folder.add("a", new BFolder());
    folder.add("b", new BFolder());
    BMetadataBrowser browser = new BMetadataBrowser();
    browser.loadValue(folder);
    browser.table.getSelection().select(0, 1);

    browser.setJob(new BMetadataJob(BMetadataJob.ADD_METADATA, browser.getSelectedNodes(), "site", BString.make("north"), false, false, null));
    BJob job = browser.findJobInProgress();
    for (int i = 0; i < 100 && job != null && !job.getJobState().isComplete(); ++i) Thread.sleep(50);

    assertEquals("north", folder.get("a").asComplex().get("site").toString());
    assertEquals("north", folder.get("b").asComplex().get("site").toString());
    // the browser reloads on the component events of the job's changes, which may come after the job ends
    for (int i = 0; i < 100 && !browser.toTreeString().contains("| slot:/metadataTest/a | north |"); ++i) Thread.sleep(50);
    assertTrue(browser.toTreeString().contains("| slot:/metadataTest/a | north |"), browser.toTreeString());
  }
}
