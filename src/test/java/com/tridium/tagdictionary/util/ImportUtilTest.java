/*
 * Imports a tag dictionary from a CSV file, then checks the namespace, the tag definitions and the
 * rules it builds. A file that is not .csv is refused with a message. The dictionary sits under a
 * service that is removed after the test.
 */
package com.tridium.tagdictionary.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagRule;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A dictionary is rebuilt from the rows of a CSV file; other files are refused. */
class ImportUtilTest
{
  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().getServices().get("importTest") != null) Sys.getStation().getServices().remove("importTest");
  }

  @Test
  void importsCsvRowsAndRefusesOtherFiles() throws Exception
  {
    BTagDictionaryService service = new BTagDictionaryService();
    Sys.getStation().getServices().add("importTest", service);
    BSmartTagDictionary dict = new BSmartTagDictionary();
    service.add("demo", dict);

    // The temporary file is removed when the JVM exits.
    File csv = File.createTempFile("dict", ".csv");
    csv.deleteOnExit();
    // Rows are read by their first column. The namespace row sets "demo". Two TagDefinitions rows
    // (the second with an empty first cell) add "hot" as a Marker and "temp" as a Double, whose
    // last column gives it a unit. One RuleDefinitions row adds "hotRule" with one tag.
    Files.writeString(csv.toPath(),
      "namespace,demo,,,,,,,,,,\n" +
      "TagDefinitions,,,hot,Marker,,,,,,,\n" +
      ",,,temp,Double,,,,,,,celsius\n" +
      "RuleDefinitions,hotRule,,hot,,,demo:warm,,,,,\n");
    List<ImportUtil.ResultInfo> results = ImportUtil.ImportTagDictionary(dict, BOrd.make("file:" + csv));

    assertEquals("demo", dict.getNamespace());
    assertEquals(2, dict.getTagDefinitions().getChildComponents().length);
    // "temp" has a unit in the file, so its definition gets a defFacets slot.
    assertTrue(dict.getTagDefinitions().get("temp").asComponent().get("defFacets") != null);
    assertEquals(1, ((BTagRule)dict.getTagRules().get("hotRule")).getTagList().getChildComponents().length);
    // The last result reports that the dictionary was loaded, and its text is shown if it does
    // not.
    assertTrue(results.get(results.size() - 1).getInfo().contains("was loaded"), results.get(results.size() - 1).getInfo());

    File txt = File.createTempFile("dict", ".txt");
    txt.deleteOnExit();
    // The file exists but ends in .txt, so the first result is the refusal message.
    assertEquals("File must be a csv file!", ImportUtil.ImportTagDictionary(dict, BOrd.make("file:" + txt)).get(0).getInfo());
  }
}
