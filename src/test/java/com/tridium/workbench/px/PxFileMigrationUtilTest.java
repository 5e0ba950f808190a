package com.tridium.workbench.px;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.baja.naming.BOrd;
import javax.baja.ui.enums.BScaleMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The batch migration rewrites the px files its filter picks to be responsive. */
class PxFileMigrationUtilTest
{
  static final String PAGE =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<px version=\"1.0\">\n" +
    "<properties><property name=\"title\" type=\"baja:String\" value=\"Boiler\"/></properties>\n" +
    "<content><CanvasPane><Label text=\"Boiler\"/></CanvasPane></content>\n</px>\n";

  @Test
  void migratesTheFilesTheFilterPicks(@TempDir Path dir)
    throws Exception
  {
    Path picked = Files.writeString(dir.resolve("boiler.px"), PAGE);
    Path skipped = Files.writeString(dir.resolve("chiller.px"), PAGE);

    PxFileMigrationUtil.ResponsiveMigrator migrator = new PxFileMigrationUtil.ResponsiveMigrator()
      .inDryRunMode(true)
      .processingCanvasPanes(true)
      .wrappingInScrollPane(true)
      .withFilePath(BOrd.make("local:|file:/" + dir))
      .withFilter(f -> f.getFilePath().getBody().contains("boiler"))
      .withMaxScale(2.0)
      .withMinScale(1.0)
      .withScaleMode(BScaleMode.make("fitRatio"));

    // A dry run only logs.
    PxFileMigrationUtil.migrateToResponsive(migrator).get(30, TimeUnit.SECONDS);
    assertEquals(PAGE, Files.readString(picked, StandardCharsets.UTF_8));

    PxFileMigrationUtil.migrateToResponsive(migrator.inDryRunMode(false)).get(30, TimeUnit.SECONDS);
    String out = Files.readString(picked, StandardCharsets.UTF_8);
    assertTrue(out.matches("(?s).*<ui:ScrollPane>\\s*<ui:CanvasPane [^>]*maxScaleFactor=\"2.0\".*"), out);
    assertTrue(out.contains("<property name=\"title\" type=\"baja:String\" value=\"Boiler\"/>"), out);
    assertEquals(PAGE, Files.readString(skipped, StandardCharsets.UTF_8));
  }

  @Test
  void aPathThatDoesNotResolveEndsTheMigration(@TempDir Path dir)
  {
    PxFileMigrationUtil.ResponsiveMigrator migrator = new PxFileMigrationUtil.ResponsiveMigrator()
      .withFilePath(BOrd.make("local:|file:/" + dir.resolve("missing")));
    // the future fails, and whoever waits on it is not left waiting
    assertThrows(ExecutionException.class, () -> PxFileMigrationUtil.migrateToResponsive(migrator).get(10, TimeUnit.SECONDS));
  }
}
