package com.tridium.workbench.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.naming.BOrd;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Find files: names are looked up in the index under the user home and become local file ords. */
class FileFinderTest
{
  @TempDir Path dir;

  @Test void findsFilesOfTheIndex() throws Exception
  {
    String home = System.getProperty("user.home");
    System.setProperty("user.home", dir.toString());
    try
    {
      assertFalse(FileFinder.isValid());
      Path index = dir.resolve(".framework/etc/workbench/fileIndex.properties");
      Files.createDirectories(index.getParent());
      Files.writeString(index, "Alarm.java=src/a,src/b\nBoiler.bog=stations/plant\n");
      assertTrue(FileFinder.isValid());

      // one match is the ord; a name not found is tried again with ".java"
      assertEquals(BOrd.make("local:|file:/stations/plant/Boiler.bog"), FileFinder.findOrd(null, "Boil*"));
      // several matches: the user picks one from a list (here the dialog is answered with none picked)
      assertNull(FileFinder.findOrd(null, "Alarm"));
      assertNull(FileFinder.findOrd(null, "Pump"));
    }
    finally
    {
      System.setProperty("user.home", home);
    }
  }
}
