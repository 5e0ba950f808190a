package com.tridium.history.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The command programs: histories generated into a named station, and one of them read back from it. */
class HistoryToolsTest
{
  @Test
  void readsTheRecordsGeneratedIntoTheNamedStation() throws Exception
  {
    String oldHome = System.getProperty("user.home");
    PrintStream oldOut = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setProperty("user.home", Files.createTempDirectory("historyTools").toString());
    try
    {
      HistoryGen.main(new String[] { "demo", "1", "1", "3" });
      System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
      HistoryReader.main(new String[] { "demo", "/station0-0/history0" });
    }
    finally
    {
      System.setOut(oldOut);
      System.setProperty("user.home", oldHome);
    }
    String text = out.toString(StandardCharsets.UTF_8);
    String[] lines = text.trim().split("\n");
    assertEquals(3, lines.length, text);
    for (String line : lines) assertTrue(line.endsWith(" ok"), text);
  }
}
